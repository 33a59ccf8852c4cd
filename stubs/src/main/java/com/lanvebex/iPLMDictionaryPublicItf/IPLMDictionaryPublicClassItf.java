// Stand-in for the PLM server's dictionary API: a class (a type) and its attributes by name.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public class IPLMDictionaryPublicClassItf
{
	private final String name;

	IPLMDictionaryPublicClassItf(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/** The attribute, as its name. */
	public String getAttribute(Context context, String attributeName)
	{
		return attributeName;
	}
}
