/*
 * Stand-in for the Cocos2d-x engine's game view (org.cocos2dx.lib.Cocos2dxGLSurfaceView); the
 * renderer is not here. The game thread is a thread of this stand-in's own, "GLThread": queueEvent
 * runs each event there, one after another, in the order queued.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private static Cocos2dxGLSurfaceView sInstance;
	private static Handler sGameThread;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		synchronized (Cocos2dxGLSurfaceView.class) {
			if (sGameThread == null) {
				HandlerThread thread = new HandlerThread("GLThread");
				thread.start();
				sGameThread = new Handler(thread.getLooper());
			}
		}
		sInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}

	@Override
	public void queueEvent(Runnable r) {
		sGameThread.post(r);
	}
}
