// Stand-in for the PLM server's API: the selected values of one business object.
package matrix.db;

import java.util.List;
import java.util.Map;

public class BusinessObjectWithSelect
{
	private final Map<String, List<String>> values;

	BusinessObjectWithSelect(Map<String, List<String>> values)
	{
		this.values = values;
	}

	/** The first value of the select, or "" where there is none. */
	public String getSelectData(String select)
	{
		List<String> list = values.get(select);
		return list == null || list.isEmpty() ? "" : list.get(0);
	}
}
