package com.lanvebex.smasds.common;

import java.io.File;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * Computes the checksum of any file, by default using the MD5 hash algorithm.
 */
public final class FileChecksum
{
	/// No constructor (static only).
	private FileChecksum()
	{
	}

	/**
	 * Computes the MD5 checksum of any file.
	 * @return Returns the checksum as a hexadecimal string, or null in case of error.
	 */
	public static String compute(File file)
	{
		return compute(file, "MD5");
	}

	/**
	 * Computes the checksum of any file.
	 * @return Returns the checksum as a hexadecimal string, or null in case of error.
	 */
	public static String compute(File file, String algorithm)
	{
		try
		{
			MessageDigest hash = MessageDigest.getInstance(algorithm);
			try (DigestInputStream input = new DigestInputStream(new FileInputStream(file), hash))
			{
				byte[] buffer = new byte[128 * 1024];
				// Reading through the DigestInputStream feeds every byte to the hash; the data
				// itself is discarded.
				while (input.read(buffer) != -1)
					;
			}
			return Data.hexEncode(hash.digest());
		}
		catch (Exception error)
		{
			// Any failure, including an unknown algorithm name or an unreadable file, yields null
			// instead of an exception.
			return null;
		}
	}
}
