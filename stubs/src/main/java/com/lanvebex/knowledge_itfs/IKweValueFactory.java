// Stand-in for the PLM server's knowledge values API: a value holds its string.
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweValueFactory
{
	Object createString(Context context, String value);
}
