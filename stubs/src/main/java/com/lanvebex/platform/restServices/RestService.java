// Stand-in for the PLM server's web tier API: the sign-in stand-in, a context for the request's user,
// the signed-in user of the request, else the PLM_USER setting, else "creator".
package com.lanvebex.platform.restServices;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class RestService
{
	protected Context getAuthenticatedContext(HttpServletRequest request, boolean unused) throws Exception
	{
		String user = request.getRemoteUser();
		return user != null ? new Context(user) : new Context();
	}
}
