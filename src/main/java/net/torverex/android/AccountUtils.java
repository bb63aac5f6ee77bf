/*
 * Reads and changes the signed-in user, who is held in static vsapi fields: these methods read
 * them, fill them through vsapi.profile and uploadFile, and clear them on sign-out. Both dialogs
 * go through confirm, whose positive button runs the given action and whose negative button only
 * closes the dialog.
 */
package net.torverex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenmeto.jni.vsapi;

/**
 * 当前登录用户：帐号信息保存在vsapi的会话和资料字段中
 */
public class AccountUtils {

	// 是否首次读取用户资料（微博登录后置为false）
	public static boolean isFirstGet = true;

	/**
	 * Sign-out sets uUserID to 0, so this turns false right after it.
	 */
	public static boolean isSignned() {
		return vsapi.uUserID != 0;
	}

	/**
	 * 从服务器读取用户资料到vsapi.sName、iGender、sPortrait
	 */
	public static void getAccountInfo() {
		vsapi.profile(0, null, null, -1, null, null, null, null, 0);
	}

	public static String getNickName() {
		// A null name gives an empty string, as it does after sign-out.
		return vsapi.sName == null ? "" : vsapi.sName;
	}

	/**
	 * 0 保密，1 男，2 女
	 */
	public static int getGender() {
		return vsapi.iGender;
	}

	public static String getPortrait() {
		return vsapi.sPortrait;
	}

	/**
	 * 修改昵称和性别，返回0表示保存成功
	 */
	public static int updateAccountInfo(String name, int sex) {
		return vsapi.profile(0, name, null, sex, null, null, null, null, 0);
	}

	/**
	 * 上传头像，返回1表示上传成功，26表示上传失败
	 */
	public static int updateAccountPortrait(String fileName, String path) {
		int liRet = vsapi.uploadFile(1, vsapi.uUserID, fileName, path);
		// Any positive result maps to 1 and zero or negative to 26, e.g. 5 gives 1.
		return liRet > 0 ? 1 : 26;
	}

	/**
	 * 提示该功能需要登录，确定后进入登录界面
	 */
	public static void showSignUpDialog(final Activity act) {
		confirm(act, "登录提示", "该功能需要登录后才能使用，是否现在登录？", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent it = new Intent(act, LoginActivity.class);
				TwitterUtils.startActivity(act, it);
			}
		});
	}

	/**
	 * 确认后退出登录，清除微博帐号名；isFinish为true时关闭当前界面
	 */
	public static void showSignOutDialog(final Activity act, final boolean isFinish) {
		confirm(act, "退出登录", "您确定要退出当前帐号吗？", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				vsapi.uUserID = 0;
				vsapi.uUserNumber = 0;
				vsapi.sName = null;
				vsapi.sPortrait = null;
				// Only these four fields are reset here; iGender keeps its last value.
				TwitterUtils.clearIniTwitterName();
				if (isFinish)
					act.finish();
			}
		});
	}

	// 确定执行sure，取消关闭对话框
	private static void confirm(Activity act, String title, String message,
			DialogInterface.OnClickListener sure) {
		AlertDialog.Builder ab = new AlertDialog.Builder(act);
		ab.setTitle(title);
		ab.setMessage(message);
		ab.setPositiveButton(R.string.sure, sure);
		ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel closes the dialog and runs no action.
				dialog.cancel();
			}
		});
		ab.show();
	}
}
