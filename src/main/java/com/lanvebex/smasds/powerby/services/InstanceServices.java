/*
 * Provides static create, read, update, delete and list operations for Instance connections from a
 * Model item to a Product. Each operation takes JSON criteria and returns JSON details. Writes
 * validate ids and types and check a cestamp unless the bypass value is given, then create or
 * modify the connection and commit before reading the result back. Every read goes through the
 * list form of getInstanceDetails, which selects relationship data, resolves owner display names,
 * embeds the target's item details and sets the uptodate flag. That flag compares the stored
 * updatestamp with a fresh getTargetUpdateStamp hash, and createInstance and updateInstance store
 * the value from that same method.
 */
package com.lanvebex.smasds.powerby.services;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.AuthoringServicesProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.smasds.common.Data;
import com.lanvebex.smasds.powerby.services.util.CommandBuilder;
import com.lanvebex.smasds.powerby.services.util.ExpansionResult;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.DateFormatUtil;
import matrix.util.StringList;

/**
 * Services related to Instances.
 */
public final class InstanceServices {

    /**
     * The private constructor keeps this a holder of static operations only.
     */
    private InstanceServices() {
        // No instances
    }

    /**
     * Creates a new Instance.
     * <p>
     * Database objects created:
     * <ul>
     * <li>Instance: Relationship from Model item to Product</li>
     * </ul>
     *
     * @param context
     *            user context
     * @param criteria
     *            input criteria
     * @return new Instance details
     * @throws Exception
     *             on error
     */
    public static JsonObject createInstance(Context context, JsonObject criteria) throws Exception {
        // Inputs are checked in order and itemId is validated before cestamp is read, so the first
        // missing or invalid field is the one reported.
        String itemId = criteria.getString("itemId", null);
        Objects.requireNonNull(itemId, "itemId is required");
        validateIsModelItem(context, itemId, "itemId");
        String cestamp = criteria.getString("cestamp", null);
        Objects.requireNonNull(cestamp, "cestamp is required");
        String targetId = criteria.getString("targetId", null);
        Objects.requireNonNull(targetId, "targetId is required");
        validateIsProduct(context, targetId, "targetId");

        // Only verify cestamp if not bypassed
        if (!Objects.equals(cestamp, "bypass-cestamp-check")) {
            // Here the cestamp is checked against the Model item (itemId), not against the target
            // Product.
            BusinessObject.checkCEStamp(context, itemId, cestamp);
        }

        // Read optional string attributes
        String name = criteria.getString("name", null);
        String description = criteria.getString("description", null);
        String usage = criteria.getString("usage", null);

        // Compute the target's updatestamp, which is set on the new connection after it is created
        String targetUpdateStamp = getTargetUpdateStamp(context, targetId);

        // Set the expected Application on the Context
        context.setApplication("VPLM");

        // Resolve input objects by ID into Nav objects
        IOxidService oxidSvc = IdentificationServicesProvider.getOxidService();
        // Physical ids are turned into oxids and then into nav objects, because the connection
        // insert below takes nav objects rather than id strings.
        INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
        INavBusObject modelItem = navBusProvider.createNavBusObject(context, oxidSvc.getOxidFromPid(context, itemId));
        INavBusObject product = navBusProvider.createNavBusObject(context, oxidSvc.getOxidFromPid(context, targetId));

        // Look up the VPMInstance dictionary class
        IPLMDictionaryPublicFactory dictFactory = new IPLMDictionaryPublicFactory();
        // The dictionary class supplies the attribute handles used as keys in the attribute table.
        IPLMDictionaryPublicClassItf instanceClassDictionary = dictFactory.getDictionary().getClass(context,
                "VPMInstance");

        // The raw Hashtable maps dictionary attributes to knowledge string values and is passed
        // whole to insert; it may be empty when no optional field is given.
        Hashtable attributes = new Hashtable<>();
        IKweValueFactory valueFactory = KweInterfacesServices.getKweValueFactory();
        // Map optional attributes
        if (null != name && !name.isEmpty()) {
            attributes.put(instanceClassDictionary.getAttribute(context, "PLM_ExternalID"),
                    valueFactory.createString(context, name));
        }
        if (null != description && !description.isEmpty()) {
            attributes.put(instanceClassDictionary.getAttribute(context, "V_description"),
                    valueFactory.createString(context, description));
        }
        if (null != usage && !usage.isEmpty()) {
            attributes.put(instanceClassDictionary.getAttribute(context, "PLMInstance.V_usage"),
                    valueFactory.createString(context, usage));
        }

        // The insert connects modelItem (from side) to product (to side). The result is cast to
        // IOxIdentifiable only to read the new connection's physical id.
        IOxIdentifiable newInstance = (IOxIdentifiable) AuthoringServicesProvider.getConnectionAuthoringServices()
                .insert(context, modelItem, product, null, null, attributes, null, null);
        // This physical id is used both for the updatestamp command and for reading the details
        // back.
        String newInstanceId = newInstance.getOxid().getPhysicalid();

        // Update updatestamp
        new CommandBuilder("modify connection", newInstanceId)
                .append("updatestamp", targetUpdateStamp)
                .exec(context);

        // The commit makes the connection and its updatestamp durable before they are read back,
        // and start(true) opens the next transaction on the same context.
        context.commit();
        context.start(true);

        // The return has the same shape as getInstance and is null if the read-back finds no
        // relationship.
        return getInstanceDetails(context, newInstanceId);
    }

    /**
     * Computes an updatestamp for the given Product as an MD5 hash of the Product's own updatestamp and the
     * updatestamps of the objects reached by expanding it.
     *
     * @param context
     *            user context
     * @param productId
     *            Product id
     * @return the Product's update stamp
     * @throws Exception
     *             on error
     */
    private static String getTargetUpdateStamp(Context context, String productId) throws Exception {
        // Get target's updateStamp
        BusinessObject product = new BusinessObject(productId);
        // The Product's own updatestamp is always part of the hashed set, even when the expansion
        // returns nothing.
        String productUpdateStamp = product.select(context, StringList.create("updatestamp"), false)
                .getSelectData("updatestamp");

        // Create an alphabetized set so we can compute this consistently
        Set<String> texts = new TreeSet<>();
        // TreeSet sorts and drops duplicates, so expansion order does not change the hash and
        // equal stamps count once; stamps B2, A1, B2 are hashed as A1 then B2.
        texts.add(productUpdateStamp);

        // Expand the Product
        StringList relSelects = StringList.create("type",
                "type.kindof[VPMInstance]",
                "type.kindof[VPMRepInstance]");
        // Several type selects are requested, but the loop below reads only updatestamp from each
        // reached object.
        StringList objSelects = StringList.create("type",
                "type.kindof[VPMReference]",
                "type.kindof[VPMRepReference]",
                "type.kindof[PLMConnection]",
                "updatestamp");
        // This expands outgoing (from-side) relationships of every type to objects of every type.
        // The recursion level is 0, where getInstances uses 1, so the Product's structure, not
        // just one hop, feeds the hash. Try-with-resources closes the expansion even if reading
        // fails.
        try (ExpansionResult instances = new ExpansionResult(
                product.getExpansionIterator(context,
                        "*",
                        "*",
                        objSelects,
                        relSelects,
                        false,
                        true,
                        (short) 0,
                        null,
                        null,
                        (short) 0,
                        true,
                        false,
                        (short) 0))) {

            // Each relationship contributes the updatestamp of the object at its far end, so a
            // change to any reached object changes the result.
            for (RelationshipWithSelect instance : instances) {
                // Include the updatestamp of the object at the end of each relationship
                texts.add(instance.getTarget().getSelectData("updatestamp"));
            }
        }

        // The digest runs over the hex-decoded bytes, so each updatestamp must be hex text for
        // Data.hexDecode.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (String text : texts) {
            // Hash the decoded bytes of each updatestamp
            md5.update(Data.hexDecode(text));
        }
        // The 16-byte MD5 digest is returned as upper-case hex, and later compared with the stored
        // updatestamp by exact string equality.
        return Data.hexEncode(md5.digest()).toUpperCase();
    }

    /**
     * A Model item must have exactly the type VPMReference; subtypes are rejected because the
     * check uses "type", not kindof.
     */
    private static void validateIsModelItem(Context context, String objectId, String parameter) throws Exception {
        validateIsVPMReference(context, objectId, parameter, false, "Invalid Model item: %s\nItem is not a Model item.");
    }

    /**
     * A target passes if its type is VPMReference or any kind of it, checked through the kindof
     * select.
     */
    private static void validateIsProduct(Context context, String objectId, String parameter) throws Exception {
        validateIsVPMReference(context, objectId, parameter, true, "Invalid target item: %s\nItem is not a Product/Part.");
    }

    /**
     * There are two failure messages. A malformed or missing id reports the parameter name, e.g.
     * "Invalid targetId: abc". A wrong type fills the id into errorTemplate's %s.
     */
    private static void validateIsVPMReference(Context context,
            String objectId,
            String parameter,
            boolean useAsKindof,
            String errorTemplate) throws Exception {

        // The id must be a UUID of an existing object
        BusinessObject targetBo = new BusinessObject(objectId);
        // The || short-circuits, so a malformed id is rejected without an existence lookup.
        if (!Data.isValidUUID(objectId) || !targetBo.exists(context)) {
            throw new IllegalArgumentException("Invalid " + parameter + ": " + objectId);
        } else {
            // The kindof select is added only when it will be tested, so exact-type checks fetch
            // just "type".
            StringList objSelects = StringList.create("type");
            if (useAsKindof) {
                objSelects.add("type.kindof[VPMReference]");
            }
            BusinessObjectWithSelect selects = targetBo.select(context, objSelects);
            // Boolean.parseBoolean ignores case, so the kindof text counts as a match only when it
            // reads true; any other value fails the check.
            if ((useAsKindof && Boolean.parseBoolean(selects.getSelectData("type.kindof[VPMReference]")))
                    || (!useAsKindof && "VPMReference".equals(selects.getSelectData("type")))) {
                // Object is valid
            } else {
                throw new IllegalArgumentException(String.format(errorTemplate, objectId));
            }
        }
    }

    /**
     * Gets an Instance.
     * <p>
     * Database objects inspected:
     * <ul>
     * <li>Instance relationship</li>
     * <li>Product/Part</li>
     * </ul>
     *
     * @param context
     *            user context
     * @param criteria
     *            input criteria
     * @return Instance details
     * @throws Exception
     *             on error
     */
    public static JsonObject getInstance(Context context, JsonObject criteria) throws Exception {
        // No UUID check is done here; an id that matches no relationship gives a null result from
        // the single-id getInstanceDetails.
        String instanceId = criteria.getString("instanceId", null);
        Objects.requireNonNull(instanceId, "instanceId is required");
        return getInstanceDetails(context, instanceId);
    }

    /**
     * Null or empty input returns an empty array without querying. Otherwise one JSON object is
     * built per relationship, in the order the query returns them.
     */
    private static JsonArray getInstanceDetails(Context context, List<String> instanceIds) throws Exception {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        if (instanceIds == null || instanceIds.isEmpty()) {
            return builder.build();
        }
        StringList relSelects = StringList.create("physicalid",
                "cestamp",
                "attribute[PLM_ExternalID]",
                "attribute[V_description]",
                "attribute[V_usage]",
                "originated.generic",
                "modified.generic",
                "owner",
                "to.physicalid",
                "attribute[V_isUptodate]",
                "updatestamp");
        // All ids are selected in one call, so a batch costs one relationship query plus the
        // per-instance work in the loop.
        RelationshipWithSelectList instances = Relationship.getSelectRelationshipData(context,
                instanceIds.toArray(new String[instanceIds.size()]),
                relSelects,
                false);
        // The cache resolves each distinct owner once per call; three instances with the same
        // owner trigger one Person lookup.
        Map<String, String> ownerDisplays = new HashMap<>();
        Locale locale = context.getLocale();
        for (RelationshipWithSelect instance : (Iterable<RelationshipWithSelect>) instances) {
            JsonObjectBuilder instanceBuilder = Json.createObjectBuilder();
            addString(instanceBuilder, "instanceId", instance.getSelectData("physicalid"));
            addString(instanceBuilder, "cestamp", instance.getSelectData("cestamp"));
            addString(instanceBuilder, "name", instance.getSelectData("attribute[PLM_ExternalID]"));
            addString(instanceBuilder, "description", instance.getSelectData("attribute[V_description]"));
            addString(instanceBuilder, "usage", instance.getSelectData("attribute[V_usage]"));
            // Dates arrive in generic format and are emitted as epoch milliseconds plus a
            // localized text form; see addDate.
            addDate(instanceBuilder, "created", instance.getSelectData("originated.generic"), locale);
            addDate(instanceBuilder, "modified", instance.getSelectData("modified.generic"), locale);
            String owner = instance.getSelectData("owner");
            if (!ownerDisplays.containsKey(owner)) {
                ownerDisplays.put(owner, getOwnerDisplay(context, owner));
            }
            addString(instanceBuilder, "owner", owner);
            addString(instanceBuilder, "ownerDisplay", ownerDisplays.get(owner));

            // Details of the target Product
            String target = instance.getSelectData("to.physicalid");
            // The target's full item details are embedded under "target".
            instanceBuilder.add("target", ItemServices.getItemDetails(context, target));

            // The Instance is up to date when its updatestamp matches the one computed for its target
            boolean upToDate = instance.getSelectData("updatestamp").equals(getTargetUpdateStamp(context, target));
            // This runs a full getTargetUpdateStamp expansion per instance, so the cost grows with
            // both the number of instances and the size of each target. uptodate becomes false
            // once the target or anything reached from it gets a new updatestamp.
            instanceBuilder.add("uptodate", upToDate);

            builder.add(instanceBuilder);
        }

        return builder.build();

    }

    /**
     * The single-id wrapper returns null when the batch lookup yields no rows, and otherwise the
     * first and only object.
     */
    private static JsonObject getInstanceDetails(Context context, String instanceId) throws Exception {
        JsonArray instances = getInstanceDetails(context, Arrays.asList(instanceId));
        if (instances.isEmpty()) {
            return null;
        }
        return instances.getJsonObject(0);
    }

    /**
     * Updates a Instance.
     * <p>
     * Database objects modified:
     * <ul>
     * <li>Instance relationship</li>
     * </ul>
     *
     * @param context
     *            user context
     * @param criteria
     *            input criteria
     * @return updated Instance details
     * @throws Exception
     *             on error
     */
    public static JsonObject updateInstance(Context context, JsonObject criteria) throws Exception {
        String instanceId = criteria.getString("instanceId", null);
        Objects.requireNonNull(instanceId, "instanceId is required");
        String cestamp = criteria.getString("cestamp", null);
        Objects.requireNonNull(cestamp, "cestamp is required");
        // Only verify cestamp if not bypassed
        if (!Objects.equals(cestamp, "bypass-cestamp-check")) {
            // Here the cestamp is checked against the Instance itself, while create and delete
            // check it against the Model item.
            BusinessObject.checkCEStamp(context, instanceId, cestamp);
        }

        // Read optional string attributes
        String name = criteria.getString("name", null);
        String description = criteria.getString("description", null);
        String usage = criteria.getString("usage", null);

        // Read optional object attributes
        String targetId = criteria.getString("targetId", null);

        // Build the "modify connection" command based on supplied fields
        boolean isUpdating = false;
        // Only fields present in the criteria are appended. Unlike createInstance, an empty string
        // is still appended instead of skipped.
        CommandBuilder updateConnectBuilder = new CommandBuilder("modify connection", instanceId);
        if (null != targetId) {
            // A new target is validated like a create target, and the updatestamp is recomputed
            // from it so uptodate stays consistent after retargeting.
            validateIsProduct(context, targetId, "targetId");
            // When the target changes, also set the updatestamp computed for the new target
            updateConnectBuilder.append(null, "to", targetId)
                    .append("updatestamp", getTargetUpdateStamp(context, targetId));
            isUpdating = true;
        }
        if (null != name) {
            updateConnectBuilder.append(null, "PLMInstance.PLM_ExternalID", name);
            isUpdating = true;
        }
        if (null != description) {
            updateConnectBuilder.append(null, "PLMInstance.V_description", description);
            isUpdating = true;
        }
        if (null != usage) {
            updateConnectBuilder.append(null, "PLMInstance.V_usage", usage);
            isUpdating = true;
        }
        // When no field was supplied, nothing is executed or committed and the current details are
        // returned unchanged.
        if (isUpdating) {
            updateConnectBuilder.exec(context);
            context.commit();
            context.start(true);
        }

        return getInstanceDetails(context, instanceId);
    }

    /**
     * Deletes an Instance.
     * <p>
     * Database objects modified:
     * <ul>
     * <li>Instance relationship: <em>deleted</em></li>
     * </ul>
     *
     * @param context
     *            user context
     * @param criteria
     *            input criteria
     * @return {@code null}
     * @throws Exception
     *             on error
     */
    public static JsonObject deleteInstance(Context context, JsonObject criteria) throws Exception {
        String instanceId = criteria.getString("instanceId", null);
        Objects.requireNonNull(instanceId, "instanceId is required");
        // The UUID format is checked before any query is issued.
        if (!Data.isValidUUID(instanceId)) {
            throw new IllegalArgumentException("Invalid instanceId: " + instanceId);
        }
        String cestamp = criteria.getString("cestamp", null);
        Objects.requireNonNull(cestamp, "cestamp is required");

        // Get relationship details
        RelationshipWithSelectList instances = Relationship.getSelectRelationshipData(context,
                new String[] { instanceId },
                StringList.create("type", "from.physicalid"),
                false);

        String instanceType = null;
        String modelItemId = null;
        // Exactly one row is required; zero rows leave type and parent null, which the checks
        // below reject.
        if (instances != null && instances.size() == 1) {
            RelationshipWithSelect instance = (RelationshipWithSelect) instances.getElement(0);
            instanceType = instance.getSelectData("type");
            modelItemId = instance.getSelectData("from.physicalid");
        }
        // Only VPMInstance relationships can be deleted
        if (null == instanceType || !"VPMInstance".equals(instanceType)) {
            throw new IllegalArgumentException(String.format("Invalid Instance id: %s\nNot an Instance.", instanceId));
        }

        if (null == modelItemId) {
            throw new IllegalArgumentException(
                    String.format("Invalid Instance id: %s\nFailure retrieving parent Model item.", instanceId));
        }

        // Only verify cestamp if not bypassed
        if (!Objects.equals(cestamp, "bypass-cestamp-check")) {
            // The cestamp is compared with the parent Model item, read from the relationship's
            // from side, not with the Instance.
            BusinessObject.checkCEStamp(context, modelItemId, cestamp);
        }

        // Delete the relationship
        Relationship instance = new Relationship(instanceId);
        instance.remove(context);
        // Deletion returns null as its documented result.
        return null;
    }

    /**
     * Gets all Instances of a Model item.
     *
     * @param context
     *            user context
     * @param criteria
     *            input criteria
     * @return all Instances
     * @throws Exception
     *             on error
     */
    public static JsonObject getInstances(Context context, JsonObject criteria) throws Exception {
        // The item must be an existing object of exactly type VPMReference; both failure paths
        // give the same message.
        String itemId = criteria.getString("itemId", null);
        BusinessObject modelItem = new BusinessObject(itemId);
        if (!Data.isValidUUID(itemId) || !modelItem.exists(context)) {
            throw new IllegalArgumentException("Invalid Model item id: " + itemId);
        } else if (!"VPMReference".equals(modelItem.select(context, StringList.create("type")).getSelectData("type"))) {
            throw new IllegalArgumentException("Invalid Model item id: " + itemId);
        }

        StringList relSelects = StringList.create("physicalid");
        List<String> instanceIds = new ArrayList<>();
        // This is a one-level expansion over VPMInstance relationships to VPMReference objects,
        // from the Model item side. Only the physical id is selected here, because full details
        // come from the batch lookup.
        try (ExpansionResult expansion = new ExpansionResult(
                modelItem.getExpansionIterator(context,
                        "VPMInstance",
                        "VPMReference",
                        new StringList(),
                        relSelects,
                        false,
                        true,
                        (short) 1,
                        null,
                        null,
                        (short) 0,
                        true,
                        false,
                        (short) 0))) {
            // Ids are collected first so getInstanceDetails can fetch them all in one query.
            for (RelationshipWithSelect instance : expansion) {
                instanceIds.add(instance.getSelectData("physicalid"));
            }
        }

        // The array goes under "instances" and is empty when the Model item has no Instances.
        return Json.createObjectBuilder().add("instances", getInstanceDetails(context, instanceIds)).build();
    }

    /**
     * Null or empty values are left out, so clients see a missing key rather than an empty string.
     */
    private static void addString(JsonObjectBuilder builder, String key, String value) {
        if (value != null && !value.isEmpty()) {
            builder.add(key, value);
        }
    }

    /**
     * The Person is looked up by name with revision "-". The "First Last" form is built only when
     * the object exists and the access check passes; otherwise the raw owner name is returned.
     */
    private static String getOwnerDisplay(Context context, String ownerName) throws Exception {
        BusinessObject person = new BusinessObject("Person", ownerName, "-", null);
        if (person.exists(context) && person.checkAccess(context, (short) 0)) {
            StringList attributes = StringList.create("attribute[First Name]",
                    "attribute[Last Name]");
            BusinessObjectWithSelect personSelect = person.select(context, attributes);
            String firstName = personSelect.getSelectData("attribute[First Name]");
            String lastName = personSelect.getSelectData("attribute[Last Name]");
            return firstName + " " + lastName;
        } else {
            return ownerName;
        }
    }

    /**
     * The key gets epoch milliseconds, and keyDisplay gets a medium date-time string in the given
     * locale; "created" yields created and createdDisplay. With a null locale only the
     * milliseconds are added, and empty input adds nothing.
     */
    private static void addDate(JsonObjectBuilder builder, String key, String value, Locale locale) throws Exception {
        if (value != null && !value.isEmpty()) {
            Date date = DateFormatUtil.parseGeneric(value);
            builder.add(key, date.getTime());
            if (locale != null) {
                // Localized display form of the date
                DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
                builder.add(key + "Display", format.format(date));
            }
        }
    }

}
