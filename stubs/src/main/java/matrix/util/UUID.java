// Stand-in for the PLM server's utility API: new identifiers as 32 upper-case hex digits.
package matrix.util;

public final class UUID
{
	private UUID()
	{
	}

	public static String getNewUUIDHEXString()
	{
		return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
