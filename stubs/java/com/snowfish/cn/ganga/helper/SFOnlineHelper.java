/*
 * Stand-in for the channel SDK's helper (its sign-in and billing service, not to be had here).
 * Each call is logged under the tag "SFOnlineHelper" with what it got. login signs in a stand-in
 * user and tells the listener given to setLoginListener; pay answers unpaid unless a test's own
 * call to answerPaid says otherwise; exit has no screen of its own and says so through
 * onNoExiterProvide.
 */
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class SFOnlineHelper {

	private static final String TAG = "SFOnlineHelper";
	private static SFOnlineLoginListener loginListener;
	private static boolean paid = false;
	private static long users = 0;

	public static void onCreate(Activity activity) {
		Log.i(TAG, "onCreate");
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "onPause");
	}

	public static void onResume(Activity activity) {
		Log.i(TAG, "onResume");
	}

	public static void onRestart(Activity activity) {
		Log.i(TAG, "onRestart");
	}

	public static void onStop(Activity activity) {
		Log.i(TAG, "onStop");
	}

	public static void onDestroy(Activity activity) {
		Log.i(TAG, "onDestroy");
	}

	public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
		loginListener = listener;
	}

	public static void login(Activity activity, Object extra) {
		Log.i(TAG, "login " + extra);
		if (loginListener != null) {
			long id = ++users;
			loginListener.onLoginSuccess(new SFOnlineUser(id, activity.getPackageName(), "stub",
					"user" + id, UUID.randomUUID().toString()), extra);
		}
	}

	/** For tests alone: whether pay answers paid from now on. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public static void pay(Context context, int unitPrice, String itemName, int count,
			String callBackInfo, String callBackUrl, SFOnlinePayResultListener listener) {
		Log.i(TAG, "pay " + unitPrice + "," + itemName + "," + count + "," + callBackInfo + "," + callBackUrl);
		if (paid) {
			listener.onSuccess(callBackInfo);
		} else {
			listener.onFailed("unpaid");
		}
	}

	public static void exit(Activity activity, SFOnlineExitListener listener) {
		Log.i(TAG, "exit");
		listener.onNoExiterProvide();
	}

	public static void setRoleData(Context context, String roleId, String roleName, String roleLevel,
			String zoneId, String zoneName) {
		Log.i(TAG, "setRoleData " + roleId + "," + roleName + "," + roleLevel + "," + zoneId + "," + zoneName);
	}

	public static void setData(Context context, String key, String value) {
		Log.i(TAG, "setData " + key + " " + value);
	}
}
