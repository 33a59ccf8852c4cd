// Stand-in for the PLM server's file-server (FCS) API: a URL per file from which its bytes can be
// read (a file: URL into the store).
package com.matrixone.fcs.mcs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;

public final class FileURL
{
	private FileURL()
	{
	}

	public static String[] getFileURLs(Context context, String url, List<BusinessObjectProxy> proxies) throws Exception
	{
		String[] urls = new String[proxies.size()];
		Path ticket = Store.newTicket();
		for (int i = 0; i < urls.length; ++i)
		{
			Path file = Files.write(ticket.resolve(i + "-" + proxies.get(i).getFileName()), Store.read(proxies.get(i)));
			urls[i] = file.toUri().toString();
		}
		return urls;
	}
}
