// Stand-in for the PLM server's API: a connection by id.
package matrix.db;

public class Relationship
{
	private final String id;

	public Relationship(String id)
	{
		this.id = id;
	}

	public void remove(Context context) throws MatrixException
	{
		Database.remove(Database.require(id).id);
	}

	/** Rows for the connections that exist, in the order of the ids. */
	public static RelationshipWithSelectList getSelectRelationshipData(Context context, String[] ids,
		java.util.List<String> selects, boolean useCache) throws MatrixException
	{
		RelationshipWithSelectList list = new RelationshipWithSelectList();
		for (String id : ids)
		{
			Database.Node node = Database.get(id, 'R');
			if (node != null)
				list.add(new RelationshipWithSelect(Select.row(node, selects), null));
		}
		return list;
	}
}
