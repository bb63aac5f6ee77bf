/*
 * Keeps the bound Sina and Tencent microblog account names and routes recommendation requests.
 * Names are cached in static fields and loaded lazily from vsapi string storage; a non-empty name
 * counts as bound. twitterRecommend opens ShareActivity with a content key when the account is
 * bound, and BindActivity otherwise. unbindTwitter asks for confirmation, then clearTwitterName
 * releases the account through vsapi on a background task, clearing the name and resetting a label
 * on success.
 */
package net.torverex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

public class TwitterUtils {
	
	public static final String KEY_BIND_TYPE = "bind_type";
	public static final String KEY_TWITTER_TYPE = "twitter_type";
	public static final String KEY_RECOMMEND_TYPE = "rcmd_type";
	
	/**
	 * Type codes passed to vsapi.twittersRelease and, as extras, to ShareActivity and
	 * BindActivity; ShareActivity treats 0 as a missing extra, and neither code is 0.
	 */
	public static final int TWITTER_TYPE_TENCENT = 1;
	public static final int TWITTER_TYPE_SINA = 2;
	
	public static final int BIND_TYPE_BIND_ONLY = 1;
	public static final int BIND_TYPE_BIND_LOGIN = 2;
	
	public static final int RECOMMEND_TYPE_NONE = 0;
	public static final int RECOMMEND_TYPE_SELF = 1;
	public static final int RECOMMEND_TYPE_ACTIVITY = 2;
	
	private static final String KEY_TENCENT_NAME = "t_name_tencent";
	private static final String KEY_SINA_NAME = "t_name_sina";
	
	/**
	 * In-memory caches where the empty string means not loaded yet, so an unbound account reads
	 * storage on every call.
	 */
	private static String twitter_name_tencent = "";
	private static String twitter_name_sina = "";
	
	/**
	 * Judge if the user is authed tencent twitter.
	 * @return true if authed, false otherwise.
	 */
	public static boolean isBoundTencentTwitter(){
        return !TextUtils.isEmpty(getTencentTwitterName());
	}
	
	public static void setTencentTwitterName(String name){
		// Writes storage only and leaves the cached field as it is; callers that clear a name also
		// reset the field, as clearIniTwitterName and clearTwitterName do.
		vsapi.setString(null, KEY_TENCENT_NAME, null == name ? "" : name);
	}
	
	public static String getTencentTwitterName(){
		// Storage is read only while the cache is empty, so once a name is cached, later writes
		// through the setter are not seen here.
		if(TextUtils.isEmpty(twitter_name_tencent))
			twitter_name_tencent = vsapi.getString(null,KEY_TENCENT_NAME,"");
		return twitter_name_tencent;
	}
	
	/**
	 * Judge if the user is authed sina twitter.
	 * @return true if authed, false otherwise.
	 */
	public static boolean isBoundSinaTwitter(){
        return !TextUtils.isEmpty(getSinaTwitterName());
	}
	
	public static void setSinaTwitterName(String name){
		vsapi.setString(null, KEY_SINA_NAME, null == name ? "" : name);
	}
	
	public static String getSinaTwitterName(){
		if(TextUtils.isEmpty(twitter_name_sina))
			twitter_name_sina = vsapi.getString(null,KEY_SINA_NAME,"");
		return twitter_name_sina;
	}
	
	//clear ini name
	public static void clearIniTwitterName(){
		// Resets both caches and both stored names, so both isBound checks return false
		// afterwards.
		twitter_name_sina = "";
		setSinaTwitterName("");
		twitter_name_tencent = "";
		setTencentTwitterName("");		
	}
	
	public static void bindTwitter(final Activity act,final int twitter_type,final int bind_type,final int rcmd_type){
		Intent it = new Intent(act,BindActivity.class);
		it.putExtra(TwitterUtils.KEY_TWITTER_TYPE, twitter_type);
		it.putExtra(TwitterUtils.KEY_BIND_TYPE,bind_type);
		it.putExtra(TwitterUtils.KEY_RECOMMEND_TYPE, rcmd_type);
		// Uses the local helper so BindActivity opens with the same slide animation as other
		// screens.
		TwitterUtils.startActivity(act, it);
	}
	
	/**
	 * Unbind twitter.
	 * @param act
	 * @param twitter_type
	 * @param tv The TextView to display the status.
	 */
	public static void unbindTwitter(final Activity act,final int twitter_type,final TextView tv){
        AlertDialog.Builder ab = new AlertDialog.Builder(act);
        ab.setTitle("微博注销提示");
        // A type other than the two known codes gets a dialog with a title and no message.
        if(TwitterUtils.TWITTER_TYPE_TENCENT == twitter_type)
        	ab.setMessage("您确定要注销腾讯微博吗 ?");
        else if(TwitterUtils.TWITTER_TYPE_SINA == twitter_type)
        	ab.setMessage("您确定要注销新浪微博吗 ?");
        ab.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	clearTwitterName(act,twitter_type,tv);
                    }
                });
        ab.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dialog.cancel();
                    }
                });
        ab.show();
	}
	
	/**
	 * Unbind the twitter name.
	 * @param context
	 * @param twitter
	 * @param tv The TextView to display the status.
	 */
	public static void clearTwitterName(final Context context,final int twitter,final TextView tv) {
		// The progress dialog is created and shown on the UI thread in onPreExecute and dismissed
		// in onPostExecute, around the blocking twittersRelease call.
		new AsyncTask<Integer, Integer, Integer>() {
			ProgressDialog dialog;
			String message = "";
            public void onPreExecute() {
            	dialog = new ProgressDialog(context);
            	if(twitter == TwitterUtils.TWITTER_TYPE_SINA){
            		message = "正在注销新浪微博";
            	}else if(twitter == TwitterUtils.TWITTER_TYPE_TENCENT){
            		message = "正在注销腾讯微博";
            	}
            	dialog.setMessage(message);
            	dialog.show();
            }

			@Override
			protected Integer doInBackground(Integer... params) {
				int res = -1;
				res = vsapi.twittersRelease(twitter);
				return res;
			}

            @Override
            public void onPostExecute(Integer result) {
            	dialog.dismiss();
            	// Only a zero result from twittersRelease clears the name and sets tv to the bind
            	// label; any other result keeps the binding and shows a retry toast.
            	if(result == 0){
            		if(twitter == TwitterUtils.TWITTER_TYPE_SINA){
                        twitter_name_sina = "";
    					TwitterUtils.setSinaTwitterName("");
            		}else if(twitter == TwitterUtils.TWITTER_TYPE_TENCENT){
                        twitter_name_tencent = "";
    					TwitterUtils.setTencentTwitterName("");	
            		}
            		tv.setText(R.string.bind);
            	}else
            		Toast.makeText(context, "注销失败，请重新注销", Toast.LENGTH_SHORT).show();
        }
		}.execute(new Integer[] { 0 });
	}
	
	public static void twitterRecommend(final Activity act,boolean bound,final int twitter_type,final int bind_type,final int rcmd_type){
		// With no recommendation type nothing is opened, not even the bind screen.
		if(RECOMMEND_TYPE_NONE == rcmd_type)
			return;
		Intent it = null;
		if(bound){
            it = new Intent(act,ShareActivity.class);
            it.putExtra(ShareActivity.KEY_TWITTER, twitter_type);
            // Example: Sina with RECOMMEND_TYPE_SELF sets content_type to "self_recommend_sina",
            // which the share page reads through getContentKey. A rcmd_type other than SELF or
            // ACTIVITY adds no content_type, so the page gets null.
            if(TwitterUtils.TWITTER_TYPE_SINA == twitter_type){
            	if(TwitterUtils.RECOMMEND_TYPE_SELF == rcmd_type)
                	it.putExtra(ShareActivity.KEY_CONTENT_TYPE, ShareActivity.CONTENT_TYPE_SINA_SELF_RECOMMEND);
            	else if(TwitterUtils.RECOMMEND_TYPE_ACTIVITY == rcmd_type)
                	it.putExtra(ShareActivity.KEY_CONTENT_TYPE, ShareActivity.CONTENT_TYPE_SINA_ACTIVITY_RECOMMEND);
            }else if(TwitterUtils.TWITTER_TYPE_TENCENT == twitter_type){
            	if(TwitterUtils.RECOMMEND_TYPE_SELF == rcmd_type)
                	it.putExtra(ShareActivity.KEY_CONTENT_TYPE, ShareActivity.CONTENT_TYPE_TENCENT_SELF_RECOMMEND);
            	else if(TwitterUtils.RECOMMEND_TYPE_ACTIVITY == rcmd_type)
                	it.putExtra(ShareActivity.KEY_CONTENT_TYPE, ShareActivity.CONTENT_TYPE_TENCENT_ACTIVITY_RECOMMEND);
            }
		}else
			bindTwitter(act,twitter_type,bind_type,rcmd_type);
        // it stays null in the unbound branch, because bindTwitter has already started its own
        // activity.
        if(it != null)
        	startActivity(act, it);
	}
	
	public static void startActivity(final Activity act,Intent it) {
		act.startActivity(it);
		// Must follow startActivity so the slide animation applies to that transition.
		act.overridePendingTransition(R.anim.left_to_right,  R.anim.right_to_left); 	
	}
}
