/*
 * Shows an exit confirmation dialog for an activity and, on confirmation, shuts the app down.
 * show() builds the dialog and locks it open through setCanClose, which rewrites a private showing
 * flag by reflection. The exit button runs vsapi.stop() on a worker thread and stops the
 * background service. It posts MSG_EXIT_APP both when stop returns and after a 3000 ms deadline,
 * so whichever comes first finishes the activity and ends the process. isExiting keeps the cancel
 * button from closing the dialog once exit has begun.
 */
package net.torverex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenmeto.jni.vsapi;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import net.torverex.android.service.service;

/**
 * 退出对话框
 *
 */
public class ExitDialog
{
	// vsapi.stop最大允许执行时间
	private static final int MSG_VSAPI_STOP_MAX_TIME = 3000;
	// 退出app
	private static final int MSG_EXIT_APP = 1000;
	
	private AlertDialog dlg = null;		// 退出对话框
	private AlertDialog.Builder builder;
	/**
	 * Held weakly so the dialog does not keep the activity alive; show() returns and the handler
	 * skips finish() when it has been collected.
	 */
	private WeakReference<Activity> m_activity = null;		// 所属activity的引用
	private boolean isExiting = false;		// 是否已选择退出
	
	/**
	 * 构造函数
	 * @param act 所属activity
	 */
	public ExitDialog(Activity act)
	{
		m_activity = new WeakReference<Activity>(act);
	}
	
	/**
	 * 利用反射设置对话框是否可关闭
	 * @param canClose
	 */
	public void setCanClose(boolean canClose)
	{
		// 利用反射设置dialog.mShowing字段
		if (null != dlg)
		{
			Class<?> clazz;
			try {
				// mShowing is declared on the dialog class's superclass, so the lookup starts
				// there; any reflection failure is only printed and the flag stays as it was.
				clazz = dlg.getClass().getSuperclass();
				Field field = clazz.getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(dlg, canClose);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * 显示退出对话框
	 */
	public void show()
	{
		final Activity act = m_activity.get();
		if (null == act)
			return ;
		// app名称和版本号
		String appname, version;
		PackageManager pm = act.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(act.getPackageName(), 0);
			version = pi.versionName;
			appname = pi.applicationInfo.loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appname = version = null;
		}
		
		// 构造对话框
		builder = new AlertDialog.Builder(act);
		builder.setMessage(act.getResources().getString(R.string.ExitDlgMessage));
		builder.setIcon(R.drawable.but_down);
		builder.setTitle(appname + version);
		// 退出按钮
		builder.setPositiveButton(act.getResources().getString(R.string.ExitDlgPositiveBtnText),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						Log.i("js671", "调用vsapi.stop()");
						isExiting = true;
						setCanClose(false);	// 禁止退出对话框
						dlg.setMessage(act.getResources().getString(R.string.ExitDlgExitingMessage));
						// 调用vsapi.stop()，最长阻塞3S
						Runnable task = new Runnable() {
							public void run() {
								vsapi.stop();
								// Drops the pending 3000 ms deadline message before posting its
								// own, so a finished stop triggers the exit at once.
								handler.removeMessages(MSG_EXIT_APP);
								handler.sendEmptyMessage(MSG_EXIT_APP);
							}
						};
						new Thread(task).start();
						// 强行停止后台
						service.isstop = true;
					    Intent locService = new Intent(act, service.class);
					    act.stopService(locService);
						// Deadline path: if vsapi.stop() is still blocked after 3000 ms, this
						// message exits the app anyway.
						handler.sendEmptyMessageDelayed(MSG_EXIT_APP, MSG_VSAPI_STOP_MAX_TIME);
					}
				});
		// 取消按钮
		builder.setNegativeButton(act.getResources().getString(R.string.ExitDlgNegativeBtnText),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (false == isExiting)
						{
							setCanClose(true);
							dialog.cancel();
						}
					}
				});
			
		dlg = builder.show();
		// 设置为不可随意关闭
		setCanClose(false);
	}
	
	/**
	 * Created without a Looper argument, so it runs on the thread that built this ExitDialog; the
	 * worker thread only posts to it.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_EXIT_APP:
				Activity act = m_activity.get();
				if (null != act)
				{
					act.finish();
				}
				System.exit(0);
				break;
			}
		}
	};
}
