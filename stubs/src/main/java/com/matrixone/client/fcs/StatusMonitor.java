// Stand-in for the PLM server's file-server client API: progress of a transfer.
package com.matrixone.client.fcs;

public interface StatusMonitor
{
	void start(long totalSize, int fileCount);

	void startFile(String fileName, long fileSize);

	void updateStatus(int percentCompleted);

	void endFile();

	void end();
}
