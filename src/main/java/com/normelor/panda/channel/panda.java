/*
 * Main game activity: loading the class loads the native game library, and onCreate registers a
 * crash handler, keeps the screen on, resolves a device identifier, publishes itself through
 * utils.activity, starts the reminder service, notes whether the game started during hour 10 and
 * initialises the SFOnline SDK. onPause, onResume, onRestart, onStop and onDestroy each call super
 * and then the matching SFOnlineHelper method. The device identifier falls back to a UUID kept in
 * default shared preferences, so it stays the same across restarts when the telephony ID is null.
 * setServiceParam writes the user ID and game server address to those same preferences, where
 * lopservice reads them on each hourly tick.
 */
package com.normelor.panda.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.normelor.panda.channel.view.BaseView;
import com.normelor.panda.java.ErrorHandler;
import com.normelor.panda.java.utils;
import com.normelor.panda.lopservice;
import com.normelor.panda.lopserviceReceiver;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class panda extends Cocos2dxActivity implements BaseView.ChangeViewListener
{
	/**
	 * Channel code sent as the cchannle field in the service's hour-18 POST.
	 */
	public static String _cchannle = "C0052001100120170801";
	//Constants
    public final String app_id ="";
    final String app_key ="";

	/**
	 * Set in onCreate from get_panda_imei; static, so it can be read without an activity instance.
	 */
	public static String _imei = null;
	
	private void initSDK() {
		/**
		 * 初始化SDK,一定要在所有Activity的onCreate()中首先调用，注意该方法必须在主线程中调用
		 */
		SFOnlineHelper.onCreate(this);
	}
	
    static {
        // Runs once, when the class is first initialised, so the native library is loaded before
        // any activity instance exists.
        System.loadLibrary("game");
    }
    
	@Override
	public void ChangeViewListener(int keyID) {
		
	}
	
	/**
	 * Returns the telephony device ID, or, when that is null, a UUID stored under panda_uuid in
	 * the default shared preferences, created and committed the first time it is needed, so later
	 * calls from both the activity and lopservice get the same value.
	 */
	public static String get_panda_imei(Context con){
		String imei = null;
		TelephonyManager telephonyManager = (TelephonyManager)con.getSystemService(TELEPHONY_SERVICE); 
		imei = telephonyManager.getDeviceId(); 
		if(imei == null)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);  
			imei = settings.getString("panda_uuid",null);  
			if(imei == null)
			{
				imei = UUID.randomUUID().toString(); 
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(con).edit();  
				editor.putString("panda_uuid", imei);  
				// commit writes synchronously, so the new UUID is saved before it is returned.
				editor.commit();  
			}
		}
		return imei;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("panda", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        
        //init crash handler
        ErrorHandler.register(this);      
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        
        //get imei
        _imei = get_panda_imei(this);
        // Stores this activity for code that needs it without being passed a context; onDestroy clears it.
        utils.activity = this;
 
        //start panda service here
        lopserviceReceiver.startlopService(this);
        // Sets lopservice's static playat10 flag when the game starts during hour 10, which makes
        // the service skip one hour-10 stamina reminder.
        lopservice.playerStartgame();
        initSDK();
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("panda", "onDestroy");
		/**
		 * 在Activity的onDestroy方法中都要调用SFOnlineHelper.onDestroy(this);
		 */
		SFOnlineHelper.onDestroy(this);
		// Cleared only if it still points here, so a newer instance that replaced it in its own
		// onCreate is not wiped.
		if (utils.activity == this) {
			utils.activity = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("panda", "onPause");
		/**
		 * 在Activity的onPause方法中都要调用SFOnlineHelper.onPause(this);
		 */
		SFOnlineHelper.onPause(this);  
	}

	@Override
	public void onRestart() {
		super.onRestart();
		/***
		 * 在Activity的onRestart方法中都要调用SFOnlineHelper.onRestart(this); 
		 */
		SFOnlineHelper.onRestart(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("panda", "onResume");
		/**
		 * 在Activity的onResume方法中都要调用SFOnlineHelper.onResume(this);
		 */
		SFOnlineHelper.onResume(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		/**
		 * 在Activity的onStop方法中都要调用SFOnlineHelper.onStop(this);
		 */
		SFOnlineHelper.onStop(this);
	}
	
    /**
     * Saves the user ID and game server URL for lopservice, which rereads them on every tick; a
     * null or empty argument leaves the stored value as it was, e.g. setServiceParam(null, url)
     * only updates the server.
     */
    public void setServiceParam(String uid,String gameServer)
    {
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    	if(uid != null && uid.length()>0){
			editor.putString("panda_service_uid", uid);  
    	}
		if(gameServer != null && gameServer.length()>0){
			editor.putString("panda_service_gameserver", gameServer);  
		}
		editor.commit();  
    }
}
