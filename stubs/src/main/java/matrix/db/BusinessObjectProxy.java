// Stand-in for the PLM server's file-server API: a file of a format of a business object.
package matrix.db;

public class BusinessObjectProxy
{
	private final String objectId;
	private final String format;
	private final String path;

	public BusinessObjectProxy(String objectId, String format, String path)
	{
		this.objectId = objectId;
		this.format = format;
		this.path = path;
	}

	public BusinessObjectProxy(String objectId, String format, String path, boolean unused1, boolean unused2)
	{
		this(objectId, format, path);
	}

	public String getObjectId()
	{
		return objectId;
	}

	public String getFormat()
	{
		return format;
	}

	/** The last part of the path: the file's name. */
	public String getFileName()
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
