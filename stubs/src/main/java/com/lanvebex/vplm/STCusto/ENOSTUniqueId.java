// Stand-in for the PLM server's id generator API: loaded by reflection, a counter.
package com.lanvebex.vplm.STCusto;

import java.util.concurrent.atomic.AtomicInteger;

public final class ENOSTUniqueId
{
	private static final AtomicInteger COUNTER = new AtomicInteger();

	private ENOSTUniqueId()
	{
	}

	public static int generateAutoID(Object context, String type, String vault)
	{
		return COUNTER.incrementAndGet();
	}
}
