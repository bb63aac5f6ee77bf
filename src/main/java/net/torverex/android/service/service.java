/*
 * Runs a background location service that keeps one static MyLocation shared with the rest of the
 * app. loc() replaces the location client, asks for fixes every second until the first usable one,
 * then lengthens the interval. When an area limit is configured and a fix falls outside it, the
 * listener puts the configured fallback position in place of the fix and stops the client.
 * Location() lets callers block for a few seconds on the loc flag, then falls back to the position
 * onDestroy saved. onDestroy otherwise restarts the service with the intent kept from onStart.
 */
package net.torverex.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fenmeto.jni.vsapi;

import net.torverex.android.ProjectConfig;
import net.torverex.android.entity.MyLocation;

public class service extends Service{
	private final static String TAG = "locservice"; 
	/**
	 * Kept from the last onStart so onDestroy can pass it to startService again.
	 */
	public static  Intent intent = null;
	public static LocationClient mLocationClient = null;
	/**
	 * 0 while no position is known, 1 once a fix or fallback exists, -1 when Location() finds
	 * nothing at all; written by the listener and read by callers of Location() without
	 * synchronisation.
	 */
	private static int loc = 0;
	public static MyLocation myLocation = new MyLocation();
	public static boolean isstop = false;
	/**
	 * Result of the last isInSide check; set to false whenever that check throws.
	 */
	public static boolean inside = false;
    /**
     * Set after the first good fix of this instance, so the longer scan span is applied once.
     */
    boolean scanSlowed = false;
    
	@Override
	public IBinder onBind(Intent intent){  
		return null; 	
	}
	@Override
	public void onStart(Intent intent, int startId){
		// The default onStartCommand calls this method, so both start paths reach loc().
		super.onStart(intent, startId);
		Log.i(TAG,"onStart");
		service.intent = intent;
		loc(); 	      
	}
	
    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
        return super.onStartCommand(intent, flags, startId);      
    }	
    
    public void loc(){
		 Log.i(TAG,"开始定位");
	        // Each start stops the previous client and creates and registers a new one, replacing
	        // the static reference. It asks for an update every 1000 ms until the first good fix.
	        if (mLocationClient != null)
	        	mLocationClient.stop();
	        mLocationClient = new LocationClient(this); 
	        LocationClientOption option = new LocationClientOption();
	        option.setOpenGps(true);
	        option.setCoorType("bd09ll");
	        option.setPriority(1);
	        option.setScanSpan(1000);
	        mLocationClient.setLocOption(option); 
	        mLocationClient.registerLocationListener(new BDLocationListener(){
	            @Override
	            public void onReceiveLocation(BDLocation location){
	                if(location == null)
	                    return ;
	                int LocType = location.getLocType();
	                Log.i(TAG,"LocType" + LocType);
	                // Types 62 and above 161 are dropped; 65 only refreshes the coordinates, 63
	                // changes nothing, and every other type counts as a fix and sets loc to 1.
	                if(LocType == 62 || LocType > 161){
	                	return ;// 定位失败，不处理
	                }else{
	                	// 65：缓存的定位结果
	                	if(LocType == 65){
	                		myLocation.setLatitude(location.getLatitude());
	                		myLocation.setLongitude(location.getLongitude());
	        	            Log.i(TAG,"定位缓存的结果:"+location.getLatitude()+","+location.getLongitude());
	                	}
	                	else if(LocType != 63){
	                		loc=1;
	            	        Log.i(TAG,"定位成功！");
	            	        try {
								inside = isInSide(location);
							} catch (Exception e) {
								inside = false;
							}
	            	        // With limit_location on and the fix outside the area, the configured
	            	        // coordinates and address take its place and the client is stopped, so
	            	        // no more fixes arrive until loc() runs again. If the coordinates fail
	            	        // to parse, the previous ones stay but the address is still replaced.
	            	        if(ProjectConfig.limit_location&&!inside){
	            	        
		                    		try {
										myLocation.setLatitude(Double.parseDouble(ProjectConfig.limit_lat));
			                    		myLocation.setLongitude(Double.parseDouble(ProjectConfig.limit_lon));
									} catch (Exception e) {
										e.printStackTrace();
									}
		                    		myLocation.setAddress(ProjectConfig.limit_addr);
	            	        	mLocationClient.stop();
	            	        }else{
			            		myLocation.setLatitude(location.getLatitude());
	
			            		myLocation.setLongitude(location.getLongitude());
			            		myLocation.setAddress(location.getAddrStr()); 
			            		myLocation.setAltitude(location.getAltitude());

	            	        	// 首次定位成功后放慢定位间隔
	            	        	if(!scanSlowed){
		        	            	// Same settings as in loc(), except the scan span is 300*1000
		        	            	// = 300000 ms.
		        	            	LocationClientOption option = new LocationClientOption();
		        	                option.setOpenGps(true);
		        	                option.setCoorType("bd09ll");
		        	                option.setPriority(1);
		        	                option.setScanSpan(300*1000);
		        	                mLocationClient.setLocOption(option);
		            	            Log.i(TAG,"定位定时60秒");
	            	        		scanSlowed=true;
	            	        	}
	            	        }
	            		}
	                }
	            }

				@Override
				public void onReceivePoi(BDLocation poiLocation) {
				}
	        });
	        mLocationClient.start();  	
    }
    /**
     * True only when the point lies strictly inside the configured north/south/east/west box and
     * its address string contains limit_range. An unparseable bound or a null address throws, and
     * the listener turns that into false.
     */
    private boolean isInSide(BDLocation location) throws Exception{
    	double latitude = location.getLatitude();
    	double longitude = location.getLongitude();
    	double lat_n = Double.parseDouble(ProjectConfig.limit_lat_n);
    	double lat_s = Double.parseDouble(ProjectConfig.limit_lat_s);
    	double lon_w = Double.parseDouble(ProjectConfig.limit_lon_w);
    	double lon_e =Double.parseDouble(ProjectConfig.limit_lon_e);
    	if(latitude<lat_n&&latitude>lat_s&&longitude<lon_e&&longitude>lon_w){
    		return location.getAddrStr().contains(ProjectConfig.limit_range);
    	}else{
    		return false;
    	}
    	
    }
    
    /**
     * Blocks the calling thread. With loc still 0, the loop checks, sleeps and counts time from 1
     * to 6, so it waits about six seconds. A nonzero latitude already in myLocation then counts as
     * success. Otherwise the strings saved by onDestroy are parsed, and an empty stored latitude
     * gives -1. An exception here leaves loc at 0, so the next call waits again. Once loc is 1 or
     * -1, later calls return at once.
     */
    public static int Location(){

    	if(loc == 0){
    		int time=0;
        	do{
        		if(loc != 0){
        			return loc;
        		}
            	try {
					Thread.sleep(1000);
					time++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}while(time<=5);
    		if(myLocation.getLatitude() != 0){
    			loc = 1;
    		}else{
    			Log.e("定位失败......","从缓存中取上次的位置");
    			try {
					String latitude = vsapi.getString(null, "latitude", "");
					String longitude = vsapi.getString(null, "longitude", "");

					if(!TextUtils.isEmpty(latitude)){
					myLocation.setAddress(vsapi.getString(null, "address", ""));
					myLocation.setLatitude(Double.parseDouble(latitude));
					myLocation.setLongitude(Double.parseDouble(longitude));
				
					loc = 1;
					}else
						loc = -1;
					
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    	return loc;
    }  
    
    @Override
    public void onDestroy() {
    	
    	// Unless isstop is set, a destroyed service starts itself again. Only a deliberate stop
    	// saves the position that Location() reads back.
    	if(!isstop)
    	{
    	    startService(intent);
    	    Log.i(TAG,"service已重启！");
    	}
    	else
    	{
    		Log.i(TAG,"service已终止！");
    		
    		try {
				// Stored as decimal strings so that Location() can read them back with
				// Double.parseDouble.
				vsapi.setString(null,"latitude",""+service.myLocation.getLatitude());
				vsapi.setString(null,"longitude",""+service.myLocation.getLongitude());
				vsapi.setString(null,"address",service.myLocation.getAddress());
			} catch (Exception e) {
			}
    		mLocationClient.stop();
    	}
    	super.onDestroy();
    }
    
}
