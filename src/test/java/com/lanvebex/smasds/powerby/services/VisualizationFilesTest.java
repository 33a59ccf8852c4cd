/*
 * Tests thumbnails, web visualization files and CGR files. Each file is written under the temp dir
 * and uploaded with a checkin ticket to get a receipt, and that receipt goes to an attach service
 * along with the item's cestamp. Results are checked through the item's preview_url, the stored
 * stream bytes and the StreamDescriptors attribute read by MQL. random(n) is compared with a later
 * call of itself, so the tests rely on it returning the same bytes for the same n.
 */
package com.lanvebex.smasds.powerby.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.smasds.powerby.services.util.ServiceUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import matrix.util.UUID;

class VisualizationFilesTest extends FileServerTestSupport
{
	/**
	 * Passing this as cestamp skips the stamp check, so calls after the first need no fresh stamp.
	 */
	private static final String BYPASS = "bypass-cestamp-check";

	/**
	 * JUnit gives each test a new empty directory.
	 */
	@TempDir
	Path dir;

	/**
	 * With a file, this uploads it and sends its filename and receipt. With null, only itemId and
	 * cestamp are sent, which removes the thumbnail.
	 */
	private void thumbnail(String itemId, String cestamp, Path file) throws Exception
	{
		JsonObjectBuilder input = Json.createObjectBuilder().add("itemId", itemId).add("cestamp", cestamp);
		if (file != null)
			input.add("filename", file.getFileName().toString()).add("receipt", upload("getThumbnailCheckinTicket", file));
		call("attachThumbnail", input.build());
	}

	/** The bytes at the item's preview_url, or null. */
	private byte[] preview(String itemId) throws Exception
	{
		// An item with no preview_url yields null.
		String url = call("getModelItem", "{'itemId':'" + itemId + "'}").getString("preview_url", null);
		if (url == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream())
		{
			// Copies one byte at a time until read returns -1.
			for (int b; (b = in.read()) >= 0;)
				out.write(b);
		}
		return out.toByteArray();
	}

	/**
	 * filenameReceipt holds alternating filename and receipt values. For example, ("a.cgr", r)
	 * makes one stream, and an odd count throws on i + 1.
	 */
	private static JsonObject streams(String idKey, String id, String cestamp, String... filenameReceipt)
	{
		JsonObjectBuilder input = Json.createObjectBuilder().add(idKey, id).add("cestamp", cestamp);
		javax.json.JsonArrayBuilder streams = Json.createArrayBuilder();
		for (int i = 0; i < filenameReceipt.length; i += 2)
			streams.add(Json.createObjectBuilder().add("filename", filenameReceipt[i]).add("receipt", filenameReceipt[i + 1]));
		return input.add("streams", streams).build();
	}

	@Test
	void thumbnailReplacesTheOldPreviewAndIsReadableAtItsUrl() throws Exception
	{
		JsonObject model = createModel("thumb");
		String id = model.getString("itemId");
		// The first attach uses the item's real cestamp.
		thumbnail(id, model.getString("cestamp"), write(dir, "t1.jpg", random(100)));
		assertArrayEquals(random(100), preview(id));
		thumbnail(id, BYPASS, write(dir, "t2.jpg", random(200)));
		assertArrayEquals(random(200), preview(id));
		// After two thumbnails there is still one derived representation, which shows the second
		// replaced the first.
		assertEquals(1, mql("temp query bus PLMDerivedObjRepresentation $1 '' select physicalid dump", id).split("\n").length);
		thumbnail(id, BYPASS, null);
		assertNull(preview(id));
		// index 1 of runItem is a category; it takes no thumbnail.
		String category = runItem(false)[1];
		assertThrows(IllegalArgumentException.class, () -> thumbnail(category, BYPASS, null));
	}

	@Test
	void itemWithoutAPreviewShowsItsRepresentationsOne() throws Exception
	{
		JsonObject model = createModel("reppreview");
		String id = model.getString("itemId");
		String rep = call("createFileTree", Json.createObjectBuilder().add("itemId", id).add("cestamp", model.getString("cestamp"))
			.build()).getString("contentId");
		// A preview that another program gave the representation.
		String proxy = UUID.getNewUUIDHEXString();
		// A derived representation named after rep is made with its own physicalid, and the
		// uploaded file is checked in straight into it.
		mql("add bus PLMDerivedObjRepresentation $1 '' physicalid $2", rep, proxy);
		ServiceUtils.performCheckin(context, proxy, "6", proxy + "_''.6", "p.jpg",
			upload("getThumbnailCheckinTicket", write(dir, "p.jpg", random(300))));
		// The model has no preview of its own, so it shows its representation's preview.
		assertArrayEquals(random(300), preview(id));
		thumbnail(id, BYPASS, write(dir, "own.jpg", random(400)));
		// Once the model has its own thumbnail, that preview wins.
		assertArrayEquals(random(400), preview(id));
	}

	@Test
	void webVisualizationFilesAreAttachedListedAndDetached() throws Exception
	{
		String[] run = runItem(true);
		// One receipt covers both uploaded files.
		String receipt = upload("getWebVizCheckinTicket", write(dir, "mesh.xml", random(10)), write(dir, "mesh_fine.xml", random(20)));
		// "out/mesh.xml" is reported as "mesh", so the folder and extension are dropped. Both
		// streams share the receipt.
		JsonObject names = call("attachWebVisualization",
			streams("itemId", run[0], print(run[0], "cestamp"), "out/mesh.xml", receipt, "mesh_fine.xml", receipt));
		assertEquals("{\"names\":[\"mesh\",\"mesh_fine\"]}", names.toString());
		// The files are stored in format 2 on index 2 of runItem, the first under a name ending in
		// SimNavData_mesh.
		assertArrayEquals(random(10), stored(run[2], "2", run[2] + "_'EXTENDED'.2=SimNavData_mesh"));

		// Attaching "mesh" again replaces that file only.
		call("attachWebVisualization", streams("itemId", run[0], BYPASS, "mesh.xml", receipt));
		// The replaced name moves to the end of the list.
		assertEquals("{\"names\":[\"mesh_fine\",\"mesh\"]}", call("getWebVisualizationFiles", "{'itemId':'" + run[0] + "'}").toString());
		// Each file has one descriptor, and descriptors are joined with ':' in list order.
		String descriptor = "SDv2\\(2,'EXTENDED',\\w+,'\\d+','0','xml','SimNavData_%s'\\)";
		String descriptors = print(run[2], "attribute[StreamDescriptors]");
		assertTrue(descriptors.matches(String.format(descriptor + ":" + descriptor, "mesh_fine", "mesh")), descriptors);

		// Detaching by name removes both the file and its descriptor.
		call("detachWebVisualization", "{'itemId':'" + run[0] + "','cestamp':'" + BYPASS + "','names':['mesh']}");
		assertEquals("{\"names\":[\"mesh_fine\"]}", call("getWebVisualizationFiles", "{'itemId':'" + run[0] + "'}").toString());
		assertTrue(print(run[2], "attribute[StreamDescriptors]").matches(String.format(descriptor, "mesh_fine")));
	}

	@Test
	void cgrGoesToTheRunItemsOrTheGivenRepresentationAndReplacesTheFirst() throws Exception
	{
		String[] run = runItem(true);
		String first = upload("getCGRCheckinTicket", write(dir, "a.cgr", random(30)));
		String second = upload("getCGRCheckinTicket", write(dir, "b.cgr", random(40)));
		call("attachCGR", streams("itemId", run[0], print(run[0], "cestamp"), "a.cgr", first));
		// The second attach, addressed by 'id', replaces the first. Only b's 40 bytes remain,
		// under a single file name.
		call("attachCGR", streams("id", run[0], BYPASS, "b.cgr", second));
		assertEquals(run[2] + "_''.2", print(run[2], "format[2].file.name"));
		assertArrayEquals(random(40), stored(run[2], "2", run[2] + "_''.2"));
		// The attribute starts with ':' followed by one cgr entry whose stamp field is '0'.
		assertTrue(print(run[2], "attribute[StreamDescriptors]").matches(":SDv2\\(2,'',cgr,'\\d+','0','',''\\)"));

		// On a representation, the update stamp comes from its CATData stream descriptor.
		JsonObject model = createModel("cgr");
		String rep = call("createFileTree", Json.createObjectBuilder().add("itemId", model.getString("itemId"))
			.add("cestamp", model.getString("cestamp")).build()).getString("contentId");
		// Seeds a CATData descriptor whose stamp is '77'.
		mql("modify bus $1 StreamDescriptors $2", rep, "SDv2(1,'',CATData,'77','0','','')");
		call("attachCGR", streams("contentId", rep, BYPASS, "a.cgr", first));
		assertArrayEquals(random(30), stored(rep, "2", rep + "_''.2"));
		// The cgr entry is appended after CATData and carries 77 in that stamp position.
		assertTrue(print(rep, "attribute[StreamDescriptors]").matches("SDv2\\(1,'',CATData,'77','0','',''\\):SDv2\\(2,'',cgr,'\\d+','77','',''\\)"));
		// A model item with no streams is refused.
		assertThrows(IllegalArgumentException.class, () -> call("attachCGR", streams("itemId", model.getString("itemId"), BYPASS)));
	}
}
