// Stand-in for the PLM server's file-server (FCS) API: the store folder (setting PLM_FCS_STORE,
// default plm-fcs-store under the temporary folder), one sub-folder a ticket.
package com.matrixone.fcs.mcs;

import com.matrixone.apps.domain.util.PropertyUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Database;
import matrix.db.MatrixException;

public final class Store
{
	/** Lists a checkout ticket's files in order. */
	public static final String ORDER = ".order";

	private Store()
	{
	}

	public static Path folder()
	{
		String setting = PropertyUtil.getEnvironmentProperty(null, "PLM_FCS_STORE");
		return (setting != null && !setting.isEmpty()) ? new File(setting).toPath()
			: new File(System.getProperty("java.io.tmpdir"), "plm-fcs-store").toPath();
	}

	public static Path newTicket() throws IOException
	{
		return Files.createDirectories(folder().resolve(matrix.util.UUID.getNewUUIDHEXString()));
	}

	/** The folder of an existing ticket. */
	public static Path ticket(String ticket) throws IOException
	{
		Path folder = folder().resolve(ticket).normalize();
		if (ticket.isEmpty() || !folder.getParent().equals(folder().normalize()) || !Files.isDirectory(folder))
			throw new IOException("Unknown ticket: " + ticket);
		return folder;
	}

	/** The bytes of the proxy's file in its business object. */
	static byte[] read(BusinessObjectProxy proxy) throws MatrixException
	{
		Map<String, byte[]> files = Database.require(proxy.getObjectId()).formats.get(proxy.getFormat());
		if (files == null || !files.containsKey(proxy.getFileName()))
			throw new MatrixException("No file " + proxy.getFileName() + " in format " + proxy.getFormat() + " of "
				+ proxy.getObjectId());
		return files.get(proxy.getFileName());
	}
}
