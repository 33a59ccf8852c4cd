// Stand-in for the PLM server's API: a business object by id or by type, name and revision, with
// selects, files, expansion and the cestamp check.
package matrix.db;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Database.Node;

public class BusinessObject
{
	private final String id;
	private final String type, name, revision;

	public BusinessObject(String id)
	{
		this.id = id;
		this.type = this.name = this.revision = null;
	}

	public BusinessObject(String type, String name, String revision, String vault)
	{
		this.id = null;
		this.type = type;
		this.name = name;
		this.revision = revision;
	}

	private Node node()
	{
		return id != null ? Database.get(id, 'B') : Database.findBus(type, name, revision);
	}

	private Node require() throws MatrixException
	{
		Node node = node();
		if (node == null)
			throw new MatrixException("Business object does not exist: " + (id != null ? id : type + " " + name + " " + revision));
		return node;
	}

	public boolean exists(Context context) throws MatrixException
	{
		return node() != null;
	}

	public boolean checkAccess(Context context, short access) throws MatrixException
	{
		// Always true in this stub, whatever the context's user and the access mask, unlike the
		// real business object, which grants only what the user's access rights allow.
		return true;
	}

	public BusinessObjectWithSelect select(Context context, List<String> selects) throws MatrixException
	{
		return new BusinessObjectWithSelect(Select.row(require(), selects));
	}

	public BusinessObjectWithSelect select(Context context, List<String> selects, boolean useCache) throws MatrixException
	{
		return select(context, selects);
	}

	public void remove(Context context) throws MatrixException
	{
		Database.remove(require().id);
	}

	public List<File> getFiles(Context context, String format) throws MatrixException
	{
		List<File> files = new ArrayList<>();
		Map<String, byte[]> stored = require().formats.get(format);
		if (stored != null)
			stored.keySet().forEach(file -> files.add(new File(file, format)));
		return files;
	}

	public void checkoutFile(Context context, boolean lock, String format, String fileName, OutputStream out)
		throws MatrixException, IOException
	{
		Map<String, byte[]> stored = require().formats.get(format);
		if (stored == null || !stored.containsKey(fileName))
			throw new MatrixException("No file '" + fileName + "' in format " + format);
		out.write(stored.get(fileName));
	}

	/**
	 * Rows in depth-first order for the connections matching relPattern (from this object when
	 * getFrom, to it when getTo) whose other end matches typePattern; recurse 0 means all levels.
	 */
	public ExpansionIterator getExpansionIterator(Context context, String relPattern, String typePattern,
		List<String> busSelects, List<String> relSelects, boolean getTo, boolean getFrom, short recurse,
		String objectWhere, String relWhere, short limit, boolean checkHidden, boolean preventDuplicates,
		short pageSize) throws MatrixException
	{
		List<RelationshipWithSelect> rows = new ArrayList<>();
		Set<String> visited = new HashSet<>();
		Node start = require();
		visited.add(start.id);
		expand(start, 1, relPattern, typePattern, busSelects, relSelects, getTo, getFrom, recurse, objectWhere,
			relWhere, limit, rows, visited);
		return new ExpansionIterator(rows);
	}

	private static void expand(Node node, int level, String relPattern, String typePattern, List<String> busSelects,
		List<String> relSelects, boolean getTo, boolean getFrom, short recurse, String objectWhere, String relWhere,
		short limit, List<RelationshipWithSelect> rows, Set<String> visited) throws MatrixException
	{
		List<Node> connections = new ArrayList<>();
		if (getFrom)
			connections.addAll(Database.connections(node.id, true));
		if (getTo)
			connections.addAll(Database.connections(node.id, false));
		for (Node connection : connections)
		{
			if (limit > 0 && rows.size() >= limit)
				return;
			Node other = Database.get(node.id.equals(connection.from) ? connection.to : connection.from);
			if (other == null || !Database.matchesTypePattern(connection.type, relPattern)
				|| !Database.matchesTypePattern(other.type, typePattern) || !Select.where(connection, relWhere)
				|| !Select.where(other, objectWhere))
				continue;
			rows.add(new RelationshipWithSelect(Select.row(connection, relSelects),
				new BusinessObjectWithSelect(Select.row(other, busSelects))));
			if ((recurse == 0 || level < recurse) && visited.add(other.id))
				expand(other, level + 1, relPattern, typePattern, busSelects, relSelects, getTo, getFrom, recurse,
					objectWhere, relWhere, limit, rows, visited);
		}
	}

	/** Throws unless stamp equals the cestamp of the object or connection. */
	public static void checkCEStamp(Context context, String id, String stamp) throws MatrixException
	{
		Node node = Database.get(id);
		if (node == null || node.kind == 'P')
			throw new MatrixException("Object does not exist: " + id);
		if (!node.cestamp.equals(stamp))
			throw new MatrixException("The object " + id + " was modified by another session (cestamp " + stamp
				+ " is not " + node.cestamp + ")");
	}

	/** A row per id; an object that does not exist gives a row with exists FALSE. */
	public static List<BusinessObjectWithSelect> getSelectBusinessObjectData(Context context, String[] ids,
		List<String> selects, boolean useCache) throws MatrixException
	{
		List<BusinessObjectWithSelect> list = new ArrayList<>();
		for (String id : ids)
			list.add(new BusinessObjectWithSelect(Select.row(Database.get(id, 'B'), selects)));
		return list;
	}
}
