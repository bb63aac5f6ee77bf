package net.torverex.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenmeto.jni.vsapi;

import java.io.File;
import java.io.FileOutputStream;

public class NetworkUtil
{
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isAvailable() && info.isConnected();
	}
	
	/**
	 * Writes a cached page to sHomeDir/html/<key>.html and returns its "file://" URL for the web
	 * view, or null when it cannot be written.
	 */
	public static String saveHtml(String html, String key)
	{
		if (vsapi.sHomeDir == null)
			return null;
		File dir = new File(vsapi.sHomeDir + "/html");
		dir.mkdirs();
		File file = new File(dir, key + ".html");
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				out.write(html.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return "file://" + file.getAbsolutePath();
	}
}
