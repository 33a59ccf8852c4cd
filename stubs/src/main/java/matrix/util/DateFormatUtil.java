// Stand-in for the PLM server's date API: one fixed format with seconds (read back by where
// clauses) and a generic format with milliseconds (read by parseGeneric).
package matrix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import matrix.db.Context;

public final class DateFormatUtil
{
	private DateFormatUtil()
	{
	}

	private static SimpleDateFormat fixed()
	{
		return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
	}

	private static SimpleDateFormat generic()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String formatDate(Context context, Date date)
	{
		return fixed().format(date);
	}

	public static Date parseDate(String value) throws ParseException
	{
		return fixed().parse(value);
	}

	public static String formatGeneric(Date date)
	{
		return generic().format(date);
	}

	public static Date parseGeneric(String value) throws ParseException
	{
		return generic().parse(value);
	}
}
