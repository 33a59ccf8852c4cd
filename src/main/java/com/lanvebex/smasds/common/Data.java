package com.lanvebex.smasds.common;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.json.Json;
import javax.json.JsonStructure;

/**
 * Static helper functions.
 */
public final class Data
{
	/// No constructor (static only).
	private Data()
	{
	}
	
	//----------------------------------------------------------------------------
	//  ENCAPSULATED STRINGS
	//----------------------------------------------------------------------------

	/**
	 * Generates a UUID and returns it as a 32-character uppercase hexadecimal string.
	 */
	public static String generateUUID()
	{
		// Removing the four dashes of the 36-character form leaves 32 hex digits, and uppercasing
		// gives the only form isValidUUID accepts.
		return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
	}

	/**
	 * Checks if the specified UUID-string is valid (32-character uppercase hexadecimal).
	 */
	public static boolean isValidUUID(String uuid)
	{
		if ((uuid == null) || (uuid.length() != 32))
			return false;
		for (int index = 0; index < 32; ++index)
		{
			char letter = uuid.charAt(index);
			// Lowercase hex digits are rejected, so only strings in the generateUUID form pass.
			if (!(((letter >= '0') && (letter <= '9')) || ((letter >= 'A') && (letter <= 'F'))))
				return false;
		}
		return true;
	}

	//----------------------------------------------------------------------------
	//  COMPRESSION
	//----------------------------------------------------------------------------

	/**
	 * Compresses the specified data using the DEFLATE algorithm.
	 * This is the wrapped version, consisting of ZLIB header and ADLER checksum.
	 */
	public static byte[] compress(byte[] source)
	{
		return compress(source, 0, source.length);
	}

	/**
	 * Compresses the specified data using the DEFLATE algorithm.
	 * This is the wrapped version, consisting of ZLIB header and ADLER checksum.
	 */
	public static byte[] compress(byte[] source, int offset, int length)
	{
		// Worst-case output size estimate for incompressible (random) data.
		byte[] buffer = new byte[length + ((length + 0x07) >> 3) + ((length + 0x3F) >> 6) + 11];

		// Perform a DEFLATE compression in a single step.
		Deflater compressor = new Deflater();
		compressor.setInput(source, offset, length);
		compressor.finish();
		// The output is taken from a single deflate call, so the buffer must hold all of it; e.g.
		// length 100 gives 100 + 13 + 2 + 11 = 126 bytes.
		int compressed = compressor.deflate(buffer);
		compressor.end();

		// Fail if nothing was produced.
		if (compressed <= 0)
			throw new IllegalStateException();

		// Create the compressed buffer with header, checksum and data.
		byte[] encoded = new byte[6 + compressed];
		encoded[0] = 'Z'; // Compression method: Z means DEFLATE
		// The size is stored big-endian so uncompress can rebuild it in the same order; e.g.
		// length 300 gives bytes 00 00 01 2C, and the zlib stream starts at byte 6.
		encoded[1] = (byte)(length >> 24); // 4 bytes original data size
		encoded[2] = (byte)(length >> 16);
		encoded[3] = (byte)(length >>  8);
		encoded[4] = (byte)(length >>  0);
		encoded[5] = 'Z'; // Checksum method: Z uses ZLIB ADLER
		System.arraycopy(buffer, 0, encoded, 6, compressed);
		return encoded;
	}

	/**
	 * Uncompresses the specified data using the DEFLATE algorithm.
	 * This is the wrapped version, consisting of ZLIB header and ADLER checksum.
	 */
	public static byte[] uncompress(byte[] source)
	{
		return uncompress(source, 0, source.length);
	}

	/**
	 * Uncompresses the specified data using the DEFLATE algorithm.
	 * This is the wrapped version, consisting of ZLIB header and ADLER checksum.
	 */
	public static byte[] uncompress(byte[] source, int offset, int length)
	{
		// If the content was not compressed, the header is missing and we return the raw input.
		if ((length >= 8) && (source[offset] == 'Z') && (source[offset + 5] == 'Z'))
		{
			// Create the uncompressed buffer with the required length.
			int originalLength = (Byte.toUnsignedInt(source[offset + 1]) << 24)
				| (Byte.toUnsignedInt(source[offset + 2]) << 16)
				| (Byte.toUnsignedInt(source[offset + 3]) << 8)
				| (Byte.toUnsignedInt(source[offset + 4]) << 0);
			// The header's declared size sets the output size; inflate fills at most this many
			// bytes, and any other count is rejected below.
			byte[] decoded = new byte[originalLength];

			// Perform the DEFLATE uncompression in a single step.
			Inflater decompressor = new Inflater();
			try
			{
				decompressor.setInput(source, offset + 6, length - 6);
				int decompressed = decompressor.inflate(decoded);

				// Fail if the uncompressed size does not match the header.
				if (decompressed != originalLength)
					throw new IllegalStateException();
			}
			catch (DataFormatException error)
			{
				// Corrupt stream data surfaces as an unchecked IllegalStateException, the same
				// type as the size mismatch.
				throw new IllegalStateException(error);
			}
			finally
			{
				// end() frees the inflater's native memory on every path, corrupt data included.
				decompressor.end();
			}
			return decoded;
		}
		
		// Input shorter than 8 bytes, or without 'Z' at positions 0 and 5, comes back as an
		// unmodified copy of the requested range.
		byte[] decoded = new byte[length];
		System.arraycopy(source, offset, decoded, 0, length);
		return decoded;
	}

	/**
	 * Compresses the specified string using the DEFLATE algorithm.
	 * This is the wrapped version, consisting of ZLIB header and ADLER checksum.
	 */
	public static byte[] compressString(String content)
	{
		// UTF-8 is fixed on both sides so compressString and uncompressString round-trip
		// regardless of the platform default charset.
		return compress(content.getBytes(Charset.forName("UTF-8")));
	}

	/**
	 * Uncompresses the specified data buffer from DEFLATE to a string.
	 * This is the wrapped version, consisting of ZLIB header and ADLER checksum.
	 */
	public static String uncompressString(byte[] compressedBuffer)
	{
		return new String(uncompress(compressedBuffer), Charset.forName("UTF-8"));
	}

	/**
	 * Compresses the specified JSON structure using the DEFLATE algorithm.
	 * This is the wrapped version, consisting of ZLIB header and ADLER checksum.
	 */
	public static byte[] compressJson(JsonStructure content)
	{
		return compressString(content.toString());
	}

	/**
	 * Uncompresses the specified data buffer from DEFLATE to a JSON structure.
	 * This is the wrapped version, consisting of ZLIB header and ADLER checksum.
	 */
	public static JsonStructure uncompressJson(byte[] compressedBuffer)
	{
		return Json.createReader(new StringReader(uncompressString(compressedBuffer))).read();
	}

	//----------------------------------------------------------------------------
	//  HEXADECIMAL ENCODING AND DECODING
	//----------------------------------------------------------------------------

	private final static char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * Converts the specified buffer into a hexadecimal string.
	 */
	public static String hexEncode(byte[] binary)
	{
		StringBuilder buffer = new StringBuilder(binary.length * 2);
		for (byte value : binary)
		{
			// The mask keeps the nibble in 0..15 despite sign extension of negative bytes; e.g.
			// byte -1 (0xFF) gives "ff".
			buffer.append(digits[(value >> 4) & 0xF]);
			buffer.append(digits[(value >> 0) & 0xF]);
		}
		return buffer.toString();
	}

	/**
	 * Turns a hexadecimal string into a binary buffer.
	 */
	public static byte[] hexDecode(String hexadecimal)
	{
		// Integer division drops a trailing odd character, and the check after the loop then
		// rejects it; e.g. "abc" yields one byte, hexaIndex 2 differs from 3, so it throws.
		byte[] binary = new byte[hexadecimal.length() / 2];
		int hexaIndex = 0;
		for (int index = 0; index < binary.length; ++index)
		{
			// Character.digit accepts both upper- and lowercase hex digits and returns -1 for
			// anything else.
			int high = Character.digit(hexadecimal.charAt(hexaIndex++), 16);
			int low = Character.digit(hexadecimal.charAt(hexaIndex++), 16);
			if ((high < 0) || (low < 0))
				throw new NumberFormatException(hexadecimal);
			binary[index] = (byte)((high << 4) | (low << 0));
		}
		// If there are still characters left, this is invalid.
		if (hexaIndex != hexadecimal.length())
			throw new NumberFormatException(hexadecimal);

		return binary;
	}

	//----------------------------------------------------------------------------
	//  BASE64
	//----------------------------------------------------------------------------

	/**
	 * Encodes the specified binary content as base-64 string.
	 */
	public static String base64Encode(byte[] binary)
	{
		return Base64.getEncoder().encodeToString(binary);
	}

	/**
	 * Decodes a string with base-64 encoding to the original byte array.
	 */
	public static byte[] base64Decode(String encoded)
	{
		// The standard decoder throws IllegalArgumentException on characters outside the base-64
		// alphabet.
		return Base64.getDecoder().decode(encoded);
	}
}
