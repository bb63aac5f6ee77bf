/*
 * Builds a list dialog of share options from R.array.shareOptions and acts on the chosen index.
 * Options 0 and 1 recommend through the Sina and Tencent microblogs via TwitterUtils, 2 opens an
 * SMS composer and 3 an email composer, each with preset texts. show only displays the prepared
 * builder.
 */
package net.torverex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class ShareAndRecommendDialog {
	private AlertDialog.Builder builder;
	private Activity m_act;
	public ShareAndRecommendDialog(Activity act) {
		m_act = act;
		builder = new AlertDialog.Builder(act);
		builder.setTitle(R.string.shareOptionTitle);
		builder.setIcon(android.R.drawable.ic_dialog_dialer);
		
		builder.setItems(R.array.shareOptions, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent it = null;
				boolean bound_sina = TwitterUtils.isBoundSinaTwitter();
				boolean bound_tencent = TwitterUtils.isBoundTencentTwitter();
				
				// The two microblog options need a signed-in account; without one the sign-up
				// dialog is shown and nothing else happens.
				if( 0 == which || 1 == which){
					if(!AccountUtils.isSignned()){
						AccountUtils.showSignUpDialog(m_act);
						return;
					}						
				}
										
				if(0 == which){
			        TwitterUtils.twitterRecommend(m_act,bound_sina,TwitterUtils.TWITTER_TYPE_SINA,TwitterUtils.BIND_TYPE_BIND_ONLY,TwitterUtils.RECOMMEND_TYPE_SELF);
			        
				}else if(1 == which){
					TwitterUtils.twitterRecommend(m_act,bound_tencent,TwitterUtils.TWITTER_TYPE_TENCENT,TwitterUtils.BIND_TYPE_BIND_ONLY,TwitterUtils.RECOMMEND_TYPE_SELF);
				}else if(2 == which){
					it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
					it.putExtra("sms_body",m_act.getResources().getString(R.string.SmsMessage));
				}else if(3 == which){
					it = new Intent(Intent.ACTION_SENDTO);
					it.setData(Uri.parse("mailto:"));
					it.putExtra(Intent.EXTRA_SUBJECT, m_act.getResources().getString(R.string.EmailTitle));
					it.putExtra(Intent.EXTRA_TEXT, m_act.getResources().getString(R.string.EmailMessage));
				}
				// Only the SMS and email branches build an intent; the microblog branches start
				// their own activities.
				if(it!=null){
					try {
						m_act.startActivity(it);
					} catch (Exception e) {
						// When no app handles the intent, the toast names the chosen option by
						// reading the same array index again.
						if(e.getMessage().startsWith("No Activity found")){
							Toast.makeText(m_act, "您的手机没有发送"+ m_act.getResources().getStringArray(R.array.shareOptions)[which] +"的程序", Toast.LENGTH_SHORT).show();
						}
					}
				}
	           
			}
		});
	}
	
	public void show()
	{
		builder.show();
	}
}
