/*
 * Checks how WebServiceUtil turns query parameters and a request body into the JSON the services
 * receive, using ping because it echoes its input. UriInfo and HttpServletRequest are dynamic
 * proxies that answer any method with the parameter map or the body stream. They therefore serve
 * only calls expecting those types, and any other call fails with a ClassCastException.
 * getParameters fills the builder first, then getContent lays body fields over it.
 */
package com.lanvebex.smasds.powerby.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObjectBuilder;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;

import com.lanvebex.smasds.powerby.services.ServiceTestSupport;

/** What WebService builds from the query and the body, as it reaches the services (ping echoes it). */
class WebServiceUtilTest extends ServiceTestSupport
{
	/** Query parameters, each name with its values. */
	private static UriInfo query(String... pairs)
	{
		// MultivaluedHashMap keeps repeated names with their values in order.
		MultivaluedHashMap<String, String> parameters = new MultivaluedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			parameters.add(pairs[i], pairs[i + 1]);
		return (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] { UriInfo.class },
			(proxy, method, args) -> parameters);
	}

	private static HttpServletRequest body(String text)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		// Reads from the byte array and reports finished once nothing remains.
		ServletInputStream stream = new ServletInputStream()
		{
			@Override
			public int read()
			{
				return in.read();
			}

			@Override
			public boolean isFinished()
			{
				return in.available() == 0;
			}

			@Override
			public boolean isReady()
			{
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener)
			{
			}
		};
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
			new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> stream);
	}

	private static JsonObjectBuilder parameters(UriInfo query)
	{
		JsonObjectBuilder builder = Json.createObjectBuilder();
		WebServiceUtil.getParameters(builder, query);
		return builder;
	}

	@Test
	void queryValuesArePlainTextOrJsonAndOnlyTheFirstOfRepeatedOnesCounts() throws Exception
	{
		// Values are trimmed, so "  part " becomes "part" and " [1,…]" is parsed as a JSON array.
		// Of the two 'n' values only "1" is kept, and it stays a string.
		UriInfo query = query("name", "  part ", "ids", " [1,\"x\"]", "where", "{\"a\":{\"b\":true}}", "n", "1", "n", "2");
		assertEquals(json("{'name':'part','ids':[1,'x'],'where':{'a':{'b':true}},'n':'1'}"),
			call("ping", parameters(query).build()));
	}

	@Test
	void malformedJsonInTheQueryThrows()
	{
		// Text that starts like JSON but is cut short throws JsonException.
		assertThrows(JsonException.class, () -> parameters(query("where", "{\"a\":")));
		assertThrows(JsonException.class, () -> parameters(query("ids", "[1,")));
	}

	@Test
	void bodyFieldsOverrideQueryParametersOfTheSameName() throws Exception
	{
		JsonObjectBuilder builder = parameters(query("name", "query", "revision", "A"));
		// The body's name replaces the query's, revision from the query is kept, and ids is added.
		WebServiceUtil.getContent(builder, body("{\"name\":\"body\",\"ids\":[1]}"));
		assertEquals(json("{'name':'body','revision':'A','ids':[1]}"), call("ping", builder.build()));
	}

	@Test
	void aBodyThatIsNotAJsonObjectIsSkipped() throws Exception
	{
		// An array, form text, truncated JSON and an empty body are all skipped, leaving only the
		// query fields.
		for (String text : new String[] { "[{\"name\":\"body\"}]", "name=body", "{\"name\":", "" })
		{
			JsonObjectBuilder builder = parameters(query("name", "query"));
			WebServiceUtil.getContent(builder, body(text));
			assertEquals(json("{'name':'query'}"), call("ping", builder.build()), text);
		}
	}

	@Test
	void anUnknownMethodIsRefused()
	{
		IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
			() -> call("noSuchMethod", parameters(query("name", "x")).build()));
		// The message is exactly the prefix "methodName: " followed by the name.
		assertEquals("methodName: noSuchMethod", error.getMessage());
	}
}
