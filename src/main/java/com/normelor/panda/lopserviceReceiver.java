/*
 * Broadcast receiver and static helper that start lopservice unless it already appears among the
 * running services. panda.onCreate calls startlopService directly, and onReceive does the same for
 * any broadcast delivered to this receiver. The service intent carries only an action name and is
 * limited to this app's package.
 */
package com.normelor.panda;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class lopserviceReceiver extends BroadcastReceiver {

	/**
	 * Asks ActivityManager for up to 100 running services and returns true at the first one whose
	 * class name exactly equals className.
	 */
	public static boolean serviceStarted(String className,Context context) {
		boolean isStarted = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> myList = activityManager
				.getRunningServices(100);
		if (myList.size() >= 200) {
			Log.i("lopserviceBootReceiver", "service 200 counts");
			return true;
		}
		for (int i = 0; i < myList.size(); i++) {
			if (className.equals(myList.get(i).service.getClassName())) {
				isStarted = true;
				return isStarted;
			}
		}
		return isStarted;
	}
	
	public static void startlopService(Context context)
	{
		if (!serviceStarted("com.normelor.panda.lopservice",context)) {
			// 启动服务
			Intent service = new Intent();
			service.setAction("com.normelor.panda.lopservice");
			// setPackage makes the action-only intent explicit to this app, which newer Android
			// versions require before startService accepts it.
			service.setPackage(context.getPackageName());

			Log.i("lopserviceBootReceiver", "onReceive");
			context.startService(service);
		} 
		else{
			Log.i("lopserviceBootReceiver", "onReceive,service aready started");
		}

	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// 启动服务
		startlopService(context);
	}
}
