/*
 * Serves WebApplication through Jersey in an embedded Jetty on a loopback address with sessions
 * on, and checks the sign-in path. A request with no session gets 401 "Unauthorized Access" and a
 * session cookie, and one Context is stored in the session. A POST carrying that cookie still gets
 * 401 but adds no attribute. The server is stopped in finally even when an assertion fails.
 */
package com.lanvebex.smasds.powerby.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.Test;

import matrix.db.Context;

/** WebApplication in Jetty and Jersey, as the web start serves it. */
class WebContainerTest
{
	@Test
	void signsInKeepsTheContextInTheSessionAndAnswersUnauthorized() throws Exception
	{
		// No port is set, so Jetty picks a free one, which getLocalPort reads after start.
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder jersey = handler.addServlet(ServletContainer.class, "/resources/SMAPowerByServices/*");
		// Tells Jersey's servlet which Application class to load.
		jersey.setInitParameter("javax.ws.rs.Application", WebApplication.class.getName());
		// The listener records every value added to any session, so the test can count how many
		// Contexts were stored.
		List<Object> stored = new ArrayList<>();
		handler.getSessionHandler().addEventListener(new HttpSessionAttributeListener()
		{
			@Override
			public void attributeAdded(HttpSessionBindingEvent event)
			{
				stored.add(event.getValue());
			}
		});
		server.setHandler(handler);
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + connector.getLocalPort() + "/resources/SMAPowerByServices/ping?a=1";
			HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(401, get.getResponseCode());
			assertEquals("Unauthorized Access", body(get.getErrorStream()));
			// The first response must set a session cookie. Splitting on ';' keeps only its
			// name=value part.
			String cookie = get.getHeaderField("Set-Cookie");
			assertNotNull(cookie);

			// With the session's cookie the request is signed in already: nothing new is stored.
			HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
			post.setRequestMethod("POST");
			post.setRequestProperty("Cookie", cookie.split(";")[0]);
			post.setRequestProperty("Content-Type", "application/json");
			post.setDoOutput(true);
			try (OutputStream out = post.getOutputStream())
			{
				out.write("{\"a\":2}".getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(401, post.getResponseCode());
			assertEquals("Unauthorized Access", body(post.getErrorStream()));

			// Only the first request stored anything.
			assertEquals(1, stored.size());
			// The stored Context is for the same user as a new Context.
			assertEquals(new Context().getUser(), ((Context) stored.get(0)).getUser());
		}
		finally
		{
			server.stop();
		}
	}

	private static String body(InputStream in)
	{
		try (Scanner scanner = new Scanner(in, "UTF-8"))
		{
			// The "\A" delimiter reads the whole stream as one token. An empty stream would throw
			// NoSuchElementException.
			return scanner.useDelimiter("\\A").next();
		}
	}
}
