// Stand-in for the PLM server's web tier: a JAX-RS application whose classes are getServices().
package com.lanvebex.platform.restServices;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public abstract class ModelerBase extends Application
{
	public abstract Class<?>[] getServices();

	@Override
	public Set<Class<?>> getClasses()
	{
		return new LinkedHashSet<>(Arrays.asList(getServices()));
	}
}
