/*
 * Loads images by URL with an optional file cache under vsapi.sHomeDir + "/cache/images/", where a
 * key is stored as the raw key plus ".jpg". It relies on ImageFileHelper for URL checks, the
 * storage flag, saving and reading, and that class names files by MD5.hex plus extension, so the
 * two classes name the same key differently. Downloads are copied byte for byte and then decoded
 * with a sample divisor from file size.
 */
package net.torverex.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.fenmeto.jni.vsapi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SdCardTool {
	public static final String EXT = ".jpg";
	/**
	 * 1 MiB, the byte size above which loadImageFromUrl(String) has cached files downsampled.
	 */
	private final static int MAX_SIZE = 1024 * 1024;
	private static String fullPath;// SD卡路径

	/**
	 * 检查是否可以使用SD卡
	 * */
	public static boolean IsCanUseSdCard() {
		boolean flag = false;
		try {
			flag = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 获取图片在SD卡中的完整路径
	 * 
	 * @param prefix
	 *            图片的文件名
	 * @return 图片在SD卡中的完整路径
	 */
	public static String getFilename(String prefix) {
		// Overwrites the shared fullPath field on each call.
		fullPath = vsapi.sHomeDir + "/cache/images/";
		return fullPath + prefix + EXT;
	}

	public static Bitmap loadImageFromUrl(String url, String digest, long maxSize) {
		if (!ImageFileHelper.checkUrl(url))
			return null;

		if (!ImageFileHelper.hasSdcard())
			return loadImageFromUrl(url, digest);

		long size;
		Bitmap bmp = null;
		try {
			if (ImageFileHelper.hasSdcard()) {
				String filename = getFilename(digest);
				size = downloadImageToFile(url, digest);
				// No clamp is needed here: at or above maxSize the ratio is at least 1, e.g.
				// 3,000,000 bytes over 1,048,576 gives ceil 2.86 = 3. Any exception leaves bmp
				// null with nothing logged.
				if (size < maxSize)
					bmp = BitmapFactory.decodeFile(filename);
				else {
					BitmapFactory.Options options = new BitmapFactory.Options();

					int d = (int) Math.ceil((double) size / (double) maxSize); // 大小除到小于maxSize，看需要除几

					options.inSampleSize = d;

					bmp = BitmapFactory.decodeFile(filename, options);
				}
			} else {
				URL m = new URL(url);
				InputStream i = m.openStream();
				bmp = BitmapFactory.decodeStream(i);
			}
		} catch (Exception ex) {
		}

		return bmp;
	}

	public static Bitmap loadImageFromUrl(String url, String digest) {
		if (!ImageFileHelper.checkUrl(url))
			return null;

		Bitmap bmp = null;
		try {
			URL m = new URL(url);
			InputStream i = m.openStream();

			bmp = BitmapFactory.decodeStream(i);
			i.close();

			// The decoded Bitmap is saved through ImageFileHelper, so it lands at that class's
			// MD5-named PNG path, not at this class's getFilename path.
			if (ImageFileHelper.hasSdcard())
				ImageFileHelper.save(bmp, digest);

			return bmp;
		} catch (Exception ex) {
			ex.printStackTrace();
			bmp = null;
		}

		return bmp;
	}

	/**
	 * Without storage the image is streamed straight into a Drawable; with storage the URL's
	 * MD5.hex is the cache key, read at 1 MiB if present, else downloaded through ImageFileHelper.
	 */
	protected Drawable loadImageFromUrl(String url) {
		String digest = MD5.hex(url);
		try {
			if (!ImageFileHelper.hasSdcard()) {
				InputStream i = new URL(url).openStream();
				Drawable d = Drawable.createFromStream(i, "src");
				i.close();
				return d;
			} else {
				Bitmap bmp = null;

				if (ImageFileHelper.exists(digest)) {
					bmp = ImageFileHelper.read(digest, MAX_SIZE);
				} else {
					bmp = ImageFileHelper.loadImageFromUrl(url, digest, MAX_SIZE);
				}

				if (bmp != null)
					return new BitmapDrawable(bmp);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * 
	 * 下载
	 * 
	 * @param url
	 * @param digest
	 * @return
	 */
	public static long downloadImageToFile(String url, String digest) {
		InputStream input = null;
		OutputStream output = null;
		String filename = getFilename(digest);
		try {
			URL u = new URL(url);
			URLConnection conn = u.openConnection();
			conn.connect();

			input = new BufferedInputStream(u.openStream());
			output = new FileOutputStream(filename);

			byte data[] = new byte[1024];
			long total = 0;
			int count;			

			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();

			// Returns the bytes copied; any exception returns 0 instead.
			return total;
		} catch (Exception e) {
			// A partial file is not left to be read as the image.
			if (output != null)
				new File(filename).delete();
		} finally {
			try {
				if (output != null)
					output.close();

				if (input != null)
					input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

}
