/*
 * Accumulates JSON objects as strings into two static lists, one per feed; each add lazily creates
 * its list and appends, and entries persist across calls until clear empties both.
 */
package net.torverex.android.util;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDatas {
	public static ArrayList<String> weiboItems;
	public static ArrayList<String> qwweiboItems;

	public static void addWeibojsonDatas(String weibojsonData) {
		if (weiboItems == null) {
			weiboItems = new ArrayList<String>();
		}
		parseJson(weibojsonData, weiboItems);
		 Log.i("js671", "weiboItems.size="+weiboItems.size());
	}
	public static void addQWWeibojsonDatas(String qwweibojsonData) {
		if (qwweiboItems == null) {
			qwweiboItems = new ArrayList<String>();
		}
		parseJson(qwweibojsonData, qwweiboItems);
		 Log.i("js671", "qwweiboItems.size="+qwweiboItems.size());
	}
	
	public static void clear(){
		if(weiboItems!=null){
			 weiboItems.clear();
		}
		if(qwweiboItems!=null){
			 qwweiboItems.clear();
		}
	}
	/**
	 * Expects {"data":{"info":[...]}}; each array element is appended as its JSON text. On a parse
	 * error the exception is printed and elements already appended stay.
	 */
	private static void parseJson(String jsonData,ArrayList<String> items) {
		try {
			JSONObject object = new JSONObject(jsonData);
			JSONObject jo = object.getJSONObject("data");
			JSONArray valArray = jo.getJSONArray("info");

			for (int i = 0; i < valArray.length(); i++) {
				JSONObject va = valArray.getJSONObject(i);
				items.add(va.toString());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
