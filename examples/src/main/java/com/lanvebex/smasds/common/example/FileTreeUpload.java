package com.lanvebex.smasds.common.example;

import com.lanvebex.smasds.common.Data;
import com.lanvebex.smasds.common.FileChecksum;
import com.lanvebex.smasds.common.FileTreeEntry;
import com.lanvebex.smasds.common.FileTreeManifest;
import com.lanvebex.smasds.common.JsonUtils;
import com.lanvebex.smasds.common.fcs.FcsClientProxy;
import com.lanvebex.smasds.powerby.services.PowerByServices;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;

import matrix.db.Context;

/**
 * Uploads a local folder as the file tree of a new model item and reads one file back.
 * Usage: FileTreeUpload FOLDER
 * <p>
 * The services are called through PowerByServices.executeMethod, as the MQL program and the web
 * service call them. Here they run in this JVM against the server stand-in (stubs/), so its
 * in-memory database lasts as long as this program; the file server is its store folder.
 */
public final class FileTreeUpload
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("Usage: FileTreeUpload FOLDER");
			System.exit(2);
		}
		Path root = new File(args[0]).getAbsoluteFile().toPath().normalize();
		Context context = new Context();

		// The manifest: one entry per folder ("name/") and per file, with size, time and checksum;
		// each file's stream key is its location.
		FileTreeManifest manifest = new FileTreeManifest();
		List<String> files = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(root))
		{
			paths = walk.filter(path -> !path.equals(root)).collect(Collectors.toList());
		}
		for (Path path : paths)
		{
			String name = root.relativize(path).toString().replace(File.separatorChar, '/');
			FileTreeEntry entry = new FileTreeEntry(Files.isDirectory(path) ? name + "/" : name);
			entry.setTime(Files.getLastModifiedTime(path).toMillis());
			if (!entry.isDirectory())
			{
				entry.setSize(Files.size(path));
				entry.setChecksum(FileChecksum.compute(path.toFile()));
				entry.setLocation(Data.generateUUID());
				files.add(path.toString());
				keys.add(entry.getLocation());
			}
			manifest.addEntry(entry);
		}

		JsonObject item = call(context, "createModelItem", Json.createObjectBuilder().add("name", root.getFileName().toString()).build());
		System.out.println("model item " + item.getString("itemId") + " " + item.getString("name"));

		// Upload the files under a checkin ticket, named by their stream keys.
		JsonObject ticket = call(context, "getFileTreeCheckinTicket", Json.createObjectBuilder().add("count", files.size()).build());
		String server = ticket.getString("fcsurl", null);
		String receipt = FcsClientProxy.checkinFiles(server, ticket.getString("ticket"), files, keys);

		JsonObject tree = call(context, "createFileTree", Json.createObjectBuilder()
			.add("itemId", item.getString("itemId")).add("cestamp", item.getString("cestamp"))
			.add("manifest", manifest.toJson()).add("receipt", JsonUtils.buildLongString(receipt))
			.add("streamKeys", Json.createArrayBuilder(keys)).build());
		System.out.println("file tree " + tree.getString("contentId") + ": " + manifest.getEntries().size() + " entries, "
			+ files.size() + " files uploaded");

		// Read the first file back through a checkout ticket and compare its checksum.
		FileTreeEntry first = manifest.getEntries().stream().filter(entry -> !entry.isDirectory()).findFirst().orElse(null);
		if (first != null)
		{
			JsonObject checkout = call(context, "getFileTreeCheckoutTicket", Json.createObjectBuilder()
				.add("contentId", tree.getString("contentId")).add("streamKey", first.getLocation()).build());
			File copy = File.createTempFile("filetree", ".bin");
			copy.deleteOnExit();
			FcsClientProxy.checkoutFile(checkout.getString("fcsurl", null), checkout.getString("ticket"), copy.getPath());
			boolean same = first.getChecksum().equals(FileChecksum.compute(copy));
			System.out.println("read back " + first.getName() + ": " + copy.length() + " bytes, checksum "
				+ (same ? "matches" : "DIFFERS"));
		}
	}

	private static JsonObject call(Context context, String method, JsonObject input) throws Exception
	{
		return PowerByServices.executeMethod(context, method, input);
	}
}
