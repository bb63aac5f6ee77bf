/*
 * Stand-in for the maker's native server client and its server. It answers the client calls from a
 * JSON data file (vsapi-data.json beside this class, or the file the system property "vsapi.data"
 * names) and keeps settings, cached pages and the server's changes (accounts, orders, contributions,
 * uploads) under sHomeDir. The system property "vsapi.server" (e.g. "127.0.0.1:8765") replaces the
 * server name; when it names this machine, a small HTTP server on that port answers the one request
 * the app makes itself (/tsapi/ticket/ordercancel.php) and serves the pictures the data names by a
 * path (/pic/FOLDER/...: the placeholder pic/FOLDER.jpg beside this class), handed to the app as
 * URLs on the server. No other address is ever contacted.
 * The data's spots are in Guangzhou; the default position near them is
 * lat 23.1291, lon 113.2644, "广东省广州市越秀区中山四路".
 */
package com.fenmeto.jni;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class vsapi implements Runnable {
	private static final String TAG = "vsapi";
	/** The server's state that changes and is kept in sHomeDir/vsapi/server.json. */
	private static final String[] STATE = { "accounts", "orders", "contributions", "uploads" };

	public static String sSession;
	public static String msServer;
	public static String sHomeDir;
	public static String sName;
	public static String sPortrait;
	public static int iGender;
	public static int uUserID;
	public static int uUserNumber;

	private static JSONObject db;
	private static Map<String, Properties> sections = new HashMap<String, Properties>();
	private static List<JSONObject> zoneRows = new ArrayList<JSONObject>();
	private static List<JSONObject> columnRows = new ArrayList<JSONObject>();
	private static List<JSONObject> siteRows = new ArrayList<JSONObject>();
	private static List<JSONObject> poiRows = new ArrayList<JSONObject>();
	private static List<JSONObject> fileRows = new ArrayList<JSONObject>();
	private static int fileIndex;
	private static List<Integer> twitterRows = new ArrayList<Integer>();
	private static HttpServer http;

	private Activity activity;
	private String server;

	public vsapi(Activity activity, String server) {
		this.activity = activity;
		this.server = server;
	}

	/** Connects: sets the storage folder, the server and a fresh session. */
	public void run() {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			dir = activity.getExternalFilesDir(null);
		if (dir == null)
			dir = activity.getFilesDir();
		dir.mkdirs();
		synchronized (vsapi.class) {
			sHomeDir = dir.getAbsolutePath();
			sections.clear();
			db = null;
		}
		String s = System.getProperty("vsapi.server");
		msServer = (s != null && s.length() > 0) ? s : server;
		startHttp(msServer);
		sSession = UUID.randomUUID().toString().replace("-", "");
		Log.i(TAG, "session " + sSession + " on " + msServer + ", home " + sHomeDir);
	}

	/** Ends the session. */
	public static void stop() {
		sSession = null;
	}

	// ---- local store

	public static synchronized String getString(String section, String key, String def) {
		String v = section(section).getProperty(key);
		return v == null ? def : v;
	}

	public static synchronized void setString(String section, String key, String value) {
		Properties p = section(section);
		if (value == null)
			p.remove(key);
		else
			p.setProperty(key, value);
		File f = home("settings/" + (section == null ? "default" : section) + ".properties");
		if (f == null)
			return;
		try {
			OutputStream out = new FileOutputStream(f);
			p.store(out, null);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "setString", e);
		}
	}

	public static synchronized int getFile(String key, vsapiData data) {
		File f = home("files/" + md5(key));
		if (f == null || !f.exists())
			return -1;
		try {
			data.mData = read(new FileInputStream(f));
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized int saveFile(String key, vsapiData data) {
		File f = home("files/" + md5(key));
		if (f == null || data.mData == null)
			return -1;
		return write(f, data.mData) ? 0 : -1;
	}

	// ---- zones, columns, sites, POIs, files

	/**
	 * Zones in any of columnIds (null = all) whose name holds the keyword (escaped for LIKE by the
	 * caller), inside the box (lon, lat)-(lon2, lat2) when that is given, else within distance metres
	 * of (lon, lat) when distance > 0; product 0 = any cost, -1 = free, -2 = discounted. Nearest
	 * first; answers the rows of the 0-based page, -1 for an empty page after the first, -7 without
	 * a session. Coordinates are degrees x 3600000.
	 */
	public static synchronized int zonesOpen(int[] columnIds, int a2, String keyword, long lon, long lat,
			long lon2, long lat2, long distance, int product, int page, int pageSize, int a12) {
		zoneRows = new ArrayList<JSONObject>();
		if (sSession == null)
			return -7;
		double x = lon / 3600000.0, y = lat / 3600000.0, x2 = lon2 / 3600000.0, y2 = lat2 / 3600000.0;
		boolean box = lon2 != 0 || lat2 != 0;
		String kw = keyword == null ? "" : keyword.replace("\\%", "%").replace("\\_", "_")
				.replace("\\[", "[").toLowerCase();
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject z : list("zones")) {
			double zx = z.optDouble("lon", 0), zy = z.optDouble("lat", 0);
			int listPrice = z.optInt("list", -1), price = z.optInt("price", -1);
			if (columnIds != null && !inColumns(z.optJSONArray("columns"), columnIds))
				continue;
			if (kw.length() > 0 && !(z.optString("name") + "\n" + z.optString("ab")).toLowerCase().contains(kw))
				continue;
			if (box && (zx < Math.min(x, x2) || zx > Math.max(x, x2) || zy < Math.min(y, y2) || zy > Math.max(y, y2)))
				continue;
			if (!box && distance > 0 && meters(y, x, zy, zx) > distance)
				continue;
			if ((product == -1 && listPrice > 0) || (product == -2 && (listPrice <= 0 || price <= 0)))
				continue;
			rows.add(z);
		}
		if (box)
			sortNear(rows, (y + y2) / 2, (x + x2) / 2);
		else
			sortNear(rows, y, x);
		zoneRows = page(rows, page, pageSize);
		return (zoneRows.size() == 0 && page > 0) ? -1 : zoneRows.size();
	}

	public static synchronized void zonesRead(int i, vsapiZone zone) {
		JSONObject z = row(zoneRows, i);
		zone.id = z.optInt("id");
		zone.uContentID = z.optInt("content");
		zone.sName = z.optString("name");
		zone.sAbName = z.optString("ab");
		zone.sAddress = z.optString("address");
		zone.sLabel = z.optString("label");
		zone.sIcon = url(z.optString("icon"));
		zone.sImage = url(z.optString("image"));
		zone.iListPrice = z.optInt("list", -1);
		zone.iPrice = z.optInt("price", -1);
		zone.longitude = Math.round(z.optDouble("lon", 0) * 3600000);
		zone.latitude = Math.round(z.optDouble("lat", 0) * 3600000);
	}

	public static synchronized void zonesClose() {
		zoneRows = new ArrayList<JSONObject>();
	}

	/** The columns under parent; page is 1-based here, as SpotManager asks for page 1. */
	public static synchronized int columnsOpen(int parent, int pageSize, int page, String a4, String a5,
			String a6, int a7) {
		columnRows = new ArrayList<JSONObject>();
		if (sSession == null)
			return -7;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : list("columns"))
			if (c.optInt("parent", 0) == parent)
				rows.add(c);
		columnRows = page(rows, Math.max(page - 1, 0), pageSize);
		return columnRows.size();
	}

	public static synchronized void columnsRead(int i, vsapiColumn column) {
		JSONObject c = row(columnRows, i);
		column.id = c.optInt("id");
		column.sName = c.optString("name");
	}

	public static synchronized void columnsClose() {
		columnRows = new ArrayList<JSONObject>();
	}

	/** A zone's sites, nearest to (lon, lat) first when that is given; page is 0-based. */
	public static synchronized int sitesOpen(int zone, int a2, int a3, String a4, long lon, long lat,
			long a7, long a8, long a9, int page, int pageSize) {
		siteRows = new ArrayList<JSONObject>();
		if (sSession == null)
			return -7;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : list("sites"))
			if (s.optInt("zone") == zone)
				rows.add(s);
		if (lon != 0 && lat != 0)
			sortNear(rows, lat / 3600000.0, lon / 3600000.0);
		siteRows = page(rows, page, pageSize);
		return siteRows.size();
	}

	/** A site without a note or picture has null there, as the client gives. */
	public static synchronized void sitesRead(int i, vsapiSite site) {
		JSONObject s = row(siteRows, i);
		site.id = s.optInt("id");
		site.uContentID = s.optInt("content");
		site.sName = s.optString("name");
		site.sDescription = s.optString("note").length() > 0 ? s.optString("note") : null;
		site.sImage = s.optString("image").length() > 0 ? url(s.optString("image")) : null;
		site.longitude = Math.round(s.optDouble("lon", 0) * 3600000);
		site.latitude = Math.round(s.optDouble("lat", 0) * 3600000);
	}

	public static synchronized void sitesClose() {
		siteRows = new ArrayList<JSONObject>();
	}

	/** Loads the site's picture into site.sImage; answers how many pictures it has. */
	public static synchronized int siteFilesOpen(vsapiSite site, int page, int pageSize) {
		if (sSession == null)
			return -7;
		JSONObject s = find("sites", site.id);
		if (s == null || s.optString("image").length() == 0)
			return 0;
		site.sImage = url(s.optString("image"));
		return 1;
	}

	/** POIs of a zone having the type id, nearest to the given site first; page is 0-based. */
	public static synchronized int poisOpen(int zone, int site, int a3, int a4, int type, String a6,
			long a7, long a8, long a9, long a10, long a11, int page, int pageSize, int a14) {
		poiRows = new ArrayList<JSONObject>();
		if (sSession == null)
			return -7;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : list("pois")) {
			if (zone != 0 && p.optInt("zone") != zone)
				continue;
			if (type != 0 && !("," + p.optString("types") + ",").contains("," + type + ","))
				continue;
			rows.add(p);
		}
		JSONObject s = find("sites", site);
		if (s != null)
			sortNear(rows, s.optDouble("lat", 0), s.optDouble("lon", 0));
		poiRows = page(rows, page, pageSize);
		return poiRows.size();
	}

	public static synchronized void poisRead(int i, vsapiPoi poi) {
		JSONObject p = row(poiRows, i);
		poi.id = p.optInt("id");
		poi.sName = p.optString("name");
		poi.sTypeIDs = p.optString("types");
		poi.latitude = p.optDouble("lat", 0);
		poi.longitude = p.optDouble("lon", 0);
	}

	public static synchronized void poisClose() {
		poiRows = new ArrayList<JSONObject>();
	}

	/** The files of a content of a type; filesRead reads them one after the other. */
	public static synchronized int filesOpen(int content, int type) {
		fileRows = new ArrayList<JSONObject>();
		fileIndex = 0;
		if (sSession == null)
			return -7;
		for (JSONObject f : list("files"))
			if (f.optInt("content") == content && f.optInt("type") == type)
				fileRows.add(f);
		return fileRows.size();
	}

	public static synchronized void filesRead(vsapiFile file) {
		if (fileIndex >= fileRows.size())
			return;
		JSONObject f = fileRows.get(fileIndex++);
		file.id = f.optInt("id");
		file.sURL = f.optString("url");
	}

	public static synchronized void filesClose() {
		fileRows = new ArrayList<JSONObject>();
	}

	/**
	 * Saves the URL's bytes at path (0 = done). Served here: "res:NAME" (a resource beside this
	 * class) and file: or jar: URLs; anything else needs a network this machine lacks (-7).
	 */
	public static int httpGet(String url, String a2, String path, int a4, int a5) {
		if (url == null || path == null)
			return -1;
		try {
			InputStream in;
			if (url.startsWith("res:"))
				in = vsapi.class.getResourceAsStream(url.substring(4));
			else if (url.startsWith("file:") || url.startsWith("jar:"))
				in = new URL(url).openStream();
			else
				return -7;
			if (in == null)
				return -1;
			File f = new File(path);
			f.getParentFile().mkdirs();
			return write(f, read(in)) ? 0 : -1;
		} catch (IOException e) {
			Log.e(TAG, "httpGet " + url, e);
			return -1;
		}
	}

	// ---- accounts

	/** Registers and signs in; 501 when the phone or e-mail is taken. */
	public static synchronized int signUp(String name, String md5pass, int a3, String phone, String email, int a6) {
		if (sSession == null)
			return -7;
		JSONArray accounts = array("accounts");
		for (JSONObject a : list("accounts"))
			if ((phone != null && phone.equals(a.optString("phone")))
					|| (email != null && email.equalsIgnoreCase(a.optString("email"))))
				return 501;
		try {
			JSONObject a = new JSONObject();
			a.put("id", next(accounts, "id", 1000));
			a.put("number", next(accounts, "number", 100000));
			a.put("name", name == null ? "" : name);
			a.put("email", email == null ? "" : email);
			a.put("phone", phone == null ? "" : phone);
			a.put("password", md5pass);
			a.put("gender", 0);
			a.put("portrait", "");
			a.put("twitters", new JSONArray());
			accounts.put(a);
			saveState();
			uUserID = a.getInt("id");
			uUserNumber = a.getInt("number");
			return 0;
		} catch (JSONException e) {
			return -1;
		}
	}

	/** Signs in by e-mail or phone; 501 when no account has that id and password. */
	public static synchronized int signIn(int a1, String a2, String a3, String email, String phone, String md5pass) {
		if (sSession == null)
			return -7;
		for (JSONObject a : list("accounts")) {
			boolean id = (email != null && email.equalsIgnoreCase(a.optString("email")))
					|| (phone != null && phone.equals(a.optString("phone")));
			if (id && md5pass != null && md5pass.equalsIgnoreCase(a.optString("password"))) {
				uUserID = a.optInt("id");
				uUserNumber = a.optInt("number");
				return 0;
			}
		}
		return 501;
	}

	/**
	 * Updates the signed-in user's name, portrait or gender when given (non-null, gender >= 0), then
	 * loads sName, iGender and sPortrait. what = 2 opens the bound microblogs and answers their
	 * number. -1 when not signed in.
	 */
	public static synchronized int profile(int aiUserID, String asName, String asPortrait, int aiGender,
			String a4, String a5, String a6, String a7, int aiWhat) {
		if (sSession == null)
			return -7;
		JSONObject a = find("accounts", uUserID);
		if (uUserID == 0 || a == null)
			return -1;
		try {
			if (asName != null)
				a.put("name", asName);
			if (asPortrait != null)
				a.put("portrait", asPortrait);
			if (aiGender >= 0)
				a.put("gender", aiGender);
		} catch (JSONException e) {
			return -1;
		}
		if (asName != null || asPortrait != null || aiGender >= 0)
			saveState();
		sName = a.optString("name");
		iGender = a.optInt("gender");
		sPortrait = url(a.optString("portrait"));
		if (aiWhat == 2) {
			twitterRows = new ArrayList<Integer>();
			JSONArray t = a.optJSONArray("twitters");
			for (int i = 0; t != null && i < t.length(); i++)
				twitterRows.add(t.optInt(i));
			Collections.sort(twitterRows);
			return twitterRows.size();
		}
		return 0;
	}

	public static synchronized void twittersRead(int i, vsapiTwitter twitter) {
		if (i >= 0 && i < twitterRows.size())
			twitter.iTwitterID = twitterRows.get(i);
	}

	public static synchronized void twittersClose() {
		twitterRows = new ArrayList<Integer>();
	}

	/** Unbinds the signed-in user's microblog of that type (1 Tencent, 2 Sina); 0 = done. */
	public static synchronized int twittersRelease(int type) {
		if (sSession == null)
			return -7;
		JSONObject a = find("accounts", uUserID);
		if (uUserID == 0 || a == null)
			return -1;
		JSONArray t = a.optJSONArray("twitters"), kept = new JSONArray();
		for (int i = 0; t != null && i < t.length(); i++)
			if (t.optInt(i) != type)
				kept.put(t.optInt(i));
		try {
			a.put("twitters", kept);
		} catch (JSONException e) {
			return -1;
		}
		saveState();
		return 0;
	}

	// ---- contributions and uploads

	/** Stores a new zone for review (coordinates x 3600000); answers its id. */
	public static synchronized int contribute(int a1, int a2, String a3, String a4, String name, String address,
			long lon, long lat, long alt, int price, String introduction) {
		if (sSession == null)
			return -7;
		JSONArray c = array("contributions");
		try {
			JSONObject z = new JSONObject();
			int id = next(c, "id", 90000);
			z.put("id", id);
			z.put("content", 100000 + id);
			z.put("user", uUserID);
			z.put("name", name);
			z.put("address", address);
			z.put("lon", lon / 3600000.0);
			z.put("lat", lat / 3600000.0);
			z.put("alt", alt / 3600000.0);
			z.put("price", price);
			z.put("introduction", introduction);
			c.put(z);
			saveState();
			return id;
		} catch (JSONException e) {
			return -1;
		}
	}

	/** Sets zone.uContentID (for uploads to the zone); answers the number of uploaded pictures. */
	public static synchronized int zoneFilesOpen(vsapiZone zone, int page, int pageSize) {
		if (sSession == null)
			return -7;
		JSONObject z = find("zones", zone.id);
		if (z == null)
			z = find("contributions", zone.id);
		if (z == null)
			return 0;
		zone.uContentID = z.optInt("content");
		int n = 0;
		for (JSONObject u : list("uploads"))
			if (u.optInt("type") == 0 && u.optInt("content") == zone.uContentID)
				n++;
		return n;
	}

	public static synchronized void zoneFilesClose() {
	}

	/**
	 * Uploads a file of the signed-in user: type 0 a picture of the content aiID, type 1 the user's
	 * portrait. Answers aiID (the content or user the file went to), negative on failure.
	 */
	public static synchronized int uploadFile(int aiType, int aiID, String asName, String asPath) {
		if (sSession == null)
			return -7;
		JSONObject a = find("accounts", uUserID);
		if (uUserID == 0 || a == null)
			return -1;
		File src = asPath == null ? null : new File(asPath);
		if (src == null || !src.isFile())
			return -2;
		JSONArray uploads = array("uploads");
		int id = next(uploads, "id", 50000);
		File dst = home("uploads/" + id + "_" + asName);
		try {
			if (dst == null)
				dst = src;
			else if (!write(dst, read(new FileInputStream(src))))
				return -2;
			JSONObject u = new JSONObject();
			u.put("id", id);
			u.put("type", aiType);
			u.put("content", aiID);
			u.put("user", uUserID);
			u.put("name", asName);
			u.put("path", dst.getAbsolutePath());
			uploads.put(u);
			if (aiType == 1) {
				a.put("portrait", "file://" + dst.getAbsolutePath());
				sPortrait = a.getString("portrait");
			}
		} catch (Exception e) {
			return -2;
		}
		saveState();
		return aiID;
	}

	// ---- the ticket order cancel request

	private static synchronized String cancelOrder(String session, String orderId) {
		if (session == null || !session.equals(sSession) || uUserID == 0)
			return "fail";
		for (JSONObject o : list("orders")) {
			if (o.optString("id").equals(orderId) && o.optInt("user") == uUserID
					&& "open".equals(o.optString("status"))) {
				try {
					o.put("status", "cancelled");
				} catch (JSONException e) {
					return "fail";
				}
				saveState();
				return "success";
			}
		}
		return "fail";
	}

	/** Starts the HTTP server once, only when the server is this machine (127.0.0.1 or localhost). */
	private static synchronized void startHttp(String server) {
		int c = server == null ? -1 : server.lastIndexOf(':');
		if (http != null || c < 0)
			return;
		String host = server.substring(0, c);
		if (!host.equals("127.0.0.1") && !host.equals("localhost"))
			return;
		final int port = Integer.parseInt(server.substring(c + 1));
		// Started from a daemon thread, so the server's thread is a daemon too.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
					s.createContext("/", new HttpHandler() {
						public void handle(HttpExchange ex) throws IOException {
							String answer = null, path = ex.getRequestURI().getPath();
							if (path.startsWith("/pic/")) {
								InputStream in = vsapi.class.getResourceAsStream("pic/" + path.split("/")[2] + ".jpg");
								byte[] b = in == null ? null : read(in);
								ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
								if (b != null)
									ex.getResponseBody().write(b);
								ex.close();
								return;
							}
							if ("/tsapi/ticket/ordercancel.php".equals(path)) {
								Map<String, String> q = new HashMap<String, String>();
								String query = ex.getRequestURI().getRawQuery();
								for (String kv : (query == null ? "" : query).split("&")) {
									int e = kv.indexOf('=');
									if (e > 0)
										q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
								}
								answer = cancelOrder(q.get("session"), q.get("order_id"));
							}
							byte[] b = (answer == null ? "not found\n" : answer + "\n").getBytes("UTF-8");
							ex.sendResponseHeaders(answer == null ? 404 : 200, b.length);
							OutputStream out = ex.getResponseBody();
							out.write(b);
							out.close();
						}
					});
					s.start();
					http = s;
				} catch (IOException e) {
					Log.e(TAG, "http server on 127.0.0.1:" + port, e);
				}
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
		}
	}

	// ---- data

	/** A picture the data names by a path, as a URL on the server. */
	private static String url(String path) {
		return path.startsWith("/") ? "http://" + msServer + path : path;
	}

	private static JSONObject db() {
		if (db == null) {
			try {
				String p = System.getProperty("vsapi.data");
				InputStream in = (p != null && p.length() > 0) ? new FileInputStream(p)
						: vsapi.class.getResourceAsStream("vsapi-data.json");
				db = new JSONObject(new String(read(in), "UTF-8"));
				File f = home("server.json");
				if (f != null && f.exists()) {
					JSONObject state = new JSONObject(new String(read(new FileInputStream(f)), "UTF-8"));
					for (String k : STATE)
						if (state.has(k))
							db.put(k, state.get(k));
				}
			} catch (Exception e) {
				Log.e(TAG, "data file", e);
				db = new JSONObject();
			}
		}
		return db;
	}

	private static void saveState() {
		File f = home("server.json");
		if (f == null)
			return;
		try {
			JSONObject state = new JSONObject();
			for (String k : STATE)
				state.put(k, array(k));
			write(f, state.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, "saveState", e);
		}
	}

	private static JSONArray array(String name) {
		JSONArray a = db().optJSONArray(name);
		if (a == null) {
			a = new JSONArray();
			try {
				db.put(name, a);
			} catch (JSONException e) {
			}
		}
		return a;
	}

	private static List<JSONObject> list(String name) {
		JSONArray a = array(name);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++)
			if (a.optJSONObject(i) != null)
				l.add(a.optJSONObject(i));
		return l;
	}

	private static JSONObject find(String name, int id) {
		for (JSONObject o : list(name))
			if (o.optInt("id") == id)
				return o;
		return null;
	}

	private static int next(JSONArray a, String key, int base) {
		int n = base;
		for (int i = 0; i < a.length(); i++)
			if (a.optJSONObject(i) != null)
				n = Math.max(n, a.optJSONObject(i).optInt(key));
		return n + 1;
	}

	private static JSONObject row(List<JSONObject> rows, int i) {
		return (i >= 0 && i < rows.size()) ? rows.get(i) : new JSONObject();
	}

	private static List<JSONObject> page(List<JSONObject> rows, int page, int pageSize) {
		int from = Math.max(page, 0) * pageSize;
		if (pageSize <= 0 || from >= rows.size())
			return new ArrayList<JSONObject>();
		return new ArrayList<JSONObject>(rows.subList(from, Math.min(from + pageSize, rows.size())));
	}

	private static boolean inColumns(JSONArray columns, int[] ids) {
		for (int i = 0; columns != null && i < columns.length(); i++)
			for (int id : ids)
				if (columns.optInt(i) == id)
					return true;
		return false;
	}

	private static void sortNear(List<JSONObject> rows, final double lat, final double lon) {
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(meters(lat, lon, a.optDouble("lat", 0), a.optDouble("lon", 0)),
						meters(lat, lon, b.optDouble("lat", 0), b.optDouble("lon", 0)));
			}
		});
	}

	private static double meters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	// ---- files

	private static Properties section(String section) {
		String name = section == null ? "default" : section;
		Properties p = sections.get(name);
		if (p == null) {
			p = new Properties();
			File f = home("settings/" + name + ".properties");
			if (f != null && f.exists()) {
				try {
					InputStream in = new FileInputStream(f);
					p.load(in);
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "getString", e);
				}
			}
			sections.put(name, p);
		}
		return p;
	}

	/** A file under sHomeDir/vsapi (its folder made), or null before run() set sHomeDir. */
	private static File home(String rel) {
		if (sHomeDir == null)
			return null;
		File f = new File(sHomeDir + "/vsapi/" + rel);
		f.getParentFile().mkdirs();
		return f;
	}

	private static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes("UTF-8")))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			return String.valueOf(String.valueOf(s).hashCode());
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static boolean write(File f, byte[] data) {
		try {
			OutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "write " + f, e);
			return false;
		}
	}
}
