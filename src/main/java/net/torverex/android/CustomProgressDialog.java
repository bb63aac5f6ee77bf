/*
 * Progress dialog with its own layout and style that shows either a given message or a random one
 * from the dialog_text string array, plus a close image that dismisses it. createDialog has to run
 * before any random message is used, because it loads the static array that those paths index.
 * show only displays the dialog while the hosting activity is not finishing.
 */
package net.torverex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class CustomProgressDialog extends Dialog {
	private CustomProgressDialog customProgressDialog = this;
	private ImageView close;
	private Random random;
	/**
	 * Loaded once by the first createDialog call and shared by every instance. A dialog built
	 * through a constructor alone finds it null.
	 */
	private static String[] show;
	public CustomProgressDialog(Context context) {
		super(context);
	}
	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	public static CustomProgressDialog createDialog(Activity activity) {
		if(show==null){
	    show=activity.getResources().getStringArray(R.array.dialog_text);
		}
		
		CustomProgressDialog customProgressDialog = new CustomProgressDialog(activity,
				R.style.CustomProgressDialog); 
		customProgressDialog.setContentView(R.layout.dialog);

		return customProgressDialog;
	}
 
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (customProgressDialog == null) {
			return;
		}
 
	}
 
	public CustomProgressDialog setTitile(String strTitle) {
		return customProgressDialog;
 
	}
 
	public CustomProgressDialog setMessage(String strMessage) {
		// Looks up the text view in the content set by createDialog; without that layout tvMsg is
		// null and the message is ignored.
		TextView tvMsg = (TextView) customProgressDialog
				.findViewById(R.id.text);
 
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
 
		return customProgressDialog;
	}
	
	/**
	 * 随机设置提示信息
	 */
	public void setMessage(){
		if(random==null){
		random = new Random();
		}
		// random.nextInt() can be negative, so the remainder is made positive. For example, -7 % 5
		// = -2, and abs gives 2, which stays within 0..length-1.
		int num=Math.abs(random.nextInt()%show.length);
		setMessage(show[num]);
	}
	public void show(String message){
		if(random==null){
		random = new Random();
		}
		if (message!=null&&!"".equals(message)){
			setMessage(message);
		}else{
		int num=random.nextInt(show.length);
		setMessage(show[num]);
		}
		// Both casts rely on the dialog's context wrapping an Activity, which is what createDialog
		// passes in.
		ContextThemeWrapper c = (ContextThemeWrapper)getContext();
		Activity act = (Activity)c.getBaseContext();
		if(!act.isFinishing()){
		super.show();
		}
		// The close listener is attached once, on the first show. It calls Dialog.dismiss
		// directly.
		if(close==null){
			close=(ImageView)customProgressDialog.findViewById(R.id.dialog_finish);
			close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CustomProgressDialog.super.dismiss();
				}
			});
		}
		
	}
 
}
