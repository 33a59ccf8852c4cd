// Stand-in for the PLM server's file-server (FCS) API: a new ticket to upload files under.
package com.matrixone.fcs.mcs;

import matrix.db.Context;
import matrix.db.TicketWrapper;

public final class PreCheckin
{
	private PreCheckin()
	{
	}

	public static TicketWrapper doIt(Context context, String store, String url, int count) throws Exception
	{
		return new TicketWrapper(Store.newTicket().getFileName().toString(), url);
	}
}
