/*
 * Profile-editing screen: it shows the account's gender, nickname and portrait, and lets the user
 * rename, pick a new picture and submit. onResume re-reads the stored values from AccountUtils
 * each time the screen comes to the foreground, so a picture chosen in onActivityResult (which
 * sets uri, path and flag) is drawn on the next resume. Submitting runs ProfileProgress off the UI
 * thread: the name and gender are sent first, and the portrait file follows only when that
 * succeeds and a new picture is pending. The shared flag field decides both which image is shown
 * and how the final result code is read.
 */
package net.torverex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import net.torverex.android.util.AsyncImageLoader;
import net.torverex.android.util.ImageFileHelper;

public class UserInformation extends BaseActivity implements View.OnClickListener {

	/**
	 * Size tokens for AsyncImageLoader; of these, only FLAG_SIZE_460 is passed in this class.
	 */
	public static final String FLAG_SIZE_100 = "100";
	public static final String FLAG_SIZE_120 = "120";
	public static final String FLAG_SIZE_160 = "160";
	public static final String FLAG_SIZE_460 = "460";
	
	private RadioButton bt1, bt2, bt3;
	private ImageView photo;
	private Imagedeal imagedeal;
	private ImageButton back, hand;
	private FrameLayout update, name, quit;
	private LinearLayout al;
	private Button btn1, btn2;
	/**
	 * Stays true until onActivityResult accepts a picked image. False means uri and path point to
	 * a new local picture that has not been uploaded yet.
	 */
	private boolean flag = true;
	private EditText newname;
	private RadioGroup radio;
	private TextView title, petname;
	private Uri uri = null;
	private static String TAG = "UserInformation";
	private String tName, portrait;
	ProfileProgress profileProgress;
	ProgressDialog frmProgress; //表单收交进度条
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information);
		back = (ImageButton) findViewById(R.id.leftIcon);
		hand = (ImageButton) findViewById(R.id.rightIcon);
		title = (TextView) findViewById(R.id.TextView_title);
		update = (FrameLayout) findViewById(R.id.lay_update);
		name = (FrameLayout) findViewById(R.id.lay_name);
		quit = (FrameLayout) findViewById(R.id.lay_quit);
		al = (LinearLayout) findViewById(R.id.lay_newname);
		btn1 = (Button) findViewById(R.id.new_btn1);
		btn2 = (Button) findViewById(R.id.new_btn2);
		bt1 = (RadioButton) findViewById(R.id.man);
		bt2 = (RadioButton) findViewById(R.id.woman);
		bt3 = (RadioButton) findViewById(R.id.re);
		photo = (ImageView) findViewById(R.id.update_view);
		petname = (TextView) findViewById(R.id.name);
		newname = (EditText) findViewById(R.id.newname);
		radio = (RadioGroup) findViewById(R.id.radioGroup1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		imagedeal = Imagedeal.getdeal();
		
		title.setText("个人资料");
		btn1.setOnClickListener(UserInformation.this);
		btn2.setOnClickListener(UserInformation.this);
		bt1.setOnClickListener(UserInformation.this);
		bt2.setOnClickListener(UserInformation.this);
		bt3.setOnClickListener(UserInformation.this);
		back.setOnClickListener(UserInformation.this);
		hand.setOnClickListener(UserInformation.this);
		update.setOnClickListener(UserInformation.this);
		name.setOnClickListener(UserInformation.this);
		quit.setOnClickListener(UserInformation.this);
		
		frmProgress = new ProgressDialog(this);
		
		// Gender codes: 0 checks bt3, 1 checks bt1 (man) and 2 checks bt2 (woman). hand() maps the
		// radio ids back to the same codes. Any other value leaves the buttons as they were.
		switch(AccountUtils.getGender()){
			case 0:
				bt3.setChecked(true);
				break;
			case 1:
				bt1.setChecked(true);
				break;
			case 2:
				bt2.setChecked(true);
				break;
		}
		
		portrait = AccountUtils.getPortrait();
		if (flag == false) Log.e(TAG, uri.toString());
		// There are three picture sources. With no new picture pending, a stored portrait URL is
		// loaded asynchronously at size 460. Once flag is false, the freshly picked local uri is
		// shown. Otherwise the default drawable is used.
		if(!TextUtils.isEmpty(portrait) && flag == true){
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this);
			asyncImageLoader.loadDrawable(portrait,FLAG_SIZE_460,  new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl,String id) {
					photo.setImageDrawable(imageDrawable);
				}
				@Override
				public void bmpLoaded(Bitmap bmp) {}
			},false);
		}else if(flag == false){
			photo.setImageURI(uri);
		}else{
			photo.setImageResource(R.drawable.set_head_bg); //默认头像
		}
		
		
		tName = AccountUtils.getNickName();
		// An empty stored nickname leaves petname holding the layout text or a name typed earlier.
		if(!tName.equals("")) petname.setText(tName);
		hand.setBackgroundResource(R.drawable.btn_give);
	}

	@Override
	public void onClick(View v) {
		// The ids are distinct, so at most one branch acts per tap.
		int vid = v.getId();
		
		if (vid == R.id.lay_update) //头像
			update();
		if (vid == R.id.lay_name)
			al.setVisibility(View.VISIBLE);
		if (vid == R.id.lay_quit) //退出登陆
			AccountUtils.showSignOutDialog(this, true);
		if (vid == R.id.rightIcon) //提交
			hand();
		if (vid == R.id.leftIcon)
			finish();
		if (vid == R.id.new_btn1) //取消
			al.setVisibility(View.GONE);
		// Confirming only copies the edited text into petname. Nothing is saved until the submit
		// icon runs hand().
		if (vid == R.id.new_btn2) { //确定
			petname.setText(newname.getText().toString());
			al.setVisibility(View.GONE);
		}
		if (al.getVisibility() == View.INVISIBLE)
			al.setVisibility(View.GONE);
	}

	private class ProfileProgress extends AsyncTask<Activity, Integer, Integer> {
		 String name;
		 int sex;
		 private ProfileProgress (String name, int sex) {
			 this.name = name;
			 this.sex = sex;
		 }
		 
		 @Override
			protected void onPreExecute() {
				frmProgress.setMessage("正在提交信息");
				frmProgress.show();
		 }
		 
		 @Override
		protected Integer doInBackground(Activity... params) {
			// The name and gender update runs first. A negative result skips the portrait upload
			// and is returned unchanged.
			int liRet = AccountUtils.updateAccountInfo(name, sex);
			try {
				 	Log.e("TAG", "liRet="+liRet);
				 
			   if (liRet >= 0){
				   if(flag == false){
					   // The upload name is the last path segment; for example,
					   // "/sdcard/DCIM/a.jpg" gives "a.jpg". With no picture pending, the info
					   // update's code is returned.
					   String[] names = path.split("/");   //获取名字
					   String file_name = names[names.length-1];
					   liRet = AccountUtils.updateAccountPortrait(file_name, path);	
					   Log.e("TAG", "liRet="+liRet);					
				   }
				   Log.e("TAG", "liRet="+liRet);
			
			  }
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			
		    return liRet;
		 }
		 
		  @Override
		  protected void onPostExecute(Integer result) {
			   frmProgress.dismiss(); //关闭表单收交进度条
			   // With no picture pending, 0 counts as success. With a picture, success is the
			   // portrait call's 1, which also calls vsapi.profile before closing. 26 shows the
			   // image-upload message whatever flag is. Every other code shows the failure toast
			   // and keeps the screen open.
			   if (flag == true && result == 0) {
				   Toast.makeText(UserInformation.this, "用户资料修改成功", Toast.LENGTH_SHORT).show();
				   Log.e("TAG", "sName=" + vsapi.sName + "sex=" + vsapi.iGender + "photo=" + vsapi.sPortrait);
				   finish();
			   } else if(result == 26) {
				   Toast.makeText(UserInformation.this, "上传图片失败", Toast.LENGTH_SHORT).show();
			   } else if (flag == false && result == 1){
				   vsapi.profile(0, null, null, -1, null, null, null, null, 0);
				   Toast.makeText(UserInformation.this, "用户资料修改成功", Toast.LENGTH_SHORT).show();
				   Log.e("TAG", "sName=" + vsapi.sName + "sex=" + vsapi.iGender + "photo=" + vsapi.sPortrait);
				   finish();
			   }else {
				   Toast.makeText(UserInformation.this, "用户资料修改失败", Toast.LENGTH_SHORT).show();
			   }
		  }
	 }
	 
	 public void hand() {
		int id;
		int sex = 0;
		// If nothing is checked, getCheckedRadioButtonId returns -1 and sex stays 0, the same code
		// as bt3.
		id = radio.getCheckedRadioButtonId();
		if (id == R.id.man) 
			sex = 1;
		if (id == R.id.woman)
			sex = 2;
		if (id == R.id.re)
			sex = 0;
		
		String sName = petname.getText().toString();
		profileProgress = new ProfileProgress(sName, sex);
		profileProgress.execute(this);

	}

	public void update() {
		tName = petname.getText().toString();
		imagedeal.choose(1, this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed returns leave uri, path and flag untouched.
		if (resultCode != RESULT_OK) {
			return;
		} else {
			try {
				// Request 1 takes the URI stored under the key "URI" through vsapi.getString, and
				// request 2 takes the returned Intent's data. flag turns false for any OK result,
				// including other request codes.
				if (requestCode == 1 && resultCode == RESULT_OK) {
					uri = Uri.parse(vsapi.getString(null, "URI", ""));
				} else if (requestCode == 2 && resultCode == RESULT_OK)
					uri = data.getData();
				flag = false;
			} catch (Exception e) {
				Log.e("TAG", "error");
			}
			// path and suffix are derived only for a non-empty uri. doInBackground splits path, so
			// it relies on this step.
			if (uri != null && !uri.toString().equals("")) {
				  path = ImageFileHelper.uriToRealPath(uri, this);    //调用方法，获取绝对路径
				  suffix = ImageFileHelper.suffix(path);
			}	
		}

	}
	/**
	 * Written by onActivityResult and read by ProfileProgress.doInBackground.
	 */
	String path = null, suffix;
	
	@Override
	public void finish() {
		super.finish();
		// imagedeal is null if onResume never ran.
		if(imagedeal != null)
			imagedeal.stop();
		
		photo.setImageDrawable(null);
	}
	
}
