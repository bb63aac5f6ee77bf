/*
 * Fetches scenic areas, their categories, nearby facilities and POIs through the vsapi native
 * calls, and turns the records into app entities. Each query opens a result set that returns a
 * count (negative values are status codes), reads each record by index, then closes it. Spots,
 * sift columns and facilities are cached in static maps keyed by id strings, so every SpotManager
 * instance shares them, along with the static position used for distances. Status codes are posted
 * to a Handler, which shows a Toast using the instance's context.
 */
package net.torverex.android.logic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiColumn;
import com.fenmeto.jni.vsapiPoi;
import com.fenmeto.jni.vsapiSite;
import com.fenmeto.jni.vsapiZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torverex.android.R;
import net.torverex.android.entity.MyLocation;
import net.torverex.android.entity.PoiInfo;
import net.torverex.android.entity.Spot;
import net.torverex.android.service.service;
import net.torverex.android.util.ArUtils;
import net.torverex.android.util.MapDistance;

public class SpotManager
{
	private static final String TAG = "SpotManager";
	private Context context;
	/**
	 * Last query position in degrees, shared by all instances and read by the distance
	 * calculations after each query.
	 */
	private static double longitude=0.0 ; // 经度
	private static double latitude = 0.0 ; // 纬度
	/**
	 * Nearby-spot cache, keyed by the page id as a string.
	 */
	private static Map<String,List<Spot>> spotsMap = new HashMap<String, List<Spot>>();
	private static Map<String, ArrayList<vsapiColumn>> siftMap = new HashMap<String, ArrayList<vsapiColumn>>();
	private static Map<String,List<PoiInfo>> poiInfosMap = new HashMap<String, List<PoiInfo>>();
	private static final int SCENERY_ID = 7851 ;
	/**
	 * Step by which the expanding search in getNearbySpots grows its radius.
	 */
	private static int zl = 100000;
	/**
	 * _dis keeps the radius reached by the last expanding search, and _id/_pr keep the column id
	 * and product it ran for; when either changes, _dis is reset to 0.
	 */
	private static int _dis = 0;
	private static int _id = 0;
	private static int _pr = 0;
	private static final int NONE = 1 ;	//距离内没有数据
	private static final int FAILED = 2 ;  //网络错误
	private static final int DATA_ERROR = 3;//数据错误
	private static final int NO_SEARCH = 4 ;//	搜索失败
	private static final int NO_MORE = 5 ;//	没有更远的了
	/**
	 * Paired by index with R.array.columnName in getAssortmentList, so that array needs at least
	 * these 11 entries.
	 */
	private static final int[] _columnId = new int[]{7853,7854,7856,7857,7858,
		7859,7864,7869,7875,7876,7878};
	private static String[] _columnName;
	public SpotManager(Context con)
	{
		context = con;
	}
	/**
	 * Drops zero entries, e.g. {7853,0,7854} becomes {7853,7854}; returns null when data is null
	 * or holds only zeros.
	 */
	public static int[] checkColumnId(int[] data)
	{
		int[] temp = null;
		List<Integer> tempList = new ArrayList<Integer>();
		if(data != null)
		{
			for(int i=0 ; i<data.length ; i++)
			{
				if(data[i] != 0)
				{
					tempList.add(data[i]);
				}
			}
		}
		for(int i=0; i<tempList.size() ;i++){
			// The array is allocated on the first pass only, so an empty list leaves temp null
			// rather than an empty array.
			if(i == 0)
				temp = new int[tempList.size()];
			temp[i] = tempList.get(i);
		}
		return temp;
	}
	/**
	 * 获取分类景区
	 * @param con
	 */
	public synchronized List<Spot> getNearbySpots(Context con,int[] columnId,MyLocation location,double s,
			double w,double n,double e,int PAGESIZE,int id,int product,boolean isRefresh)
	{
		List<Spot> spots = spotsMap.get(id+"");
		columnId = checkColumnId(columnId);
		long distance = 0l;
		boolean isNo = false;
		// An empty cached list counts as not loaded, so it is fetched again.
		if(spots!=null && spots.size()>0&&!isRefresh){//判断是否加载过
			return spots;
		}else{//加载
			spots = new ArrayList<Spot>();
			int zone_num = -1;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// s is in km, e.g. s=2.7 gives a distance of 2700.
			if(s != 0)
				distance = (long) (s * 1000);
			// With no north/east bound, s and w become the current latitude and longitude and are
			// used as the search centre.
			if(n==0 && e==0){
				s = latitude;
				w = longitude;
			}
			if(n==0 && e==0){//经纬度都为0的时候获取附近的景区
				// The expanding search needs both a column id and a non-zero product; otherwise a
				// single search with a fixed radius runs.
				if(columnId!=null && product!=0)
				{
					// The first 50000 radius probe runs only when the column or product differs
					// from the last call; otherwise zone_num stays -1 and the loop below starts
					// from the saved _dis.
					if((_id != columnId[0])||(_pr != product)){
					_dis = 0;			
					isNo = false;
					zone_num = vsapi.zonesOpen(columnId, 0, "",
							(long) (w*3600000),(long) (s*3600000), 0l, 0l, 50000l,
							product, id, PAGESIZE, 1);
					Log.i(TAG, "获取附近景区,数量为:" + zone_num);
					}
					_id = columnId[0];
					_pr = product;
				// Grows the radius until a page is filled. From _dis=0: k=1 gives 150000; if that
				// is short, _dis=150000+2*100000=350000, then 350000+3*100000=650000. It stops
				// past 5000000 with isNo set, or on the network code -7.
				for(int k = 1; zone_num < PAGESIZE; k++)
				{
					int dis = 0;
					if(_dis ==0)
					{
						dis = 50000+(k*zl);
					}
					else
					{
						dis = _dis;
					}
					if(dis > 5000000)
					{
						isNo = true;
						break;
					}
					else
					{
						isNo =false;
					}
					zone_num = vsapi.zonesOpen(columnId, 0, "",
							(long) (w*3600000),(long) (s*3600000), 0l, 0l, dis,
							product, id, PAGESIZE, 1);
					Log.i(TAG, "获取附近景区,数量为:" + zone_num+"dis="+dis+"num="+k);
					// A full page saves its radius, so later calls with the same column and
					// product start there.
					if(zone_num >= PAGESIZE)
					{
						_dis = dis;
					}
					else if(zone_num == -7)
					{
						break;
					}
					else
					{
						_dis = dis+((k+1)*zl);
					}
				}
				}
				else
				{
					isNo =false;
					if(distance == 0)distance = 50000;
					zone_num = vsapi.zonesOpen(columnId, 0, "",
							(long) (longitude*3600000), (long) (latitude*3600000), 0l, 0l, distance, product, id, PAGESIZE, 1);
				}
			}
			else
			{//以经纬度得到景区
				isNo =false;
				// Bounding-box query: w/s is one corner and e/n the other, each degree multiplied
				// by 3600000 (e.g. 30.5 becomes 109800000).
				zone_num = vsapi.zonesOpen(columnId, 0, "",
						(long)(w*3600000),
						(long)(s*3600000),
						(long)(e*3600000),
						(long)(n*3600000),
						0l,	product, id, PAGESIZE, 1);
				// An empty box becomes -100, which matches none of the branches below, so no Toast
				// is shown and no records are read.
				if(zone_num == 0)
				{
					zone_num = -100;
				}
			}
			// -7 shows the network error, -1 "no farther" and 0 "none"; positive counts are read
			// below.
			if(zone_num == -7){
				mHandler.sendEmptyMessage(FAILED);
			}
			else if(zone_num == -1 )
			{
				mHandler.sendEmptyMessage(NO_MORE);
			}
			else if(zone_num == 0)
			{
				mHandler.sendEmptyMessage(NONE);
			}
			else if(zone_num > 0)
			{
				Log.i(TAG, "发现:" + zone_num);
				for(int i = 0; i < zone_num ; i++)
				{
					Spot spot = new Spot();
					vsapiZone _vsapiZone = new vsapiZone();
					vsapi.zonesRead(i, _vsapiZone);
					spot.setId(_vsapiZone.id);
					spot.setContentId(_vsapiZone.uContentID);
					spot.setArea_name(_vsapiZone.sName);
					spot.setab_name(_vsapiZone.sAbName);
					spot.setAddress(_vsapiZone.sAddress);
					// Prices come in hundredths and are truncated, e.g. 12950 becomes 129; -1 is
					// passed through unchanged.
					spot.setOriginalPrice(_vsapiZone.iListPrice==-1?-1:
						(int) (_vsapiZone.iListPrice/100.0));
					spot.setFavourablePrice(_vsapiZone.iPrice==-1?-1:
						(int) (_vsapiZone.iPrice/100.0));
					spot.setEnt_longitude(_vsapiZone.longitude);
					spot.setEnt_latitude(_vsapiZone.latitude);
					spot.setIconUrl(_vsapiZone.sIcon);
					// A zero coordinate leaves distance unset; otherwise the coordinates are
					// divided back to degrees and the ArUtils distance is divided by 1000 to give
					// km.
					if(_vsapiZone.longitude != 0 && _vsapiZone.latitude != 0)
					{
						spot.setEnt_longitude(_vsapiZone.longitude/3600000.0);
						spot.setEnt_latitude(_vsapiZone.latitude/3600000.0);
						spot.setC_longitude(_vsapiZone.longitude/3600000.0);
						spot.setC_latitude(_vsapiZone.latitude/3600000.0);
						double d = new ArUtils().distance(latitude, longitude, spot.getEnt_latitude(), spot.getEnt_longitude());
						double km = d/1000.0;
						spot.setDistance(km);
					}
					spot.setImageUrl(_vsapiZone.sImage);
					spot.setLabel(_vsapiZone.sLabel);
					spots.add(spot);
				}
			}
			// Only when the search stayed under the radius cap is the result set closed and the
			// list cached under id.
			if(!isNo)
			{
				Log.i(TAG, "获取附近景区,数量为:" + zone_num);
				vsapi.zonesClose();
				spotsMap.put(id+"", spots);
			}
		}
			return spots;
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this SpotManager, and
	 * the Toasts are shown on that thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NONE :
				Toast.makeText(context,context.getResources().getString(R.string.ambitus_none), Toast.LENGTH_SHORT).show();
				break;
			case FAILED:
				Toast.makeText(context,context.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;
			case DATA_ERROR:
				Toast.makeText(context,context.getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
				break;
			case NO_SEARCH:
				Toast.makeText(context,context.getResources().getString(R.string.search_none), Toast.LENGTH_SHORT).show();
				break;
			case NO_MORE:
				Toast.makeText(context,context.getResources().getString(R.string.no_farther), Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * 景区搜索
	 * @param con
	 */
	public synchronized List<Spot> searchSpots(Context con,String str,int PAGESIZE,int id)
	{
		latitude = service.myLocation.getLatitude();
		longitude = service.myLocation.getLongitude();
		// %, _ and [ are each prefixed with a backslash before the text goes to zonesOpen, e.g.
		// "50%" becomes "50\%".
		if(str.contains("%")){
			str = str.replace("%", "\\%");
			Log.i(TAG, str);
		}
		if(str.contains("_")){
			str = str.replace("_", "\\_");
			Log.i(TAG, str);
		}
		if(str.contains("[")){
			str = str.replace("[", "\\[");
			Log.i(TAG, str);
		}
		int zone_num = -1;
		List<Spot> spots =  new ArrayList<Spot>();
		try {
			// Text search ignores column, product and radius. An exception returns null rather
			// than an empty list.
			zone_num = vsapi.zonesOpen(null, 0, str,(long) (longitude*3600000),
					(long) (latitude*3600000), 0l, 0l, 0l, 0, id,PAGESIZE,1);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return null;
		}	
		if(zone_num == -7 ){
			mHandler.sendEmptyMessage(FAILED);
		}else if(zone_num == 0)
		{
			mHandler.sendEmptyMessage(NO_SEARCH);
		}
		else if(zone_num > 0)
		{
			for(int i = 0; i < zone_num ; i++)
			{
				Spot spot = new Spot();
					vsapiZone _vsapiZone = new vsapiZone();
					vsapi.zonesRead(i, _vsapiZone);
					spot.setId(_vsapiZone.id);
					spot.setContentId(_vsapiZone.uContentID);
					spot.setArea_name(_vsapiZone.sName);
					spot.setab_name(_vsapiZone.sAbName);
					spot.setAddress(_vsapiZone.sAddress);
					spot.setIconUrl(_vsapiZone.sIcon);
					spot.setOriginalPrice(_vsapiZone.iListPrice==-1?-1:
						(int) (_vsapiZone.iListPrice/100.0));
					spot.setFavourablePrice(_vsapiZone.iPrice==-1?-1:
						(int) (_vsapiZone.iPrice/100.0));
					if(_vsapiZone.longitude != 0 && _vsapiZone.latitude != 0)
					{
						spot.setEnt_longitude(_vsapiZone.longitude/3600000.0);
						spot.setEnt_latitude(_vsapiZone.latitude/3600000.0);
						spot.setC_longitude(_vsapiZone.longitude/3600000.0);
						spot.setC_latitude(_vsapiZone.latitude/3600000.0);
						// The MapDistance result is stored as returned, without the division by
						// 1000 used in getNearbySpots.
						double s = MapDistance.getDistance(latitude,longitude,
								spot.getEnt_latitude(),	spot.getEnt_longitude());
						spot.setDistance(s);
					}
					spot.setImageUrl(_vsapiZone.sImage);
					spot.setLabel(_vsapiZone.sLabel);
					Log.i(TAG, spot.getEnt_latitude()+","+spot.getEnt_longitude());
					spots.add(spot);
					Log.i(TAG, "g"+_vsapiZone.id);
			}
		}
		// Closed whatever the count, including on error codes.
		vsapi.zonesClose();
		Log.i(TAG, "搜索景区,数量为:" + zone_num);
		return spots;
	}
	/**
	 * 获取全部景区分类
	 */
	public synchronized ArrayList<vsapiColumn> getAssortmentList(int PAGESIZE,boolean isRefresh)
	{
		// Loaded once from resources, on the first call.
		if(_columnName == null)
			_columnName = context.getResources().getStringArray(R.array.columnName);
		ArrayList<vsapiColumn> listVsContent = new ArrayList<vsapiColumn>();
		// A refresh loads the columns from vsapi until a load gives some and then reuses the "sift"
		// entry. Without a refresh, the fixed ids are paired with names by index.
		if(isRefresh)
		{
			// A refresh queries vsapi only while the cache is empty; a load that returns no
			// columns is not cached, so the next refresh tries again.
			if(siftMap.size() == 0)
			{
				int columnNum = vsapi.columnsOpen(SCENERY_ID, PAGESIZE, 1, "", "", "", 0);
				if(columnNum!=0)
					listVsContent.clear();
				for (int i = 0; i < columnNum; i++)
				{
					vsapiColumn aColumn = new vsapiColumn();
					vsapi.columnsRead(i, aColumn);
					listVsContent.add(aColumn);
				}
				if(listVsContent.size() > 0)
					siftMap.put("sift", listVsContent);
				vsapi.columnsClose();
			}
			else
				listVsContent = siftMap.get("sift");
		}
		else
		{
			// Builds the 11 fixed columns with bFeed set, without any native call.
			for (int i = 0; i < _columnId.length; i++)
			{
				vsapiColumn aColumn = new vsapiColumn();
				aColumn.id = _columnId[i];
				aColumn.sName = _columnName[i];
				aColumn.bFeed = true;
				listVsContent.add(aColumn);
			}
		}
		return listVsContent;
	}
	
	public synchronized List<PoiInfo> getNearbyFacility(MyLocation location,
			int poisid,int PAGESIZE,int id)
	{
		// Cached per zone and id. An empty cached list counts as missing and is fetched again.
		List<PoiInfo> poiInfos = poiInfosMap.get(poisid+"_"+id);
		if(poiInfos == null || poiInfos.size() <= 0){
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// The zone is selected by poisid, with zero coordinates; the given location is used
			// only for the distances below.
			int site_num = vsapi.sitesOpen(poisid,
					0,
					0,
					null,
					(long)(0*3600000),
					(long)(0*3600000),
					0,
					0,
					0,
					id,
					PAGESIZE);
			List<PoiInfo> poiInfos2 = new ArrayList<PoiInfo>();
			for (int j = 0; j < site_num; ++j)
			{
				PoiInfo poiInfo = new PoiInfo();
				vsapiSite aSite = new vsapiSite();
				vsapi.sitesRead(j, aSite);
				poiInfo.setId(aSite.id);
				poiInfo.setContentId(aSite.uContentID);
				poiInfo.setImageUrl(aSite.sImage);
				poiInfo.setArea_name(aSite.sName);
				poiInfo.setArea_note(aSite.sDescription);
				// Coordinates are divided back to degrees. A distance is set, in km, only when
				// both are non-zero.
				poiInfo.setC_latitude((double)aSite.latitude/3600000.0);
				poiInfo.setC_longitude((double)aSite.longitude/3600000.0);
				if(poiInfo.getC_latitude() != 0 && poiInfo.getC_longitude() != 0)
				{
					double sa = new ArUtils().distance(latitude,longitude,poiInfo.getC_latitude(),
							poiInfo.getC_longitude());
					poiInfo.setDistance(sa/1000.0);
					Log.i(TAG, "距离："+ sa);
				}
				poiInfos2.add(poiInfo);
			}
			vsapi.sitesClose();
			poiInfosMap.put(poisid+"_"+id, poiInfos2);
			return poiInfos2;
		}
		return poiInfos;
	}
	/**
	 * Runs two POI queries for one scenery and related id and joins the results without caching
	 * them: one for columnid, then one for columnid+30 (e.g. 12 and then 42).
	 */
	public synchronized List<vsapiPoi> getNearbyPoi(MyLocation location,
			int sceneryid,int relatedid,int columnid,int PAGESIZE,int id)
	{
		//具体景区附近查询
		List<vsapiPoi> vsapiPois = new ArrayList<vsapiPoi>(); 
		int poi_num = vsapi.poisOpen(sceneryid,relatedid, 0, 0, columnid, "",
	0l, 0l, 0l,0l,0l, id, PAGESIZE, 0);
		Log.i(TAG, "查询POI,zoneid="+sceneryid+",siteid="+relatedid
				+",typeid="+columnid+",数量="+poi_num);
	for (int j = 0; j < poi_num; ++j)
	{
		vsapiPoi aPoi = new vsapiPoi();
		vsapi.poisRead(j, aPoi);
		Log.i(TAG, aPoi.id+","+aPoi.sName+","+aPoi.sTypeIDs);
		vsapiPois.add(aPoi);
	}
	// The first result set is closed before the second open, whose reads start again from index 0.
	vsapi.poisClose();
    int idd = columnid+30;
	poi_num = vsapi.poisOpen(sceneryid,relatedid, 0, 0, idd, "",
	0l, 0l, 0l,0l,0l, id, PAGESIZE, 0);
	Log.i(TAG, "查询POI,zoneid="+sceneryid+",siteid="+relatedid+",typeid="
			+idd+",数量="+poi_num);
	for (int j = 0; j < poi_num; ++j)
	{
		vsapiPoi aPoi = new vsapiPoi();
		vsapi.poisRead(j, aPoi);
		Log.i(TAG, "poiID="+aPoi.id+","+aPoi.sName);
		vsapiPois.add(aPoi);
	}
	vsapi.poisClose();
	return vsapiPois;
	}
}
