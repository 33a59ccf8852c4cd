// Stand-in for the PLM server's file-server client API: uploads to and downloads from the store
// folder of the file-server stand-in; the server URL is only passed along.
package com.matrixone.client.fcs;

import com.matrixone.fcs.mcs.Checkin;
import com.matrixone.fcs.mcs.Store;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public final class FcsClient
{
	private FcsClient()
	{
	}

	public static boolean ping(String server, Map<?, ?> options)
	{
		// Always true in this stub, and no connection to the server is tried, unlike the real
		// client's ping, which reports whether the file server answers.
		return true;
	}

	/** Writes each source under the ticket and returns the receipt: "ticket;name=md5;...". */
	public static String checkin(String ticket, String server, Object a, Map<?, ?> options, InputStreamSource_2 source,
		Object b, StatusMonitor monitor, boolean keep, Object c, boolean zip) throws Exception
	{
		Path folder = Store.ticket(ticket);
		long total = 0;
		int count = 0;
		for (source.reset(); source.hasNext(); source.next(), ++count)
			total += source.getFileSize();
		monitor.start(total, count);
		StringBuilder receipt = new StringBuilder(ticket);
		long done = 0;
		for (source.reset(); source.hasNext(); source.next())
		{
			String name = new java.io.File(source.getFileName()).getName();
			monitor.startFile(name, source.getFileSize());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = source.getInputStream())
			{
				copy(in, bytes);
			}
			Files.write(folder.resolve(name), bytes.toByteArray());
			receipt.append(';').append(URLEncoder.encode(name, "UTF-8")).append('=').append(Checkin.md5(bytes.toByteArray()));
			done += bytes.size();
			monitor.updateStatus(percent(done, total));
			monitor.endFile();
		}
		monitor.end();
		return receipt.toString();
	}

	/** Writes the ticket's files, in the order of the checkout, to the output streams. */
	public static void checkout(String ticket, String server, Object a, Map<?, ?> options, OutputStreamSource target,
		Object b, StatusMonitor monitor, boolean zip) throws Exception
	{
		Path folder = Store.ticket(ticket);
		List<String> order = Files.readAllLines(folder.resolve(Store.ORDER), StandardCharsets.UTF_8);
		long total = 0;
		for (String entry : order)
			total += Files.size(folder.resolve(entry.substring(0, entry.indexOf('/'))));
		monitor.start(total, order.size());
		long done = 0;
		for (String entry : order)
		{
			Path file = folder.resolve(entry.substring(0, entry.indexOf('/')));
			String name = entry.substring(entry.indexOf('/') + 1);
			monitor.startFile(name, Files.size(file));
			try (OutputStream out = target.getNextOutputStream(name, false))
			{
				Files.copy(file, out);
			}
			done += Files.size(file);
			monitor.updateStatus(percent(done, total));
			monitor.endFile();
		}
		monitor.end();
	}

	private static int percent(long done, long total)
	{
		return total == 0 ? 100 : (int) (100 * done / total);
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException
	{
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) > 0;)
			out.write(buffer, 0, read);
	}
}
