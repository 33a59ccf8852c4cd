package com.lanvebex.smasds.powerby.services;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.smasds.common.Data;
import com.lanvebex.smasds.common.FileTreeEntry;
import com.lanvebex.smasds.common.FileTreeManifest;
import com.lanvebex.smasds.common.JsonUtils;
import com.lanvebex.smasds.powerby.services.util.CommandBuilder;
import com.lanvebex.smasds.powerby.services.util.ServiceUtils;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.fcs.mcs.Checkout;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.File;
import matrix.db.Policy;
import matrix.db.TicketWrapper;
import matrix.util.DateFormatUtil;
import matrix.util.StringList;
import matrix.util.UUID;

public final class FileTreeServices
{
  private FileTreeServices()
  {
    // Empty
  }

  private static Boolean NEW_MANIFEST_SCHEMA = null;

  private static boolean isNewSchemaInstalled(Context context) throws Exception
  {
    if (NEW_MANIFEST_SCHEMA == null)
    {
      NEW_MANIFEST_SCHEMA = "SMAFileTreeRepExtension".equals(new CommandBuilder("list interface", "SMAFileTreeRepExtension").exec(context));
    }
    return NEW_MANIFEST_SCHEMA;
  }

  /**
   * Get a checkin ticket
   *
   * @param context
   *          the matrix context
   * @param fileJson
   *          optionally containing the number of files to check in
   * @return the checkin ticket
   * @throws Exception
   */
  public static JsonObject getFileTreeCheckinTicket(Context context, JsonObject fileJson) throws Exception
  {
    int count = 1;
    JsonValue countJson = fileJson.get("count");
    if (countJson instanceof JsonNumber)
    {
      count = ((JsonNumber) countJson).intValue();
    }
    else if (countJson instanceof JsonString)
    {
      count = Integer.parseInt(((JsonString) countJson).getString());
    }
    return ServiceUtils.getCheckinTicket(context, "plmx", count);
  }

  /**
   * Get a checkout ticket
   *
   * @param context
   *          the matrix context
   * @param fileJson
   *          containing the content id and the stream keys
   * @return the checkout ticket
   * @throws Exception
   */
  public static JsonObject getFileTreeCheckoutTicket(Context context, JsonObject fileJson) throws Exception
  {
    String contentId = fileJson.getString("contentId", null);

    List<String> streamKeys = new ArrayList<>();
    JsonArray streamKeysJson = fileJson.getJsonArray("streamKeys");
    if (streamKeysJson != null)
    {
      for (JsonValue streamKeyJson : streamKeysJson)
      {
        streamKeys.add(((JsonString) streamKeyJson).getString());
      }
    }
    else
    {
      streamKeys.add(fileJson.getString("streamKey", null));
    }

    ArrayList<BusinessObjectProxy> filesToCheckout = new ArrayList<>(streamKeys.size());
    for (String streamKey : streamKeys)
    {
      String format = "1";
      String filename = contentId + "_'EXTENDED'.1=" + streamKey;
      filesToCheckout.add(new BusinessObjectProxy(contentId, format, filename, true, false));
    }

    TicketWrapper ticket = Checkout.doIt(context, false, null, (String) ContextUtil.getAttribute(context, "ENOVIA_SERVER_URL"),
        filesToCheckout);

    JsonObjectBuilder json = Json.createObjectBuilder();
    String actionURL = ticket.getActionURL();
    if (actionURL != null)
    {
      json.add("fcsurl", actionURL);
    }
    json.add("ticket", ticket.getExportString());

    return json.build();
  }

  /**
   * Create a file tree on a business object
   *
   * @param context
   *          the matrix context
   * @param jsonObject
   *          containing the business object id and the file tree details
   * @return JsonObject
   * @throws Exception
   */
  public static JsonObject createFileTree(Context context, JsonObject jsonObject) throws Exception
  {
    // Get IDs from JSON
    String appId = jsonObject.getString("appId", "PowerBy");

    String itemId = jsonObject.getString("itemId", null);
    BusinessObject itemBusObj = new BusinessObject(itemId);
    if (!Data.isValidUUID(itemId) || !itemBusObj.exists(context))
    {
      throw new IllegalArgumentException("Invalid item id: " + itemId);
    }

    context.setApplication("VPLM");

    // Check the item cestamp unless set to "bypass-cestamp-check"
    String cestamp = jsonObject.getString("cestamp", null);
    if (!Objects.equals(cestamp, "bypass-cestamp-check"))
    {
      BusinessObject.checkCEStamp(context, itemId, cestamp);
    }
    ServiceUtils.touchBusinessObject(context, itemId);

    String itemType = new CommandBuilder("print bus", itemId).append("select", "type", "dump").exec(context);

    String parentId = itemId;
    String contentType = "VPMRepReference";
    String repGenType = "PRODUCTCFG";
    String parentChildType = "VPMRepInstance";
    if (itemType.equals("DesignSight"))
    {
      parentId = ServiceUtils.getSimResultCategory(context, itemId);
      contentType = "SIMObjSimulationV5RepReferenceGeneric";
      repGenType = "SIMObjSimulationV5Generic";
      parentChildType = "SIMObjSimulationRepInstanceGeneric";
    }

    // generate new random UID (attribute ID) and ExternalID for this new business object
    String contentUid = ServiceUtils.generateUniqueID(context, repGenType, contentType);

    String filePlmExId = ServiceUtils.generateExternalID(context, contentType, contentUid);
    // make sure the ExternalID does not start with a "-"
    if (filePlmExId.startsWith("-"))
    {
      filePlmExId = "rep" + filePlmExId;
    }

    String usage = jsonObject.getString("usage", null);
    if (usage == null || usage.isEmpty())
    {
      usage = appId + "FileTree";
    }

    String name = jsonObject.getString("name", null);
    if (name == null || name.isEmpty())
    {
      name = appId + "FileTree" + contentUid;
    }

    String description = jsonObject.getString("description", null);

    String instancePlmExId = filePlmExId;

    String purpose = jsonObject.getString("purpose", null);
    if (purpose == null || purpose.isEmpty())
    {
      purpose = usage;
    }

    String symbolicName = jsonObject.getString("symbolicName", null);
    if (symbolicName == null || symbolicName.isEmpty())
    {
      symbolicName = name;
    }

    // check symbolicName (instance name) uniqueness
    String instanceNames = new CommandBuilder("print bus", parentId).append("select", "from[" + parentChildType + "].attribute[V_Name]")
        .append("dump", "\u0007").exec(context);
    if (Arrays.asList(instanceNames.split("\u0007")).contains(symbolicName))
    {
      throw new IllegalArgumentException("Invalid symbolicName: " + symbolicName);
    }

    // Reference the PLM API
    IPLMDictionaryPublicItf dictionary = new IPLMDictionaryPublicFactory().getDictionary();
    IPLMDictionaryPublicClassItf linkClass = dictionary.getClass(context, contentType);

    // Check/use policy
    String policy = dictionary.computeNewPolicyToUse2(context, linkClass, null);

    // Retreive vault
    String vault = dictionary.retrieveVaults(context, linkClass, null, null, null);

    // Retreive revision
    String revision = new Policy(policy).getRevisionString(context, 0, 0);

    // get file contentID
    String contentId = jsonObject.getString("contentId", UUID.getNewUUIDHEXString());
    if (!Data.isValidUUID(contentId))
    {
      throw new IllegalArgumentException("Invalid content id: " + contentId);
    }

    // Initialize the add command
    String manifestInterface = "SMAFileTreeRepExtension";
    String manifestAttribute = "SMAFileTreeRepExtension.Manifest";
    if (!isNewSchemaInstalled(context) || jsonObject.getBoolean("deprecatedManifest", false))
    {
      manifestInterface = "PLMCoreStreamStorage";
      manifestAttribute = "PLMCoreStreamStorage.Stream";
    }

    CommandBuilder addCmd = new CommandBuilder("add bus", contentType, filePlmExId, revision) //
        .append("vault", vault).append("policy", policy) //
        .append("physicalid", contentId).append("logicalid", contentId) //
        .append("versionid", contentId).append("majorid", contentId) //
        .append("interface", manifestInterface) //
        .append(null, "PLMEntity.PLM_ExternalID", filePlmExId) //
        .append(null, "PLMEntity.V_Name", name) //
        .append(null, "PLMEntity.V_usage", usage) //
        .append(null, "PLMEntity.C_updatestamp", "-1") //
        .append(null, "PLMEntity.V_sec_level", "0") //
        .append(null, "PLMReference.V_VersionID", contentId) //
        .append(null, "PLMReference.V_order", "1") //
        .append(null, "PLMCoreRepReference.V_isOnceInstantiable", "TRUE");

    if (description != null && !description.isEmpty())
    {
      addCmd.append(null, "PLMEntity.V_description", description);
    }

    // Exec the add command
    addCmd.exec(context);

    // Create the instance
    new CommandBuilder("connect bus", contentId).append("relationship", parentChildType) //
        .append("from", parentId) //
        .append(null, "PLMInstance.PLM_ExternalID", instancePlmExId) //
        .append(null, "PLMInstance.V_Name", symbolicName) //
        .append(null, "PLMInstance.V_usage", purpose) //
        .append(null, "PLMInstance.V_TreeOrder", String.valueOf(ServiceUtils.createTreeOrderValue()))//
        .exec(context);

    // Add manifest
    JsonArray manifestJson = jsonObject.getJsonArray("manifest");
    if (manifestJson != null)
    {
      new CommandBuilder("modify bus", contentId).append(null, manifestAttribute, manifestJson.toString()).exec(context);
    }

    // Add the checked in streams checksum/key/filename
    JsonValue receiptJson = jsonObject.get("receipt");
    if (receiptJson != null)
    {
      String receipt = JsonUtils.parseLongString(receiptJson);
      List<String> streamKeys = new ArrayList<>();
      JsonArray streamKeysJson = jsonObject.getJsonArray("streamKeys");
      if (streamKeysJson != null)
      {
        for (JsonValue streamKeyJson : streamKeysJson)
        {
          streamKeys.add(((JsonString) streamKeyJson).getString());
        }
      }
      List<String> filenames = new ArrayList<>();
      JsonArray filenamesJson = jsonObject.getJsonArray("filenames");
      if (filenamesJson != null)
      {
        for (JsonValue filenameJson : filenamesJson)
        {
          filenames.add(((JsonString) filenameJson).getString());
        }
      }
      else
      {
        filenames = streamKeys;
      }

      // Update extended stream descriptors
      String stamp = ServiceUtils.checkinExtendedStreams(context, contentId, streamKeys, filenames, receipt);
      new CommandBuilder("modify bus", contentId).append(null, "StreamDescriptors", stamp).exec(context);
    }
    else
    {
      JsonArray streamsJson = jsonObject.getJsonArray("streams");
      if (streamsJson != null)
      {
        StringBuilder stamp = new StringBuilder(); // The stream descriptors
        for (JsonValue item : streamsJson)
        {
          JsonObject fileStreamJson = (JsonObject) item;

          // Add the checked in stream checksum/key/filename
          String streamKey = fileStreamJson.getString("key", UUID.getNewUUIDHEXString());
          String filename = fileStreamJson.getString("filename", null);
          String receipt = fileStreamJson.getString("receipt", null);

          // Update extended stream descriptor
          String streamDescriptors = ServiceUtils.checkinExtendedStream(context, contentId, streamKey, filename, receipt);
          if (stamp.length() > 0)
          {
            stamp.append(':');
          }
          stamp.append(streamDescriptors);
        }
        // Set all stream descriptors at once
        new CommandBuilder("modify bus", contentId).append(null, "StreamDescriptors", stamp.toString()).exec(context);
      }
    }

    // Commit changes
    context.commit();
    context.start(true);

    // Return file tree
    return getFileTree(context, Json.createObjectBuilder().add("contentId", contentId).build());
  }

  /**
   * Get a file tree from a Business Object
   *
   * @param context
   *          the matrix context
   * @param contentIdJson
   *          containing the object id
   * @return the JsonObject containing the file tree
   * @throws Exception
   */
  public static JsonObject getFileTree(Context context, JsonObject contentIdJson) throws Exception
  {
    List<String> contentIds = new ArrayList<>(); // The list of ids

    String contentId = contentIdJson.getString("contentId", null);
    if (contentId != null && Data.isValidUUID(contentId))
    {
      contentIds.add(contentId);
    }

    JsonArray contentIdsJson = contentIdJson.getJsonArray("contentIds");
    if (contentIdsJson != null)
    {
      for (JsonValue contentIdValue : contentIdsJson)
      {
        if (contentIdValue instanceof JsonString)
        {
          String contentIdString = ((JsonString) contentIdValue).getString();
          if (Data.isValidUUID(contentIdString))
          {
            contentIds.add(contentIdString);
          }
        }
      }
    }

    JsonArray ja = getFileTree(context, contentIds);

    if (contentIds.size() == 1)
    {
      return ja.isEmpty() ? null : ja.getJsonObject(0);
    }

    return Json.createObjectBuilder().add("content", ja).build();
  }

  private static JsonArray getFileTree(Context context, List<String> contentIds) throws Exception
  {

    // Create the select list to get all required data
    StringList select = StringList.create("physicalid", "cestamp", // BO
        "attribute[V_usage]", "attribute[V_Name]", "attribute[V_description]", // BO
        "to[PLMCoreRepInstance].attribute[V_usage]", "to[PLMCoreRepInstance].attribute[V_Name]", // Connection
        "attribute[SMAFileTreeRepExtension.Manifest]", "attribute[PLMCoreStreamStorage.Stream]", // BO
        "originated.generic", "modified.generic", "current.access[read]", "current.access[modify]", "exists");

    // Get the file tree from the select list
    Iterable<BusinessObjectWithSelect> data = BusinessObject.getSelectBusinessObjectData(context, contentIds.toArray(new String[contentIds.size()]),
        select, false);

    JsonArrayBuilder jab = Json.createArrayBuilder();
    for (BusinessObjectWithSelect bos : data)
    {
      if (Boolean.parseBoolean(bos.getSelectData("exists")) && Boolean.parseBoolean(bos.getSelectData("current.access[read]")))
      {
        JsonObjectBuilder job = Json.createObjectBuilder();
        addString(job, "contentId", bos.getSelectData("physicalid"));
        addString(job, "cestamp", bos.getSelectData("cestamp"));
        addString(job, "usage", bos.getSelectData("attribute[V_usage]"));
        addString(job, "name", bos.getSelectData("attribute[V_Name]"));
        addString(job, "description", bos.getSelectData("attribute[V_description]"));
        addString(job, "purpose", bos.getSelectData("to[PLMCoreRepInstance].attribute[V_usage]"));
        addString(job, "symbolicName", bos.getSelectData("to[PLMCoreRepInstance].attribute[V_Name]"));

        String json = bos.getSelectData("attribute[SMAFileTreeRepExtension.Manifest]");
        if (json == null || json.isEmpty())
        {
          json = bos.getSelectData("attribute[PLMCoreStreamStorage.Stream]");
        }
        addJson(job, "manifest", json);

        addDate(job, "created", bos.getSelectData("originated.generic"));
        addDate(job, "modified", bos.getSelectData("modified.generic"));
        if (Boolean.parseBoolean(bos.getSelectData("current.access[modify]")))
        {
          job.add("access", 1);
        }
        jab.add(job);
      }
    }
    return jab.build();
  }

  /**
   * Update a file tree on a business object
   *
   * @param context
   *          the matrix context
   * @param fileJson
   *          containing the file tree details
   * @return the file tree JsonObject
   * @throws Exception
   */
  public static JsonObject checkinFileTree(Context context, JsonObject fileJson) throws Exception
  {
    String contentId = fileJson.getString("contentId", null);

    BusinessObject contentBusObj = new BusinessObject(contentId);
    if (!Data.isValidUUID(contentId) || !contentBusObj.exists(context))
    {
      throw new IllegalArgumentException("Invalid content id: " + contentId);
    }

    StringList select = StringList.create("type");
    BusinessObjectWithSelect bos = contentBusObj.select(context, select);
    String contentType = bos.getSelectData("type");

    if (!"VPMRepReference".equals(contentType) && !"SIMObjSimulationV5RepReferenceGeneric".equals(contentType))
    {
      throw new IllegalArgumentException("Invalid content id: " + contentId);
    }

    // Check the cestamp unless set to "bypass-cestamp-check"
    String cestamp = fileJson.getString("cestamp", null);
    if (!Objects.equals(cestamp, "bypass-cestamp-check"))
    {
      BusinessObject.checkCEStamp(context, contentId, cestamp);
    }

    // Default to old manifest attribute
    String manifestAttribute = "PLMCoreStreamStorage.Stream";

    if (isNewSchemaInstalled(context))
    {
      // Switch to the new manifest attribute
      manifestAttribute = "SMAFileTreeRepExtension.Manifest";
      String checkInterface = new CommandBuilder("print bus", contentId)
          //
          .append("select", "interface[PLMCoreStreamStorage]") //
          .append("dump")//
          .exec(context);

      if (Boolean.valueOf(checkInterface))
      {
        new CommandBuilder("modify bus", contentId) //
            .append("remove interface", "PLMCoreStreamStorage") //
            .append("add interface", "SMAFileTreeRepExtension") //
            .exec(context, true);
      }
    }

    // Set the file tree from the JSON
    JsonArray manifestJson = fileJson.getJsonArray("manifest");
    String manifest = manifestJson != null ? manifestJson.toString() : "[]";
    new CommandBuilder("modify bus", contentId).append(null, manifestAttribute, manifest).exec(context);

    // Update all stream descriptors
    StringBuilder stamp = new StringBuilder();
    String previousStamp = new CommandBuilder("print bus", contentId).append("select", "attribute[StreamDescriptors]")
        .append("dump").exec(context);
    for (String streamDescriptors : previousStamp.split(":"))
    {
      if (streamDescriptors.startsWith("SDv2(1,'EXTENDED',"))
      {
        int lastSep = streamDescriptors.length();
        String key = streamDescriptors.substring(lastSep - 34, lastSep - 2);
        if (!manifest.contains(key))
        {
          // Delete the extended stream as no longer referenced in manifest
          String format = "1";
          String filename = contentId + "_'EXTENDED'.1=" + key;
          new CommandBuilder("delete bus", contentId).append("format", format).append("file", filename).exec(context);
          continue;
        }
      }
      if (stamp.length() > 0)
      {
        stamp.append(':');
      }
      stamp.append(streamDescriptors);
    }

    // Add the checked in streams checksum/key/filename
    JsonValue receiptJson = fileJson.get("receipt");
    if (receiptJson != null)
    {
      String receipt = JsonUtils.parseLongString(receiptJson);
      List<String> streamKeys = new ArrayList<>();
      JsonArray streamKeysJson = fileJson.getJsonArray("streamKeys");
      if (streamKeysJson != null)
      {
        for (JsonValue streamKeyJson : streamKeysJson)
        {
          streamKeys.add(((JsonString) streamKeyJson).getString());
        }
      }
      List<String> filenames = new ArrayList<>();
      JsonArray filenamesJson = fileJson.getJsonArray("filenames");
      if (filenamesJson != null)
      {
        for (JsonValue filenameJson : filenamesJson)
        {
          filenames.add(((JsonString) filenameJson).getString());
        }
      }
      else
      {
        filenames = streamKeys;
      }
      // Update extended stream descriptor
      String streamDescriptors = ServiceUtils.checkinExtendedStreams(context, contentId, streamKeys, filenames, receipt);
      if (stamp.length() > 0)
      {
        stamp.append(':');
      }
      stamp.append(streamDescriptors);
    }
    else
    {
      JsonArray streamsJson = fileJson.getJsonArray("streams");
      if (streamsJson != null)
      {
        for (JsonValue item : streamsJson)
        {
          JsonObject fileStreamJson = (JsonObject) item;

          // Add the checked in stream checksum/key/filename
          String streamKey = fileStreamJson.getString("key", UUID.getNewUUIDHEXString());
          String filename = fileStreamJson.getString("filename", null);
          String receipt = fileStreamJson.getString("receipt", null);

          // Update extended stream descriptor
          String streamDescriptors = ServiceUtils.checkinExtendedStream(context, contentId, streamKey, filename, receipt);
          if (stamp.length() > 0)
          {
            stamp.append(':');
          }
          stamp.append(streamDescriptors);
        }
      }
    }
    // Update stream descriptors
    new CommandBuilder("modify bus", contentId).append(null, "StreamDescriptors", stamp.toString()).exec(context);

    // Touch the parent item only if the content was changed in this transaction
    String newCestamp = new CommandBuilder("print bus", contentId).append("select", "cestamp").append("dump").exec(context);
    if (context.getCEStamp().equals(newCestamp))
    {
      String parentId = ServiceUtils.getParentItem(context, contentId);
      if (parentId != null && !parentId.isEmpty())
      {
        ServiceUtils.touchBusinessObject(context, parentId);
      }
    }

    context.commit();
    context.start(true);

    return getFileTree(context, Json.createObjectBuilder().add("contentId", contentId).build());
  }

  /**
   * Delete a file tree from a Business Object
   *
   * @param context
   *          the matrix context
   * @param contentIdJson
   *          containing the ID of the content
   * @return JsonObject set to null
   * @throws Exception
   */
  public static JsonObject deleteFileTree(Context context, JsonObject contentIdJson) throws Exception
  {
    String contentId = contentIdJson.getString("contentId", null);

    BusinessObject contentBusObj = new BusinessObject(contentId);
    if (!Data.isValidUUID(contentId) || !contentBusObj.exists(context))
    {
      throw new IllegalArgumentException("Invalid content id: " + contentId);
    }

    StringList select = StringList.create("type");
    BusinessObjectWithSelect bos = contentBusObj.select(context, select);
    String contentType = bos.getSelectData("type");

    if (!"VPMRepReference".equals(contentType) && !"SIMObjSimulationV5RepReferenceGeneric".equals(contentType))
    {
      throw new IllegalArgumentException("Invalid content id: " + contentId);
    }

    String parentId = ServiceUtils.getParentItem(context, contentId);
    if (parentId != null && !parentId.isEmpty())
    {
      ServiceUtils.touchBusinessObject(context, parentId);
    }

    // Now delete the content
    new CommandBuilder("delete bus", contentId).exec(context);

    return null;
  }

  /**
   * Update a file tree
   *
   * @param context
   *          the matrix context
   * @param fileJson
   *          containing the file tree details
   * @return JsonObject containing the updated file tree details
   * @throws Exception
   */
  public static JsonObject updateFileTree(Context context, JsonObject fileJson) throws Exception
  {
    String contentId = fileJson.getString("contentId", null);

    BusinessObject contentBusObj = new BusinessObject(contentId);
    if (!Data.isValidUUID(contentId) || !contentBusObj.exists(context))
    {
      throw new IllegalArgumentException("Invalid content id: " + contentId);
    }

    StringList select = StringList.create("type");
    BusinessObjectWithSelect bos = contentBusObj.select(context, select);
    String contentType = bos.getSelectData("type");

    if (!"VPMRepReference".equals(contentType) && !"SIMObjSimulationV5RepReferenceGeneric".equals(contentType))
    {
      throw new IllegalArgumentException("Invalid content id: " + contentId);
    }

    // Check the cestamp unless set to "bypass-cestamp-check"
    String cestamp = fileJson.getString("cestamp", null);
    if (!Objects.equals(cestamp, "bypass-cestamp-check"))
    {
      BusinessObject.checkCEStamp(context, contentId, cestamp);
    }

    boolean hasChanged;
    boolean nothingChanged = true;

    // Update business object
    CommandBuilder updCmd = new CommandBuilder("modify bus", contentId);

    // Get the new name from the json
    String name = fileJson.getString("name", null);
    hasChanged = name != null && !name.isEmpty();
    if (hasChanged)
    {
      updCmd.append(null, "PLMEntity.V_Name", name);
      nothingChanged = false;
    }

    // Get the new usage from the json
    String usage = fileJson.getString("usage", null);
    hasChanged = usage != null && !usage.isEmpty();
    if (hasChanged)
    {
      updCmd.append(null, "PLMEntity.V_usage", usage);
      nothingChanged = false;
    }

    // Get the new description from the json
    String description = fileJson.getString("description", null);
    hasChanged = description != null;
    if (hasChanged)
    {
      updCmd.append(null, "PLMEntity.V_description", description);
      nothingChanged = false;
    }

    // Exec the modify command
    if (!nothingChanged)
    {
      updCmd.exec(context);
    }

    // Get the new purpose from the json
    boolean nothingChangedOnInstance = true;
    String purpose = fileJson.getString("purpose", null);
    hasChanged = purpose != null && !purpose.isEmpty();
    if (hasChanged)
    {
      // Update connection
      String connectionId = new CommandBuilder("print bus", contentId).append("select", "to[PLMCoreRepInstance].physicalid")
          .append("dump").exec(context);
      new CommandBuilder("modify connection", connectionId).append(null, "PLMInstance.V_usage", purpose).exec(context);
      nothingChangedOnInstance = false;
    }

    // Get the new symbolicName from the json
    String symbolicName = fileJson.getString("symbolicName", null);
    hasChanged = symbolicName != null && !symbolicName.isEmpty();
    if (hasChanged)
    {
      // Update the instance name
      select = StringList.create("to[PLMCoreRepInstance].physicalid", "to[PLMCoreRepInstance].type",
          "to[PLMCoreRepInstance].attribute[V_Name]", "to[PLMCoreRepInstance].from.physicalid");

      bos = contentBusObj.select(context, select, false);
      if (!symbolicName.equals(bos.getSelectData("to[PLMCoreRepInstance].attribute[V_Name]")))
      {
        String parentChildType = bos.getSelectData("to[PLMCoreRepInstance].type");
        String parentId = bos.getSelectData("to[PLMCoreRepInstance].from.physicalid");

        // check symbolicName (instance name) uniqueness
        final String instanceNames = new CommandBuilder("print bus", parentId)
            .append("select", "from[" + parentChildType + "].attribute[V_Name]") //
            .append("dump", "\u0007") //
            .exec(context);

        if (Arrays.asList(instanceNames.split("\u0007")).contains(symbolicName))
        {
          throw new IllegalArgumentException("Invalid symbolicName: " + symbolicName);
        }

        String instanceId = bos.getSelectData("to[PLMCoreRepInstance].physicalid");
        new CommandBuilder("modify connection", instanceId).append(null, "PLMInstance.V_Name", symbolicName).exec(context);
        nothingChangedOnInstance = false;
      }
    }

    if (!nothingChangedOnInstance || !nothingChanged)
    {
      ServiceUtils.touchBusinessObject(context, contentId);
    }

    context.commit();
    context.start(true);

    // Return the new file tree
    return getFileTree(context, Json.createObjectBuilder().add("contentId", contentId).build());
  }

  private static void addString(JsonObjectBuilder job, String key, String value)
  {
    if (value != null && !value.isEmpty())
    {
      job.add(key, value);
    }
  }

  private static void addDate(JsonObjectBuilder job, String key, String value) throws Exception
  {
    if (value != null && !value.isEmpty())
    {
      job.add(key, DateFormatUtil.parseGeneric(value).getTime());
    }
  }

  private static void addJson(JsonObjectBuilder job, String key, String value)
  {
    if (value != null && !value.isEmpty())
    {
      JsonReader reader = Json.createReader(new StringReader(value));
      job.add(key, reader.read());
    }
  }

  public static JsonObject getFileContent(Context context, JsonObject fileJson) throws Exception
  {
    String contentId = fileJson.getString("contentId", null);

    BusinessObject contentBusObj = new BusinessObject(contentId);
    if (!Data.isValidUUID(contentId) || !contentBusObj.exists(context))
    {
      throw new IllegalArgumentException("Invalid content id: " + contentId);
    }

    // Check the cestamp unless set to "bypass-cestamp-check"
    String cestamp = fileJson.getString("cestamp", null);
    if (!Objects.equals(cestamp, "bypass-cestamp-check"))
    {
      BusinessObject.checkCEStamp(context, contentId, cestamp);
    }

    String filePath = fileJson.getString("file", null);
    boolean isBinary = fileJson.getBoolean("isBinary", false);

    List<String> contentIds = new ArrayList<>(); // The list of ids
    contentIds.add(contentId);
    // Read the file tree
    JsonArray ja = getFileTree(context, contentIds);

    if (null == ja || ja.isEmpty() || null == ja.getJsonObject(0))
    {
      throw new IllegalArgumentException("Invalid content id: " + contentId + ". Object is not a file tree.");
    }

    JsonObject jsonObject = ja.getJsonObject(0);

    FileTreeManifest manifest = new FileTreeManifest(jsonObject.getJsonArray("manifest"));

    JsonObjectBuilder job = Json.createObjectBuilder();

    FileTreeEntry entry = manifest.getEntry(filePath);
    if (entry == null || entry.isDirectory())
    {
      return job.build();
    }

    String content = "";
    if (entry.getSize() > 0)
    {
      String fileName = entry.getLocation();

      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      try
      {
        Iterator<?> iter = contentBusObj.getFiles(context, "1").iterator();
        while (iter.hasNext())
        {
          File businessFile = (File) iter.next();
          if (businessFile.getName().endsWith(fileName))
          {
            contentBusObj.checkoutFile(context, false, businessFile.getFormat(), businessFile.getName(), stream);
            break;
          }
        }
      }
      catch (Exception e)
      {
        throw new Exception("Failure retrieving file '" + filePath + "'", e);
      }

      if (stream.size() > 0)
      {
        if (isBinary)
        {
          content = Data.base64Encode(stream.toByteArray());
        }
        else
        {
          content = stream.toString(StandardCharsets.UTF_8.name());
        }
      }
    }
    job.add("fileContent", content);
    job.add("entry", entry.toJson());
    return job.build();
  }
}
