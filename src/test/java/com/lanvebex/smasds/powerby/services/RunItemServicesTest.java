/*
 * Tests run items, which are DesignSight objects linked to the model they simulate. createRun
 * builds that object graph by MQL. The lifecycle test then finishes creation and finds the run
 * from its model. It checks that uptodate turns "false" once the model changes, then updates the
 * run, adds content and deletes it. The last test checks that run services refuse a model item and
 * leave it intact.
 */
package com.lanvebex.smasds.powerby.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.json.JsonObject;

import matrix.util.UUID;

import org.junit.jupiter.api.Test;

class RunItemServicesTest extends ServiceTestSupport
{
	/**
	 * A run as other programs create it: a DesignSight with its result category, and a
	 * PLMConnection owned by the category with SemanticRelation paths to the run and the model.
	 */
	private String createRun(String modelId) throws Exception
	{
		// All three objects use a fresh UUID as both their name and their physicalid.
		String run = UUID.getNewUUIDHEXString(), category = UUID.getNewUUIDHEXString();
		String connection = UUID.getNewUUIDHEXString();
		mql("add bus DesignSight $1 A physicalid $1 V_Name Run V_usage PowerByRun", run);
		mql("add bus dsc_Result_Category_Ref $1 A physicalid $1", category);
		// The result category is instantiated under the run.
		mql("connect bus $1 relationship SIMObjSimulationCategoryInstance from $2", category, run);
		mql("add bus PLMConnection $1 A physicalid $1", connection);
		// The category owns the connection, which carries the two semantic paths below.
		mql("connect bus $1 relationship VPLMrel/PLMConnection/V_Owner from $2", connection, category);
		// One path points at the run and the other at the model, under different role semantics.
		// The test later sees this model reported as the run's model.
		mql("add path type SemanticRelation owner $1 element $2 RoleSemantics SIM_ByPassImpactReference5", connection, run);
		mql("add path type SemanticRelation owner $1 element $2 RoleSemantics SIM_SimulatedProductReference3",
			connection, modelId);
		// Returns the run's physicalid, which the services take as itemId.
		return run;
	}

	@Test
	void runItemLifecycle() throws Exception
	{
		String model = createModel("Simulated").getString("itemId");
		String run = createRun(model);
		// Finishing sets description and usage. The linked model is reported with uptodate "true"
		// because it hasn't changed since.
		JsonObject finished = call("finishCreateRunItem", "{'itemId':'" + run + "','description':'done','usage':'Crash'}");
		assertEquals("done", finished.getString("description"));
		assertEquals("Crash", finished.getString("usage"));
		assertEquals(model, finished.getJsonObject("model").getString("itemId"));
		assertEquals("true", finished.getJsonObject("model").getString("uptodate"));

		JsonObject associated = call("getAssociatedRuns", "{'itemId':'" + model + "'}");
		assertEquals(run, associated.getJsonArray("items").getJsonObject(0).getString("itemId"));
		assertEquals("true", associated.getJsonArray("items").getJsonObject(0).getString("uptodate"));

		// Renaming the model with the bypass stamp makes every view of the run report the model as
		// no longer up to date.
		call("updateModelItem", "{'itemId':'" + model + "','cestamp':'bypass-cestamp-check','name':'Changed'}");
		// The invalid id 'bad' is dropped, leaving one run.
		JsonObject runs = call("getRunItems", "{'ids':['" + run + "','bad']}");
		assertEquals(1, runs.getJsonArray("items").size());
		assertEquals("false", runs.getJsonArray("items").getJsonObject(0).getJsonObject("model").getString("uptodate"));
		assertEquals("false", call("getAssociatedRuns", "{'itemId':'" + model + "'}").getJsonArray("items")
			.getJsonObject(0).getString("uptodate"));

		assertEquals(run, call("getRunItem", "{'id':'" + run + "'}").getString("itemId"));
		// getRunItem looks the run up by 'id'. Given only 'itemId' it returns null, unlike
		// getModelItem.
		assertNull(call("getRunItem", "{'itemId':'" + run + "'}"));
		// A fresh cestamp is read here because the run's stamp may have changed during the calls
		// above.
		String cestamp = call("getRunItem", "{'id':'" + run + "'}").getString("cestamp");
		assertEquals("Renamed", call("updateRunItem", "{'itemId':'" + run + "','cestamp':'" + cestamp
			+ "','name':'Renamed'}").getString("name"));

		JsonObject tree = call("createFileTree", "{'itemId':'" + run + "','cestamp':'bypass-cestamp-check',"
			+ "'symbolicName':'results'}");
		JsonObject content = call("getRunItemContent", "{'itemId':'" + run + "'}");
		assertEquals(tree.getString("contentId"), content.getJsonArray("content").getJsonObject(0).getString("contentId"));
		assertEquals("results", content.getJsonArray("content").getJsonObject(0).getString("symbolicName"));

		// Deleting the run also removes its file tree and its link, so the model has no associated
		// runs left.
		assertNull(call("deleteRunItem", "{'itemId':'" + run + "'}"));
		assertNull(call("getRunItem", "{'id':'" + run + "'}"));
		assertNull(call("getFileTree", "{'contentId':'" + tree.getString("contentId") + "'}"));
		assertTrue(call("getAssociatedRuns", "{'itemId':'" + model + "'}").getJsonArray("items").isEmpty());
	}

	@Test
	void runItemsMustBeDesignSights() throws Exception
	{
		String model = createModel("NotARun").getString("itemId");
		// A VPMReference is not a DesignSight, so content and delete are both refused.
		assertThrows(IllegalArgumentException.class, () -> call("getRunItemContent", "{'itemId':'" + model + "'}"));
		assertThrows(IllegalArgumentException.class, () -> call("deleteRunItem", "{'itemId':'" + model + "'}"));
		// finishCreateRunItem with no itemId is refused.
		assertThrows(IllegalArgumentException.class, () -> call("finishCreateRunItem", "{}"));
		// getAssociatedRuns with no itemId returns null.
		assertNull(call("getAssociatedRuns", "{}"));
		// The refused delete left the model in place.
		assertEquals(model, call("getModelItem", "{'itemId':'" + model + "'}").getString("itemId"));
	}
}
