package com.lanvebex.smasds.powerby.services;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonObject;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Calls the services as the program joins them: through PowerByServices.executeMethod or the
 * JPO's mxMain, with data set up through the MQL stand-in.
 */
public abstract class ServiceTestSupport
{
	protected final Context context = new Context();

	/** JSON from text that may use ' for ". */
	protected static JsonObject json(String text)
	{
		return Json.createReader(new StringReader(text.replace('\'', '"'))).readObject();
	}

	protected JsonObject call(String method, String input) throws Exception
	{
		return PowerByServices.executeMethod(context, method, json(input));
	}

	protected JsonObject call(String method, JsonObject input) throws Exception
	{
		return PowerByServices.executeMethod(context, method, input);
	}

	protected String mql(String command, String... args) throws Exception
	{
		return MQLCommand.exec(context, command, false, false, args);
	}

	/** What SMAPowerByServices_mxJPO.mxMain writes for the arguments. */
	protected String mxMain(String... args) throws Exception
	{
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			Class.forName("SMAPowerByServices_mxJPO").getMethod("mxMain", Context.class, String[].class)
				.invoke(null, context, (Object) args);
		}
		finally
		{
			System.setOut(saved);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** A new model item with a unique name. */
	protected JsonObject createModel(String name) throws Exception
	{
		return call("createModelItem", Json.createObjectBuilder().add("name", name + System.nanoTime()).build());
	}
}
