/*
 * Entry screen offering Tencent or Sina account login through TwitterUtils.bindTwitter, plus
 * account login and registration in Loginre. When opened with the flag extra ReserveActivity, it
 * keeps the phone extra and forwards it to Loginre. The back icon closes the screen.
 */
package net.torverex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * 登陆注册入口界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener{

	private FrameLayout ten_login,sina_login,im_login,register;
	private ImageButton back,right;
	private TextView title;
	private String phone;
	String TAG ="LoginActivity";
	private String acname = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.login);
		acname =  getIntent().getStringExtra("flag");
		// The null check comes first, so a missing flag extra leaves phone null and nothing is
		// forwarded.
		if (acname !=null && acname.equals("ReserveActivity")) {
			
			phone = getIntent().getStringExtra("phone");
			
		}
		    ten_login = (FrameLayout) findViewById(R.id.lay_tencent);
		    sina_login = (FrameLayout) findViewById(R.id.lay_sina);
		    im_login = (FrameLayout) findViewById(R.id.lay_imlogin);
			register = (FrameLayout) findViewById(R.id.lay_register);
			
			back =(ImageButton) findViewById(R.id.leftIcon);
			right =(ImageButton) findViewById(R.id.rightIcon);
			title = (TextView) findViewById(R.id.TextView_title);
			
			title.setText("注册登录");
			// The right header icon is hidden; of the header icons only back reacts.
			right.setVisibility(View.GONE);
			back.setOnClickListener(this);
			sina_login.setOnClickListener(this);
			ten_login.setOnClickListener(this);
			im_login.setOnClickListener(this);
			register.setOnClickListener(this);
			
	 }

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		if (id == R.id.lay_tencent) {
			// Both platform entries use the bind-login type with self recommendation, differing
			// only in the platform constant.
			TwitterUtils.bindTwitter(this, TwitterUtils.TWITTER_TYPE_TENCENT,TwitterUtils.BIND_TYPE_BIND_LOGIN,TwitterUtils.RECOMMEND_TYPE_SELF);			
		}
		if (id == R.id.lay_sina) {
			TwitterUtils.bindTwitter(this, TwitterUtils.TWITTER_TYPE_SINA,TwitterUtils.BIND_TYPE_BIND_LOGIN,TwitterUtils.RECOMMEND_TYPE_SELF);			
		}
		if (id == R.id.lay_imlogin) {
			Intent intent = new Intent(LoginActivity.this, Loginre.class);
			if (phone!=null) {
				intent.putExtra("phone", phone);
			}
			// Loginre tells the two entries apart by the int flag extra: 1 for this login entry, 0
			// for registration; the string flag received here is not passed on.
			intent.putExtra("flag",1);
			startActivity(intent);
			overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
		}
		if (id == R.id.lay_register) {
			Intent reg = new Intent(LoginActivity.this, Loginre.class);
			if (phone!=null) {
				reg.putExtra("phone", phone);
			}
			reg.putExtra("flag",0);
			startActivity(reg);
			overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
		}
		if (id == R.id.leftIcon) {
			finish();
		}
		
	}
	
}
