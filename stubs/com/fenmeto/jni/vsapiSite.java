// Stand-in for the maker's native server client: a row the client reads out of the server's answer.
package com.fenmeto.jni;

public class vsapiSite {
	public int id;
	public int uContentID;
	public String sName;
	public String sDescription;
	public String sImage;
	/** Degrees x 3600000. */
	public long longitude;
	public long latitude;
}
