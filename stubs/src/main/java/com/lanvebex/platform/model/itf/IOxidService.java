// Stand-in for the PLM server's object identification API: resolves a physical id.
package com.lanvebex.platform.model.itf;

import matrix.db.Context;
import matrix.db.MatrixException;

public interface IOxidService
{
	Oxid getOxidFromPid(Context context, String physicalid) throws MatrixException;
}
