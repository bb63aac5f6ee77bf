/*
 * Holds process-wide static settings: the chosen project and environment select one of four server
 * hosts, and the public static fields carry map-limit and display flags. getServer resolves the
 * host lazily and caches it in m_server. setProject and setEnvironment must therefore be called
 * before its first call, and later changes have no effect unless SetActualServer resets m_server.
 */
package net.torverex.android;

import android.text.TextUtils;

/*
 * 项目环境配置类
 * */
public class ProjectConfig {
	// 主项目服务器地址
	private static final String SERVER_TORVEREX_TEST = "project-a-test.example";
	private static final String SERVER_TORVEREX_FORMAL = "project-a.example";
	
	// 景点项目服务器地址
	private static final String SERVER_SCENERY_TEST = "project-b-test.example";
	private static final String SERVER_SCENERY_FORMAL = "project-b.example";

	// 当前服务器地址
	private static String m_server;

	
	/*
	 * 项目类型
	 * */
	public enum Project{
		unknown,
		torverex,
		scenery
	}
	/*
	 * 环境类型
	 * */
	public enum Environment{
		test,
		formal
	}

	/**
	 * With these defaults getServer returns null until setProject picks torverex or scenery.
	 */
	private static Project m_project = Project.unknown;
	private static Environment m_env = Environment.test;

	/*
	 * 初始化项目类型
	 * */
	public static void setProject(Project project) {
		ProjectConfig.m_project = project;
	}
	public static Project getProject() {
		return m_project;
	}
	
	/*
	 * 初始化环境类型
	 * */
	public static void setEnvironment(Environment env) {
		ProjectConfig.m_env = env;
	}
	public static Environment getEnvironment() {
		return m_env;
	}

	/*
	 * 初始化服务器地址，注意：如果使用该方法，可能导致服务器地址不能跟随m_project和m_env的改变而改变
	 * 
	 * server - 服务器地址
	 * */
	public static void SetActualServer(String server) {
		m_server = server;
	}
	/*
	 * 获取服务器地址
	 * */
	public static String getServer() {
		// A null or empty m_server triggers resolution. With Project.unknown neither switch
		// matches, so null is returned and resolution is tried again on the next call.
		if(TextUtils.isEmpty(m_server))
		{
			if(Environment.test.equals(m_env)){
				switch (m_project) {
				case torverex:
					m_server = SERVER_TORVEREX_TEST;
					break;
				case scenery:
					m_server = SERVER_SCENERY_TEST;
					break;
				}
			}
			else if(Environment.formal .equals(m_env)){
				switch (m_project) {
				case torverex:
					m_server = SERVER_TORVEREX_FORMAL;
					break;
				case scenery:
					m_server = SERVER_SCENERY_FORMAL;
					break;
				}
			}
		}
		return m_server;
	}
	
	/**
	 * This ignores both m_env and any cached m_server; it gives the test host for the current
	 * project, or null when the project is unknown.
	 */
	public static String getTestServer(){
		String testServer = null;
		switch (m_project) {
		case torverex:
			testServer = SERVER_TORVEREX_TEST;
			break;
		case scenery:
			testServer = SERVER_SCENERY_TEST;
			break;
		}
		return testServer;
	}
	public static String limit_lat_n;  //限制纬度北
	public static String limit_lat_s;  //限制纬南北
	public static String limit_lat;    //限制纬输入的纬度
	public static String limit_lon_e;  //限制经纬东
	public static String limit_lon_w;  //限制经纬西
	public static String limit_lon;  //限制经纬输入的经度
	public static String limit_addr;  //地图居中显示地址
	public static String limit_range;  //当前定位距可显示的距离,单位是米
	public static boolean limit_location;  //是否是限制定位显示
	public static boolean download_start;//是否启动时先下载地图
	public static boolean show_lead;//显示启动屏
	public static boolean show_roducts;//显示产品，退出询问提示
	public static boolean show_about;//显示服务协议
	public static boolean show_devote;//显示服志愿者
	public static boolean traffic;//显示交通
	public static boolean show_start;//show_start=true表示有启动屏，start=false表示无启动屏
	public static String MapType;//类型
}
