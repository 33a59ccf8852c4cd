/*
 * Registers WebService as the only JAX-RS resource under the /resources/SMAPowerByServices
 * application path.
 */
package com.lanvebex.smasds.powerby.webservices;

import com.lanvebex.platform.restServices.ModelerBase;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/resources/SMAPowerByServices")
public class WebApplication extends ModelerBase
{
	@Override
    public Class<?>[] getServices() {
		return new Class<?>[] { WebService.class };
	}
}
