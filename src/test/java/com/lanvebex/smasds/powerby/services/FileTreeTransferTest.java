/*
 * Moves real file bytes through the file server client and the file tree services: upload under a
 * checkin ticket, create or check in a tree binding each receipt to a stream key, then read files
 * back through getFileContent or a checkout ticket. random(size) is seeded with the size, so
 * calling it again gives the same bytes to compare with. The last test runs the FileTreeUpload
 * example on a temporary folder and checks its printed summary.
 */
package com.lanvebex.smasds.powerby.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.smasds.common.Data;
import com.lanvebex.smasds.common.FileTreeEntry;
import com.lanvebex.smasds.common.FileTreeManifest;
import com.lanvebex.smasds.common.JsonUtils;
import com.lanvebex.smasds.common.example.FileTreeUpload;
import com.lanvebex.smasds.common.fcs.FcsClientProxy;
import com.lanvebex.smasds.common.fcs.FcsStatusMonitor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import matrix.db.MatrixException;

class FileTreeTransferTest extends FileServerTestSupport
{
	@TempDir
	Path dir;

	/**
	 * Builds manifest JSON from name, stream key and size triples; the first test passes a null
	 * key and size -1 for its folder entry.
	 */
	private static JsonArray manifest(String... nameKeySize)
	{
		FileTreeManifest manifest = new FileTreeManifest();
		for (int i = 0; i < nameKeySize.length; i += 3)
		{
			FileTreeEntry entry = new FileTreeEntry(nameKeySize[i]);
			entry.setLocation(nameKeySize[i + 1]);
			entry.setSize(Long.parseLong(nameKeySize[i + 2]));
			manifest.addEntry(entry);
		}
		return manifest.toJson();
	}

	private JsonObjectBuilder tree(JsonObject model)
	{
		return Json.createObjectBuilder().add("itemId", model.getString("itemId")).add("cestamp", model.getString("cestamp"));
	}

	/**
	 * Reads one file of a tree by its manifest name; isBinary asks for the content as Base64.
	 */
	private JsonObject content(String id, String file, boolean binary) throws Exception
	{
		return call("getFileContent", Json.createObjectBuilder().add("contentId", id).add("cestamp", "bypass-cestamp-check")
			.add("file", file).add("isBinary", binary).build());
	}

	/**
	 * keys is a JSON fragment naming either one streamKey or a streamKeys array.
	 */
	private String checkoutTicket(String id, String keys) throws Exception
	{
		return call("getFileTreeCheckoutTicket", "{'contentId':'" + id + "'," + keys + "}").getString("ticket");
	}

	@Test
	void createdTreeGivesBackWhatWasUploaded() throws Exception
	{
		JsonObject model = createModel("tree");
		List<String> entries = new ArrayList<>(Arrays.asList("docs/", null, "-1"));
		List<String> files = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		// Enough files for a receipt longer than one string of a long string.
		for (int i = 0; i < 64; ++i)
		{
			// File 0 is binary and the rest are UTF-8 text with a non-ASCII character, so both
			// read modes are checked.
			byte[] bytes = i == 0 ? random(3000) : ("text " + i + " \u00e9").getBytes(StandardCharsets.UTF_8);
			keys.add(Data.generateUUID());
			entries.addAll(Arrays.asList("docs/f" + i, keys.get(i), "" + bytes.length));
			files.add(write(dir, "f" + i, bytes).toString());
		}
		String ticket = call("getFileTreeCheckinTicket", "{'count':64}").getString("ticket");
		JsonValue receipt = JsonUtils.buildLongString(FcsClientProxy.checkinFiles(null, ticket, files, keys));
		assertEquals(JsonValue.ValueType.ARRAY, receipt.getValueType());
		String id = call("createFileTree", tree(model).add("manifest", manifest(entries.toArray(new String[0]))).add("receipt", receipt)
			.add("streamKeys", Json.createArrayBuilder(keys)).build()).getString("contentId");

		assertEquals("text 7 \u00e9", content(id, "docs/f7", false).getString("fileContent"));
		// The name matches regardless of case and slash direction, and the binary content decodes
		// from Base64.
		JsonObject binary = content(id, "DOCS\\F0", true);
		assertArrayEquals(random(3000), Data.base64Decode(binary.getString("fileContent")));
		assertEquals(3000, binary.getJsonObject("entry").getInt("size"));
		// A folder entry yields an empty object, as does a missing file through mxMain, which
		// prints it with a newline.
		assertEquals("{}", content(id, "docs/", false).toString());
		assertEquals("{}\n", mxMain("getFileContent", "{\"contentId\":\"" + id + "\",\"cestamp\":\"bypass-cestamp-check\",\"file\":\"none\"}"));
	}

	@Test
	void checkoutWritesTheFilesInOrderToFilesAndFolders() throws Exception
	{
		JsonObject model = createModel("checkout");
		byte[] one = "one".getBytes(StandardCharsets.UTF_8);
		// The count is given as a string, and no stream keys are passed at upload; streamKeys and
		// filenames below follow the upload order.
		String ticket = call("getFileTreeCheckinTicket", "{'count':'2'}").getString("ticket");
		String receipt = FcsClientProxy.checkinFiles(null, ticket,
			Arrays.asList(write(dir, "one.txt", one).toString(), write(dir, "two.bin", random(70000)).toString()), null);
		String k1 = Data.generateUUID(), k2 = Data.generateUUID();
		String id = call("createFileTree", tree(model).add("manifest", manifest("one.txt", k1, "3", "two.bin", k2, "70000"))
			.add("receipt", receipt).add("streamKeys", Json.createArrayBuilder().add(k1).add(k2))
			.add("filenames", Json.createArrayBuilder().add("one.txt").add("two.bin")).build()).getString("contentId");

		// A ticket for one stream key checks out just that file, the 70000-byte one.
		FcsClientProxy.checkoutFile(null, checkoutTicket(id, "'streamKey':'" + k2 + "'"), dir.resolve("single").toString());
		assertArrayEquals(random(70000), Files.readAllBytes(dir.resolve("single")));

		List<String> events = new ArrayList<>();
		FcsStatusMonitor monitor = new FcsStatusMonitor()
		{
			@Override
			public void start(long totalSize, int fileCount)
			{
				events.add("start " + totalSize + " " + fileCount);
			}

			@Override
			public void startFile(String fileName, long fileSize)
			{
				events.add("file " + fileSize);
			}

			@Override
			public void end()
			{
				events.add("end");
			}
		};
		Path folder = Files.createDirectory(dir.resolve("folder"));
		// Keys are listed k2 then k1, so the large file goes to the path "copy" and the small one
		// into the folder, where the test reads whichever file it holds.
		FcsClientProxy.checkoutFiles(null, checkoutTicket(id, "'streamKeys':['" + k2 + "','" + k1 + "']"),
			Arrays.asList(dir.resolve("copy").toString(), folder.toString()), monitor);
		assertArrayEquals(random(70000), Files.readAllBytes(dir.resolve("copy")));
		try (Stream<Path> list = Files.list(folder))
		{
			assertArrayEquals(one, Files.readAllBytes(list.findFirst().get()));
		}
		// The monitor sees the total 70000 + 3 = 70003 bytes over 2 files, then each file in
		// ticket order, then the end.
		assertEquals(Arrays.asList("start 70003 2", "file 70000", "file 3", "end"), events);
	}

	@Test
	void checkinFileTreeKeepsTheNamedStreamsAndDropsTheOthers() throws Exception
	{
		JsonObject model = createModel("checkin");
		String k0 = Data.generateUUID(), k1 = Data.generateUUID(), k2 = Data.generateUUID();
		String r0 = FcsClientProxy.checkinFile(null, call("getFileTreeCheckinTicket", "{}").getString("ticket"),
			write(dir, "a.txt", "A".getBytes(StandardCharsets.UTF_8)).toString());
		String r1 = FcsClientProxy.checkinFile(null, call("getFileTreeCheckinTicket", "{}").getString("ticket"),
			write(dir, "b.txt", "B".getBytes(StandardCharsets.UTF_8)).toString(), "renamed.txt");
		// The streams form gives key, filename and receipt together per stream instead of parallel
		// arrays.
		JsonObject tree = call("createFileTree", tree(model).add("manifest", manifest("a", k0, "1", "b", k1, "1"))
			.add("streams", Json.createArrayBuilder()
				.add(Json.createObjectBuilder().add("key", k0).add("filename", "x/a.txt").add("receipt", r0))
				.add(Json.createObjectBuilder().add("key", k1).add("filename", "renamed.txt").add("receipt", r1))).build());
		String id = tree.getString("contentId");
		assertEquals("B", content(id, "b", false).getString("fileContent"));

		String r2 = upload("getFileTreeCheckinTicket", write(dir, "c.txt", "C".getBytes(StandardCharsets.UTF_8)));
		// The new manifest keeps "a" under k0, drops "b" and adds "c" under k2, so only the new
		// upload's receipt is sent.
		JsonObject update = Json.createObjectBuilder().add("contentId", id).add("cestamp", tree.getString("cestamp"))
			.add("manifest", manifest("a", k0, "1", "c", k2, "1")).add("receipt", r2)
			.add("streamKeys", Json.createArrayBuilder().add(k2)).add("filenames", Json.createArrayBuilder().add("c.txt")).build();
		call("checkinFileTree", update);

		// Stored files and StreamDescriptors hold k0 and k2 but not k1, so a stream left out of
		// the manifest is removed while "a" still reads from its earlier upload.
		String files = print(id, "format[1].file.name"), descriptors = print(id, "attribute[StreamDescriptors]");
		assertTrue(files.contains(k0) && files.contains(k2) && descriptors.contains(k0) && descriptors.contains(k2));
		assertFalse(files.contains(k1) || descriptors.contains(k1));
		assertEquals("A", content(id, "a", false).getString("fileContent"));
		assertEquals("C", content(id, "c", false).getString("fileContent"));
		// The content changed, so the old cestamp is refused.
		assertThrows(MatrixException.class, () -> call("checkinFileTree", update));
	}

	@Test
	void fileTreeServicesRefuseWrongIds() throws Exception
	{
		String model = createModel("wrong").getString("itemId");
		// Each call refuses an id of the wrong kind: an unknown item, a model id as a content id,
		// and a lower-case id.
		assertThrows(IllegalArgumentException.class, () -> call("createFileTree", "{'itemId':'" + Data.generateUUID() + "'}"));
		assertThrows(IllegalArgumentException.class,
			() -> call("checkinFileTree", "{'contentId':'" + model + "','cestamp':'bypass-cestamp-check'}"));
		assertThrows(IllegalArgumentException.class, () -> call("getFileContent", "{'contentId':'" + model.toLowerCase() + "'}"));
	}

	@Test
	void exampleUploadsAFolderAndReadsAFileBack() throws Exception
	{
		write(dir.resolve("sub"), "b.bin", random(5000));
		write(dir, "a.txt", "a".getBytes(StandardCharsets.UTF_8));
		// System.out is swapped to capture the example's printout and restored in finally so a
		// failing run does not leave it redirected.
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			FileTreeUpload.main(new String[] { dir.toString() });
		}
		finally
		{
			System.setOut(saved);
		}
		String printed = out.toString("UTF-8");
		// The folder yields the entries "sub/", "sub/b.bin" and "a.txt", two of them files, and
		// the file read back must match its checksum.
		assertTrue(printed.contains("3 entries, 2 files uploaded") && printed.contains("checksum matches"), printed);
	}
}
