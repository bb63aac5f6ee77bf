// Stand-in for the maker's native server client: a row the client reads out of the server's answer.
package com.fenmeto.jni;

public class vsapiZone {
	public int id;
	public int uContentID;
	public String sName;
	public String sAbName;
	public String sAddress;
	public String sLabel;
	public String sIcon;
	public String sImage;
	/** Prices in yuan x 100, -1 when there is none. */
	public int iListPrice;
	public int iPrice;
	/** Degrees x 3600000. */
	public long longitude;
	public long latitude;
}
