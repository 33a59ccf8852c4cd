// Stand-in for the PLM server's context utilities API: attributes on the context, and running as
// "User Agent" between pushContext and popContext.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public final class ContextUtil
{
	private ContextUtil()
	{
	}

	public static Object getAttribute(Context context, String name)
	{
		return context.getAttributes().get(name);
	}

	public static void setAttribute(Context context, String name, Object value)
	{
		context.getAttributes().put(name, value);
	}

	public static void pushContext(Context context)
	{
		context.pushUser("User Agent");
	}

	public static void popContext(Context context)
	{
		context.popUser();
	}
}
