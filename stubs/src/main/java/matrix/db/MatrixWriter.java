// Stand-in for the PLM server's program output API: a Writer on standard output.
package matrix.db;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

public class MatrixWriter extends Writer
{
	private final PrintStream out = System.out;

	public MatrixWriter(Context context)
	{
	}

	@Override
	public void write(char[] buffer, int offset, int length) throws IOException
	{
		out.print(new String(buffer, offset, length));
	}

	@Override
	public void flush()
	{
		out.flush();
	}

	/** Flushes; standard output stays open. */
	@Override
	public void close()
	{
		flush();
	}
}
