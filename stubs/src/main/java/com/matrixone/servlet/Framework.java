// Stand-in for the PLM server's web tier API: the context kept in the HTTP session.
package com.matrixone.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

public final class Framework
{
	private static final String CONTEXT = Framework.class.getName() + ".context";

	private Framework()
	{
	}

	public static boolean isLoggedIn(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		return session != null && session.getAttribute(CONTEXT) != null;
	}

	public static void setContext(HttpSession session, Context context)
	{
		session.setAttribute(CONTEXT, context);
	}

	public static Context getContext(HttpSession session)
	{
		return (Context) session.getAttribute(CONTEXT);
	}
}
