/*
 * Stand-in for the Cocos2d-x engine's Java side (org.cocos2dx.lib.Cocos2dxActivity); the engine and
 * its renderer are not here. It keeps the activity as the context that getContext() returns and
 * shows the game view.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		setContentView(new Cocos2dxGLSurfaceView(this));
	}
}
