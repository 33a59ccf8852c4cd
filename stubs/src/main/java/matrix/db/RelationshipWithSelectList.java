// Stand-in for the PLM server's API: a list of connections with their selected values.
package matrix.db;

import java.util.ArrayList;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect>
{
	private static final long serialVersionUID = 1L;

	public Object getElement(int index)
	{
		return get(index);
	}
}
