import com.lanvebex.smasds.powerby.services.PowerByServices;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.json.Json;
import javax.json.JsonObject;

import matrix.db.Context;
import matrix.db.MatrixWriter;

/**
 * MQL entry point: executes a PowerBy service method (default "ping") with JSON parameters
 * (default "{}") and writes the JSON result or the stack trace of an error.
 */
public final class SMAPowerByServices_mxJPO
{
	public static void mxMain(Context context, String[] input) throws Exception
	{
		MatrixWriter stdout = new MatrixWriter(context);

		try
		{
			// Missing arguments fall back to "ping" with empty parameters, so a bare invocation
			// still returns a result.
			String method = (input.length >= 1) ? input[0] : "ping";
			String params = (input.length >= 2) ? input[1] : "{}";
			JsonObject result = PowerByServices.executeMethod(context, method, Json.createReader(new StringReader(params)).readObject());
			if (result != null)
				stdout.append(result.toString()).append('\n');
		}
		catch (Exception error)
		{
			// The error is written to the same output instead of being rethrown, so the caller
			// sees the stack trace as the command's result.
			StringWriter buffer = new StringWriter();
			error.printStackTrace(new PrintWriter(buffer));
			stdout.append(buffer.toString()).append('\n');
		}
		stdout.flush();
		stdout.close();
	}
}
