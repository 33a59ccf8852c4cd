package com.lanvebex.smasds.common;

import java.util.Collection;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

/**
 * Manages a list of "FileTreeEntry" entries sorted by name.
 */
public final class FileTreeManifest
{
	//----------------------------------------------------------------------------
	//  FIELDS
	//----------------------------------------------------------------------------

	/// Lookup facility from a name to the file tree entry. A tree sorted by FileNameComparator
	/// keeps entries of the same folder next to each other.
	private final TreeMap<String, FileTreeEntry> entryMap = new TreeMap<>(new FileNameComparator());

	//----------------------------------------------------------------------------
	//  PUBLIC METHODS
	//----------------------------------------------------------------------------

	/**
	 * Creates an empty file tree manifest. Use "addEntry" to add entries.
	 */
	public FileTreeManifest()
	{
	}

	/**
	 * Creates a file tree manifest from a parsed JSON array of entries.
	 */
	public FileTreeManifest(JsonArray entries)
	{
		// A null array gives an empty manifest; every element must be a JSON object or the cast
		// fails, and a later entry with an equivalent name replaces an earlier one.
		if (entries != null)
			entries.stream().forEach((entry) -> addEntry(new FileTreeEntry((JsonObject)entry)));
	}

	/**
	 * Creates a file tree manifest from a compressed array of entries.
	 */
	public FileTreeManifest(byte[] compressed)
	{
		// A ClassCastException follows if the uncompressed JSON is not an array.
		this((JsonArray)Data.uncompressJson(compressed));
	}

	/**
	 * Gets a view on all entries in this file tree manifest. Entries are sorted by name,
	 * and the special FileNameComparator considers forward- and backward-slashes as identical.
	 * This is the ascending version, use "getEntries(true)" for the descending order.
	 */
	public Collection<FileTreeEntry> getEntries()
	{
		// The returned collection is a live view, so later additions and removals show up in it.
		return entryMap.values();
	}

	/**
	 * Gets a view on all entries in this file tree manifest. Entries are sorted by name,
	 * and the special FileNameComparator considers forward- and backward-slashes as identical.
	 * @param descending Sets the order in the view ("false" means ascending order).
	 */
	public Collection<FileTreeEntry> getEntries(boolean descending)
	{
		return descending ? entryMap.descendingMap().values() : entryMap.values();
	}

	/**
	 * Looks up an entry by name (or null if not found).
	 * @param name This argument can use forward-slashes and/or backward-slashes to separate
	 * file and folder names, and not necessarily match the character casing of the entry.
	 */
	public FileTreeEntry getEntry(String name)
	{
		return entryMap.get(name);
	}

	/**
	 * Adds a new entry to this file tree manifest. If the name already exists, then the old
	 * entry is replaced instead.
	 */
	public void addEntry(FileTreeEntry entry)
	{
		// Keys compare with FileNameComparator, so "A\b" replaces "a/b"; the map keeps the first
		// key inserted while the value becomes the new entry.
		entryMap.put(entry.getName(), entry);
	}

	/**
	 * Looks up an entry by name and removes it from this set (if it existed).
	 * @param name This argument can use forward-slashes and/or backward-slashes to separate
	 * file and folder names, and not necessarily match the character casing of the entry.
	 */
	public void removeEntry(String name)
	{
		entryMap.remove(name);
	}

	/**
	 * Compresses this manifest into a binary buffer.
	 */
	public byte[] toBinary()
	{
		return Data.compressJson(toJson());
	}

	/**
	 * Converts this manifest to a simple JSON array of FileTreeEntry objects.
	 */
	public JsonArray toJson()
	{
		JsonArrayBuilder json = Json.createArrayBuilder();
		// Array order follows the comparator, so toBinary writes the entries sorted by name.
		entryMap.values().forEach((entry) -> json.add(entry.toJson()));
		return json.build();
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		entryMap.values().forEach((entry) -> buffer.append(entry.toString()).append('\n'));
		return buffer.toString();
	}
}
