package com.lanvebex.smasds.common;

import java.util.Comparator;

/**
 * Compares file names after normalizing forward-slashes and backward-slashes,
 * accepting both upper-case and lower-case characters as identical.
 */
public final class FileNameComparator implements Comparator<String>
{
	@Override
	public int compare(String name1, String name2)
	{
		// NOTE: The length of both strings may differ.
		final int length1 = name1.length();
		final int length2 = name2.length();
		final int minimum = Math.min(length1, length2);
		for (int index = 0; index < minimum; ++index)
		{
			char c1 = name1.charAt(index);
			char c2 = name2.charAt(index);

			// Both upper-case and lower-case characters are accepted as identical.
			if (c1 != c2)
			{
				c1 = Character.toUpperCase(c1);
				c2 = Character.toUpperCase(c2);

				// Forward-slashes and backward-slashes are accepted as identical.
				if (c1 != c2)
				{
					// Both separators map to 0, so they are equal to each other and sort before
					// any other character; e.g. "a/b" sorts before "a-b".
					if ((c1 == '/') || (c1 == '\\'))
						c1 = 0;
					if ((c2 == '/') || (c2 == '\\'))
						c2 = 0;
					if (c1 != c2)
						return c1 - c2;
				}
			}
		}
		// When one name is a prefix of the other, the shorter one sorts first.
		return length1 - length2;
	}
}
