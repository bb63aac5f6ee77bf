// Stand-in for the maker's native server client: a row the client reads out of the server's answer.
package com.fenmeto.jni;

public class vsapiFile {
	public int id;
	public String sURL;
}
