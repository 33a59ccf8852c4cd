// Stand-in for the PLM server's settings API: a system property, else an environment variable.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public final class PropertyUtil
{
	private PropertyUtil()
	{
	}

	public static String getEnvironmentProperty(Context context, String name)
	{
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}
}
