/*
 * Static request handlers that each take a Context and an input JSON object and return a JSON
 * reply. ping echoes its input. getServices gathers service URLs from a context attribute and
 * environment properties, falling back to the server URL or to empty strings.
 * getImplementationVersion combines the package's manifest version with client and server API
 * versions read from a properties resource beside the class; each API version defaults to
 * "001.000".
 */
package com.lanvebex.smasds.powerby.services;

import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import matrix.db.Context;

public final class AdminServices {
	/** Private constructor since this is a utility class. */
	private AdminServices() {}
	
	/**
	 * Handle a <i>ping</i> request.
	 *
	 * @param context
	 * @param inputJson
	 * @return <code>inputJson</code>
	 */
	public static JsonObject ping(Context context, JsonObject inputJson) {
		// The request object itself is the reply.
		return inputJson;
	}
	
	/**
	 * Handle a <i>getServices</i> request.
	 *
	 * @param context
	 * @param inputJson
	 * @return URLs for MyApps, 3DPassport, 3DSearch and the dashboard, given as <i>myapps</i>, <i>passport</i>, <i>search</i>, and <i>dashboard</i> entries.
	 */
	public static JsonObject getServices(Context context, JsonObject inputJson) throws Exception {
		String serverUrl = (String) ContextUtil.getAttribute(context, "ENOVIA_SERVER_URL");
		if (serverUrl == null) {
			// A null value is replaced because JsonObjectBuilder.add rejects null values.
			serverUrl = "";
		}
		String myApps = PropertyUtil.getEnvironmentProperty(context, "MYAPPS_URL");
		// myapps and dashboard fall back to the server URL when the property is missing or empty;
		// passport and search only replace null and keep an empty value as is.
		if (myApps == null || myApps.isEmpty()) {
			myApps = serverUrl;
		}
		String passport = PropertyUtil.getEnvironmentProperty(context, "PASSPORT_URL");
		if (passport == null) {
			passport = "";
		}
		String search = PropertyUtil.getEnvironmentProperty(context, "SEARCH_URL");
		if (search == null) {
			search = "";
		}
		String dashboard = PropertyUtil.getEnvironmentProperty(context, "DASHBOARD_URL");
		if (dashboard == null || dashboard.isEmpty()) {
			dashboard = serverUrl;
		}
		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
		jsonBuilder.add("myapps", myApps);
		jsonBuilder.add("passport", passport);
		jsonBuilder.add("search", search);
		jsonBuilder.add("dashboard", dashboard);
		return jsonBuilder.build();
	}
	
	/**
	 * Handle a <i>getImplementationVersion</i> request.
	 *
	 * @param context
	 * @param inputJson
	 * @return The web app version number.
	 */
	public static JsonObject getImplementationVersion(Context context, JsonObject inputJson) throws Exception {
		// Reads the manifest of the package holding PowerByServices; the version is null when the
		// manifest does not supply one.
		Package pkg = PowerByServices.class.getPackage();
		String clientVersion, serverVersion;
		String implementationVersion = pkg.getImplementationVersion();
		if (implementationVersion == null) {
			implementationVersion = "";
		} else {
			/*
			 * With at least four dot-separated parts, the leading part is dropped.
			 */
			String[] tokens = implementationVersion.split("\\.");
			if (tokens.length >= 4) {
				StringBuilder nv = new StringBuilder();
				for (int i = 1; i < tokens.length; ++i) {
					if (i > 1) {
						nv.append(".");
					}
					nv.append(tokens[i]);
				}
				implementationVersion = nv.toString();
			}
		}
		
		clientVersion = serverVersion = null;
		// The resource name is relative to this class's package.
		InputStream in = AdminServices.class.getResourceAsStream("VersionInfo.properties");
		if (null != in) {
			try {
				Properties properties = new Properties();
				properties.load(in);
				String[] defClientApiVersion = properties.getProperty("client.api.version").split("\\.");
				// Example: "2.5" becomes "002.005". A missing property, a value with one part or a
				// non-numeric part throws and is swallowed; the client version keeps its value if
				// only the server line fails.
				clientVersion = String.format("%03d.%03d", Integer.parseInt(defClientApiVersion[0]), Integer.parseInt(defClientApiVersion[1]));
				String[] defServerApiVersion = properties.getProperty("server.api.version").split("\\.");
				serverVersion = String.format("%03d.%03d", Integer.parseInt(defServerApiVersion[0]), Integer.parseInt(defServerApiVersion[1]));
			} catch (Exception e) {
			}
			in.close();
		}
		// Defaults cover a missing resource as well as a property that failed to parse.
		if (null == clientVersion) {
			clientVersion = "001.000";
		}
		if (null == serverVersion) {
			serverVersion = "001.000";
		}
		
		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
		return jsonBuilder.add("implementation", implementationVersion)
						  .add("clientAPI", clientVersion)
						  .add("serverAPI", serverVersion)
						  .build();
	}
}
