// Stand-in for the PLM server's knowledge values API: the value factory.
package com.lanvebex.knowledge_itfs;

public final class KweInterfacesServices
{
	private KweInterfacesServices()
	{
	}

	public static IKweValueFactory getKweValueFactory()
	{
		return (context, value) -> value;
	}
}
