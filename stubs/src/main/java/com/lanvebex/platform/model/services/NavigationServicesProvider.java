// Stand-in for the PLM server's navigation services API: navigable objects by id.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.nav.INavBusProvider;

public final class NavigationServicesProvider
{
	private NavigationServicesProvider()
	{
	}

	public static INavBusProvider getNavBusProvider()
	{
		return (context, oxid) -> () -> oxid;
	}
}
