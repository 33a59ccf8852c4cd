// Stand-in for the PLM server's file-server (FCS) API: puts business objects' files in the store
// under a new ticket, for the client to download in order.
package com.matrixone.fcs.mcs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;

public final class Checkout
{
	private Checkout()
	{
	}

	public static TicketWrapper doIt(Context context, boolean lock, String store, String url,
		List<BusinessObjectProxy> proxies) throws Exception
	{
		Path ticket = Store.newTicket();
		List<String> order = new ArrayList<>();
		for (BusinessObjectProxy proxy : proxies)
		{
			String stored = order.size() + "";
			Files.write(ticket.resolve(stored), Store.read(proxy));
			order.add(stored + "/" + proxy.getFileName());
		}
		Files.write(ticket.resolve(Store.ORDER), order, StandardCharsets.UTF_8);
		return new TicketWrapper(ticket.getFileName().toString(), url);
	}
}
