/*
 * Checks the shared helpers without any service: the compressed byte format and its failures, hex,
 * Base64 and UUID text, file tree entries and manifests in JSON and binary form, the file name
 * ordering, long JSON strings and file checksums. Each test builds its input in memory or in a
 * JUnit temporary folder, so the tests share no state.
 */
package com.lanvebex.smasds.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.InflaterInputStream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonLibraryTest
{
	/**
	 * Collects the entry names in the order getEntries gives for the chosen direction, so the
	 * sorting can be compared with a plain list.
	 */
	private static List<String> names(FileTreeManifest manifest, boolean descending)
	{
		List<String> names = new ArrayList<>();
		manifest.getEntries(descending).forEach(entry -> names.add(entry.getName()));
		return names;
	}

	@Test
	void compressedDataIsAHeaderAndACompleteZlibStream() throws Exception
	{
		for (int size : new int[] { 0, 1, 20, 300, 70000 })
		{
			byte[] data = new byte[size];
			new Random(size).nextBytes(data);
			byte[] compressed = Data.compress(data);
			assertEquals('Z', compressed[0]);
			// The size is read big-endian from bytes 1 to 4, each masked to 0..255; for 70000 they
			// are 0x00, 0x01, 0x11, 0x70.
			assertEquals(size, ((compressed[1] & 0xFF) << 24) | ((compressed[2] & 0xFF) << 16) | ((compressed[3] & 0xFF) << 8) | (compressed[4] & 0xFF));
			assertEquals('Z', compressed[5]);
			ByteArrayOutputStream inflated = new ByteArrayOutputStream();
			// Skipping the six header bytes must leave a stream the JDK inflater reads to its end,
			// so the body is plain zlib.
			try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(compressed, 6, compressed.length - 6)))
			{
				for (int b; (b = in.read()) >= 0;)
					inflated.write(b);
			}
			assertArrayEquals(data, inflated.toByteArray());
			assertArrayEquals(data, Data.uncompress(compressed));
		}
		assertEquals("h\u00e9", Data.uncompressString(Data.compressString("h\u00e9")));
	}

	@Test
	void uncompressPassesPlainDataAndRefusesBadStreams()
	{
		byte[] plain = "..plain text..".getBytes(StandardCharsets.UTF_8);
		// Bytes without the header come back unchanged; offset 2 and length 5 pick "plain" out of
		// "..plain text..".
		assertArrayEquals("plain".getBytes(StandardCharsets.UTF_8), Data.uncompress(plain, 2, 5));
		byte[] compressed = Data.compressString("some text");
		compressed[4] += 1; // the header's size no longer matches
		assertThrows(IllegalStateException.class, () -> Data.uncompress(compressed));
		byte[] corrupt = Arrays.copyOf(Data.compressString("some text"), 12);
		// In the array cut to 12 bytes, zeroing the first byte after the header makes the zlib
		// stream unreadable, which is also reported as IllegalStateException.
		corrupt[6] = 0;
		assertThrows(IllegalStateException.class, () -> Data.uncompress(corrupt));
	}

	@Test
	void hexBase64AndUuidEncodings()
	{
		// Encoding gives lower-case digits while decoding takes either case; -85 is 0xAB as a
		// signed byte.
		assertEquals("00ff7f80", Data.hexEncode(new byte[] { 0, -1, 127, -128 }));
		assertArrayEquals(new byte[] { 0, -1, -85 }, Data.hexDecode("00FFaB"));
		assertThrows(NumberFormatException.class, () -> Data.hexDecode("abc"));
		assertThrows(NumberFormatException.class, () -> Data.hexDecode("0g"));
		assertArrayEquals(new byte[] { -1, 0 }, Data.base64Decode(Data.base64Encode(new byte[] { -1, 0 })));
		assertTrue(Data.isValidUUID(Data.generateUUID()));
		// Only the exact form generateUUID gives is valid: a lower-cased or shortened copy fails,
		// and null gives false rather than an exception.
		assertFalse(Data.isValidUUID(Data.generateUUID().toLowerCase()));
		assertFalse(Data.isValidUUID(Data.generateUUID().substring(1)));
		assertFalse(Data.isValidUUID(null));
	}

	@Test
	void entriesKeepTheirValuesThroughJsonAndLeaveDefaultsOut()
	{
		FileTreeEntry entry = new FileTreeEntry("dir\\file");
		// With every other field at its default only the name is written; the backslash is kept
		// and escaped in the JSON text.
		assertEquals("{\"name\":\"dir\\\\file\"}", entry.toJson().toString());
		assertFalse(entry.isDirectory());
		assertTrue(new FileTreeEntry("dir/").isDirectory());
		entry.setMethod(FileTreeEntry.ZIP_STREAM);
		entry.setTime(0);
		entry.setSize(12345678901L);
		entry.setChecksum("c");
		entry.setLocation("K");
		entry.setAppData(Json.createArrayBuilder().add(1).build());
		FileTreeEntry copy = new FileTreeEntry(entry.toJson());
		assertEquals(entry.toJson(), copy.toJson());
		assertEquals(12345678901L, copy.getSize());
		assertThrows(IllegalArgumentException.class, () -> entry.setMethod(2));
		// A fractional time is refused rather than truncated, and an object without a name fails
		// with NullPointerException.
		assertThrows(ArithmeticException.class, () -> new FileTreeEntry(Json.createObjectBuilder().add("name", "a").add("time", 1.5).build()));
		assertThrows(NullPointerException.class, () -> new FileTreeEntry(Json.createObjectBuilder().build()));
	}

	@Test
	void manifestSortsAndFindsNamesWhateverTheirCaseAndSlashes()
	{
		FileTreeManifest manifest = new FileTreeManifest(Json.createReader(new java.io.StringReader(
			"[{\"name\":\"b-c\"},{\"name\":\"B/c\",\"size\":1},{\"name\":\"a\"},{\"name\":\"B/\"},{\"name\":\"b\\\\C\",\"size\":2}]")).readArray());
		// The later of two equivalent names replaces the earlier.
		assertEquals(Arrays.asList("a", "B/", "b\\C", "b-c"), names(manifest, false));
		// Descending is the exact reverse; the separator sorts before '-' although '-' has the
		// lower character code, and "B/" before the longer "b\C".
		assertEquals(Arrays.asList("b-c", "b\\C", "B/", "a"), names(manifest, true));
		// "B/c" finds the later "b\C" entry, of size 2, since lookups ignore case and slash
		// direction; removal at "A" matches the same way.
		assertEquals(2, manifest.getEntry("B/c").getSize());
		manifest.removeEntry("A");
		assertNull(manifest.getEntry("a"));
		assertEquals(manifest.toJson(), new FileTreeManifest(manifest.toBinary()).toJson());
		assertTrue(new FileTreeManifest((JsonArray) null).getEntries().isEmpty());

		FileNameComparator comparator = new FileNameComparator();
		assertEquals(0, comparator.compare("x/Y\\z", "X\\y/Z"));
		// "a" sorts before "a/", and "a_" after "aB" fits case folded to upper, since '_' (0x5F)
		// follows 'B' (0x42) but precedes 'b' (0x62).
		assertTrue(comparator.compare("a/b", "a-b") < 0 && comparator.compare("a", "a/") < 0 && comparator.compare("a_", "aB") > 0);
	}

	@Test
	void longStringsSplitPast4096Characters()
	{
		char[] text = new char[4097];
		Arrays.fill(text, 'x');
		String limit = new String(text, 0, 4096), longer = new String(text);
		// 4096 characters still fit one JSON string; one more splits the text into chunks of 4096
		// and 1.
		assertEquals(JsonValue.ValueType.STRING, JsonUtils.buildLongString(limit).getValueType());
		JsonArray chunks = (JsonArray) JsonUtils.buildLongString(longer);
		assertEquals(Arrays.asList(4096, 1), Arrays.asList(chunks.getString(0).length(), chunks.getString(1).length()));
		assertEquals(longer, JsonUtils.parseLongString(chunks));
		assertEquals(limit, JsonUtils.parseLongString(JsonUtils.buildLongString(limit)));
		assertNull(JsonUtils.parseLongString(JsonUtils.buildLongString(null)));
		assertThrows(ClassCastException.class, () -> JsonUtils.parseLongString(Json.createArrayBuilder().add(1).build()));
	}

	@Test
	void checksumsOfFilesAndNullOnErrors(@TempDir Path dir) throws Exception
	{
		File file = Files.write(dir.resolve("abc"), "abc".getBytes(StandardCharsets.UTF_8)).toFile();
		// With no algorithm named the digest has 32 hex digits; SHA-256 gives 64, and an unknown
		// algorithm or missing file gives null.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileChecksum.compute(file));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", FileChecksum.compute(file, "SHA-256"));
		assertNull(FileChecksum.compute(file, "NONE"));
		assertNull(FileChecksum.compute(dir.resolve("missing").toFile()));
	}
}
