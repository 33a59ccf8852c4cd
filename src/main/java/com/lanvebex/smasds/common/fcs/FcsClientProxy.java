/*
 * Static helpers that move local files to and from an FCS server through FcsClient checkout and
 * checkin. Each call first asks getZipOption whether to use zipped streams for that server. The
 * choice is cached per server in a shared static map, either set by setZipOption or measured once
 * with a ping. For checkout, FileOutputStreamSource hands out one output file per incoming stream,
 * in the order of the target paths. For checkin, FileInputStreamSource exposes the source list
 * through a cursor moved by next and reset. Progress goes through StatusMonitorProxy, which
 * forwards to an optional FcsStatusMonitor.
 */
package com.lanvebex.smasds.common.fcs;

import com.matrixone.client.fcs.FcsClient;
import com.matrixone.client.fcs.InputStreamSource_2;
import com.matrixone.client.fcs.OutputStreamSource;
import com.matrixone.client.fcs.StatusMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FcsClientProxy {
	/**
	 * Keyed by the server string. A stored entry is reused by every later call, but a failed ping
	 * stores nothing, so the next call for that server pings again.
	 */
	private static final Map<String,Boolean> ZipOptionMap = new HashMap<>();
	
	/**
	 * Set "zip" option for a FCS server.
	 *
	 * @param server
	 * @param zipOption
	 */
	public static void setZipOption(String server, boolean zipOption) {
		// An explicit value overrides any measured one and stops further pings for this server.
		ZipOptionMap.put(server, zipOption);
	}
	
	private static boolean getZipOption(String server) {
		Boolean zipOption = ZipOptionMap.get(server);
		if (null == zipOption) {
			try {
				// Use zipped streams when the server answers slowly
				long startTime = System.currentTimeMillis();
				FcsClient.ping(server, null);
				// Example: a ping that takes 350 ms gives 350 > 200, so zipped streams are used;
				// exactly 200 ms gives false.
				long dt = System.currentTimeMillis() - startTime;
				zipOption = dt > 200;
				ZipOptionMap.put(server, zipOption);
			} catch (Exception e) {
				// Any ping failure means unzipped, and the result is left uncached.
				zipOption = false;
			}
		}
		return zipOption;
	}
	
	/**
	 * Each getNextOutputStream call consumes the next target path, so a transfer with more streams
	 * than paths fails in List.get.
	 */
	private static class FileOutputStreamSource implements OutputStreamSource {
		private int index = 0;
		private List<String> targetPaths;
		
		public FileOutputStreamSource(String targetPath) {
			this.targetPaths = Arrays.asList(targetPath);
		}
		
		public FileOutputStreamSource(List<String> targetPaths) {
			this.targetPaths = targetPaths;
		}
		
		@Override
		public OutputStream getNextOutputStream(String fileName, boolean zipped) throws IOException {
			// The post-increment moves the cursor even if opening the file below throws. The
			// zipped flag is not consulted here.
			File file = new File(this.targetPaths.get(this.index++));
			// An existing directory receives the file under the server's file name. Any other path
			// is used as the file itself, created or truncated by FileOutputStream.
			if (file.isDirectory()) {
				file = new File(file, fileName);
			}
			return new FileOutputStream(file);
		}
	}
	
	/**
	 * One index serves as the shared cursor for getInputStream, getFileName and getFileSize, which
	 * all describe the current entry.
	 */
	private static class FileInputStreamSource implements InputStreamSource_2 {
		private int index = 0;
		private List<String> sourceFiles;
		private List<String> sourceNames;
		
		public FileInputStreamSource(String sourceFile, String sourceName) throws Exception {
			this.sourceFiles = Arrays.asList(sourceFile);
			// A null name yields a null list, so getFileName falls back to the local file name.
			this.sourceNames = sourceName != null ? Arrays.asList(sourceName) : null;
		}
		
		/**
		 * If sourceNames is not null it needs an entry for each source file, since it is read with
		 * the same cursor; null entries fall back to the local name.
		 */
		public FileInputStreamSource(List<String> sourceFiles, List<String> sourceNames) {
			this.sourceFiles = sourceFiles;
			this.sourceNames = sourceNames;
		}
		
		@Override
		public InputStream getInputStream() throws IOException {
			// Opens a fresh stream on each call.
			return new FileInputStream(sourceFiles.get(this.index));
		}
		
		@Override
		public String getFileName() {
			String sourceName = this.sourceNames != null ? this.sourceNames.get(this.index) : null;
			// Example: source "/tmp/run/result.cgr" with no name reports "result.cgr".
			return sourceName != null ? sourceName : (new File(sourceFiles.get(this.index)).getName());
		}
		
		@Override
		public String getFormat() {
			return "";
		}
		
		@Override
		public long getFileSize() {
			// File.length gives 0 for a file that does not exist.
			return new File(sourceFiles.get(this.index)).length();
		}
		
		@Override
		public boolean hasNext() {
			// Tests whether the cursor points at an entry, not whether one follows it.
			return this.index < this.sourceFiles.size();
		}
		
		@Override
		public void next() {
			++this.index;
		}
		
		@Override
		public void reset() {
			this.index = 0;
		}
	}
	
	/**
	 * Adapts the client's StatusMonitor to FcsStatusMonitor; with a null monitor every callback
	 * does nothing, so callers may pass null.
	 */
	public static class StatusMonitorProxy implements StatusMonitor {
		private FcsStatusMonitor monitor;
		
		public StatusMonitorProxy(FcsStatusMonitor monitor) {
			this.monitor = monitor;
		}
		
		@Override
		public void start(long totalSize, int fileCount) {
			if (this.monitor != null) {
				this.monitor.start(totalSize, fileCount);
			}
		}
		
		@Override
		public void startFile(String fileName, long fileSize) {
			if (this.monitor != null) {
				this.monitor.startFile(fileName, fileSize);
			}
		}
		
		@Override
		public void endFile() {
			if (this.monitor != null) {
				this.monitor.endFile();
			}
		}
		
		@Override
		public void updateStatus(int percentCompleted) {
			if (this.monitor != null) {
				this.monitor.updateStatus(percentCompleted);
			}
		}
		
		@Override
		public void end() {
			if (this.monitor != null) {
				this.monitor.end();
			}
		}
	}
	
	private FcsClientProxy() {
	}
	
	/**
	 * Check out a file using FCS.
	 *
	 * @param server
	 * @param oid
	 * @param targetPath
	 * @throws Exception
	 */
	public static void checkoutFile(String server, String oid, String targetPath) throws Exception {
		checkoutFile(server, oid, targetPath, null);
	}
	
	/**
	 * Check out a file using FCS (allow reporting progress to a monitor).
	 *
	 * @param server
	 * @param oid
	 * @param targetPath
	 * @param monitor
	 * @throws Exception
	 */
	public static void checkoutFile(String server, String oid, String targetPath, FcsStatusMonitor monitor) throws Exception {
		boolean zipOption = getZipOption(server);
		// The zip choice goes both into this option map and into the last checkout argument; when
		// unzipped the map stays empty.
		Map map = new HashMap<>();
		if (zipOption) {
			map.put("__fcs__zipStream", "true");
		}
		// There is only one target path, so a checkout that delivers a second stream fails when
		// the second stream is requested.
		FcsClient.checkout(oid, server, null, map, new FileOutputStreamSource(targetPath), null, new StatusMonitorProxy(monitor), zipOption);
	}
	
	public static void checkoutFiles(String server, String oid, List<String> targetPaths, FcsStatusMonitor monitor) throws Exception {
		boolean zipOption = getZipOption(server);
		Map map = new HashMap<>();
		if (zipOption) {
			map.put("__fcs__zipStream", "true");
		}
		// Streams map to targetPaths in order, one path per stream.
		FcsClient.checkout(oid, server, null, map, new FileOutputStreamSource(targetPaths), null, new StatusMonitorProxy(monitor), zipOption);
	}
	
	public static String checkinFile(String server, String oid, String sourceFile) throws Exception {
		return checkinFile(server, oid, sourceFile, null, null);
	}
	
	public static String checkinFile(String server, String oid, String sourceFile, String sourceName) throws Exception {
		return checkinFile(server, oid, sourceFile, sourceName, null);
	}
	
	public static String checkinFile(String server, String oid, String sourceFile, String sourceName, FcsStatusMonitor monitor) throws Exception {
		boolean zipOption = getZipOption(server);
		// A null sourceName makes the server see the local file name; the string returned by
		// FcsClient.checkin is passed back to the caller.
		return FcsClient.checkin(oid, server, null, null, new FileInputStreamSource(sourceFile, sourceName), null, new StatusMonitorProxy(monitor), true, null, zipOption);
	}
	
	public static String checkinFiles(String server, String oid, List<String> sourceFiles, List<String> sourceNames) throws Exception {
		boolean zipOption = getZipOption(server);
		// Progress is not reported: the proxy is built around a null monitor.
		return FcsClient.checkin(oid, server, null, null, new FileInputStreamSource(sourceFiles, sourceNames), null, new StatusMonitorProxy(null), true, null, zipOption);
	}
}
