/*
 * Fills a caller's JsonObjectBuilder from the request: query parameters first, then the top-level
 * fields of a JSON object body.
 */
package com.lanvebex.smasds.powerby.webservices;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

public final class WebServiceUtil 
{
	private WebServiceUtil() {}

	public static void getParameters(JsonObjectBuilder builder, UriInfo uriInfo) {
		uriInfo.getQueryParameters().forEach( (key, values) -> {
			// Only the first value of a repeated parameter is used; ?ids=[1,2] adds an array,
			// while ?name=a adds the string a.
			String value = values.get(0).trim();
			if (value.startsWith("{") || value.startsWith("[")) {
				// Malformed JSON after a leading { or [ throws out of this method instead of being
				// added as text.
				builder.add(key, Json.createReader(new StringReader(value)).read());
			}
			else {
				builder.add(key, value);
			}
		});
	}

	public static void getContent(JsonObjectBuilder builder, HttpServletRequest request) {
		try {
			JsonObject jsonContent = Json.createReader(request.getInputStream()).readObject();
			jsonContent.forEach((key, value) -> builder.add(key, value));
		}
		catch (Exception exc) {
			// a missing or non-JSON body is ignored
		}
	}
}
