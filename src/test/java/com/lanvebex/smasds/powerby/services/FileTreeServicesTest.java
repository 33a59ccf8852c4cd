/*
 * Runs the file tree services end to end on trees under a model item or a run item: create, read,
 * update metadata, check in a new manifest and delete. The tests check the cestamp rules, where a
 * stale stamp fails with MatrixException and 'bypass-cestamp-check' is accepted in its place, and
 * that a refused request leaves the model unchanged. Run items are built through MQL so the type,
 * interfaces and relationship of the new tree can be inspected.
 */
package com.lanvebex.smasds.powerby.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.json.JsonObject;

import matrix.db.MatrixException;

import org.junit.jupiter.api.Test;

class FileTreeServicesTest extends ServiceTestSupport
{
	/**
	 * A folder and one file whose location is its stream key, written with single quotes as the
	 * call and json helpers accept.
	 */
	private static final String MANIFEST = "[{'name':'docs/'},{'name':'docs/a.txt','size':3,'location':'K1'}]";

	@Test
	void fileTreeLifecycleOnAModel() throws Exception
	{
		JsonObject model = createModel("Tree");
		String modelId = model.getString("itemId");
		JsonObject tree = call("createFileTree", "{'itemId':'" + modelId + "','cestamp':'" + model.getString("cestamp")
			+ "','name':'Inputs','description':'deck','symbolicName':'in','manifest':" + MANIFEST + "}");
		String id = tree.getString("contentId");
		// The manifest comes back as sent, and with no usage or purpose given both default to
		// "PowerByFileTree".
		assertEquals(json("{'m':" + MANIFEST + "}").getJsonArray("m"), tree.getJsonArray("manifest"));
		assertEquals("PowerByFileTree", tree.getString("usage"));
		assertEquals("PowerByFileTree", tree.getString("purpose"));
		assertEquals(tree, call("getFileTree", "{'contentId':'" + id + "'}"));

		JsonObject updated = call("updateFileTree", "{'contentId':'" + id + "','cestamp':'" + tree.getString("cestamp")
			+ "','name':'Renamed','usage':'Deck','description':'','purpose':'Input','symbolicName':'deck'}");
		assertEquals("Renamed", updated.getString("name"));
		assertEquals("Deck", updated.getString("usage"));
		assertEquals("Input", updated.getString("purpose"));
		assertEquals("deck", updated.getString("symbolicName"));
		// An empty description removes the key from the result rather than storing an empty
		// string.
		assertTrue(!updated.containsKey("description"));

		String before = call("getModelItem", "{'itemId':'" + modelId + "'}").getString("cestamp");
		// Checking in replaces the manifest and also changes the owning model's cestamp, as the
		// next assertion checks.
		JsonObject checkedIn = call("checkinFileTree", "{'contentId':'" + id + "','cestamp':'"
			+ updated.getString("cestamp") + "','manifest':[{'name':'b.txt'}]}");
		assertEquals(json("{'m':[{'name':'b.txt'}]}").getJsonArray("m"), checkedIn.getJsonArray("manifest"));
		assertNotEquals(before, call("getModelItem", "{'itemId':'" + modelId + "'}").getString("cestamp"));
		// The content's cestamp from before that checkin is now stale, so repeating the call
		// fails.
		assertThrows(MatrixException.class, () -> call("checkinFileTree",
			"{'contentId':'" + id + "','cestamp':'" + updated.getString("cestamp") + "'}"));

		// Deletion returns null, a deleted tree reads back as null, and deleting it again is
		// refused.
		assertNull(call("deleteFileTree", "{'contentId':'" + id + "'}"));
		assertNull(call("getFileTree", "{'contentId':'" + id + "'}"));
		assertThrows(IllegalArgumentException.class, () -> call("deleteFileTree", "{'contentId':'" + id + "'}"));
	}

	@Test
	void symbolicNamesAreUniqueAndAFailureChangesNothing() throws Exception
	{
		String modelId = createModel("Unique").getString("itemId");
		String first = call("createFileTree", "{'itemId':'" + modelId + "','cestamp':'bypass-cestamp-check',"
			+ "'symbolicName':'one'}").getString("contentId");
		String second = call("createFileTree", "{'itemId':'" + modelId + "','cestamp':'bypass-cestamp-check',"
			+ "'symbolicName':'two'}").getString("contentId");
		String stamp = call("getModelItem", "{'itemId':'" + modelId + "'}").getString("cestamp");
		// A symbolic name already used on the model is refused, and the unchanged cestamp and
		// content count show nothing was written.
		assertThrows(IllegalArgumentException.class, () -> call("createFileTree",
			"{'itemId':'" + modelId + "','cestamp':'" + stamp + "','symbolicName':'one'}"));
		assertEquals(stamp, call("getModelItem", "{'itemId':'" + modelId + "'}").getString("cestamp"));
		assertEquals(2, call("getModelItemContent", "{'itemId':'" + modelId + "'}").getJsonArray("content").size());
		assertThrows(IllegalArgumentException.class, () -> call("updateFileTree",
			"{'contentId':'" + second + "','cestamp':'bypass-cestamp-check','symbolicName':'one'}"));
		assertThrows(MatrixException.class,
			() -> call("createFileTree", "{'itemId':'" + modelId + "','cestamp':'stale'}"));
		assertThrows(IllegalArgumentException.class, () -> call("createFileTree",
			"{'itemId':'" + modelId + "','cestamp':'bypass-cestamp-check','contentId':'lower0123456789abcdef0123456789'}"));
		// Unknown ids in contentIds are skipped, so two of the three come back.
		JsonObject both = call("getFileTree", "{'contentIds':['" + first + "','" + second + "','bad']}");
		assertEquals(2, both.getJsonArray("content").size());
		assertThrows(IllegalArgumentException.class,
			() -> call("updateFileTree", "{'contentId':'" + modelId + "','cestamp':'bypass-cestamp-check'}"));
	}

	@Test
	void fileTreesOnARunGoUnderItsCategory() throws Exception
	{
		String run = matrix.util.UUID.getNewUUIDHEXString(), category = matrix.util.UUID.getNewUUIDHEXString();
		mql("add bus DesignSight $1 A physicalid $1", run);
		mql("add bus dsc_Result_Category_Ref $1 A physicalid $1", category);
		mql("connect bus $1 relationship SIMObjSimulationCategoryInstance from $2", category, run);
		// On a run item the tree becomes a SIMObjSimulationV5RepReferenceGeneric under the result
		// category, and with deprecatedManifest it has the PLMCoreStreamStorage interface.
		JsonObject tree = call("createFileTree", "{'itemId':'" + run + "','cestamp':'bypass-cestamp-check',"
			+ "'deprecatedManifest':true,'manifest':[]}");
		String id = tree.getString("contentId");
		assertEquals("SIMObjSimulationV5RepReferenceGeneric", mql("print bus $1 select type dump", id));
		assertEquals("TRUE", mql("print bus $1 select interface[PLMCoreStreamStorage] dump", id));
		assertEquals(category, mql("print bus $1 select to[SIMObjSimulationRepInstanceGeneric].from.physicalid dump", id));
		// After a checkin the tree carries SMAFileTreeRepExtension instead, with the manifest as
		// compact JSON in its Manifest attribute.
		call("checkinFileTree", "{'contentId':'" + id + "','cestamp':'bypass-cestamp-check','manifest':[{'name':'x'}]}");
		assertEquals("FALSE,TRUE", mql("print bus $1 select interface[PLMCoreStreamStorage] "
			+ "interface[SMAFileTreeRepExtension] dump", id));
		assertEquals("[{\"name\":\"x\"}]", mql("print bus $1 select attribute[SMAFileTreeRepExtension.Manifest] dump", id));
	}
}
