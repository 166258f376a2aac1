/*
 * Background service that turns hourly timer ticks into reminder notifications. onCreate schedules
 * a timer task that first fires after one minute and then every hour; each tick only posts a
 * message to a handler on its own HandlerThread, where the work runs. The handler reloads the uid
 * and game server URL from default shared preferences and then chooses by hour of day: at hour 10
 * it shows a stamina reminder unless the game was started during hour 10, and at hour 18 it POSTs
 * the device ID, uid and channel to the game server and shows any reply longer than one character.
 * With no stored game server it can only give the hour-10 reminder. playat10 is static state set
 * by panda's onCreate and cleared by the handler.
 */
package com.normelor.panda;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.altedex.cc.R;
import com.normelor.panda.channel.panda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class lopservice extends Service {

	/**
	 * Owned by this instance; cancelled in onDestroy, which stops further ticks.
	 */
	private final Timer timer = new Timer();
	private TimerTask task;
	/**
	 * Filled in onCreate and sent as the imei field of the hour-18 POST.
	 */
	private String pandaimei = "";
	/**
	 * uid and gameServer are reloaded from preferences at the start of every handler run, so
	 * values saved by setServiceParam take effect on the next tick.
	 */
	private String uid = "";
	private String gameServer = "";
	
	/**
	 * volatile because playerStartgame writes it on the main thread while the handler thread reads
	 * and clears it.
	 */
	private static volatile boolean playat10 = false;
	/**
	 * Added to the notification ID so each notification gets its own ID and does not replace
	 * earlier ones; being static, it lasts as long as the process, not the service instance.
	 */
	private static int noticount = 0;
	private boolean islopRunning()
	{
		try{
			Log.i("islopRunning", "pkName:" + this.getPackageName());
		}
		catch(Exception e)
		{
			
		}
		ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
		try{
			List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses();
			
			for (ActivityManager.RunningAppProcessInfo info : runningAppProcessInfo) {
				Log.i("islopRunning", info.processName);
				if (info.processName.equals(""))
					{
					return true;
					}
			}
		}
		catch(SecurityException  e)
		{
			e.printStackTrace();
		}
		return false;		
	}

	/**
	 * Returned from onBind; a client bound in the same process can call getService to reach this
	 * service instance directly.
	 */
	public class MsgBinder extends Binder {
		
		public lopservice getService() {
			return lopservice.this;
		}
	}

	/**
	 * Reads the local hour, so a start at 10:59 sets the flag and a start at 11:00 does not.
	 */
	public static void playerStartgame()
	{
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		if(10 == hour)
			playat10 = true;
	}
	
	/**
	 * Copies the stream to its end in 1024-byte chunks, closes both streams and decodes the bytes
	 * with the given charset; if read throws, neither stream is closed here.
	 */
	public static String readAsString(InputStream inStream, String charset)
			throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return new String(data, charset);
	}

	/**
	 * Builds a notification that cancels itself when tapped, uses the default sound, vibration and
	 * lights, and reopens panda. It runs on the handler thread.
	 */
	public void AddNotification(String message) {
		Log.i("lopservice", "AddNotification");
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence tickerText = "熊猫传奇";
		Notification notification = new Notification(R.drawable.icon,
				tickerText, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;

		// 这里主要设置，点击状态栏的图标后启动panda
		Intent notificationIntent = new Intent(this, panda.class);

		/*
		 * 对于已经启动的activity，不重建，只是调用onNewIntent() FLAG_ACTIVITY_CLEAR_TOP：
		 * 如果activity已经被启动，非最顶层的activity都被杀? FLAG_ACTIVITY_SINGLE_TOP：
		 * 如果activity已经被启动在最顶端时，不开新实例，onNewIntent()被调用(如果已经在最顶层)
		 */
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP //
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		CharSequence contentTitle = "熊猫传奇";
		// 获得PendingIntent，点击后启动panda，更新已有的PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// recoverBuilder carries the icon, ticker and flags set above into a builder, which then
		// adds the title, text and tap intent.
		notification = Notification.Builder.recoverBuilder(this, notification)
				.setContentTitle(contentTitle).setContentText(message)
				.setContentIntent(contentIntent).build();
		// 将Notification传入NotificationManager，并给个标志
		mNotificationManager.notify(R.string.app_name+noticount, notification);
		noticount++;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("lopservice", "onBind");
		// Each bind returns a new MsgBinder, but every one of them hands back this same service.
		return new MsgBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Uses the activity's helper, so both get the same stored UUID when the telephony ID is
		// null.
		pandaimei = panda.get_panda_imei(this);
		task = new TimerTask() {
			public void run() { 
				Log.i("lopservice", "TimerTaskrun");
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		};
		// Fixed-delay scheduling: the first tick comes after 60 000 ms, then one every 3 600 000
		// ms, so the hour-10 and hour-18 branches usually run about once a day each.
		timer.schedule(task,60000L,60*60*1000L);
		Log.i("lopservice", "onCreate");
	}

	/**
	 * Starts the thread that the handler below runs on, so the hour-18 request never blocks the
	 * main thread.
	 */
	private static HandlerThread startedThread() {
		HandlerThread thread = new HandlerThread("lopservice");
		thread.start();
		return thread;
	}

	/**
	 * Timer callbacks run on the timer thread; posting through this handler moves the work onto
	 * the service's own thread, one tick after another.
	 */
	Handler handler = new Handler(startedThread().getLooper())
	{ 
		@Override 
		public void handleMessage(Message msg) {
			super.handleMessage(msg); 
			Log.i("lopservice", "handleMessage");
			// Reloaded on every tick before the hour is checked.
			serviceparaInit();
			try {
				Calendar c = Calendar.getInstance();
				int hour = c.get(Calendar.HOUR_OF_DAY);
				Log.i("lopservice", "hour:" + hour);
				// An empty server means none has been stored yet; only the hour-10 reminder can
				// still appear, and playat10 is left untouched in this branch.
				if(gameServer.length()<=0)
				{
					Log.i("lopservice", "gameserver not found");
					//10点，直接提醒
					if(10 == hour)
					{
						AddNotification("怪物都打到门口，不能等了");
					}
					return;
				}
				if(10 == hour)
				{
					// A start during hour 10 suppresses a single reminder and clears the flag, so
					// the next day's hour-10 tick notifies again unless the game is started in
					// that hour once more.
					if(playat10)
					{
						playat10 = false;
						Log.i("lopservice", "played");
						return;
					}
					Log.i("lopservice", "tiil tishi");
					AddNotification("体力已经恢复满，准备格斗！");
				}
				else if(18 == hour)
				{
					// Form body with the imei, uid and cchannle fields; uid is empty if only the
					// server was stored.
					String postdata =  "imei="+ pandaimei +"&uid="+ uid + "&cchannle="+ panda._cchannle ; 
					Log.i("lopservice", postdata);
					
					byte[] data = postdata.getBytes();
					URL url = new URL(gameServer);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10*1000);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("Content-Length", data.length+"");
					conn.setDoOutput(true); 
					// try-with-resources closes the request stream, which finishes the body before
					// getResponseCode reads the status.
					try (OutputStream out = conn.getOutputStream()) {
						out.write(data);
					}
					int reqret = conn.getResponseCode();
					Log.i("lopservice", "cret:" + reqret);
					String reply = "";
					// Only HTTP 200 has its body read; any other status goes straight to
					// disconnect.
					if(HttpURLConnection.HTTP_OK == reqret)
					{
						try
						{
							//读取请求返回的数据 
							reply = readAsString(conn.getInputStream(),"UTF-8");
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						
						Log.i("lopservice", "ret:" + reply);
						// A reply of zero or one character, including the empty default left when
						// reading fails, shows no notification.
						if( reply.length() > 1)
						{
							AddNotification(reply);
						}
					}
					conn.disconnect();
				}

			} catch (IOException e) {
				// Network failures, including a connect timeout or a malformed server URL, are
				// logged and end the tick; the request is not retried within that tick.
				e.printStackTrace();
			} 
		} 
	}; 


	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		Log.i("lopservice", "onStart");
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer first stops new messages; quitSafely then lets ticks already queued
		// finish before the handler thread ends.
		timer.cancel();
		handler.getLooper().quitSafely();
		super.onDestroy();
	}

	/**
	 * Missing keys read as empty strings, which the handler treats as no server configured.
	 */
	public void serviceparaInit() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		uid = settings.getString("panda_service_uid", "");
		gameServer = settings.getString("panda_service_gameserver", "");
		Log.i("serviceparaInit", "uid:" + uid + ",gameServer:" + gameServer);
	}
}
