/*
 * Shows the picture whose path arrives in the "uri" extra, copies it into the vsapi cache under an
 * MD5-derived name, reloads it through AsyncImageLoader and applies a fixed series of Imagedeal
 * turns to the ImageView. The left and right buttons apply further turns. The right title icon
 * starts UpdateProgress, which uploads a file through vsapi.uploadFile off the UI thread and
 * reports the outcome with a toast. The bitmap handed to the loader callback is kept in map, so
 * finish() can clear the view, recycle that bitmap and stop the shared Imagedeal.
 */
package net.torverex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import net.torverex.android.util.AsyncImageLoader;
import net.torverex.android.util.ImageFileHelper;
import net.torverex.android.util.MD5;

/**
 * Shows the picture passed in the "uri" extra, lets the user apply deal.turn operations to it, and
 * uploads it through vsapi.uploadFile for the item given by the "id" extra.
 */
public class PicUploadActivity extends BaseActivity implements View.OnClickListener {

	private TextView TextView_title;
	private ImageButton leftBtn; // 返回
	private ImageButton rightBtn; // 确定
	private ImageView imageView;
	private Button bt1;
	private Button bt2;
	private EditText name;
	private String uri;
	private int zoneId;
	private String suffix;
	private Imagedeal deal;
	private Bitmap map;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picupload);
		imageView = (ImageView) findViewById(R.id.pic);
		name = (EditText) findViewById(R.id.name);
		uri = getIntent().getStringExtra("uri");
		// suffix is appended to the cache key and to the upload name used later.
		suffix = ImageFileHelper.suffix(uri);
		zoneId=getIntent().getIntExtra("id", -1);
		if (uri != null) {
			Drawable d_uri = BitmapDrawable.createFromPath(uri);
			imageView.setImageDrawable(d_uri);
			// onClick and finish fetch deal again when it is null, so they still work when no uri
			// was passed and this line never ran.
			deal = Imagedeal.getdeal();
			if (uri.equals(""))
				this.finish();
			// Every picture with the same suffix shares the key "temp"+suffix, so the next line
			// drops any drawable already cached under that key before it is loaded again.
			ImageFileHelper.copyFile(uri, vsapi.sHomeDir+"/cache/images",
					MD5.hex("temp"+suffix));
			AsyncImageLoader.imageCache.remove("temp"+suffix);
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this);
			asyncImageLoader.loadDrawable("temp"+suffix,suffix,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl, String id) {
							imageView.setImageDrawable(imageDrawable);
							// A null drawable leaves the view empty, and the turns are skipped
							// because there is nothing to turn.
							if (imageDrawable == null)
								return;
							deal.turn(2, imageView, PicUploadActivity.this,true);
							deal.turn(4, imageView, PicUploadActivity.this,true);
							// Four turn(0) calls follow the turn(2) and turn(4) calls above.
							for(int i=0;i<4;i++)
								deal.turn(0, imageView, PicUploadActivity.this,true);
						}
						public void bmpLoaded(Bitmap bmp) {
							// map is kept only so finish() can recycle it.
							map=bmp;
						}
					},true);
		}
		TextView_title = (TextView) findViewById(R.id.TextView_title);
		TextView_title.setText("上传照片");
		leftBtn = (ImageButton) findViewById(R.id.leftIcon);
		leftBtn.setOnClickListener(this);
		rightBtn = (ImageButton) findViewById(R.id.rightIcon);
		rightBtn.setBackgroundResource(R.drawable.btn_hand);
		bt1 = (Button) findViewById(R.id.left);
		bt2 = (Button) findViewById(R.id.right);
		bt1.setOnClickListener(this);
		bt2.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (deal == null)
			deal = Imagedeal.getdeal();
		int id = v.getId();
		// The checks are not chained with else, but the view ids differ, so at most one branch
		// runs per click.
		if (id == R.id.leftIcon) {
			finish();
		}
		if (id == R.id.rightIcon) {
			UpdateProgress update = new UpdateProgress();
			// The Activity argument is passed to the task, but doInBackground never reads it.
			update.execute(this);
		}
		if (id == R.id.right) {
			deal.turn(0, imageView, this,true);
		}
		if (id == R.id.left) {
			deal.turn(1, imageView, this,true);
		}
	}
	@Override
	public void finish() {
		super.finish();
		// The view is cleared before map is recycled, so the ImageView does not keep drawing the
		// recycled bitmap.
		imageView.setImageDrawable(null);
		if(map !=null)
			map.recycle();
		if (deal == null)
			deal = Imagedeal.getdeal();
		deal.stop();
	}
	private class UpdateProgress extends AsyncTask<Activity, Integer, Integer> {
		ProgressDialog frmProgress;
		public UpdateProgress() {
			frmProgress = new ProgressDialog(PicUploadActivity.this);
		}
		protected void onPreExecute() {
			Log.e("TAG1", vsapi.sHomeDir+"+"+zoneId);
			frmProgress.setMessage("正在提交景点资料，请稍候");
			frmProgress.show();
		}
		@Override
		protected Integer doInBackground(Activity... act) {
			int liRet;
			// With a name entered, the file is copied into the cache directory under that name and
			// the upload uses the path built from the name plus suffix.
			if (!name.getText().toString().equals("")) {
				ImageFileHelper.copyFile(uri, vsapi.sHomeDir+"/cache/images/", name.getText().toString());
				String fileFullPath = vsapi.sHomeDir+"/cache/images/"+name.getText().toString()+suffix;
				liRet = vsapi.uploadFile(0, zoneId,
						name.getText().toString()+suffix, fileFullPath);
			} else{
				// With no name, the original file is uploaded under its last path segment; for
				// example, "/sdcard/DCIM/a.jpg" gives "a.jpg".
				String[] parts = uri.split("/");// 从截取字符串中获取最后的文件名
				int length = parts.length;
				String file_name = parts[length - 1];
				liRet = vsapi.uploadFile(0, zoneId,
						file_name, uri);
			}
			Log.e("TAG", "liRet" + liRet+"+"+zoneId);
			return liRet;
		}
		@Override
		protected void onPostExecute(Integer result) {
			frmProgress.dismiss();
			// The upload counts as successful only when uploadFile returns zoneId; any other value
			// shows the retry toast and keeps the activity open.
			if (result == zoneId) {
				Toast.makeText(PicUploadActivity.this,
							"上传成功！感谢分享！",
							Toast.LENGTH_LONG).show();
				PicUploadActivity.this.finish();
			} else {
				Toast.makeText(PicUploadActivity.this,
						"可能网络太差，再试一次吧!", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
