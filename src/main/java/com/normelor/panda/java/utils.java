/*
 * Bridges a Cocos2d-x game's native code and Android through static helpers: network type, device
 * string, storage path, vibration, URL and MD5 encoding, QR pixel arrays, APK install and browser
 * launch. Login runs doLogin, which registers sfloginlistner and sets helper, then asks
 * SFOnlineHelper to log in. On success, LoginCheck verifies the session over HTTP on a worker
 * thread and hands an MD5 user id to the native gamelogin on the GL thread. Purchases run doBuy,
 * then Pay on the UI thread, and a successful payment is reported to the native paydone. Most
 * methods read the shared static activity and helper fields.
 */
package com.normelor.panda.java;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.normelor.panda.channel.LoginHelper;
import com.normelor.panda.channel.panda;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class utils {

	public static String sdkUid;
	/**
	 * Host activity used for toasts, runOnUiThread posts and every SDK call here; while it is null
	 * those calls throw.
	 */
	public static panda activity;

	public static boolean sdkloginerror = false;


	public void doLogout() {
	}

	/**
	 * Returns 0 for Wi-Fi, 1 for mobile and -1 otherwise. An active network only gates the check;
	 * the result comes from each type's isAvailable, and Wi-Fi is tested first, so a device with
	 * both reports 0.
	 */
	public static int getNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		int type;
		if(info == null) {
			Log.d("panda_andriod", "getNetworkType:info==null");
			type = -1;
		} else {
			info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(info != null && info.isAvailable()) {
				type = 0;
				Log.d("panda_andriod", "getNetworkType:wifi");
			} else {
				info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if(info != null && info.isAvailable()) {
					type = 1;
					Log.d("panda_andriod", "getNetworkType:MOBILE");
				} else {
					type = -1;
				}
			}
		}

		return type;
	}

	/**
	 * Without a login reported by LoginHelper it only toasts and returns. price goes through
	 * Integer.valueOf, so a non-numeric or out-of-int-range string throws NumberFormatException
	 * before the SDK is called.
	 */
	private static void Pay(String price, String name, String cporder) {
		if (!LoginHelper.instance().isLogin()) {
			Toast.makeText(activity, "用户未登陆", Toast.LENGTH_SHORT).show();
			return;
		}
		Log.e("ganga", "Demo Pay name = " + name + " price = "
				+ Integer.valueOf(price));
		String paymenturl = "http://callback.example:8080/paycallback/chiyan";
		SFOnlineHelper.pay(activity, Integer.valueOf(price), name, 1, cporder, paymenturl,
				new SFOnlinePayResultListener() {
					@Override
					public void onFailed(String extra)
					{
						Log.e("panda", "pay onFailed:"+cporder+", "+extra);
					}
					@Override
					public void onOderNo(String order)
					{
						Log.e("panda", "pay onOderNo:"+cporder+", "+order);
					}
					@Override
					public void onSuccess(String extra)
					{
						Log.e("panda", "pay onSuccess:"+cporder+", "+extra);
						// paydone runs now and again 5000 ms later, so native code sees the same
						// order id twice.
						paydone(0, cporder);
						// new Handler() binds to the looper of the thread running this callback,
						// so that thread must have one.
						Handler mHandler = new Handler();
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								paydone(0, cporder);
							}
						}, 5000);
					}
				});
	}

	/**
	 * UTF-8 form encoding, so a space becomes '+': "a b&c" gives "a+b%26c". Returns null only if
	 * UTF-8 is unsupported.
	 */
	public static String urlencode(String value){
		String encoded = null;
		try {
			Log.i("code1", value);
			encoded = URLEncoder.encode(value,"UTF-8");
			Log.i("code2", encoded);
			return encoded;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encoded;
	}
	
	/**
	 * Inverse of urlencode: "a+b%26c" gives "a b&c". A malformed percent sequence throws
	 * IllegalArgumentException, which is not caught here.
	 */
	public static String urldecode(String value){
		String decoded = null;
		try {
			Log.i("decode1", value);
			decoded = URLDecoder.decode(value,"UTF-8");
			Log.i("decode2", decoded);
			return decoded;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decoded;
	}
	
	public static int[] QRCode(String text) {
		// Appending the current milliseconds makes each call encode different content, so the same
		// text never yields the same code twice.
		String content = text+"&tm="+(new Date().getTime());
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();    
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");  
        BitMatrix bitMatrix = null;
        int[] pixels = null; 
		try {
			bitMatrix = new MultiFormatWriter().encode
			        (content, BarcodeFormat.QR_CODE, 200, 200, hints);
	        int width = bitMatrix.getWidth();  
	        int height = bitMatrix.getHeight(); 
	        // Row-major layout: with width 200, the module at x=3, y=2 lands at index 2*200+3 =
	        // 403.
	        pixels = new int[width * height];    
	        for (int y = 0; y < height; y++) {   
	             for (int x = 0; x < width; x++) {    
	                  // Dark modules become Color.BLACK; the rest stay 0, which as an ARGB int is
	                  // fully transparent.
	                  if(bitMatrix.get(x, y))    
	                       pixels[y * width + x] = Color.BLACK;    
	             }    
	        }    
		} catch (WriterException e) {
			e.printStackTrace();
		}
        // Null when ZXing throws WriterException.
        return pixels;    
	}

	public static String getexternalPath() {
		String path = Environment.getExternalStorageDirectory() .getAbsolutePath()+"/happypanda";
		File dirfile = new File(path);
		// mkdir returns false both when the folder exists and when it cannot be created; the path
		// is returned either way.
		boolean create = dirfile.mkdir();
		Log.d("panda_andriod","get external path:"+path+",thiscreate:"+create);
		return path;
	}

	public static void starVibrate()
	{
		Vibrator vibrator= (Vibrator) Cocos2dxActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE); 
		vibrator.vibrate(720); 
	}
	public static void onNativeCrashed(String reason) {
		Log.e("handler", "onNativeCrashed");
		// The report is submitted before finish and System.exit, since nothing runs after the
		// process ends.
		ErrorHandler.errorsubmmit(activity,"libs crashed,"+reason);
		activity.finish();
		System.exit(0); 
	}

	public static String getImei() {
		return panda._imei;
	}

	public static String getchVersion() {
		return panda._cchannle;
	}

	/**
	 * Comma-joined brand, model, Android release and the getNetworkType code, so a device on
	 * mobile data ends in ",1".
	 */
	public static String getBrand(){
		return Build.BRAND + "," + Build.MODEL + ","
				+ Build.VERSION.RELEASE+","+getNetworkType();
	}


	public static SFOnlineLoginListener sfloginlistner = new SFOnlineLoginListener() {
		@Override
		public void onLoginSuccess(SFOnlineUser user, Object extra) {
			// The user is stored before LoginCheck because createLoginURL reads it back from
			// helper.
			if (helper != null) {
				helper.setOnlineUser(user);
			}
			LoginCheck(user);
			Log.e("ganga", "demo onLoginSuccess");
		}

		@Override
		public void onLoginFailed(String extra, Object arg1) {
			Log.e("ganga", "demo onLoginFailed:" + extra + ", " + arg1);
			Toast.makeText(activity, "账户登陆失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onLogout(Object arg0) {
			Log.e("ganga", "demo onLogout:" + arg0);
			Toast.makeText(activity, "账户登出", Toast.LENGTH_SHORT).show();
			// Clears the user and the login flag, then re-opens the SDK login 200 ms later on
			// helper's handler.
			if (helper != null) {
				helper.setOnlineUser(null);
				helper.setLogin(false);
				Handler mHandler = helper.getHandler(activity);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.e("ganga", "logout in postAtTime");
						SFOnlineHelper.login(activity, "Login");
					}
				}, 200);
			}
		}
	};

	/**
	 * Set only by setLoginListener; until doLogin runs it is null, and LoginCheck then only shows
	 * an error toast.
	 */
	static LoginHelper helper = null;

	public static void newVerInstall(String pathofapk)
	{
		Log.d("panda_andriod","install andriod entry,path:"+pathofapk);
		Activity context = (Activity) Cocos2dxActivity.getContext();
		File apkfile = new File(pathofapk);
		Intent i = new Intent();
		Log.d("panda_andriod","file len:"+apkfile.length()+",canread:"+apkfile.canRead());
		//设置安装包类型android/package-archive
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_VIEW);
		Uri fileUri = Uri.fromFile(apkfile);
		i.setDataAndType(fileUri, "application/vnd.android.package-archive");
		context.startActivity(i);
	}

	public static void roleUpgrade(String levelstr){
		Log.e("panda.level", levelstr);
	}
	/**
	 * Builds "?app=…&sdk=…&uin=…&sess=…" with each value UTF-8 encoded. Without a stored user it
	 * toasts and returns null.
	 */
	static String createLoginURL() throws UnsupportedEncodingException {
		if (helper != null && helper.getOnlineUser() != null) {
			SFOnlineUser user = helper.getOnlineUser();
			String loginurl = "?app="
					+ URLEncoder.encode(user.getProductCode(), "utf-8")
					+ "&sdk="
					+ URLEncoder.encode(user.getChannelId(), "utf-8")
					+ "&uin="
					+ URLEncoder.encode(user.getChannelUserId(), "utf-8")
					+ "&sess="
					+ URLEncoder.encode(user.getToken(), "utf-8");
			return loginurl;
		} else
			Toast.makeText(activity, "未登录", Toast.LENGTH_SHORT).show();
		return null;
	}
	/** A refused or failed login check leaves the player logged out and says so. */
	private static void markNotLoggedIn() {
		if (helper != null) {
			helper.setLogin(false);
		}
		LoginHelper.showMessage("未登录", activity);
	}

	public static void LoginCheck(final SFOnlineUser user) {
		if (helper == null) {  
			Toast.makeText(activity, "Error, helper为null", Toast.LENGTH_SHORT).show();
		} else {
			// Debug mode marks the player logged in with no server check and never calls
			// gamelogin.
			if(helper.isDebug()) {
				helper.setLogin(true);
				return;
			}
			Log.e("ganga", "LoginCheck user:"+user.toString());
			// Android throws NetworkOnMainThreadException for HTTP on the main thread, so the
			// check runs on a worker.
			new Thread(new Runnable() {// 要访问网络，单独用一个线程
						@Override
						public void run() {
							try {
								String yjhost = "https://callback.example:8080/lop_login/yjusercheck";
								String loginUrl = yjhost + createLoginURL();
								if (loginUrl != null) {
									String result = LoginHelper
											.executeHttpGet(loginUrl);
									Log.e("ganga", "LoginCheck result:"+result);
									// Only a body equal to "SUCCESS", ignoring case, counts; any
									// other body, a null result or an exception goes to
									// markNotLoggedIn.
									if (result != null && result.equalsIgnoreCase("SUCCESS")) {
										if (helper != null) {
											helper.setLogin(true);
										}
										String RoleId = "1";
										String RoleName = "猎人";
										String RoleLevel = "100";
										String ServerId = "1";
										String ServerName = "阿狸一区";
										// Role and server values are fixed literals, and the same
										// JSON is sent for the createrole, levelup and enterServer
										// events.
										SFOnlineHelper.setRoleData(activity, RoleId, RoleName, RoleLevel, ServerId, ServerName);
										JSONObject userRoleInfo = new JSONObject();
										userRoleInfo.put("roleId",RoleId);   			   //角色Id
								        userRoleInfo.put("roleName",RoleName);  			   //角色名
								        userRoleInfo.put("roleLevel",RoleLevel);								   //角色等级
								        userRoleInfo.put("zoneId",ServerId);   		   //区服Id
								        userRoleInfo.put("zoneName",ServerName);		   //区服名
								        userRoleInfo.put("balance","0");						   //用户游戏币余额
								        userRoleInfo.put("vip","1");							   //vip等级
								        userRoleInfo.put("partyName","无帮派");			   //所属帮派
								        userRoleInfo.put("roleCTime","21322222");			   //用户role的创建时间
								        userRoleInfo.put("roleLevelMTime","54456556");		   //游戏中用户创建或修改角色等级的时间
										SFOnlineHelper.setData(activity, "createrole", userRoleInfo.toString());
										SFOnlineHelper.setData(activity, "levelup", userRoleInfo.toString());
										SFOnlineHelper.setData(activity, "enterServer", userRoleInfo.toString());
										LoginHelper.showMessage("已验证成功登录", activity);
										Log.e("panda", user.getId()+","+user.getChannelId()+","+user.getChannelUserId());

										Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
											@Override public void run() {
												// The uid is the uppercase MD5 of channel id
												// followed by channel user id; ids "7" and "42" hash
												// the string "742".
												String cchuid = user.getChannelId()+user.getChannelUserId();
												String uid = stringToMD5(cchuid);
												Log.e("panda", uid);
												gamelogin(uid, user.getToken(), "", "");	// 返回游戏线程执行
											}
										});
									} else {
										markNotLoggedIn();
									}
								}
							} catch (Exception e) {
								Log.e("ganga", "LoginCheck ERROR:"+e.toString());
								markNotLoggedIn();
							}
						}
					}).start();
		}
	}

	public static void exit_confirm()
	{
		Log.i("exit_confirm", "exit_confirm");
		// The SDK exit flow shows UI, so it is started on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				SFOnlineHelper.exit(activity, new SFOnlineExitListener() {
					/**
					 * 确认退出时结束游戏，否则继续游戏。
					 */
					@Override
					public void onSDKExit(boolean onSDKExit) {
						if (onSDKExit) {
							activity.finish();
							Cocos2dxHelper.terminateProcess();
						}
					}

					@Override
					public void onNoExiterProvide() {
						// Used when the SDK offers no exit screen. The dialog has only an exit
						// button, so dismissing it leaves the game running.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setTitle("游戏自带退出界面");
						builder.setPositiveButton("退出",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										activity.finish();
										Cocos2dxHelper.terminateProcess();
									}
								});
						builder.show();
					}
				});
			}
		});
	}



	/**
	 * Must run before SFOnlineHelper.login so login callbacks reach sfloginlistner and helper is
	 * non-null in them.
	 */
	private static void setLoginListener() {
		SFOnlineHelper.setLoginListener(activity, sfloginlistner);
		helper = LoginHelper.instance();
	}

	public static void doLogin(int act) {
		// The listener is registered on the calling thread before the login request is posted to
		// the UI thread.
		setLoginListener();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SFOnlineHelper.login(activity, "Login");
			}
		});
	}

	public static void doBuy(final String productName, final long productPrice)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Date date = new Date();
				long timeStamp = date.getTime() / 1000;
				String TimeStamp = String.valueOf(timeStamp);
				// Seconds since the epoch minus their first three digits: 1234567890 becomes
				// "4567890", giving an order id such as "gem-4567890".
				TimeStamp = TimeStamp.substring(3);
				String cporderId = productName + "-" +TimeStamp;
				// Integer division by 10 before the cast: a price of 65 yields "晶石6".
				String cporderprice = "晶石" + (int) (productPrice / 10);
				// The long price is passed as text, and Pay's Integer.valueOf throws for values
				// above Integer.MAX_VALUE.
				Pay("" + productPrice, cporderprice, cporderId);
			}
		});
	}

	/**
	 * Implemented in the game's native library; gamelogin is only called here from the GL thread
	 * via queueEvent.
	 */
	public static native void gamelogin(String uid, String openId,String extra1, String extra2);
	public static native void gotologin();
	public static native void paydone(int ret, String orderId);
	/**
	 * Returns 32 uppercase hex digits of the UTF-8 bytes, or null if MD5 or UTF-8 is unavailable.
	 */
	public static String stringToMD5(String cchuid) {
		byte[] hash;

		try {
			hash = MessageDigest.getInstance("MD5").digest(
					cchuid.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Bytes below 0x10 get a leading zero so each byte gives two digits: 0x0a becomes "0A"
			// after uppercasing.
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}

		String md5 = hex.toString();
		md5 = md5.toUpperCase();
		return md5;
	}
	
	/**
	 * If no app can handle the Uri, such as ActivityNotFoundException, the exception is logged and
	 * dropped.
	 */
	public static void startwebnet(String url) {
		Uri uri = Uri.parse(url);    
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);    
		
		try{
			Log.d("panda_andriod","try open web");
			activity.startActivity(intent);
		}catch(Exception e){
			Log.d("panda_andriod","open web exception");
		}
	}
	 
	 public static void showSdktoolbar(int show) {
		 Context context = Cocos2dxActivity.getContext();
		 Activity a = (Activity) context;
		 a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
		 });
		
	 }
	 
	 public static void gameserverNotice(String gameServer)
	 {
		 activity.setServiceParam(null, gameServer);
	 }
	 
	 /**
	  * Unlike stringToMD5, this returns "" for null or empty input, hashes the platform default
	  * charset and keeps lowercase hex, so the two give different strings for the same text.
	  */
	 public static String pandamd5(String input) {  
		    if (TextUtils.isEmpty(input)) {  
		        return "";  
		    }  
		  
		    try {  
		        MessageDigest md = MessageDigest  
		                .getInstance("MD5");  
		          
		        byte[] digest = md.digest(input.getBytes());  
		        StringBuilder sb = new StringBuilder();  
		        for (byte b : digest) {  
		            String hex = Integer.toHexString(b & 0xFF);  
		            if (hex.length() == 1) {  
		                hex = "0" + hex;  
		            }  
		            sb.append(hex);  
		        }  
		        return sb.toString();  
		    } catch (NoSuchAlgorithmException e) {  
		        e.printStackTrace();  
		    }  
		    return "";  
		}  
}
