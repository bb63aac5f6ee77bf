/*
 * Caches images as files under vsapi.sHomeDir + "/cache/images/", each named by MD5.hex of a key
 * plus the key's extension, and decodes them back into Bitmaps with a sample divisor derived from
 * file length. The URL loaders fetch an image, write it through save or downloadImageToFile, then
 * decode the file scaled; md creates the directory those writes need. The static hasSdcard flag
 * decides whether the file cache is used at all.
 */
package net.torverex.android.util;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.fenmeto.jni.vsapi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * 图片处理类
 * 
 */
public class ImageFileHelper {
	
	private static final String TAG = "ImageFileHelper";
	
	public static final String EXT = ".png";
	/**
	 * Captured once in the static block below; mounting or removing storage later does not change
	 * it.
	 */
	private static boolean hasSdcard;
		
	static
	{
        String state = Environment.getExternalStorageState();  
        hasSdcard = Environment.MEDIA_MOUNTED.equals(state);  
	}	
	
    //保存图片  
    public static void save(Bitmap img,String filename)
    {    	
    	// Writes img as PNG to the cache path for filename; an I/O failure is only printed, and a
    	// file left zero bytes long is deleted so exists does not report an empty entry.
    	FileOutputStream fout = null;
    	
    	try {
    		File f = new File(getFilename(filename));
	    	f.createNewFile();
	    	fout = new FileOutputStream(f);
    		
    		img.compress(Bitmap.CompressFormat.PNG, 100, fout);//保存图片  
    		fout.flush(); 
    		
    		if (f.length() == 0)
    			f.delete();
    		
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	finally{
    		try {
    			if (fout != null)
    				fout.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
  	
    }

    //读取图片
    public static Bitmap read(String filename, long maxSize)
    {    	
    	// A name starting with "/" is used as an absolute path; any other name is mapped to its
    	// cache path, so it must contain a dot for suffix.
    	String fn = filename;
    	if (!filename.startsWith("/"))
    		fn = getFilename(filename);
    	
    	Bitmap bmp = null;
    	long size = (new File(fn)).length();
    	// maxSize 0 decodes at full resolution; otherwise file bytes per maxSize become the sample
    	// divisor, e.g. 900 bytes with maxSize 300 gives 3, and a missing file has length 0,
    	// giving 0, which the clamp raises to 1.
    	if (maxSize == 0)
    		bmp = BitmapFactory.decodeFile(fn);
    	else
    	{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true; // Tell to gc that whether it needs free
			
			int d = (int)Math.ceil((double)size /(double)maxSize);	//大小除到小于maxSize，看需要除几
			d = d > 1 ? d : 1 ;
								
			options.inSampleSize = d;		
			
	    	try {
	    		bmp = BitmapFactory.decodeFile(fn, options);
	    	}
	    	catch (Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
    	}
    	
    	return bmp;
    }
    
    /**
     * Fetches url only if checkUrl accepts its extension, and with storage present saves it under
     * digest and rereads the cache file at maxSize 300, so the returned Bitmap is downsampled; any
     * exception yields null.
     */
    public static Bitmap loadImageFromUrl(String url, String digest)
    { 
    	Log.d(TAG, "loading image url:"+url);
    	
    	if (!checkUrl(url))
    		return null;
    	
    	Bitmap bmp = null;
		try		
		{
			URL m = new URL(url);
			InputStream i = m.openStream();
			
			bmp = BitmapFactory.decodeStream(i);
			
			if (ImageFileHelper.hasSdcard())
				ImageFileHelper.save(bmp, digest);
			
			i.close();
			
			if (ImageFileHelper.hasSdcard())
				bmp = ImageFileHelper.read(digest, 300);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			bmp = null;
		}

		return bmp;
    }
    
    /**
     * Without storage this falls back to the two-argument loader; otherwise it downloads the raw
     * bytes to the cache file for digest and decodes that file.
     */
    public static Bitmap loadImageFromUrl(String url, String digest, long maxSize)
    {   	
    	if (!hasSdcard()) 
    		return loadImageFromUrl(url, digest);    	
    	
    	long size;
    	Bitmap bmp = null;
		try		
		{
			if (hasSdcard())
			{
				String filename = getFilename(digest);
				size = downloadImageToFile(url, digest);
				// Below maxSize the file decodes in full; else the divisor is ceil(size /
				// maxSize), e.g. 2,500,000 bytes with maxSize 1,000,000 gives 3. A failed download
				// returns 0, so it takes the first branch.
				if (size < maxSize)
					bmp = BitmapFactory.decodeFile(filename);
				else
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true; // Tell to gc that whether it needs free
					
					int d = (int)Math.ceil((double)size /(double)maxSize);	//大小除到小于maxSize，看需要除几
					d = d > 1 ? d : 1 ;
										
					options.inSampleSize = d;		
					
					bmp = BitmapFactory.decodeFile(filename, options);
				}
			}
			else
			{
				URL m = new URL(url);
				InputStream i = m.openStream();			
				bmp = BitmapFactory.decodeStream(i);
				i.close();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, e.getMessage());
		}
		return bmp;
    }

    /**
     * Downloads one image into the cache file.
     * 
     * @param url
     * @param digest
     * @return number of bytes written, 0 on error
     */
    public static long downloadImageToFile(String url, String digest)
    {
    	InputStream input = null;
    	OutputStream output = null;    	
    	
		String filename = getFilename(digest);
    	
    	try
    	{
    		URL u = new URL(url);
    		// This first connection is used only to read and log the content length; the bytes
    		// come from a second stream opened below.
    		URLConnection conn = u.openConnection(); 
    		conn.connect();
    		int lengthOfFile = conn.getContentLength();
    	    Log.d(TAG, "Lenght of file: " + lengthOfFile);    	    
    	    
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
    	    
    	    // The count is the bytes actually copied, so an empty body also returns 0, the same as
    	    // an error.
    	    return total;
    	}
    	catch (Exception e)
    	{
    		// A partial file is not left to be read as the image.
    		if (output != null)
    			new File(filename).delete();
    		Log.d(TAG, e.getMessage());
    	}
    	finally {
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
    
	/**
	 * 
	 * 直接复制公共区的图片到自己 的域中
	 * oldPath:原文件路径
	 * newPath:新文件路径
	 *  fileName:保存后的文件名
	 */
	public static void copyFile(String oldPath, String newPath, String fileName) {
		InputStream inStream;
		FileOutputStream outputStream;
		byte[] buffer;
		int length;
		try {
			File oldfile = new File(oldPath);
			// The extension is taken before the existence check, so an oldPath without a dot
			// throws and is caught below, copying nothing.
			String st = suffix(oldPath);
			if (oldfile.exists()) { // 文件存在时

				inStream = new FileInputStream(oldPath); // 读入原文件

				File newFilePath = new File(newPath);
				// 判断文件夹是否存在
				if (!newFilePath.isDirectory()) {
					Log.w("js671", "文件夹不存在创建文件夹");
					// mkdir creates only the last path level, so newPath's parent must already
					// exist.
					newFilePath.mkdir();
				}
				// The copy is named fileName plus oldPath's extension, e.g. "/a/b.jpg" with "x"
				// becomes newPath + "/x.jpg".
				outputStream = new FileOutputStream(newPath + "/" + fileName
						+ st);
				buffer = new byte[1024];
				while ((length = inStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
				}
				Log.e("js671", "复制文件成功");
				outputStream.flush();
				outputStream.close();
				inStream.close();
			

			}else{
				Log.e("TAG","NULL");
			}
		} catch (Exception e) {
			Log.e("js671", "error=" + e.getMessage());
			e.printStackTrace();

		}
	}
    
	
	public static boolean exists(String filename)
	{
    	File f;
    	if (filename.startsWith("/"))
    		f = new File(filename);
    	else
    		f = new File(getFilename(filename));
    		
    	return f.exists();
	}

	public static boolean hasSdcard() {
		return hasSdcard;
	}
	
	/**
	 * Accepts a non-blank string whose lowercased form ends in one of five image extensions;
	 * "A.JPG" passes, while "a.png?x=1" fails because the query follows the extension.
	 */
	public static boolean checkUrl(String filename)
	{
		if (filename == null || filename.trim().length() == 0)			
			return false;
		
		filename = filename.toLowerCase();
		if (filename.endsWith(".png") || filename.endsWith(".jpg") 
				|| filename.endsWith(".jpeg") || filename.endsWith(".bmp") 
				|| filename.endsWith(".gif"))			
			 return true;
			
		return false;
		
	}
	
	public static String getFilename(String prefix)
	{
		return vsapi.sHomeDir + "/cache/images/" + MD5.hex(prefix) + suffix(prefix);
	}
	
	/**
	 * Returns true if the cache directory already exists or mkdirs creates it with any missing
	 * parents.
	 */
	public static boolean md()
	{
		File f = new File(vsapi.sHomeDir + "/cache/images/");
		
		if (f.exists())
			return true;	
					
		return f.mkdirs();		
	}
	
	/**
	 * 通过网络连接得到图片
	 * 
	 * @param uri
	 */
	public static Drawable GetDrawableByUrl(String uri) {
		Drawable drawable = null;

		InputStream is;
		try {
			is = GetImageByUrl(uri);
			drawable = Drawable.createFromStream(is, "src");
			if (is != null)
				is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return drawable;

	}
	
	public static Bitmap GetBitmapByUrl(String uri){
		Bitmap mypic = null;
		InputStream is;
		try {
			is = GetImageByUrl(uri);
			mypic = BitmapFactory.decodeStream(is);
			if (is != null)
				is.close();
		
		} catch (MalformedURLException e) {
			Log.e("TAGg", e.getMessage());
		} catch (IOException e) {
			Log.e("TAG", e.getMessage());
			
		}
		return mypic;
	}
	
	/**
	 * A malformed uri throws, but an I/O failure while connecting or reading content is swallowed
	 * and null is returned; callers close the stream.
	 */
	public static InputStream GetImageByUrl(String uri)
			throws MalformedURLException {

		InputStream is = null;

		URL url = new URL(uri);
		try {
			URLConnection conn;
			conn = url.openConnection();
			conn.connect();
			is = (InputStream) url.getContent();

		} catch (IOException e) {

		}
		return is;

	}
	
	public static String  uriToRealPath(Uri uri,Activity act){
		String[] proj = {MediaStore.Images.Media.DATA};//获取当前文件的路径
		Cursor cursor = act.managedQuery(uri, proj, null, null, null);	
		// Takes the DATA column of the first row, so the uri must resolve to at least one row.
		cursor.moveToFirst();
		// 获取到文件的路径
		String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		return path;
	}
	
	/**
	 * Returns from the last dot to the end, e.g. "a.tar.gz" gives ".gz"; with no dot lastIndexOf
	 * is -1 and substring throws.
	 */
	public static String suffix(String filename){
		int index=filename.lastIndexOf('.');
		return filename.substring(index, filename.length());
	}

	
}
