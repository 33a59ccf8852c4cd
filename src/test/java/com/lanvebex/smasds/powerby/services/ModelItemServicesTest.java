/*
 * Covers the model item lifecycle through the services: create, read alone or in a list, update,
 * list content, list versions and delete. Each create or update returns a cestamp that the next
 * update must send back. A stale cestamp raises MatrixException, while "bypass-cestamp-check" lets
 * later calls skip fetching a fresh one.
 */
package com.lanvebex.smasds.powerby.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.json.JsonObject;

import matrix.db.MatrixException;
import matrix.util.UUID;

import org.junit.jupiter.api.Test;

class ModelItemServicesTest extends ServiceTestSupport
{
	@Test
	void createAndGetModelItems() throws Exception
	{
		// With appId App, the generated name starts with "AppModel" and the usage is exactly
		// "AppModel".
		JsonObject created = call("createModelItem", "{'appId':'App','description':'first'}");
		String id = created.getString("itemId");
		assertTrue(created.getString("name").startsWith("AppModel"));
		assertEquals("AppModel", created.getString("usage"));
		assertEquals("first", created.getString("description"));
		// getModelItem returns the same JSON that create returned, and it accepts 'id' as well as
		// 'itemId'.
		assertEquals(created, call("getModelItem", "{'id':'" + id + "'}"));
		// A malformed id yields null rather than an exception.
		assertNull(call("getModelItem", "{'itemId':'not-a-uuid'}"));
		assertEquals(created, call("getModelItems", "{'itemIds':['" + id + "']}").getJsonArray("items").getJsonObject(0));
		// appId also works as a queryItems filter.
		assertEquals(json("{'itemIds':['" + id + "']}"),
			call("queryItems", "{'appId':'App','name':'" + created.getString("name") + "'}"));
	}

	@Test
	void updateModelItemChecksCestamp() throws Exception
	{
		JsonObject item = createModel("Update");
		String id = item.getString("itemId");
		JsonObject updated = call("updateModelItem", "{'itemId':'" + id + "','cestamp':'" + item.getString("cestamp")
			+ "','name':'Renamed','versionComment':'v2'}");
		assertEquals("Renamed", updated.getString("name"));
		assertEquals("v2", updated.getString("versionComment"));
		// The original cestamp is stale once the first update succeeds, so this call fails. The
		// later read confirms the name stayed "Renamed".
		assertThrows(MatrixException.class, () -> call("updateModelItem",
			"{'itemId':'" + id + "','cestamp':'" + item.getString("cestamp") + "','name':'Stale'}"));
		// Leaving out cestamp altogether surfaces as a NullPointerException.
		assertThrows(NullPointerException.class, () -> call("updateModelItem", "{'itemId':'" + id + "'}"));
		assertEquals("Renamed", call("getModelItem", "{'itemId':'" + id + "'}").getString("name"));
	}

	@Test
	void contentListsRepresentations() throws Exception
	{
		String id = createModel("Content").getString("itemId");
		JsonObject tree = call("createFileTree", "{'itemId':'" + id + "','cestamp':'bypass-cestamp-check',"
			+ "'name':'Mesh','symbolicName':'mesh1','purpose':'Geometry'}");
		// Each content entry carries contentId, cestamp, symbolicName, purpose, usage
		// PowerByFileTree and name.
		JsonObject content = call("getModelItemContent", "{'itemId':'" + id + "'}");
		assertEquals(json("{'content':[{'contentId':'" + tree.getString("contentId") + "','cestamp':'"
			+ tree.getString("cestamp") + "','symbolicName':'mesh1','purpose':'Geometry','usage':'PowerByFileTree',"
			+ "'name':'Mesh'}]}").getJsonArray("content"), content.getJsonArray("content"));
		// A representation id is not a model item, so it is refused.
		assertThrows(IllegalArgumentException.class,
			() -> call("getModelItemContent", "{'itemId':'" + tree.getString("contentId") + "'}"));
	}

	@Test
	void versionsShareVersionId() throws Exception
	{
		String first = createModel("Versions").getString("itemId");
		// A second VPMReference, revision B, is given versionid equal to the first item's id, so
		// both share one version id. $1 is a unique name.
		mql("add bus VPMReference $1 B versionid $2 V_Name second", "Second" + System.nanoTime(), first);
		JsonObject versions = call("getModelItemVersions", "{'itemId':'" + first + "'}");
		assertEquals(2, versions.getJsonArray("versions").size());
		// Versions come back in order: the created item first, then revision B.
		assertEquals(first, versions.getJsonArray("versions").getJsonObject(0).getString("itemId"));
		assertEquals("B", versions.getJsonArray("versions").getJsonObject(1).getString("version"));
		assertThrows(IllegalArgumentException.class, () -> call("getModelItemVersions", "{'itemId':'x'}"));
	}

	@Test
	void deleteModelItemTakesOnceInstantiableRepresentations() throws Exception
	{
		String id = createModel("Delete").getString("itemId");
		String tree = call("createFileTree", "{'itemId':'" + id + "','cestamp':'bypass-cestamp-check'}")
			.getString("contentId");
		String shared = UUID.getNewUUIDHEXString();
		// A second representation is made directly by MQL with a fresh physicalid, then
		// instantiated from the model.
		mql("add bus VPMRepReference $1 A physicalid $1", shared);
		mql("connect bus $1 relationship VPMRepInstance from $2", shared, id);
		// Deleting the model returns null and removes the tree made by createFileTree, but the
		// MQL-made representation still resolves afterwards.
		assertNull(call("deleteModelItem", "{'itemId':'" + id + "'}"));
		assertNull(call("getModelItem", "{'itemId':'" + id + "'}"));
		assertNull(call("getFileTree", "{'contentId':'" + tree + "'}"));
		assertEquals(shared, call("getFileTree", "{'contentId':'" + shared + "'}").getString("contentId"));
		// Deleting again fails because the item no longer exists.
		assertThrows(IllegalArgumentException.class, () -> call("deleteModelItem", "{'itemId':'" + id + "'}"));
	}
}
