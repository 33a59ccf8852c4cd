/*
 * Optional progress callbacks for FCS transfers; each defaults to a no-op.
 */
package com.lanvebex.smasds.common.fcs;

public interface FcsStatusMonitor {
	default void start(long totalSize, int fileCount) {}
	default void startFile(String fileName, long fileSize) {}
	default void updateStatus(int percentCompleted) {}
	default void endFile() {}
	default void end() {}
}
