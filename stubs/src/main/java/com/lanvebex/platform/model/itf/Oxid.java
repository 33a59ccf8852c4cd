// Stand-in for the PLM server's object identification API: an object's physical id.
package com.lanvebex.platform.model.itf;

public final class Oxid
{
	private final String physicalid;

	public Oxid(String physicalid)
	{
		this.physicalid = physicalid;
	}

	public String getPhysicalid()
	{
		return physicalid;
	}
}
