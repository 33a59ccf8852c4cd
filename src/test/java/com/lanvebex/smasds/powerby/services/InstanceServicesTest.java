/*
 * Tests the instance services, which place a target model item inside another model item: the life
 * of one instance as its target changes, and the kinds of item and id each call accepts. Each test
 * creates its own models, and the second a file tree, so the tests share nothing.
 */
package com.lanvebex.smasds.powerby.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.json.JsonObject;

import matrix.db.MatrixException;

import org.junit.jupiter.api.Test;

class InstanceServicesTest extends ServiceTestSupport
{
	/**
	 * Creates an instance of targetId in modelId with a fixed name, description and usage; callers
	 * vary the ids and cestamp to reach each refusal.
	 */
	private JsonObject instantiate(String modelId, String cestamp, String targetId) throws Exception
	{
		return call("createInstance", "{'itemId':'" + modelId + "','cestamp':'" + cestamp + "','targetId':'" + targetId
			+ "','name':'wheel','description':'front','usage':'assembly'}");
	}

	@Test
	void instanceLifecycleFollowsItsTarget() throws Exception
	{
		JsonObject model = createModel("Car");
		String target = createModel("Wheel").getString("itemId");
		JsonObject instance = instantiate(model.getString("itemId"), model.getString("cestamp"), target);
		String id = instance.getString("instanceId");
		assertEquals("wheel", instance.getString("name"));
		assertEquals("front", instance.getString("description"));
		assertEquals("assembly", instance.getString("usage"));
		assertEquals(target, instance.getJsonObject("target").getString("itemId"));
		// A fresh instance is up to date; renaming the target makes it stale while its target
		// summary already shows the new name.
		assertTrue(instance.getBoolean("uptodate"));

		call("updateModelItem", "{'itemId':'" + target + "','cestamp':'bypass-cestamp-check','name':'Tire'}");
		JsonObject stale = call("getInstance", "{'instanceId':'" + id + "'}");
		assertFalse(stale.getBoolean("uptodate"));
		assertEquals("Tire", stale.getJsonObject("target").getString("name"));

		String other = createModel("Rim").getString("itemId");
		// Moving the instance to another target makes it up to date again, and the stamp read
		// before the move is then refused.
		JsonObject moved = call("updateInstance", "{'instanceId':'" + id + "','cestamp':'" + stale.getString("cestamp")
			+ "','targetId':'" + other + "','name':'rim'}");
		assertEquals(other, moved.getJsonObject("target").getString("itemId"));
		assertEquals("rim", moved.getString("name"));
		assertTrue(moved.getBoolean("uptodate"));
		assertThrows(MatrixException.class, () -> call("updateInstance",
			"{'instanceId':'" + id + "','cestamp':'" + stale.getString("cestamp") + "','name':'late'}"));

		assertEquals(1, call("getInstances", "{'itemId':'" + model.getString("itemId") + "'}")
			.getJsonArray("instances").size());
		// Deletion returns null and removes the instance from both getInstance and the model's
		// list.
		assertNull(call("deleteInstance", "{'instanceId':'" + id + "','cestamp':'bypass-cestamp-check'}"));
		assertNull(call("getInstance", "{'instanceId':'" + id + "'}"));
		assertTrue(call("getInstances", "{'itemId':'" + model.getString("itemId") + "'}")
			.getJsonArray("instances").isEmpty());
	}

	@Test
	void instancesCheckTheirItems() throws Exception
	{
		JsonObject model = createModel("Checked");
		String modelId = model.getString("itemId");
		String tree = call("createFileTree", "{'itemId':'" + modelId + "','cestamp':'bypass-cestamp-check'}")
			.getString("contentId");
		// A file tree can be neither the model nor the target, and an unknown target id is
		// refused.
		assertThrows(IllegalArgumentException.class, () -> instantiate(tree, "bypass-cestamp-check", modelId));
		assertThrows(IllegalArgumentException.class, () -> instantiate(modelId, "bypass-cestamp-check", tree));
		assertThrows(IllegalArgumentException.class, () -> instantiate(modelId, "bypass-cestamp-check", "nope"));
		assertThrows(MatrixException.class, () -> instantiate(modelId, "stale", createModel("T").getString("itemId")));
		assertThrows(IllegalArgumentException.class, () -> call("getInstances", "{'itemId':'" + tree + "'}"));
		String instance = instantiate(modelId, "bypass-cestamp-check", createModel("Part").getString("itemId"))
			.getString("instanceId");
		assertThrows(MatrixException.class,
			() -> call("deleteInstance", "{'instanceId':'" + instance + "','cestamp':'stale'}"));
		// The connection that places the tree in the model is refused by deleteInstance, just as a
		// malformed id is.
		String repInstance = mql("print bus $1 select to[VPMRepInstance].physicalid dump", tree);
		assertThrows(IllegalArgumentException.class,
			() -> call("deleteInstance", "{'instanceId':'" + repInstance + "','cestamp':'bypass-cestamp-check'}"));
		assertThrows(IllegalArgumentException.class,
			() -> call("deleteInstance", "{'instanceId':'bad','cestamp':'bypass-cestamp-check'}"));
	}
}
