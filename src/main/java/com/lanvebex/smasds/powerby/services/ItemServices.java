package com.lanvebex.smasds.powerby.services;

import com.lanvebex.smasds.common.Data;
import com.lanvebex.smasds.powerby.services.util.CommandBuilder;
import com.lanvebex.smasds.powerby.services.util.QueryResult;
import com.lanvebex.smasds.powerby.services.util.ServiceUtils;
import com.matrixone.apps.framework.ui.UINavigatorUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.util.DateFormatUtil;
import matrix.util.SelectList;
import matrix.util.StringList;

/**
 * PowerBy Item Services
 */
@SuppressWarnings("nls")
public final class ItemServices {

	private ItemServices() {

	}

	/**
	 * Queries for items and returns a list of item physicalids
	 * 
	 * @param model context
	 * @param JSON search criteria
	 * @return JSON object with the list of item ids
	 */
	public static JsonObject queryItems(Context context, JsonObject searchCriteria) throws Exception {

		// appId only supplies the default usage prefix, for example "PowerBy" gives "PowerByModel"
		// or "PowerByRun".
		String appId = searchCriteria.getString("appId", "PowerBy");

		// Get Type
		String itemType = searchCriteria.getString("itemType", "Model");
		String usage = searchCriteria.getString("usage", null);
		String name = searchCriteria.getString("name", null);
		String owner = searchCriteria.getString("owner", null);
		String collabspace = searchCriteria.getString("collabspace", null);
		String organization = searchCriteria.getString("organization", null);
		int limit = searchCriteria.getInt("limit", 1000);
		// Limits outside 1..1000 fall back to 1000, so the later short cast never overflows.
		if (limit <= 0 || limit > 1000)
			limit = 1000;
		// A caller can force acceptance with validQuery; otherwise at least one narrowing
		// criterion must set it below, or the query is rejected.
		boolean validQuery = searchCriteria.getBoolean("validQuery", false);

		// Resolve item type and usage
		Boolean isTerminal = null;
		// Model and Run count as narrow enough on their own because a usage clause is always
		// added. Any other itemType is used as a raw type name and gets no usage default.
		if (itemType.equals("Model")) {
			validQuery = true;
			itemType = "VPMReference";
			isTerminal = Boolean.FALSE;
			if (usage == null)
				usage = appId + "Model";
		} else if (itemType.equals("Run")) {
			validQuery = true;
			itemType = "DesignSight";
			if (usage == null)
				usage = appId + "Run";
		} else if (itemType.equals("Product")) {
			itemType = "VPMReference";
			isTerminal = Boolean.FALSE;
			// Only null and "*" skip the usage clause, so the empty default still adds one.
			if (usage == null)
				usage = "";
		} else if (itemType.equals("Part")) {
			itemType = "VPMReference";
			isTerminal = Boolean.TRUE;
			if (usage == null)
				usage = "3DPart";
		}

		Query query = new Query();
		query.setBusinessObjectType(itemType);
		query.setBusinessObjectName("*");
		query.setBusinessObjectRevision("*");

		// Pattern query for Owner
		if (owner != null && !owner.isEmpty() && !owner.equals("*")) {
			query.setOwnerPattern(owner);
			validQuery = true;
		}

		// Apply limit
		query.setObjectLimit((short) limit);

		// Build where expression
		StringBuilder where = new StringBuilder();

		// Each clause is prefixed with " && " only when one already exists, so clauses can be
		// reordered freely.
		if (isTerminal != null) {
			if (where.length() > 0)
				where.append(" && ");
			where.append("attribute[V_isTerminal].value == ").append(isTerminal);
		}

		// Usage narrows the result but never counts toward validQuery on its own.
		if (usage != null && !usage.equals("*")) {
			if (where.length() > 0)
				where.append(" && ");
			where.append("attribute[V_usage].value smatch ").append(quoteConstant(usage));
		}

		if (name != null && !name.isEmpty() && !name.equals("*")) {
			if (where.length() > 0)
				where.append(" && ");
			where.append("attribute[V_Name] smatch ").append(quoteConstant(name));
			validQuery = true;
		}

		// Collabspace and organization narrow the result but do not make the query valid.
		if (collabspace != null && !collabspace.isEmpty() && !collabspace.equals("*")) {
			if (where.length() > 0)
				where.append(" && ");
			where.append("project smatch ").append(quoteConstant(collabspace));
		}

		if (organization != null && !organization.isEmpty() && !organization.equals("*")) {
			if (where.length() > 0)
				where.append(" && ");
			where.append("organization smatch ").append(quoteConstant(organization));
		}

		// Created Before and/or After
		JsonObject created = searchCriteria.getJsonObject("created");
		if (created != null) {

			// After is epoch milliseconds
			JsonNumber after = created.getJsonNumber("after");
			// Values are epoch milliseconds formatted with the context's date format. Both bounds
			// are inclusive; for example, 86400000 means one day after the epoch.
			if (after != null) {
				if (where.length() > 0)
					where.append(" && ");
				String afterFormatted = DateFormatUtil.formatDate(context, new Date(after.longValue()));
				where.append("originated >= '").append(afterFormatted).append("'");
				validQuery = true;
			}

			// Before is epoch milliseconds
			JsonNumber before = created.getJsonNumber("before");
			if (before != null) {
				if (where.length() > 0)
					where.append(" && ");
				String beforeFormatted = DateFormatUtil.formatDate(context, new Date(before.longValue()));
				where.append("originated <= '").append(beforeFormatted).append("'");
				validQuery = true;
			}

		}

		// Modified Before and/or After
		JsonObject modified = searchCriteria.getJsonObject("modified");
		if (modified != null) {

			// After is epoch milliseconds
			JsonNumber after = modified.getJsonNumber("after");
			if (after != null) {
				if (where.length() > 0)
					where.append(" && ");
				String afterFormatted = DateFormatUtil.formatDate(context, new Date(after.longValue()));
				where.append("modified >= '").append(afterFormatted).append("'");
				validQuery = true;
			}

			// Before is epoch milliseconds
			JsonNumber before = modified.getJsonNumber("before");
			if (before != null) {
				if (where.length() > 0)
					where.append(" && ");
				String beforeFormatted = DateFormatUtil.formatDate(context, new Date(before.longValue()));
				where.append("modified <= '").append(beforeFormatted).append("'");
				validQuery = true;
			}

		}

		// With no clauses, no where expression is set and only type and limit apply.
		if (where.length() > 0)
			query.setWhereExpression(where.toString());

		// Do not turn query into hidden "return all query"
		if (!validQuery)
			throw new IllegalArgumentException("Insufficient query critiera");

		// Return results
		List<String> physicalIds = new ArrayList<>();
		// Results are sorted newest-modified first, and the object limit caps how many are
		// returned.
		try (QueryResult queryResult = new QueryResult(query.getIterator(context,
				SelectList.create("physicalid"), (short) 0,
				StringList.create("-modified")))) {
			queryResult.forEach(result -> physicalIds.add(result.getSelectData("physicalid")));
		}

		JsonArrayBuilder itemIdsBuilder = Json.createArrayBuilder();
		physicalIds.forEach(itemId -> itemIdsBuilder.add(itemId));
		return Json.createObjectBuilder().add("itemIds", itemIdsBuilder).build();

	}

	/**
	 * Quotes a value as a constant for a where expression
	 * 
	 * @param value
	 * @return quoted constant
	 */
	private static String quoteConstant(String value) {
		// Single quotes are preferred. A value containing ' is wrapped in double quotes instead,
		// so "O'Neil" becomes const"O'Neil". A value containing both kinds is rejected.
		if (value.indexOf('\'') < 0) {
			return "const'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "const\"" + value + "\"";
		}
		throw new IllegalArgumentException("Invalid query criteria value: " + value);
	}

	/**
	 * Get Item Details
	 * 
	 * @param model context
	 * @param JSON criteria
	 * @return item details
	 */
	public static JsonObject getItemDetails(Context context, JsonObject options) throws Exception {

		// Build list of ids
		List<String> ids = new ArrayList<String>();

		// Scalar id
		String itemId = options.getString("itemId", null);
		// "itemId" takes precedence over "id". A value that is not a valid UUID is dropped
		// silently.
		if (itemId == null) {
			itemId = options.getString("id", null);
		}
		if (itemId != null && Data.isValidUUID(itemId)) {
			ids.add(itemId);
		}

		// Array ids
		JsonArray itemIdArray = options.getJsonArray("itemIds");
		if (itemIdArray == null) {
			itemIdArray = options.getJsonArray("ids");
		}
		if (itemIdArray != null) {
			// Non-string entries and invalid UUIDs are skipped without error. Duplicates are kept.
			for (JsonValue value : itemIdArray) {
				if (value instanceof JsonString) {
					itemId = ((JsonString) value).getString();
					if (Data.isValidUUID(itemId)) {
						ids.add(itemId);
					}
				}
			}
		}

		// NOTE: Use options (not ids) to check if JSON $.items or JSON $ should be
		// returned

		// Return details
		JsonArray itemDetails = getItemDetails(context, ids);
		// The shape depends on whether an array key was present, not on how many ids survived.
		// When both a scalar and an array are given, the scalar id comes first in "items".
		if (itemIdArray == null) { // NOTE: Neither "itemIds" nor "ids" was given
			return itemDetails.isEmpty() ? null : itemDetails.getJsonObject(0);
		}
		return Json.createObjectBuilder().add("items", itemDetails).build();

	}

	/**
	 * Get Item Details
	 * 
	 * @param model    context
	 * @param physical id
	 * @return JSON list Item Details
	 */
	public static JsonObject getItemDetails(Context context, String itemId) throws Exception {

		// Returns null when the item is missing or unreadable.
		JsonArray itemDetails = getItemDetails(context, Arrays.asList(itemId));
		return itemDetails.isEmpty() ? null : itemDetails.getJsonObject(0);

	}

	/**
	 * Get Item Details
	 * 
	 * @param model context
	 * @param list  of physical ids
	 * @return JSON list Item Details
	 */
	public static JsonArray getItemDetails(Context context, List<String> ids) throws Exception {

		Locale locale = context.getLocale();
		String localeString = locale.toString();

		// Check if data to process
		if (ids == null || ids.isEmpty()) {
			return Json.createArrayBuilder().build();
		}

		StringList selectList = StringList.create("physicalid", "cestamp", "type", "type.kindof[VPMReference]", "revision",
				"attribute[V_Name]", "attribute[V_description]", "attribute[V_usage]", "attribute[V_versionComment]",
				"attribute[V_DerivedFrom]", "originated.generic", "modified.generic", "owner", "project", "organization",
				"policy", "current", "current.access[read]", "current.access[modify]", "exists");

		Iterable<BusinessObjectWithSelect> list = BusinessObject.getSelectBusinessObjectData(context,
				ids.toArray(new String[ids.size()]), selectList, false);


		JsonArrayBuilder itemDetails = Json.createArrayBuilder();
		Map<String, String> ownerCache = new HashMap<>();
		for (BusinessObjectWithSelect bo : list) {

			// Missing or unreadable objects are dropped, so the output can be shorter than ids and
			// positions need not match.
			if (!Boolean.parseBoolean(bo.getSelectData("exists"))
					|| !Boolean.parseBoolean(bo.getSelectData("current.access[read]"))) {
				continue;
			}

			// Prepare common JSON details
			String physicalId = bo.getSelectData("physicalid");
			JsonObjectBuilder o = Json.createObjectBuilder();
			addString(o, "itemId", physicalId);
			addString(o, "cestamp", bo.getSelectData("cestamp"));
			addString(o, "type", bo.getSelectData("type"));
			addString(o, "usage", bo.getSelectData("attribute[V_usage]"));
			addString(o, "name", bo.getSelectData("attribute[V_Name]"));
			addString(o, "version", bo.getSelectData("revision"));
			addString(o, "description", bo.getSelectData("attribute[V_description]"));
			addString(o, "versionComment", bo.getSelectData("attribute[V_versionComment]"));
			addString(o, "derivedFromId", bo.getSelectData("attribute[V_DerivedFrom]"));



			addDate(o, "created", bo.getSelectData("originated.generic"), locale);
			addDate(o, "modified", bo.getSelectData("modified.generic"), locale);

			// Cache owner users name to reduce server roundtrips
			String owner = bo.getSelectData("owner");
			// The cache is per call, so each distinct owner is looked up once per batch.
			if (!ownerCache.containsKey(owner)) {
				ownerCache.put(owner, getOwnerDisplay(context, owner));
			}
			addString(o, "owner", owner);
			addString(o, "ownerDisplay", ownerCache.get(owner));

			addString(o, "collabspace", bo.getSelectData("project"));

			addString(o, "organization", bo.getSelectData("organization"));

			// Add maturity, use OOTB translations
			String currentPolicy = bo.getSelectData("policy");
			String currentState = bo.getSelectData("current");
			addString(o, "maturity", currentState);
			addString(o, "maturityDisplay", UINavigatorUtil.getStateI18NString(currentPolicy, currentState, localeString));

			// Preview Image or TN
			String previewImage = getPreviewImageURL(context, physicalId,
					Boolean.valueOf(bo.getSelectData("type.kindof[VPMReference]")));
			addString(o, "preview_url", previewImage);

			// Can the user modify this item?
			if (Boolean.parseBoolean(bo.getSelectData("current.access[modify]"))) {
				o.add("access", 1);
			}

			itemDetails.add(o);

		}

		return itemDetails.build();

	}

	/**
	 * Get Owner Display attribute s
	 * 
	 * @param model  context
	 * @param userid
	 * @return Full name or passed value
	 */
	private static String getOwnerDisplay(Context context, String owner) throws Exception {

		// Only a readable Person with revision "-" gives a display name; otherwise the login name
		// is returned unchanged.
		BusinessObject person = new BusinessObject("Person", owner, "-", null);
		if (person.exists(context) && person.checkAccess(context, (short) 0)) {
			BusinessObjectWithSelect personResult = person
					.select(context, StringList.create("attribute[First Name]", "attribute[Last Name]"));
			String firstName = personResult.getSelectData("attribute[First Name]");
			String lastName = personResult.getSelectData("attribute[Last Name]");

			return firstName + " " + lastName;
		}

		return owner;

	}

	/**
	 * Adds string to JSON data
	 * 
	 * @param JSON object builder
	 * @param key
	 * @param value
	 */
	private static void addString(JsonObjectBuilder o, String key, String value) {
		// Null and empty values leave the key out entirely, so every detail key is optional.
		if (value != null && !value.isEmpty()) {
			o.add(key, value);
		}
	}

	/**
	 * Adds JSON of a Date to Item Details list (returns as epoch milliseconds and
	 * formatted date string)
	 * 
	 * @param JSON item object
	 * @param key
	 * @param value
	 * @param locale
	 * @throws Exception
	 */
	private static void addDate(JsonObjectBuilder builder, String key, String genericDate, Locale locale)
			throws Exception {
		if (genericDate != null && !genericDate.isEmpty()) {

			// Convert to epoch milliseconds
			Date date = DateFormatUtil.parseGeneric(genericDate);
			// The epoch value is always written. The "<key>Display" text appears only when a
			// locale is present.
			builder.add(key, date.getTime());

			// Convert to formatted date
			if (locale != null) {
				DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
				builder.add(key + "Display", dateFormatter.format(date));
			}

		}
	}

	/**
	 * Update Item Details
	 * 
	 * @param model context
	 * @param JSON details
	 * @return updated item details
	 */
	static JsonObject updateItemDetails(Context context, JsonObject details) throws Exception {

		String itemId = details.getString("itemId", null);
		Objects.requireNonNull(itemId, "itemId is required");

		String cestamp = details.getString("cestamp", null);
		Objects.requireNonNull(cestamp, "cestamp is required");
		// The special value skips the concurrent-change check; any other stamp must match, or
		// nothing is modified.
		if (!Objects.equals(cestamp, "bypass-cestamp-check")) {
			BusinessObject.checkCEStamp(context, itemId, cestamp);
		}

		String name = details.getString("name", null);
		String description = details.getString("description", null);
		String usage = details.getString("usage", null);
		String versionComment = details.getString("versionComment", null);

		boolean update = false;
		CommandBuilder cmd = new CommandBuilder("modify bus", itemId);

		// Only non-null fields are written. An empty string is still sent, unlike on read, where
		// empties are omitted.
		if (null != name) {
			cmd.append(null, "PLMEntity.V_Name", name);
			update = true;
		}

		if (null != description) {
			cmd.append(null, "PLMEntity.V_description", description);
			update = true;
		}

		if (null != usage) {
			cmd.append(null, "PLMEntity.V_usage", usage);
			update = true;
		}

		if (null != versionComment) {
			cmd.append(null, "PLMReference.V_versionComment", versionComment);
			update = true;
		}

		// Commit and restart happen only when something changed, so the context is again inside a
		// transaction for the read that follows.
		if (update) {

			cmd.exec(context);
			context.commit();
			context.start(true);

		}

		// Return current details
		return getItemDetails(context, itemId);
	}

	/**
	 * Gets the Preview Image or TN from business object if it exists
	 *
	 * @param context    model context
	 * @param businessId Business object containing the image
	 * @param checkRep   also look at the first representation if none found
	 * @return the image file or null
	 * @throws Exception
	 */
	private static String getPreviewImageURL(Context context, String businessId, boolean checkRep) throws Exception {

		String url = ServiceUtils.getPreviewImageURL(context, businessId);
		// Falls back to representations only when the item has no image of its own.
		if (url == null && checkRep) {
			CommandBuilder command = new CommandBuilder("expand bus", businessId)
					.append("from rel", "VPMRepInstance")
					.append("select bus", "physicalid")
					.append("dump", "|");

			String physicalIds = command.exec(context);

			if (!physicalIds.isEmpty()) {
				// Takes the last '|'-separated field of the whole output. With several
				// representations, only the last one listed is tried.
				url = ServiceUtils.getPreviewImageURL(context, physicalIds.substring(physicalIds.lastIndexOf('|') + 1));
			}
		
		}
		
		return url;
	}
}
