// Stand-in for the PLM server's file-server API: a ticket and the URL it is used at.
package matrix.db;

public class TicketWrapper
{
	private final String exportString;
	private final String actionURL;

	public TicketWrapper(String exportString, String actionURL)
	{
		this.exportString = exportString;
		this.actionURL = actionURL;
	}

	public String getExportString()
	{
		return exportString;
	}

	/** The file server's URL, or null. */
	public String getActionURL()
	{
		return actionURL;
	}
}
