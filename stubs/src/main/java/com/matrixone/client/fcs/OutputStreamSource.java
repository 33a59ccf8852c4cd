// Stand-in for the PLM server's file-server client API: where downloaded files go, one at a time.
package com.matrixone.client.fcs;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputStreamSource
{
	OutputStream getNextOutputStream(String fileName, boolean zipped) throws IOException;
}
