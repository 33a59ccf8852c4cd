package com.lanvebex.smasds.common;

import java.util.Objects;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * Stores info about any one file in a file tree.
 */
public final class FileTreeEntry
{
	/// No compression required (stream only).
	public static final int STREAM = 0;

	/// Compression required (zip stream).
	public static final int ZIP_STREAM = 1;

	//----------------------------------------------------------------------------
	//  FIELDS
	//----------------------------------------------------------------------------

	/// Relative path from the tree root (no leading slash) defining the folder, optionally suffixed by a slash.
	private String name;

	/// Optional zip compression flag indicating if required. Default: No compression required (STREAM).
	private int method;

	/// File modification time in milliseconds since 1970-01-01 (or -1 if unknown).
	private long time = -1;

	/// File size, stored uncompressed in bytes (or -1 if unknown).
	private long size = -1;

	/// Optional checksum (e.g. MD5 hexadecimal string), or null. Only valid for files.
	private String checksum;

	/// Optional string indicating a location (e.g. URL), or null. Only valid for files.
	private String location;

	/// Optional application-specific object. Can be used to provide additional custom info.
	private JsonValue appdata;

	//----------------------------------------------------------------------------
	//  CONSTRUCTION
	//----------------------------------------------------------------------------

	/**
	 * Creates an empty entry with the specified name.
	 */
	public FileTreeEntry(String name)
	{
		// The name is required because toString, hashCode and isDirectory use it without a null
		// check.
		this.name = Objects.requireNonNull(name, "name");
	}

	/**
	 * Creates an entry from a JSON encoding.
	 */
	public FileTreeEntry(JsonObject jsonEntry)
	{
		Objects.requireNonNull(jsonEntry, "jsonEntry");
		// A missing or non-string "name" makes construction fail; all other members are optional.
		name = jsonEntry.getString("name");
		// Unlike setMethod, any integer value is accepted here.
		method = jsonEntry.getInt("method", STREAM);

		// Read as "JsonNumber" to obtain exact long values.
		JsonNumber number = jsonEntry.getJsonNumber("time");
		// longValueExact throws ArithmeticException when the number has a fraction or exceeds the
		// long range.
		if (number != null) time = number.longValueExact();
		number = jsonEntry.getJsonNumber("size");
		if (number != null) size = number.longValueExact();
		checksum = jsonEntry.getString("checksum", null);
		location = jsonEntry.getString("location", null);
		// Any JSON value is kept as it is, or null when the member is absent.
		appdata = jsonEntry.get("appdata");
	}

	//----------------------------------------------------------------------------
	//  PROPERTIES
	//----------------------------------------------------------------------------

	/**
	 * Gets the relative path from the tree root (no leading slash) defining the folder, optionally suffixed by a slash.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Checks if this entry references a folder.
	 * Folder are always suffixed with a slash.
	 */
	public boolean isDirectory()
	{
		// Only a forward slash marks a folder; a name ending in a backslash counts as a file here.
		return name.endsWith("/");
	}

	/**
	 * Optional zip compression flag indicating if required. Default: No compression required (STREAM).
	 */
	public int getMethod()
	{
		return method;
	}

	/**
	 * Optional zip compression flag indicating if required. Default: No compression required (STREAM).
	 */
	public void setMethod(int method)
	{
		// Only the two constants are allowed.
		if ((method != STREAM) && (method != ZIP_STREAM))
			throw new IllegalArgumentException();
		this.method = method;
	}

	/**
	 * Gets the file modification time in milliseconds since 1970-01-01 (or -1 if unknown).
	 */
	public long getTime()
	{
		return time;
	}

	/**
	 * Sets the file modification time in milliseconds since 1970-01-01 (or -1 if unknown).
	 */
	public void setTime(long time)
	{
		this.time = time;
	}

	/**
	 * Gets the file size, uncompressed in bytes (or -1 if unknown).
	 */
	public long getSize()
	{
		return size;
	}

	/**
	 * Sets the file size, uncompressed in bytes (or -1 if unknown).
	 */
	public void setSize(long size)
	{
		this.size = size;
	}

	/**
	 * Gets the optional checksum (e.g. MD5 hexadecimal string), or null. Only valid for files.
	 */
	public String getChecksum()
	{
		return checksum;
	}

	/**
	 * Sets the optional checksum (e.g. MD5 hexadecimal string), or null. Only valid for files.
	 */
	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	/**
	 * Gets the optional string indicating a location (e.g. URL), or null. Only valid for files.
	 */
	public String getLocation()
	{
		return location;
	}

	/**
	 * Sets the optional string indicating a location (e.g. URL), or null. Only valid for files.
	 */
	public void setLocation(String url)
	{
		this.location = url;
	}

	/**
	 * Optional application-specific object. Can be used to provide additional custom info.
	 */
	public JsonValue getAppData()
	{
		return appdata;
	}

	/**
	 * Optional application-specific object. Can be used to provide additional custom info.
	 */
	public void setAppData(JsonValue appdata)
	{
		this.appdata = appdata;
	}

	//----------------------------------------------------------------------------
	//  JSON PARSING
	//----------------------------------------------------------------------------

	/**
	 * Converts this entry to a JSON object.
	 * Doesn't store default values to save space.
	 */
	public JsonObject toJson()
	{
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("name", name);
		// Omitted members are restored to the same defaults by the JSON constructor, so a round
		// trip keeps them; e.g. time -1 is not written and reads back as -1.
		if (method != STREAM) json.add("method", method);
		if (time != -1) json.add("time", time);
		if (size != -1) json.add("size", size);
		if (checksum != null) json.add("checksum", checksum);
		if (location != null) json.add("location", location);
		if (appdata != null) json.add("appdata", appdata);
		return json.build();
	}

	//----------------------------------------------------------------------------
	//  OBJECT METHODS
	//----------------------------------------------------------------------------

	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}
}
