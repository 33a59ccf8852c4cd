// Stand-in for the PLM server's web tier API: a JAX-RS application whose classes are getServices(),
// served at the application's root (their methods' @Path names the rest of the URL).
package com.lanvebex.platform.restServices;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.ws.rs.Path;
import javax.ws.rs.core.Application;

public abstract class ModelerBase extends Application
{
	public abstract Class<?>[] getServices();

	@Override
	public Set<Class<?>> getClasses()
	{
		return new LinkedHashSet<>(Arrays.asList(getServices()));
	}

	/**
	 * The services have no @Path of their own: a root resource hands every request to the
	 * service. (Jersey warns that this instance is no provider; it serves as a resource.)
	 */
	@Override
	public Set<Object> getSingletons()
	{
		return Collections.singleton(new Root(getServices()[0]));
	}

	@Path("")
	public static final class Root
	{
		private final Class<?> service;

		Root(Class<?> service)
		{
			this.service = service;
		}

		/** Sub-resource locator: the container makes and injects an instance of the service. */
		@Path("")
		public Class<?> service()
		{
			return service;
		}
	}
}
