/*
 * Stand-in for the channel SDK's application class (sign-in and billing service, not to be had
 * here). The real one sets the SDK up before any activity; this one has nothing to set up.
 */
package com.snowfish.cn.ganga.helper;

import android.app.Application;

public class SFOnlineApplication extends Application {
}
