// Stand-in for the PLM server's API: a business object query by type (with kindof), name,
// revision and owner patterns, a where clause, an order and an object limit.
package matrix.db;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import matrix.db.Database.Node;

public class Query
{
	private String type = "*", name = "*", revision = "*", owner = "*", where;
	private short limit;

	public void setBusinessObjectType(String type)
	{
		this.type = type;
	}

	public void setBusinessObjectName(String name)
	{
		this.name = name;
	}

	public void setBusinessObjectRevision(String revision)
	{
		this.revision = revision;
	}

	public void setOwnerPattern(String owner)
	{
		this.owner = owner;
	}

	public void setObjectLimit(short limit)
	{
		this.limit = limit;
	}

	public void setWhereExpression(String where)
	{
		this.where = where;
	}

	/** Orders are "+field" (ascending) or "-field" (descending). */
	public QueryIterator getIterator(Context context, List<String> selects, short pageSize, List<String> orderBy)
		throws MatrixException
	{
		List<Node> found = new ArrayList<>();
		for (Node node : Database.all('B'))
			if (Database.matchesTypePattern(node.type, type) && Select.wildcardMatch(name, node.name)
				&& Select.wildcardMatch(revision, node.revision) && Select.wildcardMatch(owner, node.owner)
				&& Select.where(node, where))
				found.add(node);
		Comparator<Node> order = (a, b) -> 0;
		for (String key : orderBy)
		{
			String field = key.substring(1);
			Comparator<Node> byField = (a, b) -> compareKeys(sortKey(a, field), sortKey(b, field));
			order = order.thenComparing(key.startsWith("-") ? byField.reversed() : byField);
		}
		found.sort(order);
		List<BusinessObjectWithSelect> rows = new ArrayList<>();
		for (Node node : found)
		{
			if (limit > 0 && rows.size() >= limit)
				break;
			rows.add(new BusinessObjectWithSelect(Select.row(node, selects)));
		}
		return new QueryIterator(rows);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareKeys(Comparable a, Comparable b)
	{
		return a.compareTo(b);
	}

	private static Comparable<?> sortKey(Node node, String field)
	{
		switch (field)
		{
		case "modified":
			return node.modified;
		case "originated":
			return node.originated;
		case "majororder":
			return node.majororder;
		case "minororder":
			return node.minororder;
		default:
			return node.attribute(field);
		}
	}
}
