/*
 * Drives the item-level services by name through ServiceTestSupport and compares the JSON they
 * return. Most tests create their own items with createModel or raw MQL, and names get a
 * System.nanoTime suffix so runs against one database don't find each other's items. The tests
 * cover what mxMain prints for ping, for no arguments and for an unknown method, then getServices,
 * getImplementationVersion, the queryItems filters and rules, and getItemDetails for one id or a
 * list.
 */
package com.lanvebex.smasds.powerby.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.matrixone.apps.domain.util.ContextUtil;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

class ItemServicesTest extends ServiceTestSupport
{
	@Test
	void mxMainRunsPingAndPrintsErrors() throws Exception
	{
		// With a method name and JSON text, mxMain prints the ping echo followed by a newline.
		// With no arguments it prints an empty object.
		assertEquals("{\"a\":\"b\"}\n", mxMain("ping", "{\"a\":\"b\"}"));
		assertEquals("{}\n", mxMain());
		// An unknown method is not thrown out of mxMain. Its stack trace is printed instead: the
		// exception class and message first, then frames that include executeMethod.
		String error = mxMain("noSuchMethod");
		assertTrue(error.startsWith("java.lang.IllegalArgumentException: methodName: noSuchMethod"), error);
		assertTrue(error.contains("\tat com.lanvebex.smasds.powerby.services.PowerByServices.executeMethod"), error);
	}

	@Test
	void getServicesFallsBackToServerUrl() throws Exception
	{
		// With only ENOVIA_SERVER_URL set, myapps and dashboard both take that URL, while passport
		// and search come back as empty strings.
		ContextUtil.setAttribute(context, "ENOVIA_SERVER_URL", "http://127.0.0.1/app/");
		assertEquals(json("{'myapps':'http://127.0.0.1/app/','passport':'','search':'',"
			+ "'dashboard':'http://127.0.0.1/app/'}"), call("getServices", "{}"));
	}

	@Test
	void getImplementationVersionReadsVersionInfo() throws Exception
	{
		JsonObject version = call("getImplementationVersion", "{}");
		assertEquals("001.001", version.getString("clientAPI"));
		assertEquals("001.001", version.getString("serverAPI"));
	}

	@Test
	void queryItemsFiltersByNameOwnerAndPlace() throws Exception
	{
		// The name is read back because createModel appends nanoTime digits to "Query".
		String id = createModel("Query").getString("itemId");
		String name = call("getModelItem", "{'itemId':'" + id + "'}").getString("name");
		assertEquals(json("{'itemIds':['" + id + "']}"), call("queryItems", "{'name':'" + name + "'}"));
		// The name starts with the five letters "Query", so substring(5) is the digits. For
		// example, "Query123" becomes "Quer*123". Wildcards in name and owner still find the item,
		// and collabspace Default matches it.
		assertEquals(json("{'itemIds':['" + id + "']}"),
			call("queryItems", "{'name':'Quer*" + name.substring(5) + "','owner':'creat*','collabspace':'Default'}"));
		// An owner, organization or itemType that doesn't match empties the list rather than
		// raising an error.
		assertEquals(json("{'itemIds':[]}"), call("queryItems", "{'name':'" + name + "','owner':'someone'}"));
		assertEquals(json("{'itemIds':[]}"), call("queryItems", "{'name':'" + name + "','organization':'Other'}"));
		assertEquals(json("{'itemIds':[]}"), call("queryItems", "{'name':'" + name + "','itemType':'Run'}"));
	}

	@Test
	void queryItemsByDatesNewestFirstWithinLimit() throws Exception
	{
		// start is one second before both items are created, so created.after=start includes both.
		// future adds one day (86,400,000 ms), so no modification falls after it.
		long start = System.currentTimeMillis() - 1000;
		createModel("Older");
		String newer = createModel("Newer").getString("itemId");
		JsonObject created = Json.createObjectBuilder().add("after", start).build();
		JsonObject future = Json.createObjectBuilder().add("after", start + 86_400_000L).build();
		// With limit 1, the single id returned is the Newer item, which shows results come newest
		// first.
		assertEquals(newer, call("queryItems", Json.createObjectBuilder().add("itemType", "VPMReference")
			.add("created", created).add("limit", 1).build()).getJsonArray("itemIds").getString(0));
		assertTrue(call("queryItems", Json.createObjectBuilder().add("itemType", "VPMReference")
			.add("modified", future).build()).getJsonArray("itemIds").isEmpty());
	}

	@Test
	void queryItemsTypesAndCriteriaRules() throws Exception
	{
		// Raw MQL makes a VPMReference with usage 3DPart and V_isTerminal TRUE. $1 is both its
		// name and its V_Name.
		mql("add bus VPMReference $1 A V_Name $1 V_usage 3DPart V_isTerminal TRUE", "Part" + System.nanoTime());
		String part = mql("temp query bus VPMReference Part* A select physicalid dump |");
		// The dump is type|name|revision|physicalid, so the name lies between the first '|' and
		// "|A|". For example, "VPMReference|Part9|A|…" gives "Part9".
		String name = part.substring(part.indexOf('|') + 1, part.indexOf("|A|"));
		assertTrue(call("queryItems", "{'itemType':'Part','name':'" + name + "'}").getJsonArray("itemIds").size() == 1);
		// Without itemType Part, the same name finds nothing.
		assertTrue(call("queryItems", "{'name':'" + name + "'}").getJsonArray("itemIds").isEmpty());
		// Each of three inputs is refused: Part with no name, Product with a collabspace, and a
		// name containing quote characters.
		assertThrows(IllegalArgumentException.class, () -> call("queryItems", "{'itemType':'Part'}"));
		assertThrows(IllegalArgumentException.class, () -> call("queryItems", "{'itemType':'Product','collabspace':'x'}"));
		assertThrows(IllegalArgumentException.class,
			() -> call("queryItems", Json.createObjectBuilder().add("name", "it's \"x\"").build()));
	}

	@Test
	void getItemDetailsOneOrList() throws Exception
	{
		String id = createModel("Details").getString("itemId");
		assertEquals(id, call("getItemDetails", "{'id':'" + id + "'}").getString("itemId"));
		// An unknown physical id gives null, not an error.
		assertNull(call("getItemDetails", "{'id':'0123456789ABCDEF0123456789ABCDEF'}"));
		// With an ids array the answer is a list under items. Two entries are expected, even
		// though only one of the three ids is valid and itemId repeats it.
		JsonObject list = call("getItemDetails", "{'itemId':'" + id + "','ids':['" + id + "','bad',1]}");
		assertEquals(2, list.getJsonArray("items").size());
	}
}
