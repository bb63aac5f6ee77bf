// Stand-in for the maker's native server client: a row the client reads out of the server's answer.
package com.fenmeto.jni;

public class vsapiPoi {
	public int id;
	public String sName;
	/** The POI's type ids, comma separated. */
	public String sTypeIDs;
	/** Degrees. */
	public double latitude;
	public double longitude;
}
