// Stand-in for the PLM server's API: the rows of an expansion.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class ExpansionIterator
{
	private final Iterator<RelationshipWithSelect> rows;

	ExpansionIterator(List<RelationshipWithSelect> rows)
	{
		this.rows = rows.iterator();
	}

	public boolean hasNext()
	{
		return rows.hasNext();
	}

	public RelationshipWithSelect next() throws MatrixException
	{
		return rows.next();
	}

	public void close() throws MatrixException
	{
	}
}
