// Stand-in for the maker's native server client: a row the client reads out of the server's answer.
package com.fenmeto.jni;

public class vsapiColumn {
	public int id;
	public String sName;
	public boolean bFeed;
}
