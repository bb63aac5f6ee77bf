package net.torverex.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torverex.android.R;

/**
 * The public layout fields are set by the caller. spotId, angle and level are only stored here and
 * are not read by this class.
 */
public class PlaceView extends LinearLayout{
	private LayoutInflater inflater;
	private View view;
	private TextView placeDistance;
	public int width;//宽
	public int height;//高
	public int x;//X坐标
	public int y;//Y坐标
	public int spotId;//ID
	public int angle;//角度
	public int level;//级别
	public TextView placeName;
	
	
	public PlaceView(Context context) {
		super(context);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.placeview, this);
		placeName = (TextView)view.findViewById(R.id.place_name);
		placeDistance=(TextView)view.findViewById(R.id.place_distance);
	}
	
	public void setContent(String placename,String distance){
		placeName.setText(placename);
		placeDistance.setText(distance);
	}
	
	/**
	 * Levels 1, 2 and 3 give name text sizes 15, 13 and 11. Any other level leaves the size
	 * unchanged.
	 */
	public void setStyle(int level){
		switch (level) {
		case 1:
			placeName.setTextSize(15);
			break;
		case 2:
			placeName.setTextSize(13);
			break;
		case 3:
			placeName.setTextSize(11);
			break;

		default:
			break;
		}
	}

	@Override
	public String toString() {
		// Only the name is shown, not the distance text.
		return "PlaceView [x=" + x + ", y=" + y + ", width=" + width
				+ ", height=" + height + ", placeName=" + placeName.getText()+"]";
	}
	
	
}
