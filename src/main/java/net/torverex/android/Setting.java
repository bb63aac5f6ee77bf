/*
 * Builds the settings ("more") screen and sends each row tap to the screen or action it stands
 * for. onCreate finds the rows, hides the optional ones according to ProjectConfig, and registers
 * this activity as the click listener for every row. onResume refreshes the login label and both
 * account-binding labels, and caches the two bound names used later by the recommend selector.
 * onClick checks the view id. Most actions need a signed-in user and otherwise open the sign-up
 * dialog. Any intent chosen is started at the end, and this screen stays open.
 */
package net.torverex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.xp.controller.ExchangeDataService;
import com.umeng.xp.view.ExchangeViewManager;

public class Setting extends BaseActivity implements View.OnClickListener {
	private ImageButton btnBack,right;
	private Intent intent;
	private View login, about, renew,devote,cproducts,feedback,
			sbind,tbind,order,shareAndRecommend,rest;
	private TextView title,tv,tTxt,sTxt;
	private LinearLayout devote1;
	/**
	 * Bound Tencent account name, refreshed on every onResume; a non-empty value tells
	 * twitterRecommend that this account is bound.
	 */
	private String tencent;
	/**
	 * Bound Sina account name, refreshed on every onResume and used the same way as tencent.
	 */
	private String sina;
	private ExchangeViewManager ex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        // Enables alert-dialog notices for new feedback replies before the layout is set.
        UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		ex = new ExchangeViewManager(this, new ExchangeDataService());

		login = this.findViewById(R.id.lay_login);
		tbind = this.findViewById(R.id.lay_tbind);
		sbind = this.findViewById(R.id.lay_sbind);
		devote = this.findViewById(R.id.lay_devote);
		feedback = this.findViewById(R.id.btnFeedback);
		about = this.findViewById(R.id.lay_about);
		order = this.findViewById(R.id.lay_order);
		rest = this.findViewById(R.id.lay_rest);
		cproducts = this.findViewById(R.id.lay_cproducts);
		this.shareAndRecommend=this.findViewById(R.id.lay_share);
		renew = this.findViewById(R.id.lay_renew);

		btnBack = (ImageButton) this.findViewById(R.id.leftIcon);
		right=(ImageButton) this.findViewById(R.id.rightIcon);
		title = (TextView) this.findViewById(R.id.TextView_title);
		tv = (TextView) this.findViewById(R.id.logintxt);
		sTxt=(TextView) this.findViewById(R.id.sbindtxt);
		tTxt=(TextView) this.findViewById(R.id.tbindtxt);

		devote1 = (LinearLayout) this.findViewById(R.id.devote);
		// The devote wrapper and the cproducts row are hidden here by config flags; their click
		// listeners are still registered below.
		if (!ProjectConfig.show_devote) {

			devote1.setVisibility(View.GONE);
		}
		if (!ProjectConfig.show_roducts) {

			cproducts.setVisibility(View.GONE);
		}
		title.setText(getResources().getString(R.string.more));
		right.setVisibility(View.GONE);
		renew.setOnClickListener(this);
		rest.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		about.setOnClickListener(this);
		login.setOnClickListener(this);
		sbind.setOnClickListener(this);
		tbind.setOnClickListener(this);
		devote.setOnClickListener(this);
		feedback.setOnClickListener(this);
		cproducts.setOnClickListener(this);
		order.setOnClickListener(this);
		shareAndRecommend.setOnClickListener(this);

	}

	/**
	 * Starts a manual update check. Automatic popups are turned off so the listener decides what
	 * to show: the update dialog for status 0 or a toast for status 1. Other status codes show
	 * nothing. The download listener reports only results 0 and 1 as toasts.
	 */
	private void umengUpdate(final Context context) {

		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(context);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {

				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(context, updateInfo);
					break;		
				case 1: // has no update
					Toast.makeText(context,getResources().getString(R.string.no_update),Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});
		
		UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {
			@Override
			public void OnDownloadEnd(int result) {
				switch (result) {
				case 0: 
					Toast.makeText(context, getResources().getString(R.string.download_failed),Toast.LENGTH_SHORT).show();
					break;
				case 1: 
					Toast.makeText(context, getResources().getString(R.string.download_success),Toast.LENGTH_SHORT).show();
					break;
				
				}
			}
		});
	}

	@Override
	protected void onResume() {
	    super.onResume();

	    // Read again on every resume so the labels and the names cached for the recommend selector
	    // reflect any bind or unbind done on another screen.
	    tencent=TwitterUtils.getTencentTwitterName();
	    sina=TwitterUtils.getSinaTwitterName();

		if(AccountUtils.isSignned()){
			tv.setText(AccountUtils.getNickName());
		}else{
			tv.setText(R.string.login);
		}

	    if(!TwitterUtils.isBoundTencentTwitter()){
			tTxt.setText(R.string.bind);
		}else{
			tTxt.setText(tencent);
		}
		if(!TwitterUtils.isBoundSinaTwitter()){
			sTxt.setText(R.string.bind);
		}else{
			sTxt.setText(sina);
		}
		
	}

	public void onClick(View v) {
		// Cleared on each tap so an intent chosen by an earlier tap is never started again.
		intent = null;
		final int vid = v.getId();
		if (vid == R.id.lay_renew) {
			umengUpdate(this);
		}
		if (vid == R.id.lay_login) {
			if(AccountUtils.isSignned()){
				intent = new Intent(this, UserInformation.class);
			}else{
			    intent = new Intent(this, LoginActivity.class);	
			}
		}
		if (vid == R.id.lay_about) {
			intent = new Intent(this, AboutActivity.class);
		}
		if (vid == R.id.lay_cproducts) {
			// Fills the cproducts row itself with the exchange view.
			ex.addView((ViewGroup) cproducts, 7, new String[0]);
		}
		if(vid ==R.id.lay_tbind){
			// Unbinding is passed tTxt, so the label can be updated in place without waiting for
			// onResume.
			if(!AccountUtils.isSignned()){							
				AccountUtils.showSignUpDialog(this);
			}else{
				if(!TwitterUtils.isBoundTencentTwitter()){
					TwitterUtils.bindTwitter(this, TwitterUtils.TWITTER_TYPE_TENCENT, TwitterUtils.BIND_TYPE_BIND_ONLY, TwitterUtils.RECOMMEND_TYPE_SELF);
				}else{
					TwitterUtils.unbindTwitter(this, TwitterUtils.TWITTER_TYPE_TENCENT, tTxt);
				}
			}
		}
		if(vid ==R.id.lay_sbind){
			if(!AccountUtils.isSignned()){							
				AccountUtils.showSignUpDialog(this);
			}else{
				if(!TwitterUtils.isBoundSinaTwitter()){
					TwitterUtils.bindTwitter(this, TwitterUtils.TWITTER_TYPE_SINA, TwitterUtils.BIND_TYPE_BIND_ONLY, TwitterUtils.RECOMMEND_TYPE_SELF);
				}else{
					TwitterUtils.unbindTwitter(this, TwitterUtils.TWITTER_TYPE_SINA, sTxt);
				}
			}
		}
		
		if(vid == R.id.lay_devote){
			if(!AccountUtils.isSignned()){							
				AccountUtils.showSignUpDialog(this);
			}else{
				intent = new Intent(this, DevoteSpotActivity.class);
			}
		}
		if (vid == R.id.lay_order) {
			if(!AccountUtils.isSignned()){							
				AccountUtils.showSignUpDialog(this);
			}else{
				intent = new Intent(this, OrderListActivity.class);
			}
		}
		if (vid == R.id.leftIcon) {
			finish();
		}
		if(vid==R.id.lay_share){
			if(!AccountUtils.isSignned()){							
				AccountUtils.showSignUpDialog(this);
			}else{	
				ShareAndRecommendDialog dlg=new ShareAndRecommendDialog(this);
				dlg.show();		
			}
		}
		if (vid == R.id.lay_rest) {
			if(!AccountUtils.isSignned()){							
				AccountUtils.showSignUpDialog(this);
			}else{
				showActivityRecommendSelector();
			}
		}
		if(vid==R.id.btnFeedback){
			  UMFeedbackService.setGoBackButtonVisible();
			  UMFeedbackService.openUmengFeedbackSDK(this);			
		}
		// Only the login, about, devote and order branches set intent. The other taps act directly
		// or through dialogs.
		if (intent != null) {
			startActivity(intent);
			overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
		}
	}

	public void showActivityRecommendSelector() {

		// The list entries come from R.array.twitter. Index 0 recommends through Sina and index 1
		// through Tencent, and the cached name tells twitterRecommend whether that account is
		// already bound.
		String[] item = getResources().getStringArray(R.array.twitter);
		new AlertDialog.Builder(this)
				.setItems(
						item,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {

								if (1 == which) {										
									TwitterUtils.twitterRecommend(Setting.this, !TextUtils.isEmpty(tencent), TwitterUtils.TWITTER_TYPE_TENCENT, TwitterUtils.BIND_TYPE_BIND_ONLY, TwitterUtils.RECOMMEND_TYPE_ACTIVITY);					
								}else if(which==0){
									TwitterUtils.twitterRecommend(Setting.this, !TextUtils.isEmpty(sina), TwitterUtils.TWITTER_TYPE_SINA, TwitterUtils.BIND_TYPE_BIND_ONLY, TwitterUtils.RECOMMEND_TYPE_ACTIVITY);
								}
						}
			}).show(); 
	}
	public void finish(){

		super.finish();
	}
}
