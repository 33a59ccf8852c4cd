// Stand-in for the PLM server's licence server API: it grants no licence, ever.
package com.lanvebex.enovia.e6wv2.foundation.util;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

public final class LicenseUtil
{
	private LicenseUtil()
	{
	}

	public static boolean hasLicense(Context context, String[] products, HttpServletRequest request)
	{
		return false;
	}
}
