// Stand-in for the PLM server's utility API: a list of selects.
package matrix.util;

import java.util.Arrays;

public class SelectList extends StringList
{
	private static final long serialVersionUID = 1L;

	public static SelectList create(String... values)
	{
		SelectList list = new SelectList();
		list.addAll(Arrays.asList(values));
		return list;
	}
}
