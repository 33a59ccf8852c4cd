package com.lanvebex.smasds.powerby.services.util;

import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.fcs.mcs.Checkin;
import com.matrixone.fcs.mcs.FileURL;
import com.matrixone.fcs.mcs.PreCheckin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;

/**
 * Set of helper methods for the services.
 */
public final class ServiceUtils {

	/**
	 * Private constructor.
	 */
	private ServiceUtils() {
		// Ensure this class is only used via static calls
		// by making the constructor private.
	}

	/**
	 * Indicates if the JVM is running under ODT.
	 * 
	 * @return true if the JVM is running in ODT mode using mocldriver, false in
	 *         real 3DSpace mode.
	 */
	public static boolean isODTMode() {
		return (System.getenv("ADL_ODT_TMP") != null);
	}

	/**
	 * Generates a unique ID for the type and vault passed in parameter.
	 * 
	 * @param context the calling context.
	 * @param type    type where to generate the new id.
	 * @param vault   the vault to use for the id search.
	 * @return the generated 'external' id (of the format NNNNNNNN).
	 * @throws Exception if an error occurs while generating the id.
	 */
	public static String generateUniqueID(Context context, String type, String vault) throws Exception {
		// Calls ENOVIA code via introspection.
		// Load class.
		final Class<?> uniqueIDGenerator = Class.forName("com.lanvebex.vplm.STCusto.ENOSTUniqueId");
		// Get method instance
		final Method generateAutoIDMethod = uniqueIDGenerator.getMethod("generateAutoID", Object.class, String.class,
				String.class);
		// Execute method (null for static method)
		final int uniqueID = (int) generateAutoIDMethod.invoke(null, context, type, vault);

		return String.format("%08d", uniqueID); // Force the ID to be returned as 8 digits.
	}

	/**
	 * Generates a new external ID for the type passed in parameter.
	 * 
	 * @param context    the calling context.
	 * @param type       type where to generate the new id.
	 * @param namePrefix a part of the name. If not empty, will be placed after the
	 *                   type and the configured prefix, before the configured
	 *                   suffix.
	 * @return the generated 'external' id.
	 * @throws Exception if an error occurs while generating the id.
	 */
	public static String generateExternalID(Context context, String type, String namePrefix) throws Exception {
		// Calls ENOVIA code via introspection.
		// Load class.
		final Class<?> idGenerator = Class.forName("com.lanvebex.ootbConfiguration.deployment.impl.ObjectAutonamingFormat");
		// Get method instance
		final Method generateMethod = idGenerator.getMethod("RetrieveNamingParameters", Context.class, String.class);
		final Object idGeneratorInstance = idGenerator.newInstance();
		// Execute method on a new instance
		final String[] namingParameters = (String[]) generateMethod.invoke(idGeneratorInstance, context, type);

		final String separator = namingParameters[3];

		String externalId = namingParameters[0]; // Type
		if (!namingParameters[1].isEmpty()) { // Prefix
			externalId += separator + namingParameters[1];
		}
		if (!namePrefix.isEmpty()) {
			externalId += separator + namePrefix;
		}
		if (!namingParameters[2].isEmpty()) {
			externalId += separator + namingParameters[2]; // Suffix
		}

		return externalId;
	}

	/**
	 * Used to guarantee uniqueness and incrementation of time values.
	 */
	private static long PREVIOUS_TIME = 0L;

	/**
	 * Computes the double used by the tree order attribute of a CAD Part
	 * representing the current time.
	 * 
	 * @return seconds elapsed since the reference time (1 Nov 2005).
	 */
	public static synchronized double createTreeOrderValue() {
		long referenceTime = 1130821200000L; // 1nov2005 05h00 GMT
		long now = System.currentTimeMillis();
		if (now <= PREVIOUS_TIME) {
			// guarantee incrementation of time.
			now = PREVIOUS_TIME + 1;
		}
		PREVIOUS_TIME = now;
		return (now - referenceTime) / 1000.0;
	}

	/**
	 * Forces a business object to be touched by setting its update stamp to the
	 * stamp of the context.
	 * 
	 * @param context   the calling context.
	 * @param busId     id of the business object to touch.
	 * @throws Exception if an error occurs while executing the command.
	 */
	public static void touchBusinessObject(Context context, String busId) throws Exception {
		final CommandBuilder commandBuilder = new CommandBuilder("modify bus", busId).append("updatestamp",
				context.getCEStamp());
		commandBuilder.exec(context);
	}

	/**
	 * Returns the simulation result category of the business object, if it has one.
	 * 
	 * @param context 		calling context.
	 * @param busId   		id of the business object.
	 * @return the simulation result category id of the bus, null if none is found.
	 * @throws Exception if an error occurs while executing the command.
	 */
	public static String getSimResultCategory(final Context context, String busId) throws Exception {
		final CommandBuilder commandBuilder = new CommandBuilder("expand bus", busId)
				.append("from").append("rel", "SIMObjSimulationCategoryInstance")
				.append("type", "dsc_Result_Category_Ref").append("dump", "\u0007")
				.append("limit", "1").append("select bus", "physicalid");

		final String busIdCategoryInstance = commandBuilder.exec(context);

		if (busIdCategoryInstance != null && !busIdCategoryInstance.isEmpty()) {
			return busIdCategoryInstance.substring(busIdCategoryInstance.lastIndexOf("\u0007") + 1);
		}

		return null;
	}

	/**
	 * Returns the simulation result rep of the business object, if it has one.
	 * 
	 * @param context 		calling context.
	 * @param busId   		id of the business object.
	 * @return the simulation result rep id of the bus, null if none is found.
	 * @throws Exception if an error occurs while executing the command.
	 */
	public static String getSimResultRep(final Context context, String busId) throws Exception {
		final CommandBuilder commandBuilder = new CommandBuilder("expand bus", busId)
				.append("from").append("rel", "SIMObjSimulationV5RepInstanceGeneric")
				.append("type", "dsc_Result_Rep").append("dump", "\u0007")
				.append("limit", "1").append("select bus", "physicalid");

		final String busRepIdCategoryInstance = commandBuilder.exec(context);

		if (busRepIdCategoryInstance != null && !busRepIdCategoryInstance.isEmpty()) {
			return busRepIdCategoryInstance.substring(busRepIdCategoryInstance.lastIndexOf("\u0007") + 1);
		}

		return null;
	}

	/**
	 * Returns the parent item of the business object, if it has one.
	 * 
	 * @param context 	calling context.
	 * @param busId   	id of the business object.
	 * @return the parent item of the bus.
	 * @throws Exception if an error occurs while executing the command.
	 */
	public static String getParentItem(final Context context, String busId) throws Exception {
		final CommandBuilder commandBuilder = new CommandBuilder("print bus", busId)
				.append("select").append(null, "to[VPMRepInstance].from.physicalid")
				.append(null, "to[SIMObjSimulationRepInstanceGeneric].from.to[SIMObjSimulationCategoryInstance].from.physicalid")
				.append(null, "dump");

		final String parentItem = commandBuilder.exec(context);

		if (parentItem != null && !parentItem.isEmpty()) {
			return parentItem;
		}

		return null;
	}

	/**
	 * Checks-in an single extended stream to the business object with the physical
	 * id passed in parameter.
	 * 
	 * @param context          the calling context.
	 * @param busId            id of the business object.
	 * @param streamFilename   name of the stream to associate and check-in.
	 * @param streamSourcePath path to the stream content.
	 * @param mcsStoreName     the MCS store to checkin into.
	 * @return the string used for the actual checkin tiket of the stream
	 * @throws Exception if an error occurs during the checkin.
	 */
	public static String checkinExtendedStream(Context context, String busId, String streamFilename,
			String streamSourcePath, String mcsStoreName) throws Exception {
		// Stream format version.
		final String format = "1";
		final String streamRepName = "EXTENDED";

		// check-in the stream content to the BO.
		final String fileModSpec = busId + "_'" + streamRepName + "'." + format + "=" + streamFilename; // For the Checkin operation.
		performCheckin(context, busId, format, fileModSpec, streamSourcePath, mcsStoreName);

		// Create the checkin ticket of this stream.

		// Create the export string SDV2 form.
		/*
		 * SDV2(<format-version>, <stream-rep-name>, <stream-file-type>, <stream-content-
		 * watermark>, <stream-content-size>, <compression-scheme>, <stream-content-name>
		 * )
		 */

		final String streamContentWatermark = generateWatermark(); // used in subsequent call of the checkin service.
		final String streamExportString = String.format("SDv2(%s,'%s',%s,'%s','%s','%s','%s')", format, streamRepName,
				"CATNonCATIADocument", streamContentWatermark, "0", "", streamFilename);

		return streamExportString;
	}

	/**
	 * Checks-in extended streams to the business object with the physical id passed
	 * in parameter.
	 * 
	 * @param context           the calling context.
	 * @param busId             id of the business object.
	 * @param streamsFilename   list of streams to associate (points 1-to-1 with the
	 *                          streamsSourcePath parameter).
	 * @param streamsSourcePath list of paths to the streams content (points 1-to-1
	 *                          with the streamsFilename parameter).
	 * @param mcsStoreName      the MCS store to checkin into.
	 * @return the string used for the actual checkin tikets of the streams, to be
	 *         used in a subsequent call to checkin service.
	 * @throws Exception if an error occurs during the checkin.
	 */
	public static String checkinExtendedStreams(Context context, String busId, List<String> streamsFilename,
			List<String> streamsSourcePath, String mcsStoreName) throws Exception {
		// Stream format version.
		final String format = "1";
		final String streamRepName = "EXTENDED";

		// Build the list of file specs to checkin.
		final List<String> filespecs = new ArrayList<String>(streamsFilename.size());

		for (String streamName : streamsFilename) {
			filespecs.add(busId + "_'" + streamRepName + "'." + format + "=" + streamName);
		}

		// check-in the stream content to the BO.
		performCheckin(context, busId, format, filespecs, streamsSourcePath, mcsStoreName);

		// build the list of checkin tickets to return as the result.
		final StringBuilder streamExportStrings = new StringBuilder();

		for (String streamName : streamsFilename) {
			final String streamContentWatermark = generateWatermark(); // used in subsequent call of the checkin service.
			final String streamExportString = String.format("SDv2(%s,'%s',%s,'%s','%s','%s','%s')", format,
					streamRepName, "CATNonCATIADocument", streamContentWatermark, "0", "", streamName);

			if (streamExportStrings.length() > 0) {
				streamExportStrings.append(':');
			}
			streamExportStrings.append(streamExportString);
		}

		return streamExportStrings.toString();
	}

	/**
	 * Returns a new watermark that is probably unique (used as the checkin stream
	 * ID).
	 * 
	 * @return the generated watermark.
	 */
	public static String generateWatermark() {
		return Integer.toString((int) (Math.random() * 1E09));
	}

	/**
	 * Deletes an image in 3DSpace associated to a business object.
	 * 
	 * @param context calling context.
	 * @param busId   id of the business object.
	 * @throws Exception if an error occurs while executing the command.
	 */
	public static void deletePreviewImage(Context context, String busId) throws Exception {
		final CommandBuilder commandBuilder = new CommandBuilder("temp query bus", "PLMDerivedObjRepresentation", busId,
				"").append("select", "physicalid").append("dump", "|");

		final String list = commandBuilder.exec(context);

		if (list != null && !list.isEmpty()) { // If the image proxy exists, delete it.
			final String proxyId = list.substring(list.lastIndexOf('|') + 1);
			// Delete the preview image
			new CommandBuilder("delete bus", proxyId).exec(context);
		}
	}

	/**
	 * Returns the FCS URL to download a Preview Representation of an object.
	 * 
	 * @param context calling context.
	 * @param busId   id of the business object.
	 * @return url associated to the preview, null if none could be obtained.
	 * @throws Exception if an error occurs while executing the command.
	 */
	public static String getPreviewImageURL(Context context, String busId) throws Exception {
		String url = null;
		final CommandBuilder commandBuilder = new CommandBuilder("temp query bus", "PLMDerivedObjRepresentation", busId,
				"").append("select", "physicalid", "format[6].file.name").append("dump", "|");
		final String list = commandBuilder.exec(context);
		if (list != null && !list.isEmpty()) { // If the image proxy exists ...
			// Decode the values.
			final String[] listOfValues = list.split("\\|");
			if (listOfValues.length == 5) {
				final String physicalId = listOfValues[3];
				final String filename = listOfValues[4];
				final BusinessObjectProxy objectProxy = new BusinessObjectProxy(physicalId, "6", filename);
				final String fcsUrl = (String) ContextUtil.getAttribute(context, "ENOVIA_SERVER_URL");

				final List<BusinessObjectProxy> objProxies = new ArrayList<>(1);
				objProxies.add(objectProxy);

				try {
					url = FileURL.getFileURLs(context, fcsUrl, objProxies)[0];
					if (url != null && url.isEmpty()) {
						url = null;
					}
				} catch (Exception e) {
					// the URL stays null on failure.
				}
			}
		}
		return url;
	}

	/**
	 * Returns a Json object with a checkin ticket to perform a checkin operation.
	 * 
	 * @param context   the calling context.
	 * @param storeName the MCS store to checkin into.
	 * @return a Json Object representing the checkin ticket.
	 * @throws Exception if an error occurs during the ticket generation.
	 */
	public static JsonObject getCheckinTicket(Context context, String storeName) throws Exception {
		return getCheckinTicket(context, storeName, 1);
	}

	/**
	 * Returns a Json object with a checkin ticket to perform a checkin operation.
	 * 
	 * @param context   the calling context.
	 * @param storeName the MCS store to checkin into.
	 * @param keepFile  value passed to the pre-checkin operation.
	 * @return a Json Object representing the checkin ticket.
	 * @throws Exception if an error occurs during the ticket generation.
	 */
	public static JsonObject getCheckinTicket(Context context, String storeName, int keepFile) throws Exception {
		final String fcsServerUrl = (String) ContextUtil.getAttribute(context, "ENOVIA_SERVER_URL");

		String mcsStore = storeName;

		if (isODTMode()) {
			// Use a distinct store for each ODT run.
			mcsStore = "testStore" + System.getenv("ADL_ODT_UUID");
		}

		final TicketWrapper ticketWrapper = PreCheckin.doIt(context, mcsStore, fcsServerUrl, keepFile);

		final JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
		final String fcsUrl = ticketWrapper.getActionURL();

		if (fcsUrl != null) { // Set writable URL in case of FCS
			jsonBuilder.add("fcsurl", fcsUrl);
		}

		jsonBuilder.add("ticket", ticketWrapper.getExportString());

		return jsonBuilder.build();
	}

	/**
	 * Performs a check-in operation from a local file to a business object.
	 * 
	 * @param context   the calling context.
	 * @param busId     id of the business object.
	 * @param format    name of the format.
	 * @param fileName  name of the file to be used to name the format file.
	 * @param filePath  path of the local file to check in.
	 * @param mcsStore  the MCS store to checkin into.
	 * @throws Exception if an error occurs during the checkin.
	 */
	public static void performCheckin(Context context, String busId, String format, String fileName, String filePath,
			String mcsStore) throws Exception {

		final BusinessObjectProxy objProxy = new BusinessObjectProxy(busId, format, filePath, true, false);

		final List<BusinessObjectProxy> objProxies = new ArrayList<>(1);
		objProxies.add(objProxy);

		Checkin.doIt(context, mcsStore, null, objProxies);

		// And modify it to get the desired name if needed.
		final String localFileName = filePath.substring(filePath.lastIndexOf('/') + 1);

		if (fileName != null && !fileName.equals(localFileName)) {
			new CommandBuilder("mod bus", busId).append("rename format", format).append("file", localFileName, fileName)
					.exec(context);
		}
	}

	/**
	 * Performs a check-in operation from several local files to a business object,
	 * renaming each file to the name at the same index in fileNames if needed.
	 */
	public static void performCheckin(Context context, String busId, String format, List<String> fileNames,
			List<String> filePaths, String mcsStore) throws Exception {

		final List<BusinessObjectProxy> objProxies = new ArrayList<>(filePaths.size());

		for (String filePath : filePaths) {

			final BusinessObjectProxy objProxy = new BusinessObjectProxy(busId, format, filePath, true, false);
			objProxies.add(objProxy);
		}

		Checkin.doIt(context, mcsStore, null, objProxies);

		// And modify each stream file to get the desired name if needed.

		int fileIndex = 0;

		for (String filePath : filePaths) {
			final String localFileName = filePath.substring(filePath.lastIndexOf('/') + 1);

			final String newName = (fileNames != null ? fileNames.get(fileIndex++) : null);

			if (newName != null && !newName.equals(localFileName)) {
				new CommandBuilder("mod bus", busId).append("rename format", format)
						.append("file", localFileName, newName).exec(context);
			}
		}
	}

}
