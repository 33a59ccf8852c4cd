/*
 * Creates, reads, updates, lists the contents and versions of, and deletes VPMReference model
 * items, returning JSON. Reads and updates go through ItemServices, so every item JSON has the
 * same shape as in queryItems/getItemDetails. The content and delete paths expand the item one
 * level over VPMRepInstance to its VPMRepReference representations. Content, versions and delete
 * need a valid UUID for an existing object whose type is exactly VPMReference, or they throw
 * IllegalArgumentException; getModelItem instead returns null for a bad id.
 */
package com.lanvebex.smasds.powerby.services;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.product.services.ProductBrowseProvider;
import com.lanvebex.smasds.common.Data;
import com.lanvebex.smasds.powerby.services.util.CommandBuilder;
import com.lanvebex.smasds.powerby.services.util.ExpansionResult;
import com.lanvebex.smasds.powerby.services.util.QueryResult;
import com.lanvebex.smasds.powerby.services.util.ServiceUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.RelationshipWithSelect;
import matrix.util.SelectList;
import matrix.util.StringList;

/**
 * PowerBy Model Item Services
 */
@SuppressWarnings("nls")
public final class ModelItemServices {

	private ModelItemServices() {

	}

	/**
	 * Creates a new model item
	 * 
	 * @param model context
	 * @param item  details
	 * @return JSON details
	 */
	public static JsonObject createModelItem(Context context, JsonObject item) throws Exception {

		String appId = item.getString("appId", "PowerBy");
		String usage = item.getString("usage", null);
		// An empty usage counts as missing, so appId "PowerBy" gives usage "PowerByModel", the
		// value queryItems matches for itemType "Model".
		if (usage == null || usage.isEmpty()) {
			usage = appId + "Model";
		}

		String itemType = "VPMReference";
		// The one generated id feeds both the default name and the external id, so the two stay
		// consistent.
		String pid = ServiceUtils.generateUniqueID(context, "PRODUCTCFG", itemType);

		String name = item.getString("name", null);
		if (name == null || name.isEmpty()) {
			// With appId "PowerBy" and generated id X, the default name is "PowerByModel" followed
			// by X.
			name = appId + "Model" + pid;
		}
		String externalId = ServiceUtils.generateExternalID(context, itemType, pid);

		String description = item.getString("description", null);

		context.setApplication("VPLM");
		IPLMDictionaryPublicClassItf itemClass = (new IPLMDictionaryPublicFactory()).getDictionary()
				.getClass(context, itemType);
		// Keys are dictionary attribute handles for the VPMReference class and values are
		// knowledge string values; description is added only when non-empty, so an empty
		// description leaves the attribute unset.
		Hashtable<Object, Object> attributes = new Hashtable<>();
		IKweValueFactory kvFactory = KweInterfacesServices.getKweValueFactory();
		attributes.put(itemClass.getAttribute(context, "PLM_ExternalID"),
				kvFactory.createString(context, externalId));
		attributes.put(itemClass.getAttribute(context, "V_Name"), kvFactory.createString(context, name));
		if (description != null && !description.isEmpty()) {
			attributes.put(itemClass.getAttribute(context, "V_description"),
					kvFactory.createString(context, description));
		}

		// The created reference is cast to IOxIdentifiable only to read its physical id, which
		// identifies the object from here on.
		IOxIdentifiable product = (IOxIdentifiable) ProductBrowseProvider.getReferenceFactory()
				.createProductReferenceFromType(context, null, itemClass, null, attributes, null);
		String physicalId = product.getOxid().getPhysicalid();

		// Usage and V_isTerminal are written by a separate modify command after creation;
		// V_isTerminal false is what queryItems requires for Model and Product searches.
		CommandBuilder cmd = new CommandBuilder("modify bus", physicalId);
		cmd.append(null, "PLMEntity.V_usage", usage);
		cmd.append(null, "PLMCoreReference.V_isTerminal", "false");
		cmd.exec(context);
		// Commit makes the new object and attributes durable; starting a fresh update transaction
		// leaves the context in a transaction for the read below and for later calls.
		context.commit();
		context.start(true);

		// Return new details
		return ItemServices.getItemDetails(context, physicalId);
	}

	/**
	 * Retrieves details of the model items given by id
	 * 
	 * @return JSON object with the item details
	 */
	public static JsonObject getModelItems(Context context, JsonObject searchCriteria) throws Exception {
		// Returns a single item object, or null if none is readable, when no "itemIds"/"ids" array
		// is given; otherwise returns {"items": [...]}.
		return ItemServices.getItemDetails(context, searchCriteria);
	}

	/**
	 * Retrieves details for a single model item
	 * 
	 * @return JSON object
	 */
	public static JsonObject getModelItem(Context context, JsonObject options) throws Exception {

		String itemId = options.getString("itemId", null);
		if (itemId == null) {
			itemId = options.getString("id", null);
		}
		// Accepts "itemId" first and falls back to "id"; a missing or non-UUID id gives null
		// rather than an exception.
		if (itemId != null && Data.isValidUUID(itemId)) {
			return ItemServices.getItemDetails(context, itemId);
		}

		return null;
	}

	/**
	 * Updates details of a single model item
	 * 
	 * @return JSON object
	 */
	public static JsonObject updateModelItem(Context context, JsonObject searchCriteria) throws Exception {
		// Requires "itemId" and "cestamp"; only the keys name, description, usage and
		// versionComment are changed, and the return is the re-read item.
		return ItemServices.updateItemDetails(context, searchCriteria);
	}

	/**
	 * Retrieves list of model item contents
	 * 
	 * @return JSON list of contents
	 */
	public static JsonObject getModelItemContent(Context context, JsonObject options) throws Exception {

		String itemId = options.getString("itemId", null);

		BusinessObject bo = new BusinessObject(itemId);
		// The UUID test comes first, so exists is only queried for well-formed ids.
		if (Data.isValidUUID(itemId) && bo.exists(context)) {

			BusinessObjectWithSelect boSelect = bo.select(context,
					StringList.create("type", "cestamp"));
			String itemType = boSelect.getSelectData("type");
			// The check is exact string equality, so subtypes of VPMReference are rejected too.
			if (!"VPMReference".equals(itemType)) {
				throw new IllegalArgumentException("Invalid model item id: " + itemId);
			}

			// Return content
			JsonObjectBuilder contentBuilder = Json.createObjectBuilder();
			addString(contentBuilder, "itemId", itemId);
			addString(contentBuilder, "cestamp", boSelect.getSelectData("cestamp"));

			// Contents:
			JsonArrayBuilder contentList = Json.createArrayBuilder();

			StringList relSelect = StringList.create(
					"attribute[PLMInstance.V_usage]",
					"attribute[PLMInstance.V_Name]");
			StringList busSelect = StringList.create("physicalid", 
					"cestamp",
					"attribute[PLMEntity.V_usage]",
					"attribute[PLMEntity.V_Name]");
			// Expands one level from the item over VPMRepInstance to VPMRepReference;
			// try-with-resources closes the expansion iterator even if building JSON fails.
			try (ExpansionResult result = new ExpansionResult(bo.getExpansionIterator(context,
					"VPMRepInstance", "VPMRepReference", busSelect, relSelect,
					false, true, (short) 1, null, null, (short) 0, true, false, (short) 0))) {
				for (RelationshipWithSelect c : result) {
					BusinessObjectWithSelect rbo = c.getTarget();

					// Build detail
					JsonObjectBuilder contentDetails = Json.createObjectBuilder();
					addString(contentDetails, "contentId", rbo.getSelectData("physicalid"));
					addString(contentDetails, "cestamp", rbo.getSelectData("cestamp"));

					// Symbolic name and purpose come from the instance relationship, while usage
					// and name come from the representation object itself.
					addString(contentDetails, "symbolicName", c.getSelectData("attribute[PLMInstance.V_Name]"));
					addString(contentDetails, "purpose", c.getSelectData("attribute[PLMInstance.V_usage]"));
					addString(contentDetails, "usage", rbo.getSelectData("attribute[PLMEntity.V_usage]"));
					addString(contentDetails, "name", rbo.getSelectData("attribute[PLMEntity.V_Name]"));
					
					// Add details
					contentList.add(contentDetails);

				}
			}

			// The "content" key is always present, holding an empty array when the item has no
			// representations.
			contentBuilder.add("content", contentList);

			return contentBuilder.build();

		}

		// Invalid parameter
		throw new IllegalArgumentException("Invalid model item id: " + itemId);
	}

	/**
	 * Retrieves list of model item versions
	 * 
	 * @return JSON list of versions
	 */
	public static JsonObject getModelItemVersions(Context context, JsonObject options) throws Exception {

		String itemId = options.getString("itemId", null);
		BusinessObject bo = new BusinessObject(itemId);
		if (Data.isValidUUID(itemId) && bo.exists(context)) {

			BusinessObjectWithSelect boSelect = bo.select(context,
					StringList.create("type", "versionid"));
			String itemType = boSelect.getSelectData("type");
			if (!"VPMReference".equals(itemType)) {
				throw new IllegalArgumentException("Invalid model item id: " + itemId);
			}
			// All revisions of one item share a versionid, so this value finds every version,
			// including the item itself.
			String versionId = boSelect.getSelectData("versionid");

			Query query = new Query();
			query.setBusinessObjectType("VPMReference");
			query.setBusinessObjectName("*");
			query.setBusinessObjectRevision("*");
			// No object limit is set, so every matching revision is returned.
			query.setWhereExpression("versionid == " + versionId);

			// Return list of physical ids
			List<String> physicalIds = new ArrayList<>();
			// Sorted ascending by majororder then minororder, so the oldest version comes first
			// and the list keeps that order.
			try (QueryResult queryResult = new QueryResult(query.getIterator(context,
					SelectList.create("physicalid"), (short) 0,
					StringList.create("+majororder", "+minororder")))) {
				queryResult.forEach(result -> physicalIds.add(result.getSelectData("physicalid")));
			}
			// getItemDetails drops objects that do not exist or cannot be read, so the versions
			// list may be shorter than physicalIds.
			JsonArray versions = ItemServices.getItemDetails(context, physicalIds);
			return Json.createObjectBuilder().add("versions", versions).build();

		}

		// Invalid parameter
		throw new IllegalArgumentException("Invalid model item id: " + itemId);
	}

	/**
	 * Adds string to JSON data
	 * 
	 * @param JSON object builder
	 * @param key
	 * @param value
	 */
	private static void addString(JsonObjectBuilder o, String key, String value) {
		// Null and empty values are left out of the JSON rather than written as empty strings.
		if (value != null && !value.isEmpty()) {
			o.add(key, value);
		}
	}


	/**
	 * Delete a model
	 * 
	 * @param context model context
	 * @param options JSON with the itemId of the model item
	 * @throws Exception
	 */
	public static JsonObject deleteModelItem(Context context, JsonObject options) throws Exception {

		String itemId = options.getString("itemId", null);

		BusinessObject bo = new BusinessObject(itemId);
		if (Data.isValidUUID(itemId) && bo.exists(context)) {

			// Check type
			BusinessObjectWithSelect boSelect = bo.select(context,
					StringList.create("type"));
			String itemType = boSelect.getSelectData("type");
			if (!"VPMReference".equals(itemType)) {
				throw new IllegalArgumentException("Invalid model item id: " + itemId);
			}

			StringList busSelects = StringList.create("physicalid");
			StringList relSelects = StringList.create();
			// Only representations whose instance has V_isOnceInstantiable true are collected;
			// other representations are left in place.
			String relWhere = "attribute[V_isOnceInstantiable] == true";

			// Collect representations to delete
			List<String> pidsToDelete = new ArrayList<>();
			// Ids are gathered first and removed only after the iterator is closed, so nothing is
			// deleted while the expansion is still being read.
			try (ExpansionResult result = new ExpansionResult(bo.getExpansionIterator(context,
					"VPMRepInstance", "VPMRepReference", busSelects, relSelects, false,
					true, (short) 1, relWhere, null, (short) 0, true, false, (short) 0))) {
				for (RelationshipWithSelect nextRelData : result) {
					BusinessObjectWithSelect rbo = nextRelData.getTarget();
					pidsToDelete.add(rbo.getSelectData("physicalid"));
				}
			}

			// Delete representations
			for (String pid : pidsToDelete) {
				BusinessObject childBo = new BusinessObject(pid);
				// Each representation object is removed before its preview image, so the image is
				// left in place if removal throws.
				childBo.remove(context);
				ServiceUtils.deletePreviewImage(context, pid);
			}

			// Delete item
			bo.remove(context);
			ServiceUtils.deletePreviewImage(context, itemId);

			// A successful delete returns null; failures arrive as exceptions.
			return null;
		}

		// Invalid parameter
		throw new IllegalArgumentException("Invalid model item id: " + itemId);

	}


}
