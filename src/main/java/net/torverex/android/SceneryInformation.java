/*
 * Shows a scenery description and an optional image, both passed as the "text" and "image" extras,
 * with placeholder text when no text is given. The image is fetched asynchronously by
 * AsyncImageLoader and set on the view when its callback fires. Tapping the image opens
 * ImageViewerActivity with the same URL, and the back icon finishes the activity.
 */
package net.torverex.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.torverex.android.util.AsyncImageLoader;

public class SceneryInformation extends BaseActivity implements
		View.OnClickListener {
	private TextView tx;
	private ImageView img;
	private String url;
	private TextView title;
	private ImageButton back, right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.sceneryinformation);
		tx = (TextView) this.findViewById(R.id.sceneryinformation_text);
		img = (ImageView) this.findViewById(R.id.sceneryinformation_img);
		title = (TextView) this.findViewById(R.id.TextView_title);
		back = (ImageButton) this.findViewById(R.id.leftIcon);
		right = (ImageButton) this.findViewById(R.id.rightIcon);
		img.setOnClickListener(this);
		right.setVisibility(View.GONE);
		back.setOnClickListener(this);
		title.setText("景点介绍");
		title.setVisibility(View.VISIBLE);
		if (getIntent().getStringExtra("text") == null)
			tx.setText("信息正在采集中");
		else
			tx.setText(getIntent().getStringExtra("text"));
		// With no image URL nothing is loaded and the image view keeps its layout default.
		url = getIntent().getStringExtra("image");
		if (url != null) {
			new AsyncImageLoader(this).loadDrawable(url, "",
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl, String id) {
							img.setImageDrawable(imageDrawable);
						}

						public void bmpLoaded(Bitmap bmp) {
						}
					}, false);
		}
	}

	/**
	 * The two id checks are independent, but the back icon and the image have different ids, so at
	 * most one branch runs per click.
	 */
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.leftIcon)
			finish();

		if (i == R.id.sceneryinformation_img) {
			Intent intent = new Intent(this, ImageViewerActivity.class);
			intent.putExtra("image", url);
			startActivity(intent);
			overridePendingTransition(R.anim.left_to_right,
					R.anim.right_to_left);
		}
	}
}
