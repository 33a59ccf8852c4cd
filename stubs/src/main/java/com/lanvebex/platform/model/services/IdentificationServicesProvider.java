// Stand-in for the PLM server's identification services API: ids of existing business objects.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.Oxid;

import matrix.db.Database;

public final class IdentificationServicesProvider
{
	private IdentificationServicesProvider()
	{
	}

	public static IOxidService getOxidService()
	{
		return (context, physicalid) -> new Oxid(Database.require(physicalid).id);
	}
}
