// Stand-in for the maker's native server client: bytes cached by key (vsapi.getFile / saveFile).
package com.fenmeto.jni;

public class vsapiData {
	public byte[] mData;
}
