package net.torverex.android.util;

import com.fenmeto.util.Misc;

public class MD5
{
	/**
	 * MD5 of the text as 32 lower-case hex digits.
	 */
	public static String hex(String text)
	{
		return Misc.encode(text, "MD5");
	}
}
