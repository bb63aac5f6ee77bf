package com.fenmeto.util;

import java.security.MessageDigest;

public class Misc
{
	/**
	 * The digest of the text's UTF-8 bytes by the algorithm named (e.g. "MD5"), as lower-case
	 * hex; null when the algorithm is unknown.
	 */
	public static String encode(String text, String algorithm)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++)
			{
				sb.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
				sb.append(Character.forDigit(digest[i] & 0xf, 16));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
