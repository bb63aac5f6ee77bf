/*
 * Checks once whether orientation readings arrive: the constructor registers for orientation
 * updates and the first callback unregisters, clearing the static, shared flag if that callback is
 * for a different sensor; nothing here sets it back to true.
 */
package net.torverex.android.util;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

public class Sensor implements SensorListener {
	public static boolean flag=true;
	private SensorManager sm=null;;
	private Context mContext;
	public Sensor(Context c) {
		super();
		mContext = c;
		sm= (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		sm.registerListener(this,SensorManager.SENSOR_ORIENTATION);
	}
	
	public void onAccuracyChanged(int sensor, int accuracy) {
	}
	
	public void onSensorChanged(int sensor, float[] values) {
	/*
	* sensor是SensorManager.SENSOR_ORIENTATION值为1
	*/
		if(sensor!=SensorManager.SENSOR_ORIENTATION){
			flag=false;
		}
		sm.unregisterListener(this);
	}
	
	/**
	 * Parses Build.VERSION.SDK, returning 0 if it is not a number.
	 */
	public static int getAndroidSDKVersion() {
        int version = 0;
        try {
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
                      Log.e("e",e.toString());
        }
        return version;
}
}
