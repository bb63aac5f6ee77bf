/*
 * Full-screen image viewer that shows the picture named by the intent's image extra, with rotate,
 * zoom, save and back controls. onCreate takes the drawable from AsyncImageLoader's cache when it
 * is still held; otherwise it loads it asynchronously while a loading toast shows. Button presses
 * and image gestures arrive through onTouch and are handed to an Imagedeal instance. The header,
 * title and button bar hide 3000 ms after the screen opens and reappear on a touch of the loaded
 * image, each time scheduling another hide.
 */
package net.torverex.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;

import net.torverex.android.util.AsyncImageLoader;
import net.torverex.android.util.ImageFileHelper;

public class ImageViewerActivity extends BaseActivity implements View.OnTouchListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_viewer);
		Intent it = getIntent();
		context = this;
		
		img = (ImageView) findViewById(R.id.img);
		img.setOnTouchListener(this);
		
		headLayout = (RelativeLayout) findViewById(R.id.lay_head);
		buttonLayout = (LinearLayout) findViewById(R.id.lay_btn);
		
		name = (TextView) findViewById(R.id.spot_text);
		name.setText(it.getStringExtra("text"));		
		back = (ImageButton) findViewById(R.id.leftIcon);
		btn_right = (ImageButton) findViewById(R.id.rightIcon);
		
		right = (Button) findViewById(R.id.trun_right);
		left = (Button) findViewById(R.id.trun_left);
		save = (Button) findViewById(R.id.photo_down);
		zoomin = (Button) findViewById(R.id.photo_zoomin);
		zoomout = (Button) findViewById(R.id.photo_zoomout);
		
		zoomout.setOnTouchListener(this);
		zoomin.setOnTouchListener(this);
		right.setOnTouchListener(this);
		left.setOnTouchListener(this);
		save.setOnTouchListener(this);
		back.setOnTouchListener(this);
		btn_right.setVisibility(View.GONE);
		
		toast = Toast.makeText(this, "图片正在载入中", Toast.LENGTH_SHORT);
		
		imgUrl = getIntent().getStringExtra("image");
		if (!TextUtils.isEmpty(imgUrl)) 
		{
			// The cache entry is a reference that may already be cleared, so both the key and the
			// referent are checked before reuse; a cleared entry falls through to a fresh load.
			if(AsyncImageLoader.imageCache.containsKey(imgUrl) && AsyncImageLoader.imageCache.get(imgUrl).get()!=null)
			{								
				Drawable drawable = AsyncImageLoader.imageCache.get(imgUrl).get();
				img.setImageDrawable(drawable);
			}
			else 
			{
				toast.show();
				new AsyncImageLoader(this).loadDrawable(imgUrl,"460",new AsyncImageLoader.ImageCallback() {
					
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl,
							String id) {
						img.setImageDrawable(imageDrawable);
						// A null drawable leaves the loading toast up and skips centering, so
						// onTouch keeps treating the image as not loaded.
						if (imageDrawable !=null) 
						{
							
							toast.cancel();
							deal = Imagedeal.getdeal();
							deal.center(true, true, false, img);
						}
					}

					@Override
					public void bmpLoaded(Bitmap bmp) {
						
					}
				},false);
			}
			
		}
		else Toast.makeText(this, "获取图片异常", Toast.LENGTH_SHORT).show();;
		// First auto-hide of the controls, which start visible with isShow true.
		handler.sendEmptyMessageDelayed(0, 3000);
	 }

	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Clearing isShow lets the next touch on the image bring the controls back through
			// show().
			isShow = false;
			headLayout.setVisibility(View.GONE);
			name.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
			
		}
	};
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if (deal == null) {
			deal = Imagedeal.getdeal();
		}
		// Until a drawable exists, any press but back only re-shows the loading toast and consumes
		// the event.
		if (img.getDrawable() == null && v.getId() != R.id.leftIcon && event.getAction() == MotionEvent.ACTION_DOWN ) 
		{
			if (toast!=null) toast.cancel();
			toast.show();
			return true;
		}
		// Buttons act on ACTION_DOWN only. turn codes as wired here: 1 left, 0 right, 2 zoom in, 3
		// zoom out.
		if ((img.getDrawable() != null || v.getId() == R.id.leftIcon) && v.getId() != R.id.img && event.getAction() == MotionEvent.ACTION_DOWN ) 
		{
			int id = v.getId();
			if (id == R.id.trun_left) {
				deal.turn(1, img, context,false);		
				}
			if(id == R.id.trun_right){
				deal.turn(0, img, context,false);
				}
			if (id == R.id.photo_down) {
				save();
			}
			if (id == R.id.photo_zoomin) {
				deal.turn(2, img, context,false);
			}
			if (id == R.id.photo_zoomout) {
				deal.turn(3, img, context,false);
			}
			if (id == R.id.leftIcon) {
				finish();
			}
			
		}
		else if (img.getDrawable() != null && v.getId() == R.id.img) {
			
			// Gestures on the loaded image go to deal; the controls are re-shown only when hidden,
			// so repeated touches while they are visible queue no extra hides.
			deal.set(v, event);
			if (!isShow) 
			{
				isShow = true;
				show();
			}
		}
		// Every touch is consumed, including ACTION_MOVE and ACTION_UP on the buttons, which are
		// otherwise ignored.
		return true;
	}

	public void save() {
		
		if (imgUrl != null) 
		{
			ProgressDialog progress = new ProgressDialog(ImageViewerActivity.this);
			progress.setMessage("正在保存图片,请稍后");
			progress.show();

			String file ="";
			String name = "";
			
			String fileName = net.torverex.android.util.ImageFileHelper.getFilename(imgUrl);
			try {
				// Inserts the file from ImageFileHelper.getFilename into the media store, titled
				// with the MD5 hex of the URL and described by its suffix. The returned content
				// URI string picks the success message, and a null result, including after
				// FileNotFoundException, gives the failure text.
				file = android.provider.MediaStore.Images.Media.insertImage(getContentResolver(),fileName, net.torverex.android.util.MD5.hex(imgUrl),ImageFileHelper.suffix(imgUrl));				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				file = null;
			}
			if (file != null) {
				name = "下载成功，图片已下载保存为"
						+ net.torverex.android.util.ImageFileHelper.uriToRealPath(Uri.parse(file), this);

			} else {
				name = "下载失败";
			}
			
			setToast(name);
			// The progress dialog is shown and dismissed within this one call on the UI thread.
			progress.dismiss();
		}
		else {
			setToast("网络不给力，请检查网络");
		}
	}

	/**
	 * Reuses the existing toast by replacing its text, so a new message takes the place of the
	 * loading one; a fresh centered toast is made when none exists.
	 */
	public void setToast(String s) {
		if (toast == null) {
			toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toast.setText(s);
		}
		toast.show();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	public void show(){
		headLayout.setVisibility(View.VISIBLE);
		name.setVisibility(View.VISIBLE);
		buttonLayout.setVisibility(View.VISIBLE);
		handler.sendEmptyMessageDelayed(0, 3000);
	}
	private Toast toast;
	private String imgUrl;
	private Context context;
	private Imagedeal deal;
	
	private ImageView img;
	private RelativeLayout headLayout;
	private LinearLayout buttonLayout;
	private TextView name;

	private ImageButton back,btn_right;
	private Button right, left, save, zoomin, zoomout; 
	private boolean isShow = true;

	@Override
	public void onStop() {
		if (deal !=null) 
		{
			// Lets the Imagedeal instance stop its work when the screen leaves view; deal is still
			// null if no image loaded and nothing was touched.
			deal.stop();
		}
		super.onStop();
	}
	
	
	

}
