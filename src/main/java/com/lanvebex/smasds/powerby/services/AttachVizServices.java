/*
 * Request handlers that attach, list and detach web visualization and CGR files on a simulation
 * result representation, issuing MQL through CommandBuilder. Most handlers check the CE stamp
 * unless given the bypass value, then resolve the representation through
 * ServiceUtils.getSimResultCategory and getSimResultRep. Attaching first deletes any earlier
 * format "2" file of the same name and its stream descriptors, then checks the new file in and
 * appends a new SDv2 descriptor. StreamDescriptors is a colon-separated list: updateSD appends to
 * it, deleteFormatAndSDs rewrites it without matching entries, and getUpdateStamp reads the
 * CATData entry.
 */
package com.lanvebex.smasds.powerby.services;

import com.lanvebex.smasds.powerby.services.util.CommandBuilder;
import com.lanvebex.smasds.powerby.services.util.ServiceUtils;

import java.util.Objects;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.UUID;

public final class AttachVizServices {
	private AttachVizServices() {}
	
	// Web Viz services
	
	// Get check-in ticket for a web visualization file
	public static JsonObject getWebVizCheckinTicket(Context context, JsonObject inputJson) throws Exception {
		return ServiceUtils.getCheckinTicket(context, "plmx");
	}
	
	// Get check-in ticket for a CGR file
	public static JsonObject getCGRCheckinTicket(Context context, JsonObject inputJson) throws Exception {
		return ServiceUtils.getCheckinTicket(context, "plmx");
	}
	
	// Get web visualization file list
	public static JsonObject getWebVisualizationFiles(Context context, JsonObject inputJson) throws Exception {
		String itemId = inputJson.getString("itemId");
		String simResultId = ServiceUtils.getSimResultCategory(context, itemId);
		simResultId = ServiceUtils.getSimResultRep(context, simResultId);
		// File names holding this marker are web visualization files; the reply lists the part
		// after it, e.g. "X_'EXTENDED'.2=SimNavData_mesh" gives "mesh".
		String prefix = "_'EXTENDED'.2=SimNavData_";        
		JsonArrayBuilder namesBuilder = Json.createArrayBuilder();
		
		String fileNamesStr = new CommandBuilder("print bus", simResultId)
				.append("select", "format.file.name", "dump")
				.exec(context);
		// split always yields at least one element, so empty output gives one empty name, which
		// fails the prefix test and is dropped.
		String[] fileNames = fileNamesStr.split(",");
		
		if (fileNames.length > 0)
		{
			int prefixIndex=0;
			for (String name : fileNames)
			{
				prefixIndex=name.indexOf(prefix);
				if(name.contains(prefix))  
					namesBuilder.add(name.substring(prefixIndex+prefix.length()));
			}
		}
		
		return Json.createObjectBuilder().add("names", namesBuilder).build();
	}
	
	// Detach web visualization file(s)
	public static JsonObject detachWebVisualization(Context context, JsonObject inputJson) throws Exception {
		String itemId = inputJson.getString("itemId");
		String cestamp = inputJson.getString("cestamp", null);
		// Only the exact value "bypass-cestamp-check" skips the check; any other value, null
		// included, is passed to checkCEStamp.
		if (!Objects.equals(cestamp, "bypass-cestamp-check")) {
			BusinessObject.checkCEStamp(context, itemId, cestamp);
		}
		String simResultId = ServiceUtils.getSimResultCategory(context, itemId);
		simResultId = ServiceUtils.getSimResultRep(context, simResultId);
		JsonArray namesJson = inputJson.getJsonArray("names");
		// The request must carry a names array.
		for (JsonValue value : namesJson) {
			String name = null;
			// A non-string entry leaves name null, which string concatenation turns into
			// "SimNavData_null".
			if (value instanceof JsonString) {
				name = ((JsonString) value).getString();
			}
			// The file is matched by name suffix and the descriptor by its quoted last field; both
			// are built from the same name.
			deleteFormatAndSDs(context, simResultId, "_'EXTENDED'.2=SimNavData_" + name, "SimNavData_" + name);
		}
		return null;
	}
	
	// Attach web visualization file(s)
	public static JsonObject attachWebVisualization(Context context, JsonObject inputJson) throws Exception {
		String itemId = inputJson.getString("itemId");
		String cestamp = inputJson.getString("cestamp", null);
		if (!Objects.equals(cestamp, "bypass-cestamp-check")) {
			BusinessObject.checkCEStamp(context, itemId, cestamp);
		}
		String simResultId = ServiceUtils.getSimResultCategory(context, itemId);
		simResultId = ServiceUtils.getSimResultRep(context, simResultId);
		
		JsonArrayBuilder jsonNames = Json.createArrayBuilder();
		JsonArray streamsJson = inputJson.getJsonArray("streams");
		// Without a streams array nothing is attached and the names array is empty.
		if (streamsJson != null) {
			for (JsonValue streamJson : streamsJson) {
				JsonObject streamJsonObject = (JsonObject) streamJson;
				String filename = streamJsonObject.getString("filename", null);
				String receipt = streamJsonObject.getString("receipt", null);
				// filename is required. Example: "upload/run1/mesh.plmx" gives "mesh"; with no
				// slash, lastIndexOf returns -1 and the whole string is kept.
				String name = filename.substring(filename.lastIndexOf('/')+1);
				if (name.contains(".")) {
					name = name.substring(0, name.lastIndexOf('.'));
				}
				// Removing the old file and descriptors first leaves one file and one descriptor
				// per name after a re-attach.
				deleteFormatAndSDs(context, simResultId, "_'EXTENDED'.2=SimNavData_" + name, "SimNavData_" + name);
				updateSD(context, simResultId, checkinExtendedStreamForLWViz(context, simResultId, filename, receipt));
				jsonNames.add(name);
			}
		}
		return Json.createObjectBuilder().add("names", jsonNames).build();
	}
	
	// JT services
	
	// Attach CGR stream
	public static JsonObject attachCGR(Context context, JsonObject inputJson) throws Exception {
		// The id is taken from "id", then "itemId", then "contentId", whichever is first
		// non-empty.
		String id = inputJson.getString("id", "");
		if (id.isEmpty()) {
			id = inputJson.getString("itemId", "");
			if (id.isEmpty()) {
				id = inputJson.getString("contentId", "");
			}
		}
		String cestamp = inputJson.getString("cestamp", null);
		if (!Objects.equals(cestamp, "bypass-cestamp-check")) {
			BusinessObject.checkCEStamp(context, id, cestamp);
		}
		String simResultId = "";        
		String type = new CommandBuilder("print bus", id)
				.append("select", "type", "dump")
				.exec(context);
		// The type decides the target: DesignSight is resolved to its representation, the two
		// representation types are used directly, and any other type is rejected before anything
		// changes.
		if (type.equals("DesignSight")) {
			simResultId = ServiceUtils.getSimResultCategory(context, id);
			simResultId = ServiceUtils.getSimResultRep(context, simResultId);
		} else if (type.equals("VPMRepReference") || type.equals("SIMObjSimulationV5RepReferenceGeneric")) {
			simResultId = id;
		} else {
			throw new IllegalArgumentException("Invalid item or content id");
		}
		
		// This deletion runs before the streams check below, so a request rejected for its streams
		// has already removed the old CGR file.
		deleteFormatAndSDs(context, simResultId, simResultId + "_''.2", "cgr");
		
		JsonArray streamsJson = inputJson.getJsonArray("streams");
		// Exactly one stream is accepted.
		if (streamsJson.size() != 1) {
			throw new IllegalArgumentException("Invalid filepath");
		}
		JsonObject streamJson = streamsJson.getJsonObject(0);
		// Without a key, a new UUID hex string is used.
		String key = streamJson.getString("key", UUID.getNewUUIDHEXString());
		String filename = streamJson.getString("filename", null);
		String receipt = streamJson.getString("receipt", null);
		updateSD(context, simResultId, checkinExtendedStreamForCGR(context, simResultId, key, filename, receipt));
		
		return null;
	}
	
	// Other public services
	
	/**
	 * Updates "Stream Descriptors" attribute for the given Representation.
	 * 
	 * @param context
	 *            Matrix context
	 * @param simResultId
	 *            Object ID of Representation
	 * @param sd
	 *            SD for append
	 * @throws Exception
	 *             For MQL problem
	 */
	public static void updateSD(Context context, String simResultId, String sd) throws Exception {
		// The new value is the old text, a colon, then sd; e.g. "A" plus "B" gives "A:B".
		String sdStr = new CommandBuilder("print bus", simResultId)
				.append("select", "attribute[StreamDescriptors]")
				.append("dump")
				.exec(context);
		new CommandBuilder("modify bus", simResultId)
				.append(null, "StreamDescriptors", sdStr+":"+sd)
				.exec(context);
	}
	
	/**
	 * Deletes given format and refresh SDs
	 * 
	 * @param context
	 *            Matrix context
	 * @param simResultId
	 *            Object ID to delete format
	 * @param fileName
	 *            Name of file inside format
	 * @param sdType
	 *            Name of type in SD
	 * @throws Exception
	 *             MQL exception
	 */
	public static void deleteFormatAndSDs(Context context, String simResultId, String fileName, String sdType) throws Exception {
		
		
		int fileFound = 0;
		String formatType = "2";
		
		// Only format "2" files are scanned, and matching is by suffix, so the stored name may
		// carry any prefix.
		String fileNamesStr = new CommandBuilder("print bus", simResultId)
				.append("select", "format[2].file.name", "dump")
				.exec(context);
		String[] fileNames = fileNamesStr.split(",");
		if (fileNames.length > 0)
		{
			for (String fileEntry : fileNames)
			{
				// Every entry ending with fileName is deleted, not just the first.
				if(fileEntry.endsWith(fileName)) 
				{
					new CommandBuilder("delete bus", simResultId)
							.append("format", formatType)
							.append("file", fileEntry)
							.exec(context);
					fileFound = 1;
				}
			}
		}
		// Descriptors are rewritten only when at least one file was deleted.
		if (fileFound != 0) {
			// delete SD
						
			String sdArray[] = new CommandBuilder("print bus", simResultId)
					.append("select", "attribute[StreamDescriptors]", "dump")
					.exec(context)
					.split(":");
			
			String newSDs = ""; // data for new SDs
			
			// "cgr" selects filtering by the third descriptor field; any other sdType filters by
			// the quoted last field.
			if (sdType.equals("cgr"))
				newSDs = BuildSDForCGR(sdArray);
			else
				newSDs = BuildSDForWebViz(sdArray, sdType);
			
			// one Command for changing all SDs together
			new CommandBuilder("modify bus", simResultId)
					.append(null, "StreamDescriptors", newSDs)
					.exec(context);
		}
	}
	
	/**
	 * Build new SDs for JT by collecting only not CGR elements
	 *
	 * @param sdArray
	 *            array of SDs to process
	 * @return Collected SD for all not CGR
	 *
	 */
	public static String BuildSDForCGR(String sdArray[]) {
		StringBuilder result = new StringBuilder();
		
		for (String line : sdArray) {
			String[] splitLine = line.split(",");
			// Example: "SDv2(2,'',cgr,'w','s','','')" has "cgr" as its third comma field and is
			// dropped; entries with fewer than three fields are kept.
			if ((splitLine.length <= 2) || !splitLine[2].equals("cgr")) {
				if (result.length() > 0)
					result.append(':');
				result.append(line);
			}
		}
		return result.toString();
	}
	
	/**
	 * Build new SDs for WebViz by collecting only not WebViz elements
	 *
	 * @param sdArray
	 *            array of SDs to process
	 * @param fileName
	 *            name of searched file type
	 * @return Collected SD for all not WebViz
	 *
	 */
	public static String BuildSDForWebViz(String[] sdArray, String fileName) {
		StringBuilder result = new StringBuilder();
		for (String line : sdArray) {
			// Example: with fileName "SimNavData_mesh", an entry ending "'xml','SimNavData_mesh')"
			// is dropped.
			if (!line.endsWith("'" + fileName + "')")) {
				if (result.length() > 0) {
					result.append(':');
				}
				result.append(line);
			}
		}
		return result.toString();
	}
	
	/**
	 * Stores the file as "<simResultId>_''.2" in format "2"; the descriptor's third field is
	 * "cgr", which lets BuildSDForCGR remove it later.
	 */
	public static String checkinExtendedStreamForCGR(Context context, String simResultId, String key, String filename, String receiptPath) throws Exception {
		String formatType = "2";
		ServiceUtils.performCheckin(context, simResultId, formatType, simResultId + "_''.2", filename, receiptPath);
		String watermark = ServiceUtils.generateWatermark();
		// The stamp is read after the checkin, from the representation's CATData descriptor.
		String updateStamp = getUpdateStamp(context, simResultId);
		return String.format("SDv2(%s,'%s',%s,'%s','%s','%s','%s')", formatType, "", "cgr", watermark, updateStamp, "", "");
	}
	
	public static String checkinExtendedStreamForLWViz(Context context, String simResultId, String filepath, String receiptPath) throws Exception {
		String name = filepath.substring(filepath.lastIndexOf('/')+1);
		if (name.contains(".")) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		String formatType = "2";
		ServiceUtils.performCheckin(context, simResultId, formatType, simResultId + "_'EXTENDED'.2=SimNavData_" + name, filepath, receiptPath);
		String watermark = ServiceUtils.generateWatermark();
		String updateStamp = getUpdateStamp(context, simResultId);
		// The descriptor ends with 'SimNavData_<name>'), the form that BuildSDForWebViz matches on
		// detach.
		return String.format("SDv2(%s,'%s',%s,'%s','%s','%s','%s')", formatType, "EXTENDED", "CATNonCATIADocument", watermark, updateStamp, "xml", "SimNavData_" + name);
	}
	
	public static String getUpdateStamp(Context context, String simResultId) throws Exception {
		String updateStamp = "0";
		String sdArray[] = new CommandBuilder("print bus", simResultId)
				.append("select", "attribute[StreamDescriptors]", "dump")
				.exec(context)
				.split(":");
		for (String line : sdArray) {
			// contains is only a quick filter; the exact third-field test below decides.
			if (line.contains("CATData")) {
				String[] splitLine = line.split(",");
				if ((splitLine.length > 3) && splitLine[2].equals("CATData")) {
					// Returns the fourth comma field with quotes removed, e.g.
					// "SDv2(2,'',CATData,'k9',...)" gives "k9"; "0" is returned when no entry
					// matches.
					return splitLine[3].replaceAll("'", "");
				}
			}
		}
		return updateStamp;
	}
}
