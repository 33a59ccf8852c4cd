// Stand-in for the PLM server's error API: the exception its calls throw.
package matrix.db;

public class MatrixException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MatrixException(String message)
	{
		super(message);
	}
}
