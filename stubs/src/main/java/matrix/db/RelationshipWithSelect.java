// Stand-in for the PLM server's API: the selected values of one connection, with its target.
package matrix.db;

import java.util.List;
import java.util.Map;

public class RelationshipWithSelect extends BusinessObjectWithSelect
{
	private final BusinessObjectWithSelect target;

	RelationshipWithSelect(Map<String, List<String>> values, BusinessObjectWithSelect target)
	{
		super(values);
		this.target = target;
	}

	public BusinessObjectWithSelect getTarget()
	{
		return target;
	}
}
