package com.normelor.panda.channel;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.normelor.panda.lopservice;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One shared instance holding the channel login state and the signed-in user.
 */
public class LoginHelper {

	private static LoginHelper instance = null;
	private volatile boolean login = false;
	private volatile SFOnlineUser onlineUser = null;

	public static synchronized LoginHelper instance() {
		if (instance == null) {
			instance = new LoginHelper();
		}
		return instance;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public SFOnlineUser getOnlineUser() {
		return onlineUser;
	}

	public void setOnlineUser(SFOnlineUser user) {
		onlineUser = user;
	}

	/**
	 * Nothing turns debug on, so the login is always checked with the server.
	 */
	public boolean isDebug() {
		return false;
	}

	public Handler getHandler(Activity activity) {
		return new Handler(activity.getMainLooper());
	}

	/**
	 * Returns the body of an HTTP GET of the URL, or null when it fails.
	 */
	public static String executeHttpGet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10*1000);
			conn.setReadTimeout(10*1000);
			return lopservice.readAsString(conn.getInputStream(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Shows the text as a toast on the activity's UI thread, from whatever thread calls it.
	 */
	public static void showMessage(final String message, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
