// Stand-in for the PLM server's API: a file checked in to a format of a business object.
package matrix.db;

public class File
{
	private final String name;
	private final String format;

	File(String name, String format)
	{
		this.name = name;
		this.format = format;
	}

	public String getName()
	{
		return name;
	}

	public String getFormat()
	{
		return format;
	}
}
