// Stand-in for the PLM server's command shell (MQL) API: reads one command a line from standard input.
// "execute program NAME -method METHOD ARG..." calls NAME_mxJPO.METHOD(context, args); any other
// line goes to the MQL stand-in and its output is printed. Errors are printed and the shell goes on.
package shell;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;

public final class MqlShell
{
	private MqlShell()
	{
	}

	public static void main(String[] args) throws Exception
	{
		Context context = new Context();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;)
		{
			if (line.trim().isEmpty())
				continue;
			try
			{
				String output = run(context, line);
				if (!output.isEmpty())
					System.out.println(output);
			}
			catch (Exception error)
			{
				Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
				System.out.println("Error: " + cause);
			}
			System.out.flush();
		}
	}

	static String run(Context context, String line) throws Exception
	{
		List<String> words = MQLCommand.split(line);
		if (words.size() >= 5 && words.get(0).equals("execute") && words.get(1).equals("program")
			&& words.get(3).equals("-method"))
		{
			String[] programArgs = words.subList(5, words.size()).toArray(new String[0]);
			Class.forName(words.get(2) + "_mxJPO").getMethod(words.get(4), Context.class, String[].class)
				.invoke(null, context, programArgs);
			return "";
		}
		return MQLCommand.exec(context, line, false, false);
	}
}
