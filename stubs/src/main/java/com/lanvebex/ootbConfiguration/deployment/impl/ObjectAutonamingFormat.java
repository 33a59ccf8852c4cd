// Stand-in for the PLM server's naming API: loaded by reflection; the type name as code,
// no prefix or suffix, "-" as separator.
package com.lanvebex.ootbConfiguration.deployment.impl;

import matrix.db.Context;

public class ObjectAutonamingFormat
{
	/** {type code, prefix, suffix, separator} */
	public String[] RetrieveNamingParameters(Context context, String type)
	{
		return new String[] { type, "", "", "-" };
	}
}
