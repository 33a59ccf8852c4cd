// Stand-in for the PLM server's session API: a user, project, organization and locale (from
// settings), context attributes, and transactions that draw a stamp and undo on abort.
package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.matrixone.apps.domain.util.PropertyUtil;

public class Context
{
	private String user;
	private final Deque<String> users = new ArrayDeque<>();
	private final String project = setting("PLM_PROJECT", "Default");
	private final String organization = setting("PLM_ORGANIZATION", "Default");
	private final Map<String, Object> attributes = new HashMap<>();
	private Map<String, Database.Node> snapshot;
	private String stamp;

	/** A context for the user named by the PLM_USER setting, else "creator". */
	public Context()
	{
		this(setting("PLM_USER", "creator"));
	}

	public Context(String user)
	{
		this.user = user;
	}

	private static String setting(String name, String fallback)
	{
		String value = PropertyUtil.getEnvironmentProperty(null, name);
		return value == null || value.isEmpty() ? fallback : value;
	}

	public synchronized void start(boolean update)
	{
		if (snapshot == null)
			snapshot = Database.snapshot();
		stamp = matrix.util.UUID.getNewUUIDHEXString();
	}

	public synchronized void commit()
	{
		snapshot = null;
	}

	public synchronized void abort()
	{
		if (snapshot != null)
			Database.restore(snapshot);
		snapshot = null;
	}

	public synchronized boolean isTransactionActive()
	{
		return snapshot != null;
	}

	public void close()
	{
		abort();
	}

	public String getUser()
	{
		return user;
	}

	/** Used by ContextUtil.pushContext/popContext. */
	public void pushUser(String other)
	{
		users.push(user);
		user = other;
	}

	public void popUser()
	{
		user = users.pop();
	}

	public String getProject()
	{
		return project;
	}

	public String getOrganization()
	{
		return organization;
	}

	public Locale getLocale()
	{
		return Locale.US;
	}

	public void setApplication(String application)
	{
		attributes.put("application", application);
	}

	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	/** The stamp of the open transaction. */
	public String getCEStamp()
	{
		return stamp;
	}

	/** The stamp a change gets: the transaction's, or a new one outside a transaction. */
	synchronized String changeStamp()
	{
		return isTransactionActive() ? stamp : matrix.util.UUID.getNewUUIDHEXString();
	}
}
