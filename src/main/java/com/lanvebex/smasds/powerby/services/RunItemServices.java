/*
 * Reads, updates, lists and deletes run items, which are checked to be of type DesignSight, and
 * links each run to the model it simulates. Lookups go through ItemServices.getItemDetails and
 * then, optionally, getRunWithModel. That method walks semantic paths with print commands to find
 * the model's physical id and the stamp stored on the link. Comparing that stamp with the model's
 * current updatestamp yields the "uptodate" flag. getAssociatedRuns walks the same links starting
 * from the model. Methods with the (Context, JsonObject) signature are reachable through
 * PowerByServices.executeMethod.
 */
package com.lanvebex.smasds.powerby.services;

import com.lanvebex.smasds.common.Data;
import com.lanvebex.smasds.powerby.services.util.CommandBuilder;
import com.lanvebex.smasds.powerby.services.util.ExpansionResult;
import com.lanvebex.smasds.powerby.services.util.ServiceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public final class RunItemServices
{
  private RunItemServices()
  {
  }

  /**
   * Takes the id from "itemId" or, failing that, from "id". Description and usage are appended
   * only when present in the input.
   */
  public static JsonObject finishCreateRunItem(Context context, JsonObject input) throws Exception
  {
    String runId = input.getString("itemId", null);
    if (runId == null)
    {
      runId = input.getString("id", null);
    }
    if (null == runId)
    {
      throw new IllegalArgumentException("runId not specified");
    }
    String description = input.getString("description", null);
    String usage = input.getString("usage", null);
    CommandBuilder cmdBuilder = new CommandBuilder("modify bus", runId);
    if (null != description)
    {
      cmdBuilder.append(null, "PLMEntity.V_description", description);
    }
    if (null != usage)
    {
      cmdBuilder.append(null, "PLMEntity.V_usage", usage);
    }
    cmdBuilder.exec(context);
    ServiceUtils.deletePreviewImage(context, runId);
    // Commits the modification and opens a fresh transaction, so the re-read below runs separately
    // and the dispatcher's later commit still finds an active transaction.
    context.commit();
    context.start(true);
    JsonArray results = getRunItems(context, Arrays.asList(runId), true);
    // Returns the single refreshed run with its model data, or null when the lookup yields
    // nothing.
    return results.isEmpty() ? null : results.getJsonObject(0);
  }

  /**
   * Collects ids from a single "itemId"/"id" value and from an "itemIds"/"ids" array. Strings that
   * fail the UUID check and array entries that are not JSON strings are dropped silently, and the
   * single id, if any, comes first.
   */
  public static JsonObject getRunItems(Context context, JsonObject input) throws Exception
  {
    List<String> runItemIds = new ArrayList<>();
    String runId = input.getString("itemId", null);
    if (runId == null)
    {
      runId = input.getString("id", null);
    }
    if (runId != null && Data.isValidUUID(runId))
    {
      runItemIds.add(runId);
    }
    JsonArray runIds = input.getJsonArray("itemIds");
    if (runIds == null)
    {
      runIds = input.getJsonArray("ids");
    }
    if (runIds != null)
    {
      for (JsonValue runIdVal : runIds)
      {
        if (runIdVal instanceof JsonString)
        {
          String id = ((JsonString) runIdVal).getString();
          if (Data.isValidUUID(id))
          {
            runItemIds.add(id);
          }
        }
      }
    }
    JsonArray results = getRunItems(context, runItemIds, true);
    // The response shape follows the input shape, not the count. {"id": A} returns A's object
    // bare, or null. {"ids": [A]} returns {"items": [A's object]} even for one id.
    if (runIds == null)
    {
      return results.isEmpty() ? null : results.getJsonObject(0);
    }
    else
    {
      return Json.createObjectBuilder().add("items", results).build();
    }
  }

  /**
   * When withModel is true, each item gets its linked model data. Null results are passed through
   * unchanged.
   */
  public static JsonArray getRunItems(Context context, List<String> runIds, boolean withModel) throws Exception
  {
    // Each detail is replaced by a copy extended with model data; the cast expects every array
    // element to be an object.
    JsonArray results = ItemServices.getItemDetails(context, runIds);
    if (null != results && withModel)
    {
      JsonArrayBuilder aBuilder = Json.createArrayBuilder();
      for (JsonValue resultVal : results)
      {
        aBuilder.add(getRunWithModel(context, (JsonObject) resultVal));
      }
      return aBuilder.build();
    }
    return results;
  }

  /**
   * Copies every field of the run into a new builder, then adds a "model" entry only when a linked
   * model is found.
   */
  private static JsonObject getRunWithModel(Context context, JsonObject run) throws Exception
  {
    JsonObjectBuilder oBuilder = Json.createObjectBuilder();
    run.forEach((key, val) -> oBuilder.add(key, val));
    String runId = run.getString("itemId", null);
    if (null == runId)
    {
      runId = run.getString("id");
    }
    // Follows the run's simulation category instance to its owner and lists that owner's path ids;
    // the output is split on commas.
    String cmdOut = new CommandBuilder("print bus", runId).append("select",
        "from[SIMObjSimulationCategoryInstance].to.from[VPLMrel/PLMConnection/V_Owner].to.paths.path.id").append("dump")
        .exec(context);
    String[] paths = null;
    if (null != cmdOut && cmdOut.length() > 0)
    {
      paths = cmdOut.split(",");
    }
    String modelId = null;
    String modelStamp = null;
    if (null != paths)
    {
      for (String path : paths)
      {
        // Each path prints as role, physical id and proxy stamp. The first path with role
        // SIM_SimulatedProductReference3 supplies modelId and modelStamp, and the loop stops
        // there. For example, "SIM_SimulatedProductReference3,M1,S7" gives M1 and S7.
        cmdOut = new CommandBuilder("print path", path).append("select", "attribute[RoleSemantics]",
            "element[0].physicalid", "element[0].proxystamp").append("dump").exec(context);
        if (cmdOut.startsWith("SIM_SimulatedProductReference3,"))
        {
          String[] comps = cmdOut.split(",");
          modelId = comps[1];
          modelStamp = comps[2];
          break;
        }
      }
    }
    if (null != modelId)
    {
      // A null model result leaves the run without a "model" entry.
      JsonObject model = ModelItemServices.getModelItems(context, Json.createObjectBuilder().add("itemId", modelId).build());
      if (null != model)
      {
        JsonObjectBuilder mBuilder = Json.createObjectBuilder();
        model.forEach((key, val) -> mBuilder.add(key, val));
        // "uptodate" is "true" only when the model's current updatestamp equals the stamp on the
        // path: S7 against S7 gives "true", and S8 against S7 gives "false". Empty output omits
        // the flag.
        cmdOut = new CommandBuilder("print bus", modelId).append("select", "updatestamp").append("dump").exec(context);
        if (null != cmdOut && cmdOut.length() > 0)
        {
          mBuilder.add("uptodate", cmdOut.equals(modelStamp) ? "true" : "false");
        }
        oBuilder.add("model", mBuilder);
      }
    }
    return oBuilder.build();
  }

  /**
   * Unlike getRunItems, reads only the "id" key and returns plain details without model data, or
   * null for a missing or non-UUID id.
   */
  public static JsonObject getRunItem(Context context, JsonObject input) throws Exception
  {
    String runId = input.getString("id", null);
    if (runId != null && Data.isValidUUID(runId))
    {
      return ItemServices.getItemDetails(context, runId);
    }
    return null;
  }

  public static JsonObject updateRunItem(Context context, JsonObject input) throws Exception
  {
    return ItemServices.updateItemDetails(context, input);
  }

  /**
   * Lists the representations one level below the run's simulation result category, after checking
   * that the id is the UUID of an existing DesignSight object.
   */
  public static JsonObject getRunItemContent(Context context, JsonObject input) throws Exception
  {
    // Uses getString without a default, so a missing "itemId" throws before any validation.
    String runItemId = input.getString("itemId");
    BusinessObject runItem = new BusinessObject(runItemId);
    if (!Data.isValidUUID(runItemId) || !runItem.exists(context))
    {
      throw new IllegalArgumentException("Invalid run item id: " + runItemId);
    }
    BusinessObjectWithSelect selectResult = runItem.select(context, StringList.create("type", "cestamp"));
    if (!"DesignSight".equals(selectResult.getSelectData("type")))
    {
      throw new IllegalArgumentException("Invalid run item id: " + runItemId);
    }
    JsonObjectBuilder oBuilder = Json.createObjectBuilder();
    addString(oBuilder, "itemId", runItemId);
    addString(oBuilder, "cestamp", selectResult.getSelectData("cestamp"));
    JsonArrayBuilder contentBuilder = Json.createArrayBuilder();
    String simResultCategoryId = ServiceUtils.getSimResultCategory(context, runItemId);
    BusinessObject simResultCategory = new BusinessObject(simResultCategoryId);
    StringList relSelects = StringList.create("attribute[PLMInstance.V_usage]", "attribute[PLMInstance.V_Name]");
    StringList busSelects = StringList.create("physicalid", "cestamp", "attribute[PLMEntity.V_usage]",
        "attribute[PLMEntity.V_Name]");
    // Each row pairs the instance relationship (symbolic name, purpose) with its target
    // representation (id, stamp, usage, name); try-with-resources closes the expansion even if
    // reading fails.
    try (ExpansionResult resultItems = new ExpansionResult(simResultCategory.getExpansionIterator(context,
        "SIMObjSimulationRepInstanceGeneric", "SIMObjSimulationV5RepReferenceGeneric", busSelects, relSelects, false,
        true, (short) 1, null, null, (short) 0, true, false, (short) 0)))
    {
      for (RelationshipWithSelect result : resultItems)
      {
        BusinessObjectWithSelect rep = result.getTarget();
        JsonObjectBuilder repBuilder = Json.createObjectBuilder();
        addString(repBuilder, "contentId", rep.getSelectData("physicalid"));
        addString(repBuilder, "cestamp", rep.getSelectData("cestamp"));
        addString(repBuilder, "symbolicName", result.getSelectData("attribute[PLMInstance.V_Name]"));
        addString(repBuilder, "purpose", result.getSelectData("attribute[PLMInstance.V_usage]"));
        addString(repBuilder, "usage", rep.getSelectData("attribute[PLMEntity.V_usage]"));
        addString(repBuilder, "name", rep.getSelectData("attribute[PLMEntity.V_Name]"));
        contentBuilder.add(repBuilder);
      }
    }
    oBuilder.add("content", contentBuilder);
    return oBuilder.build();
  }

  /**
   * Skips null and empty values, so absent attributes produce no key instead of an empty string.
   */
  private static void addString(JsonObjectBuilder builder, String key, String value)
  {
    if (value == null || value.isEmpty())
    {
      return;
    }
    builder.add(key, value);
  }

  /**
   * Removes every category and representation object reached within two levels below the run, then
   * the run itself, clearing each object's preview. Always returns null.
   */
  public static JsonObject deleteRunItem(Context context, JsonObject input) throws Exception
  {
    String runItemId = input.getString("itemId", null);
    BusinessObject runItem = new BusinessObject(runItemId);
    if (!Data.isValidUUID(runItemId) || !runItem.exists(context))
    {
      throw new IllegalArgumentException("Invalid run item id: " + runItemId);
    }
    StringList objSelectables = StringList.create("type");
    BusinessObjectWithSelect selectResult = runItem.select(context, objSelectables);
    if (!"DesignSight".equals(selectResult.getSelectData("type")))
    {
      throw new IllegalArgumentException("Invalid run item id: " + runItemId);
    }
    StringList objSelects = StringList.create("physicalid");
    StringList relSelects = StringList.create();
    List<String> runItemObjects = new ArrayList<>();
    try (ExpansionResult resultItems = new ExpansionResult(
        runItem.getExpansionIterator(context, "SIMObjSimulationCategoryInstance,SIMObjSimulationRepInstance",
            "SIMObjSimulationCategoryReference,SIMObjSimulationRepReference", objSelects, relSelects, false, true,
            (short) 2, null, null, (short) 0, true, false, (short) 0)))
    {
      for (RelationshipWithSelect result : resultItems)
      {
        runItemObjects.add(result.getTarget().getSelectData("physicalid"));
      }
    }
    // Delete deepest objects first
    Collections.reverse(runItemObjects);
    for (String id : runItemObjects)
    {
      new BusinessObject(id).remove(context);
      ServiceUtils.deletePreviewImage(context, id);
    }
    // The run goes last, after every child the expansion reached.
    runItem.remove(context);
    ServiceUtils.deletePreviewImage(context, runItemId);
    return null;
  }

  /**
   * Finds runs that simulate the given model, each flagged "uptodate" against the model's
   * updatestamp. Returns null rather than an empty list when "itemId" is missing.
   */
  public static JsonObject getAssociatedRuns(Context context, JsonObject input) throws Exception
  {
    String modelId = input.getString("itemId", null);
    if (null == modelId)
    {
      return null;
    }
    List<String> runIds = new ArrayList<>();
    List<String> modelStampsInRuns = new ArrayList<>();
    // Find semantic relations that reference this model as the simulated product
    String cmdOut = new CommandBuilder("query path").append("type", "SemanticRelation")
        .append("starting with", modelId).append("where", "attribute[RoleSemantics] == SIM_SimulatedProductReference3")
        .append("select", "owner.physicalid").append("dump").exec(context);
    // Each line is expected to hold two comma-separated fields, the second being the owner's
    // physical id; lines with any other count are skipped.
    String[] connections = null;
    if (null != cmdOut && cmdOut.length() > 0)
    {
      connections = cmdOut.split("\n");
    }
    if (null != connections)
    {
      for (String connection : connections)
      {
        String[] comps = connection.split(",");
        if (comps.length != 2)
        {
          continue;
        }
        cmdOut = new CommandBuilder("print bus", comps[1]).append("select", "paths.path.id").append("dump")
            .exec(context);
        if (null != cmdOut && cmdOut.length() > 0)
        {
          String[] paths = cmdOut.split(",");
          String runId = null;
          String modelStamp = null;
          // Among the owner's paths, SIM_ByPassImpactReference5 gives the run id and
          // SIM_SimulatedProductReference3 gives the stamp. A repeated role keeps its last value,
          // and owners missing either role are dropped. For example,
          // "SIM_ByPassImpactReference5,R1,x" with "SIM_SimulatedProductReference3,M,S3" adds R1
          // with stamp S3.
          for (String path : paths)
          {
            cmdOut = new CommandBuilder("print path", path).append("select", "attribute[RoleSemantics]",
                "element[0].physicalid", "element[0].proxystamp").append("dump").exec(context);
            if (null != cmdOut)
            {
              comps = cmdOut.split(",");
              if (cmdOut.startsWith("SIM_ByPassImpactReference5,"))
              {
                runId = comps[1];
              }
              else if (cmdOut.startsWith("SIM_SimulatedProductReference3,"))
              {
                modelStamp = comps[2];
              }
            }
          }
          // Both lists grow together, so the same index links a run id to its stamp.
          if (null != runId && null != modelStamp)
          {
            runIds.add(runId);
            modelStampsInRuns.add(modelStamp);
          }
        }
      }
    }
    JsonArray allRuns = getRunItems(context, runIds, false);
    cmdOut = new CommandBuilder("print bus", modelId).append("select", "updatestamp").append("dump").exec(context);
    JsonArrayBuilder results = Json.createArrayBuilder();
    // Pairing is positional: the i-th returned run is compared with the i-th stamp, which relies
    // on getItemDetails keeping the request's order and count.
    int i = 0;
    for (JsonValue runVal : allRuns)
    {
      JsonObject run = (JsonObject) runVal;
      JsonObjectBuilder oBuilder = Json.createObjectBuilder();
      run.forEach((key, val) -> oBuilder.add(key, val));
      if (null != cmdOut && cmdOut.length() > 0)
      {
        oBuilder.add("uptodate", cmdOut.equals(modelStampsInRuns.get(i)) ? "true" : "false");
      }
      results.add(oBuilder);
      i++;
    }
    return Json.createObjectBuilder().add("items", results).build();
  }
}
