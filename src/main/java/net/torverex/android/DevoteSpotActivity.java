/*
 * Form for contributing a scenic spot: name, address, coordinates, ticket price, introduction, and
 * up to three photos shown in a Gallery. The header's right button runs check and then hand. hand
 * converts the price and starts UpdateProgress, which submits the spot through vsapi.contribute
 * and then opens the new zone's file list to read its content id. If photos were picked,
 * photoUpdateProgress uploads each one against that id. Success on either path opens Setting and
 * finishes. pathList and drawable_2 are kept in step, so index i is both the gallery image and the
 * file to upload.
 */
package net.torverex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiZone;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.service.service;
import net.torverex.android.util.ImageFileHelper;

public class DevoteSpotActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton back;
	private ImageButton btn_enter;
	private TextView title ;
	private TextView tx1 ;
	private TextView tx2 ;
	private TextView tx3 ;
	private Gallery gallery;
	private List<Drawable> drawable_2;
	private ImageAdapter adapter;
	private Button gps;
	private Button add;
	private EditText spotname;
	private EditText Longitude;
	private EditText Latitude;
	private EditText address;
	private EditText ticket;
	private EditText introduction;
	/**
	 * Refreshes the gallery after setImage changes the lists.
	 */
	private Handler h;
	private static String TAG="DevoteSpotActivty";
	private Imagedeal deal;
	private Uri uri;
	/**
	 * Written by UpdateProgress in the background and read by photoUpdateProgress. The upload task
	 * only starts from UpdateProgress.onPostExecute, so the id is already set by then.
	 */
	private int ContentID;
	private List<String> pathList; 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devote);

		gps = (Button) findViewById(R.id.GPS);
		add = (Button) findViewById(R.id.addphoto);
		spotname = (EditText) findViewById(R.id.spotname);
		Longitude = (EditText) findViewById(R.id.Longitude);
		Latitude = (EditText) findViewById(R.id.Latitude);
		address = (EditText) findViewById(R.id.address);
		ticket = (EditText) findViewById(R.id.price);
		introduction = (EditText) findViewById(R.id.introduction);
		back=(ImageButton) findViewById(R.id.leftIcon);
		title=(TextView) findViewById(R.id.TextView_title);
		tx1 = (TextView) findViewById(R.id.hint_text1);
		tx2 = (TextView) findViewById(R.id.hint_text2);
		tx3 = (TextView) findViewById(R.id.hint_text3);
		gallery = (Gallery) findViewById(R.id.photoshow);
		title.setVisibility(View.GONE);
		btn_enter=(ImageButton) findViewById(R.id.rightIcon);
		btn_enter.setBackgroundResource(R.drawable.btn_hand);
		gps.setOnClickListener(this);
		add.setOnClickListener(this);
		back.setOnClickListener(this);
		btn_enter.setOnClickListener(this);
		spotname.setOnClickListener(this);
		ticket.setOnClickListener(this);
		introduction.setOnClickListener(this);
		address.setOnClickListener(this);
		Longitude.setOnClickListener(this);
		Latitude.setOnClickListener(this);
		
		drawable_2 = new ArrayList<Drawable>();
		pathList=new ArrayList<String>();
		adapter = new ImageAdapter(this,drawable_2);
		gallery.setAdapter(adapter);
		gallery.setSpacing(10);
		h=new Handler(){
			public void handleMessage(Message msg){
				adapter.notifyDataSetChanged();
				gallery.invalidate();	
			}	
		};
		
	}
	/**
	 * Reached from check once name and address are non-empty. An empty price means 0; a malformed
	 * price shows a toast and stops before anything is submitted.
	 */
	public void hand(){
		if(spotname.getText().equals("")){
			Toast.makeText(this, "景区名称不能为空", Toast.LENGTH_SHORT).show();
		}else if(address.getText().equals("")){
			Toast.makeText(this, "景区地址不能为空", Toast.LENGTH_SHORT).show();
		}else{
			int price = 0;
			//string转int
			if(ticket.getText().toString().equals("")){
				price=0;
			}else{
				try{
				   price=IntWrapper(ticket.getText().toString());
				}catch(NumberFormatException e){
					Toast.makeText(this, "门票价格格式不正确", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			Log.e("TAG", "T");
			UpdateProgress update=new UpdateProgress(price);
			update.execute(this);
		
		
		}
	}
	public void add(){	
		if(deal==null){
			deal=Imagedeal.getdeal();
		}
		deal.choose(1,this);
			
	}
	
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		if (resultCode!= RESULT_OK) {
			return;
		}
		// Request code 2 takes the picked image's URI from the result intent. Code 1 reads a URI
		// string stored under "URI" through vsapi, and an empty string clears uri so no image is
		// added.
		try {
			if(requestCode == 2 && resultCode == this.RESULT_OK ){
		        uri = data.getData();
		    }
			else if(requestCode == 1 && resultCode == this.RESULT_OK )
			{	
				String p = vsapi.getString(null, "URI", "");
				if(!p.equals("")) {
		            uri = Uri.parse(p);
		        } else {
		            uri = null;
		        }
			}
		
		} catch (Exception ex) {
			Toast.makeText(DevoteSpotActivity.this, "选择图片错误!", Toast.LENGTH_SHORT).show();
		}
		if (uri != null) {
			setImage();
		}
		
	}
	/**
	 * Taps on the text fields clear their hint, and for name, address and introduction also hide
	 * the matching hint label.
	 */
	public void onClick(View v) {
		int vid=v.getId();
		if(vid==R.id.leftIcon){
			this.finish();
		}
		if(vid == R.id.GPS)
		{
			// Fills the coordinate fields from the location held by service.
			Longitude.setText(String.valueOf(service.myLocation.getLongitude()));
			Latitude.setText(String.valueOf(service.myLocation.getLatitude()));
			
		}
		if(vid==R.id.rightIcon){
			check();
		}
		if(vid==R.id.addphoto){
			add();
		}
		if(vid==R.id.spotname){
			spotname.setHint("");
			tx1.setVisibility(View.GONE);
		}
		if(vid==R.id.Longitude){
			Longitude.setHint("");
		}
		if(vid==R.id.Latitude){
			Latitude.setHint("");
		}
		if(vid==R.id.address){
			address.setHint("");
			tx2.setVisibility(View.GONE);
		}
		if(vid==R.id.introduction){
			introduction.setHint("");
			tx3.setVisibility(View.GONE);
		}
		
	}
	public void setImage()
	{	
		String path=ImageFileHelper.uriToRealPath(uri, this);
		pathList.add(path);
		Drawable imageDrawable=BitmapDrawable.createFromPath(path);
		drawable_2.add(imageDrawable);
		// This caps the gallery at three photos. Adding A, B, C and then D leaves B, C, D, and the
		// oldest path is dropped too so both lists stay aligned.
		if(drawable_2.size()==4){
			drawable_2.remove(0);
			pathList.remove(0);
		}
		h.sendEmptyMessage(0);
	}
	/**
	 * Stops the image helper and clears the drawables before the activity closes.
	 */
	public void finish(){
		    if(deal==null){
				deal=Imagedeal.getdeal();
			}
		    deal.stop();
		    drawable_2.clear();//清空集合 
		    System.gc();
			super.finish();
		
	}
	public void onDestroy(){
		super.onDestroy();
		Log.e(TAG, "DevoteSpotActivity is stop");
	}
	/**
	 * Returns the price in hundredths, rounded. For example, "12.5" becomes 1250. Non-numeric text
	 * throws NumberFormatException, which hand catches.
	 */
	public static int IntWrapper(String s){
		double b = Double.parseDouble(s);
		return (int)Math.round(100*b);
	}
	public void check(){
		if (TextUtils.isEmpty(spotname.getText().toString())) {
			Toast.makeText(this, "景区名称不能为空", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(address.getText().toString())){
			Toast.makeText(this, "景区地址不能为空", Toast.LENGTH_SHORT).show();
		}else{
			hand();
		}
	}
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private List<Drawable> draw;
		
		public ImageAdapter(Context c,List<Drawable> draw) {
			mContext = c;
			this.draw=draw;
		}

		public int getCount() {
			return draw.size();
		}

		public Object getItem(int position) {
			return draw.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);

			i.setImageDrawable(draw.get(position));
			i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Each gallery cell is a new ImageView with fixed 180 by 120 layout parameters.
			i.setLayoutParams(new Gallery.LayoutParams(180, 120)); //系统gallery控件 

			return i;
		}

	}
	private class UpdateProgress extends AsyncTask<Activity, Integer, Integer> {
		int price = 0;
		ProgressDialog frmProgress = new ProgressDialog(
				DevoteSpotActivity.this);

		public UpdateProgress(int price) {
			this.price = price;
		}

		protected void onPreExecute() {
			frmProgress
					.setMessage("正在提交景点资料，请稍候");
			frmProgress.show();
		}

		protected Integer doInBackground(Activity... params) {
			int liRet = -1;
			String name=spotname.getText().toString();
			String ress=address.getText().toString();
			// Coordinates come from service.myLocation, not from the Longitude and Latitude text
			// fields.
			double longitude=service.myLocation.getLongitude();
			double latitude= service.myLocation.getLatitude();
			double altitude= service.myLocation.getAltitude();
			String aIntroduction=introduction.getText().toString();
			// Longitude, latitude and altitude are each multiplied by 3,600,000 and truncated, so
			// a latitude of 30.5 is sent as 109800000. The price is already in hundredths.
			liRet = vsapi.contribute(0, 0, null, null, name, ress, (long) (longitude*3600*1000), (long)(latitude*3600*1000), (long)(altitude*3600*1000),price, aIntroduction);
			// A positive return is used as the new zone's id. Zero or below is reported as failure
			// in onPostExecute.
			if(liRet > 0)
    		{
        		vsapiZone zone=new vsapiZone();
    			zone.id=liRet;	
    			// The file list has to be opened to fill zone.uContentID, which is copied before
    			// the list is closed again.
    			vsapi.zoneFilesOpen(zone, 0, 1); //根据模块id，加载该模块的文件列表
    			ContentID = zone.uContentID;
    			vsapi.zoneFilesClose(); 
    			Log.e("TAG", "liRet="+liRet+"+"+zone.uContentID);
    		
    		}
			return liRet;

		}

		protected void onPostExecute(Integer result) {
			frmProgress.dismiss();

			if (result > 0) {
				Log.d("TAG", "ok");
			   // The gallery count equals the size of drawable_2, and so of pathList.
			   int num=gallery.getAdapter().getCount();
			   if (num!=0){
				  photoUpdateProgress photo=new photoUpdateProgress();
				  photo.execute(DevoteSpotActivity.this);
			   }else{
				   Toast.makeText(DevoteSpotActivity.this,"景区正在待审核…\n感谢分享，分享快乐！", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent(DevoteSpotActivity.this,Setting.class);
					startActivity(intent);
					finish();
			   }	
			} else {
				Toast.makeText(DevoteSpotActivity.this, "贡献未成功\n可能网络太差，再试一次吧", Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	private class photoUpdateProgress extends AsyncTask<Activity, Integer, Integer> {
		
		ProgressDialog frmProgress = new ProgressDialog(DevoteSpotActivity.this);

		public photoUpdateProgress() {}

		protected void onPreExecute() {
			frmProgress.setMessage("正在上传图片，请稍候");
			frmProgress.show();
		}

		protected Integer doInBackground(Activity... params) {
			int liRet = -1;
			if (liRet != 0) {
			   int num=gallery.getAdapter().getCount();
				String [] names;
				Log.e("TAG", "ContentID="+ContentID);
				// Files are uploaded in gallery order, and the loop stops at the first negative
				// result. The upload name is the last path segment, so /sdcard/DCIM/a.jpg is sent
				// as a.jpg.
				for(int i=0;i<num;i++){
				   String path=pathList.get(i);
                   names =path.split("/");
				   String name=names[names.length-1];
			       liRet=vsapi.uploadFile(0,ContentID,name,path);
			       Log.e("TAG", "liRet="+liRet);
			       if (liRet < 0) break;
			}
            }
				return liRet;

		}

		protected void onPostExecute(Integer result) {
			frmProgress.dismiss();

			// The result is the last upload's return value, so any value of zero or more means
			// every file went up.
			if (result >= 0){
					Log.d("TAG", "ok");
					Toast.makeText(DevoteSpotActivity.this, "景区正在待审核…\n感谢分享，分享快乐！", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent(DevoteSpotActivity.this,Setting.class);
					startActivity(intent);
					finish();
			}else {
				Toast.makeText(DevoteSpotActivity.this, "贡献未成功\n可能网络太差，再试一次吧", Toast.LENGTH_SHORT).show();
			}
		}

	}

	}
