// Stand-in for the PLM server's navigation API: makes navigable business objects.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.itf.Oxid;

import matrix.db.Context;

public interface INavBusProvider
{
	INavBusObject createNavBusObject(Context context, Oxid oxid);
}
