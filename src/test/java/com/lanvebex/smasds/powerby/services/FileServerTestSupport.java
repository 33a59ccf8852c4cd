package com.lanvebex.smasds.powerby.services;

import com.lanvebex.smasds.common.fcs.FcsClientProxy;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.json.JsonObject;

import matrix.db.BusinessObject;
import matrix.util.UUID;

/** Local files, uploads through the client library, run items set up through MQL, stored files. */
public abstract class FileServerTestSupport extends ServiceTestSupport
{
	protected static byte[] random(int size)
	{
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	protected static Path write(Path folder, String name, byte[] bytes) throws Exception
	{
		return Files.write(Files.createDirectories(folder).resolve(name), bytes);
	}

	/** Uploads the files under a ticket of the given service; the receipt. */
	protected String upload(String ticketMethod, Path... files) throws Exception
	{
		JsonObject ticket = call(ticketMethod, "{}");
		List<String> paths = new ArrayList<>();
		for (Path file : files)
			paths.add(file.toString());
		return FcsClientProxy.checkinFiles(ticket.getString("fcsurl", null), ticket.getString("ticket"), paths, null);
	}

	/** A run item with its result category and, if asked, a result representation: {run, category, rep}. */
	protected String[] runItem(boolean withRep) throws Exception
	{
		String[] ids = { UUID.getNewUUIDHEXString(), UUID.getNewUUIDHEXString(), UUID.getNewUUIDHEXString() };
		mql("add bus DesignSight $1 A physicalid $1 V_Name run", ids[0]);
		mql("add bus dsc_Result_Category_Ref $1 A physicalid $1", ids[1]);
		mql("connect bus $1 relationship SIMObjSimulationCategoryInstance from $2", ids[1], ids[0]);
		if (withRep)
		{
			mql("add bus dsc_Result_Rep $1 A physicalid $1", ids[2]);
			mql("connect bus $1 relationship SIMObjSimulationV5RepInstanceGeneric from $2", ids[2], ids[1]);
		}
		return ids;
	}

	protected byte[] stored(String id, String format, String name) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new BusinessObject(id).checkoutFile(context, false, format, name, out);
		return out.toByteArray();
	}

	protected String print(String id, String select) throws Exception
	{
		return mql("print bus $1 select $2 dump", id, select);
	}
}
