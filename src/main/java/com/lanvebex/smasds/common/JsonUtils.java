package com.lanvebex.smasds.common;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Static helper functions.
 */
public final class JsonUtils
{
	/// No constructor (static only).
	private JsonUtils()
	{
	}

	//----------------------------------------------------------------------------
	//  JSON PARSING
	//----------------------------------------------------------------------------

	private static final int JSON_MAX_STRING_LENGTH = 4096;

	/**
	 * Creates a JSON object of any type (string or array) to store a long string.
	 */
	public static JsonValue buildLongString(String text)
	{
		// Null maps to JSON null, which parseLongString turns back into null.
		if (text == null)
			return JsonValue.NULL;

		// Check the length and return a simple string if allowed.
		int length = text.length();
		// A text of exactly 4096 characters still stays a plain string.
		if (length <= JSON_MAX_STRING_LENGTH)
			return Json.createArrayBuilder().add(text).build().get(0);

		// Split a long string into an array of chunks that are not longer that "JSON_MAX_STRING_LENGTH".
		JsonArrayBuilder result = Json.createArrayBuilder();
		// e.g. 10000 characters give chunks of 4096, 4096 and 1808.
		for (int offset = 0; offset < length; offset += JSON_MAX_STRING_LENGTH)
		{
			int end = offset + JSON_MAX_STRING_LENGTH;
			if (end > length) end = length;

			result.add(text.substring(offset, end));
		}
		return result.build();
	}

	/**
	 * Extracts the string value from a JSON object of any type (string or array).
	 */
	public static String parseLongString(JsonValue object)
	{
		if (object == null)
			return null;
		JsonValue.ValueType type = object.getValueType();
		if (type == JsonValue.ValueType.NULL)
			return null;
		if (type == JsonValue.ValueType.STRING)
			return ((JsonString)object).getString();

		StringBuilder buffer = new StringBuilder();
		// Any value that is not null, a string or an array makes this cast fail, and every chunk
		// must be a string.
		for (JsonValue chunk : (JsonArray)object)
			buffer.append(((JsonString)chunk).getString());
		return buffer.toString();
	}
}
