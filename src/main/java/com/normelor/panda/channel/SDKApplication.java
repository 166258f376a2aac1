/*
 * Application subclass that only defers startup to the SDK's application class.
 */
package com.normelor.panda.channel;

import com.snowfish.cn.ganga.helper.SFOnlineApplication;

public class SDKApplication extends SFOnlineApplication{

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
