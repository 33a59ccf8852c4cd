// Stand-in for the PLM server's file-server (FCS) API: attaches uploaded files to business objects.
package com.matrixone.fcs.mcs;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Database;
import matrix.db.MatrixException;

public final class Checkin
{
	private Checkin()
	{
	}

	/**
	 * The receipt names the ticket and, for each uploaded file, its MD5: "ticket;name=md5;...".
	 * Each proxy's file, named like the last part of its path, goes to its object's format.
	 */
	public static void doIt(Context context, String receipt, String store, List<BusinessObjectProxy> proxies)
		throws Exception
	{
		if (receipt == null || receipt.isEmpty())
			throw new MatrixException("No checkin receipt");
		String[] parts = receipt.split(";");
		Path ticket = Store.ticket(parts[0]);
		Map<String, String> checksums = new HashMap<>();
		for (int i = 1; i < parts.length; ++i)
		{
			int equals = parts[i].lastIndexOf('=');
			checksums.put(URLDecoder.decode(parts[i].substring(0, equals), "UTF-8"), parts[i].substring(equals + 1));
		}
		for (BusinessObjectProxy proxy : proxies)
		{
			String name = proxy.getFileName();
			Path file = ticket.resolve(name);
			if (!checksums.containsKey(name) || !Files.isRegularFile(file))
				throw new MatrixException("File " + name + " is not in receipt " + parts[0]);
			byte[] bytes = Files.readAllBytes(file);
			if (!checksums.get(name).equals(md5(bytes)))
				throw new MatrixException("File " + name + " does not match its receipt");
			Database.Node node = Database.require(proxy.getObjectId());
			node.formats.computeIfAbsent(proxy.getFormat(), format -> new LinkedHashMap<>()).put(name, bytes);
			Database.touch(context, node, null);
		}
	}

	public static String md5(byte[] bytes) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
