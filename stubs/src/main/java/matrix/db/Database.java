// Stand-in for the PLM server's database API: the one in-memory database of this JVM, with
// business objects, connections, paths, the type table, transactions and stamps.
package matrix.db;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Database
{
	/** A business object ('B'), a connection ('R') or a path ('P'). */
	public static final class Node
	{
		public final char kind;
		public String id, type, name = "", revision = "", vault = "", policy = "", current = "";
		public String owner, project = "", organization = "", cestamp = "", updatestamp = "";
		public String from, to; // connection ends, path owner (from)
		public int majororder, minororder;
		public Date originated = new Date(), modified = originated;
		public Set<String> interfaces = new LinkedHashSet<>();
		public Map<String, String> attributes = new LinkedHashMap<>();
		public Map<String, LinkedHashMap<String, byte[]>> formats = new LinkedHashMap<>();
		public List<String[]> elements = new ArrayList<>(); // path: {business object id, proxystamp}
		public String logicalid, versionid, majorid;

		Node(char kind, String id)
		{
			this.kind = kind;
			this.id = id;
			this.logicalid = this.versionid = this.majorid = id;
		}

		Node copy()
		{
			Node n = new Node(kind, id);
			n.type = type; n.name = name; n.revision = revision; n.vault = vault; n.policy = policy;
			n.current = current; n.owner = owner; n.project = project; n.organization = organization;
			n.cestamp = cestamp; n.updatestamp = updatestamp; n.from = from; n.to = to;
			n.majororder = majororder; n.minororder = minororder; n.originated = originated; n.modified = modified;
			n.logicalid = logicalid; n.versionid = versionid; n.majorid = majorid;
			n.interfaces = new LinkedHashSet<>(interfaces);
			n.attributes = new LinkedHashMap<>(attributes);
			formats.forEach((f, files) -> n.formats.put(f, new LinkedHashMap<>(files)));
			n.elements = new ArrayList<>(elements);
			return n;
		}

		/** Attribute names are kept by the part after the last '.'; an unset one reads as "". */
		public String attribute(String name)
		{
			return attributes.getOrDefault(attributeKey(name), "");
		}

		public void setAttribute(String name, String value)
		{
			attributes.put(attributeKey(name), value);
		}
	}

	private static final Map<String, String> PARENT_TYPES = new HashMap<>();
	static
	{
		String[][] table = {
			{ "VPMRepInstance", "PLMCoreRepInstance" }, { "SIMObjSimulationRepInstance", "PLMCoreRepInstance" },
			{ "SIMObjSimulationRepInstanceGeneric", "SIMObjSimulationRepInstance" },
			{ "SIMObjSimulationV5RepInstanceGeneric", "SIMObjSimulationRepInstance" },
			{ "VPMRepReference", "PLMCoreRepReference" }, { "SIMObjSimulationRepReference", "PLMCoreRepReference" },
			{ "SIMObjSimulationV5RepReferenceGeneric", "SIMObjSimulationRepReference" },
			{ "dsc_Result_Rep", "SIMObjSimulationRepReference" },
			{ "dsc_Result_Category_Ref", "SIMObjSimulationCategoryReference" } };
		for (String[] pair : table)
			PARENT_TYPES.put(pair[0], pair[1]);
	}

	/** Interfaces known to "list interface". */
	public static final Set<String> INTERFACES = new LinkedHashSet<>(
		java.util.Arrays.asList("SMAFileTreeRepExtension", "PLMCoreStreamStorage"));

	private static LinkedHashMap<String, Node> nodes = new LinkedHashMap<>();

	private Database()
	{
	}

	public static String attributeKey(String name)
	{
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** True when type is kind or a type below it. */
	public static boolean isKindOf(String type, String kind)
	{
		for (String t = type; t != null; t = PARENT_TYPES.get(t))
			if (t.equals(kind))
				return true;
		return false;
	}

	/** True when type matches one of the comma-separated patterns (with kindof). */
	public static boolean matchesTypePattern(String type, String patterns)
	{
		if (patterns == null)
			return true;
		for (String pattern : patterns.split(","))
		{
			pattern = pattern.trim();
			if (pattern.equals("*") || isKindOf(type, pattern) || Select.wildcardMatch(pattern, type))
				return true;
		}
		return false;
	}

	public static synchronized Node get(String id)
	{
		return id == null ? null : nodes.get(id);
	}

	public static synchronized Node get(String id, char kind)
	{
		Node n = get(id);
		return n != null && n.kind == kind ? n : null;
	}

	public static synchronized List<Node> all(char kind)
	{
		List<Node> list = new ArrayList<>();
		for (Node n : nodes.values())
			if (n.kind == kind)
				list.add(n);
		return list;
	}

	/** Connections leaving (from) or reaching (to) a business object. */
	public static synchronized List<Node> connections(String busId, boolean leaving)
	{
		List<Node> list = new ArrayList<>();
		for (Node n : nodes.values())
			if (n.kind == 'R' && busId.equals(leaving ? n.from : n.to))
				list.add(n);
		return list;
	}

	/** Paths owned by a business object. */
	public static synchronized List<Node> paths(String busId)
	{
		List<Node> list = new ArrayList<>();
		for (Node n : nodes.values())
			if (n.kind == 'P' && busId.equals(n.from))
				list.add(n);
		return list;
	}

	public static synchronized Node findBus(String type, String name, String revision)
	{
		for (Node n : nodes.values())
			if (n.kind == 'B' && n.type.equals(type) && n.name.equals(name) && n.revision.equals(revision))
				return n;
		return null;
	}

	/** Creates a node owned by the context's user, stamped by the context. */
	public static synchronized Node create(Context context, char kind, String id, String type)
	{
		Node n = new Node(kind, id != null ? id : matrix.util.UUID.getNewUUIDHEXString());
		if (nodes.containsKey(n.id))
			throw new IllegalStateException("Id already in use: " + n.id);
		n.type = type;
		n.owner = context.getUser();
		n.project = context.getProject();
		n.organization = context.getOrganization();
		n.policy = "Standard";
		n.current = "In Work";
		n.vault = "Standard";
		nodes.put(n.id, n);
		touch(context, n, null);
		return n;
	}

	/** Marks a change: cestamp and modified always, updatestamp to the given one or the stamp. */
	public static synchronized void touch(Context context, Node n, String updatestamp)
	{
		String stamp = context.changeStamp();
		n.cestamp = stamp;
		n.updatestamp = updatestamp != null ? updatestamp : stamp;
		n.modified = new Date();
	}

	/** Removes a node; a business object takes its connections, its paths and its files along. */
	public static synchronized void remove(String id) throws MatrixException
	{
		Node n = nodes.remove(id);
		if (n == null)
			throw new MatrixException("Object does not exist: " + id);
		if (n.kind == 'B')
			nodes.values().removeIf(o -> (o.kind == 'R' && (id.equals(o.from) || id.equals(o.to)))
				|| (o.kind == 'P' && id.equals(o.from)));
	}

	static synchronized Map<String, Node> snapshot()
	{
		Map<String, Node> copy = new LinkedHashMap<>();
		nodes.forEach((id, n) -> copy.put(id, n.copy()));
		return copy;
	}

	static synchronized void restore(Map<String, Node> snapshot)
	{
		nodes = new LinkedHashMap<>(snapshot);
	}

	public static synchronized Node require(String id) throws MatrixException
	{
		Node n = get(id);
		if (n == null)
			throw new MatrixException("Object does not exist: " + id);
		return n;
	}
}
