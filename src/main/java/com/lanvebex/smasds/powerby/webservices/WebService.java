/*
 * Serves GET and POST at /{method}, and both go through one handler. The handler gets an
 * authenticated database context, checks a product license, and stores the server's base URL on
 * the context. It then merges the query parameters, plus the JSON body for POST, into one JSON
 * object and passes it with the method name to PowerByServices. The result goes back as JSON text;
 * failures become 401 or 500 responses, and the context is closed on every path.
 */
package com.lanvebex.smasds.powerby.webservices;

import com.lanvebex.enovia.e6wv2.foundation.util.LicenseUtil;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.smasds.powerby.services.PowerByServices;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.servlet.Framework;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class WebService extends RestService {

	/**
	 * Product names handed to the license check, which must pass before any method runs.
	 */
	private static final String[] POWERBY_SERVICES_PRODUCT = { "SIMPBWS_TP" };
	
	@Context
	private HttpServletRequest request;

	@Context
	private UriInfo uriInfo;

	@GET
    @Path("/{method}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response GET(@PathParam("method") String methodName) throws Exception {
		return this.processRequest(methodName, false);
	}

	@POST
    @Path("/{method}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response POST(@PathParam("method") String methodName) throws Exception {
		return this.processRequest(methodName, true);
	}
	

	private Response processRequest(String methodName, boolean isPostMethod) throws Exception 
	{
		Response response = null;
		matrix.db.Context context = null;
		try {
			context = super.getAuthenticatedContext(this.request, false);
			// A session that is not yet logged in gets the authenticated context stored on it, and
			// the session's context is used from then on.
			if (!Framework.isLoggedIn(this.request)) {
				Framework.setContext(this.request.getSession(), context);
				context = Framework.getContext(this.request.getSession());
			}
			
			try {
				// A false result and an exception from the check both end in the 401 below; the
				// finally block still closes the context.
				if (!LicenseUtil.hasLicense(context, POWERBY_SERVICES_PRODUCT, this.request)) {
					throw new Exception();
				}
			}
			catch (Exception exc) {
				return Response.status(401).entity("Unauthorized Access").build();
			}
			
			String serverURL = this.request.getRequestURL().toString();
			int index = serverURL.indexOf("/resources");
			if (index != -1) serverURL = serverURL.substring(0, index + 1);
			ContextUtil.setAttribute(context, "ENOVIA_SERVER_URL", serverURL);

			try {
				JsonObjectBuilder parameters = Json.createObjectBuilder();
				WebServiceUtil.getParameters(parameters, this.uriInfo);
				// Body fields are added after query parameters, and JsonObjectBuilder replaces a
				// value on a repeated name, so the body wins when both supply the same key.
				if (isPostMethod) WebServiceUtil.getContent(parameters, this.request);
				JsonObject results = PowerByServices.executeMethod(context, methodName, parameters.build());
				// A null result is sent as the empty object {}.
				if (results == null) {
					results = Json.createObjectBuilder().build();
				}
				response = Response.ok(results.toString()).build();
			}
			catch (Exception exc) {
				StringBuilder errors = new StringBuilder();
				// IllegalArgumentException reports only its message and top frame; every other
				// exception leaves its stack trace in the server's log and reports the status text.
				if (exc instanceof IllegalArgumentException) {
					StackTraceElement[] stackTraceElements = exc.getStackTrace();
					errors.append("IllegalArgumentException: " + exc.getMessage()).append("\n");
					if (stackTraceElements.length > 0) {
						errors.append("\tat ").append(stackTraceElements[0].toString()).append("\n");
					}
				}
				else {
					exc.printStackTrace();
					errors.append(Response.Status.INTERNAL_SERVER_ERROR.getReasonPhrase());
				}
				// The 500 carries the text built above, so response stays null and the return
				// below is skipped.
				throw new WebApplicationException(exc, Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errors.toString()).build());
			}	
		}
		finally {
			this.closeContext(context);
		}
		return response;
	}
	
	/**
	 * Close errors are swallowed so they cannot replace the response or an exception already being
	 * thrown.
	 */
	private void closeContext(matrix.db.Context context) {
		try {
			if (null != context) {
				context.close();
			}
		}
		catch (Exception exc) { 
			// failures while closing are ignored
		}
	}
}
