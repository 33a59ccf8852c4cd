// Stand-in for the PLM server's authoring services API: inserting an instance connects a
// VPMInstance from the parent to the child with the given attributes.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import java.util.Map;

import matrix.db.Context;
import matrix.db.Database;

public final class AuthoringServicesProvider
{
	private AuthoringServicesProvider()
	{
	}

	public static final class ConnectionAuthoringServices
	{
		private ConnectionAuthoringServices()
		{
		}

		public IOxIdentifiable insert(Context context, INavBusObject parent, INavBusObject child, Object a,
			Object b, Map<?, ?> attributes, Object c, Object d)
		{
			Database.Node instance = Database.create(context, 'R', null, "VPMInstance");
			instance.from = parent.getOxid().getPhysicalid();
			instance.to = child.getOxid().getPhysicalid();
			attributes.forEach((name, value) -> instance.setAttribute(name.toString(), value.toString()));
			Oxid oxid = new Oxid(instance.id);
			return () -> oxid;
		}
	}

	public static ConnectionAuthoringServices getConnectionAuthoringServices()
	{
		return new ConnectionAuthoringServices();
	}
}
