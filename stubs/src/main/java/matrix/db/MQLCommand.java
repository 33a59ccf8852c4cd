// Stand-in for the PLM server's command language (MQL) API: the command forms this project sends,
// run on the in-memory database. $1, $2... stand for the arguments, one word each.
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import matrix.db.Database.Node;

public class MQLCommand
{
	private final List<String> words;
	private int at;
	private final Context context;

	private MQLCommand(Context context, List<String> words)
	{
		this.context = context;
		this.words = words;
	}

	public static String exec(Context context, String command, boolean childContext, boolean unused, String... args)
		throws MatrixException
	{
		List<String> words = new ArrayList<>();
		for (String word : split(command))
		{
			if (word.matches("\\$\\d+"))
			{
				int index = Integer.parseInt(word.substring(1));
				if (index > args.length)
					throw new MatrixException("No value for " + word + " in: " + command);
				word = args[index - 1];
			}
			words.add(word);
		}
		try
		{
			return new MQLCommand(context, words).run();
		}
		catch (RuntimeException error)
		{
			throw new MatrixException("Invalid command " + words + ": " + error);
		}
	}

	/** Splits a command into words; '..' and ".." hold a word with spaces. */
	public static List<String> split(String command)
	{
		List<String> words = new ArrayList<>();
		StringBuilder word = null;
		char quote = 0;
		for (char c : command.toCharArray())
		{
			if (quote != 0)
			{
				if (c == quote)
					quote = 0;
				else
					word.append(c);
			}
			else if (c == '\'' || c == '"')
			{
				quote = c;
				if (word == null)
					word = new StringBuilder();
			}
			else if (Character.isWhitespace(c))
			{
				if (word != null)
					words.add(word.toString());
				word = null;
			}
			else
			{
				if (word == null)
					word = new StringBuilder();
				word.append(c);
			}
		}
		if (word != null)
			words.add(word.toString());
		return words;
	}

	private boolean more()
	{
		return at < words.size();
	}

	private String next() throws MatrixException
	{
		if (!more())
			throw new MatrixException("Incomplete command: " + words);
		return words.get(at++);
	}

	private boolean is(String... keyword)
	{
		for (int i = 0; i < keyword.length; ++i)
			if (at + i >= words.size() || words.get(at + i) == null || !words.get(at + i).equals(keyword[i]))
				return false;
		at += keyword.length;
		return true;
	}

	private String run() throws MatrixException
	{
		if (is("list", "interface"))
		{
			String name = next();
			return Database.INTERFACES.contains(name) ? name : "";
		}
		if (is("add", "bus"))
			return addBus();
		if (is("add", "path"))
			return addPath();
		if (is("modify", "bus") || is("mod", "bus"))
			return modify(Database.require(next()), 'B');
		if (is("modify", "connection") || is("mod", "connection"))
			return modify(Database.require(next()), 'R');
		if (is("delete", "bus"))
			return deleteBus();
		if (is("connect", "bus"))
			return connect();
		if (is("print", "bus") || is("print", "path"))
			return print();
		if (is("expand", "bus"))
			return expand();
		if (is("temp", "query", "bus"))
			return tempQuery();
		if (is("query", "path"))
			return queryPath();
		throw new MatrixException("Unknown command: " + words);
	}

	private String addBus() throws MatrixException
	{
		String type = next(), name = next(), revision = next();
		String id = null, vault = null, policy = null, logicalid = null, versionid = null, majorid = null;
		List<String> interfaces = new ArrayList<>();
		List<String[]> attributes = new ArrayList<>();
		while (more())
		{
			if (is("vault"))
				vault = next();
			else if (is("policy"))
				policy = next();
			else if (is("physicalid"))
				id = next();
			else if (is("logicalid"))
				logicalid = next();
			else if (is("versionid"))
				versionid = next();
			else if (is("majorid"))
				majorid = next();
			else if (is("interface"))
				interfaces.add(next());
			else
				attributes.add(new String[] { next(), next() });
		}
		Node created = Database.create(context, 'B', id, type);
		created.name = name;
		created.revision = revision;
		if (vault != null)
			created.vault = vault;
		if (policy != null)
			created.policy = policy;
		if (logicalid != null)
			created.logicalid = logicalid;
		if (versionid != null)
			created.versionid = versionid;
		if (majorid != null)
			created.majorid = majorid;
		created.interfaces.addAll(interfaces);
		for (String[] attribute : attributes)
			created.setAttribute(attribute[0], attribute[1]);
		return "";
	}

	private String addPath() throws MatrixException
	{
		String type = null, owner = null;
		List<String> elements = new ArrayList<>();
		List<String[]> attributes = new ArrayList<>();
		while (more())
		{
			if (is("type"))
				type = next();
			else if (is("owner"))
				owner = Database.require(next()).id;
			else if (is("element"))
			{
				elements.add(next());
				while (more() && Database.get(words.get(at), 'B') != null)
					elements.add(next());
			}
			else
				attributes.add(new String[] { next(), next() });
		}
		Node path = Database.create(context, 'P', null, type);
		path.from = owner;
		for (String element : elements)
			path.elements.add(new String[] { element, Database.require(element).updatestamp });
		for (String[] attribute : attributes)
			path.setAttribute(attribute[0], attribute[1]);
		return path.id;
	}

	private String modify(Node node, char kind) throws MatrixException
	{
		if (node.kind != kind)
			throw new MatrixException("Not a " + (kind == 'B' ? "business object" : "connection") + ": " + node.id);
		String updatestamp = null;
		while (more())
		{
			if (is("updatestamp"))
				updatestamp = next();
			else if (is("add", "interface"))
				node.interfaces.add(next());
			else if (is("remove", "interface"))
				node.interfaces.remove(next());
			else if (is("rename", "format"))
			{
				Map<String, byte[]> files = node.formats.get(next());
				if (!is("file"))
					throw new MatrixException("Expected 'file' in: " + words);
				String oldName = next(), newName = next();
				if (files == null || !files.containsKey(oldName))
					throw new MatrixException("No file " + oldName + " on " + node.id);
				files.put(newName, files.remove(oldName));
			}
			else if (kind == 'R' && is("to"))
				node.to = Database.require(next()).id;
			else
				node.setAttribute(next(), next());
		}
		Database.touch(context, node, updatestamp);
		return "";
	}

	private String deleteBus() throws MatrixException
	{
		Node node = Database.require(next());
		if (is("format"))
		{
			Map<String, byte[]> files = node.formats.get(next());
			if (!is("file"))
				throw new MatrixException("Expected 'file' in: " + words);
			String name = next();
			if (files == null || files.remove(name) == null)
				throw new MatrixException("No file " + name + " on " + node.id);
			Database.touch(context, node, null);
			return "";
		}
		Database.remove(node.id);
		return "";
	}

	private String connect() throws MatrixException
	{
		Node child = Database.require(next());
		String type = null, parent = null;
		List<String[]> attributes = new ArrayList<>();
		while (more())
		{
			if (is("relationship"))
				type = next();
			else if (is("from"))
				parent = Database.require(next()).id;
			else
				attributes.add(new String[] { next(), next() });
		}
		if (type == null || parent == null)
			throw new MatrixException("connect needs a relationship and a from object: " + words);
		Node connection = Database.create(context, 'R', null, type);
		connection.from = parent;
		connection.to = child.id;
		for (String[] attribute : attributes)
			connection.setAttribute(attribute[0], attribute[1]);
		return connection.id;
	}

	/** Reads "select SEL..." up to one of the stop words, and "dump [SEP]". */
	private List<String> selects(List<String> stopWords)
	{
		List<String> selects = new ArrayList<>();
		while (more() && !stopWords.contains(words.get(at)))
			selects.add(words.get(at++));
		return selects;
	}

	private String separator(List<String> stopWords)
	{
		if (more() && !stopWords.contains(words.get(at)))
			return words.get(at++);
		return ",";
	}

	/** Reads the rest of the command: "select SEL..." and "dump [SEP]"; returns the separator. */
	private String selectsAndSeparator(List<String> selects) throws MatrixException
	{
		String separator = ",";
		List<String> stop = Arrays.asList("select", "dump");
		while (more())
		{
			if (is("select"))
				selects.addAll(selects(stop));
			else if (is("dump"))
				separator = separator(stop);
			else
				throw new MatrixException("Unexpected word '" + words.get(at) + "' in: " + words);
		}
		return separator;
	}

	private static String join(List<List<String>> rows, String separator)
	{
		List<String> lines = new ArrayList<>();
		for (List<String> row : rows)
			lines.add(String.join(separator, row));
		return String.join("\n", lines);
	}

	private static void addValues(List<String> row, Node node, List<String> selects) throws MatrixException
	{
		for (List<String> values : Select.row(node, selects).values())
			row.addAll(values);
	}

	private String print() throws MatrixException
	{
		Node node = Database.require(next());
		List<String> selects = new ArrayList<>();
		String separator = selectsAndSeparator(selects);
		List<String> row = new ArrayList<>();
		addValues(row, node, selects);
		return join(Collections.singletonList(row), separator);
	}

	private String expand() throws MatrixException
	{
		Node node = Database.require(next());
		boolean leaving = true;
		String rel = "*", type = "*", separator = ",";
		int limit = 0;
		List<String> selects = new ArrayList<>();
		List<String> stop = Arrays.asList("from", "to", "rel", "type", "dump", "limit", "select");
		while (more())
		{
			if (is("from"))
				leaving = true;
			else if (is("to"))
				leaving = false;
			else if (is("rel"))
				rel = next();
			else if (is("type"))
				type = next();
			else if (is("dump"))
				separator = separator(stop);
			else if (is("limit"))
				limit = Integer.parseInt(next());
			else if (is("select", "bus"))
				selects.addAll(selects(stop));
			else
				throw new MatrixException("Unexpected word '" + words.get(at) + "' in: " + words);
		}
		List<List<String>> rows = new ArrayList<>();
		for (Node connection : Database.connections(node.id, leaving))
		{
			Node other = Database.get(leaving ? connection.to : connection.from);
			if (other == null || !Database.matchesTypePattern(connection.type, rel)
				|| !Database.matchesTypePattern(other.type, type))
				continue;
			if (limit > 0 && rows.size() >= limit)
				break;
			List<String> row = new ArrayList<>(
				Arrays.asList("1", connection.type, leaving ? "to" : "from", other.type, other.name, other.revision));
			addValues(row, other, selects);
			rows.add(row);
		}
		return join(rows, separator);
	}

	private String tempQuery() throws MatrixException
	{
		String type = next(), name = next(), revision = next();
		List<String> selects = new ArrayList<>();
		String separator = selectsAndSeparator(selects);
		List<List<String>> rows = new ArrayList<>();
		for (Node node : Database.all('B'))
		{
			if (Database.matchesTypePattern(node.type, type) && Select.wildcardMatch(name, node.name)
				&& Select.wildcardMatch(revision, node.revision))
			{
				List<String> row = new ArrayList<>(Arrays.asList(node.type, node.name, node.revision));
				addValues(row, node, selects);
				rows.add(row);
			}
		}
		return join(rows, separator);
	}

	private String queryPath() throws MatrixException
	{
		String type = "*", start = null, where = null, separator = ",";
		List<String> selects = new ArrayList<>();
		List<String> stop = Arrays.asList("type", "starting", "where", "select", "dump");
		while (more())
		{
			if (is("type"))
				type = next();
			else if (is("starting", "with"))
				start = next();
			else if (is("where"))
				where = next();
			else if (is("select"))
				selects.addAll(selects(stop));
			else if (is("dump"))
				separator = separator(stop);
			else
				throw new MatrixException("Unexpected word '" + words.get(at) + "' in: " + words);
		}
		List<List<String>> rows = new ArrayList<>();
		for (Node path : Database.all('P'))
		{
			if (Database.matchesTypePattern(path.type, type)
				&& (start == null || (!path.elements.isEmpty() && path.elements.get(0)[0].equals(start)))
				&& Select.where(path, where))
			{
				List<String> row = new ArrayList<>(Collections.singletonList(path.id));
				addValues(row, path, selects);
				rows.add(row);
			}
		}
		return join(rows, separator);
	}
}
