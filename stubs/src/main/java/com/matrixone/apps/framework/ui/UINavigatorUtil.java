// Stand-in for the PLM server's user-interface texts API: no translations, a state names itself.
package com.matrixone.apps.framework.ui;

public final class UINavigatorUtil
{
	private UINavigatorUtil()
	{
	}

	public static String getStateI18NString(String policy, String state, String locale)
	{
		return state;
	}
}
