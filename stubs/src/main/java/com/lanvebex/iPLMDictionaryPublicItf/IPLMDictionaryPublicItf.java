// Stand-in for the PLM server's dictionary API: classes by type name, with one plain policy and
// vault for all of them.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public class IPLMDictionaryPublicItf
{
	public IPLMDictionaryPublicClassItf getClass(Context context, String name)
	{
		return new IPLMDictionaryPublicClassItf(name);
	}

	public String computeNewPolicyToUse2(Context context, IPLMDictionaryPublicClassItf dictionaryClass, Object unused)
	{
		return "Standard";
	}

	public String retrieveVaults(Context context, IPLMDictionaryPublicClassItf dictionaryClass, Object a, Object b,
		Object c)
	{
		return "Standard";
	}
}
