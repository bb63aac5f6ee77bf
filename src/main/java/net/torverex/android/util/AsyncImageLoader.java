/*
 * Loads images off the main thread and hands them back through ImageCallback on the thread that
 * called loadDrawable. A process-wide map keeps soft references to drawables by URL. A cache hit
 * answers at once; a miss starts a thread that calls loadImageFromUrl, caches the result and posts
 * it back. loadImageFromUrl goes through ImageFileHelper, reading a stored copy or fetching,
 * depending on whether the SD card is usable.
 */
package net.torverex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载图片
 */
public class AsyncImageLoader
{
	private static final int MAX_SIZE = 128*1024;
	private static final int MAX_SIZE1 = 512*1024;

	public static Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	
	public AsyncImageLoader(Context ctx)
	{

	}
	
	public Drawable loadDrawable(final String imageUrl,final String id, final ImageCallback callback, final Boolean isMax)
	{
		// Created on the caller's thread, so that thread needs a Looper. Message what 0 carries a
		// Drawable; any other what carries a Bitmap.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.what==0){
					callback.imageLoaded((Drawable) msg.obj, imageUrl,id);
				}else{
					callback.bmpLoaded((Bitmap)msg.obj);
				}
			}
		};
		
		// A cleared reference, or one holding null, falls through to a fresh load. A hit calls
		// only imageLoaded, never bmpLoaded.
		if (imageCache.containsKey(imageUrl)) 
		{
			//从缓存中获取  
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			if (softReference.get() != null)
			{
				handler.sendMessage(handler.obtainMessage(0, softReference.get()));
				return null;
			}
		}  

		//缓存中没有图像，则从网络上取出数据，并将取出的数据缓存到内存中
		new Thread() 
		{
			public void run() 
			{
				Bitmap bmp = loadImageFromUrl(imageUrl,id,isMax);
				Drawable drawable = null;
				if(bmp!=null){
					drawable= new BitmapDrawable(bmp);
				}
				// A failed load caches a reference to null, so the next call for this URL loads
				// again.
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));	
				handler.sendMessage(handler.obtainMessage(0, drawable));
				handler.sendMessage(handler.obtainMessage(1, bmp));
			}
		}.start();
		
		// Results arrive only through the callback; the return value is always null.
		return null;
	}

	public Bitmap loadImageFromUrl(String url,String id, Boolean isMax)
	{
		try 
		{
			if(!TextUtils.isEmpty(url))
			{
				Bitmap bmp;
				// With the SD card usable, a stored copy is read with MAX_SIZE1 (512*1024) when
				// isMax is true and MAX_SIZE (128*1024) otherwise, and a download always passes
				// MAX_SIZE. A null isMax throws on unboxing, and any exception yields null.
				if(!SdCardTool.IsCanUseSdCard())
				{
					bmp = ImageFileHelper.GetBitmapByUrl(url);
					return bmp;
				}
				else
				{
					if(ImageFileHelper.exists(url)){
						if(isMax){
							bmp = ImageFileHelper.read(url,MAX_SIZE1);
						}else{
							bmp = ImageFileHelper.read(url,MAX_SIZE);
						}
					}else
						bmp=ImageFileHelper.loadImageFromUrl(url,url,MAX_SIZE);
					if(bmp!=null)
					{
						return bmp;
					}
				}
			}
		} 
		catch (Exception e) 
		{
		}
		return null;
	}

	public interface ImageCallback 
	{
		public void imageLoaded(Drawable imageDrawable,String imageUrl,String flag);
		public void bmpLoaded(Bitmap bmp);
	}
}
