// Stand-in for the PLM server's file-server client API: the files to upload, one at a time.
package com.matrixone.client.fcs;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamSource_2
{
	InputStream getInputStream() throws IOException;

	String getFileName();

	String getFormat();

	long getFileSize();

	boolean hasNext();

	void next();

	void reset();
}
