// Stand-in for the maker's native server client: a row the client reads out of the server's answer.
package com.fenmeto.jni;

public class vsapiTwitter {
	/** The bound microblog's type: 1 Tencent, 2 Sina. */
	public int iTwitterID;
}
