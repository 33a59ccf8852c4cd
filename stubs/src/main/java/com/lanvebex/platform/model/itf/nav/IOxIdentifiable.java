// Stand-in for the PLM server's navigation API: anything with an object identification.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.itf.Oxid;

public interface IOxIdentifiable
{
	Oxid getOxid();
}
