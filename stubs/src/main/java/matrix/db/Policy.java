// Stand-in for the PLM server's API: a policy; every policy's revisions start at "A".
package matrix.db;

public class Policy
{
	private final String name;

	public Policy(String name)
	{
		this.name = name;
	}

	/** The revision at the given position of the sequence (0 is the first). */
	public String getRevisionString(Context context, int major, int minor)
	{
		return String.valueOf((char) ('A' + major));
	}
}
