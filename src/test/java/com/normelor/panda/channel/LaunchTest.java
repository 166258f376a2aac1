/*
 * Offers other tests a launch helper that starts the app as Android would, plus helpers that read
 * Robolectric's captured log by tag. It also checks what a launch sets up: the application class,
 * the crash handler, the keep-screen-on flag, the stored device id, the started reminder service,
 * and the SDK lifecycle calls.
 */
package com.normelor.panda.channel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.normelor.panda.java.ErrorHandler;
import com.normelor.panda.java.utils;
import com.normelor.panda.lopservice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Starts the app as Android does: the application from the manifest, then its launcher activity. */
	public static ActivityController<panda> launch() {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher intent is resolved from the manifest, so the activity is built the way the
		// home screen would start it. setup() then runs create, start, resume and makes it
		// visible.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(panda.class, launcher).setup();
	}

	/** The messages logged under the tag, oldest first. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		// ShadowLog keeps every entry logged during the test, so repeated launches in one test add
		// up.
		ShadowLog.getLogsForTag(tag).forEach(log -> messages.add(log.msg));
		return messages;
	}

	public static String lastLog(String tag) {
		List<String> messages = logs(tag);
		// Throws IndexOutOfBoundsException when nothing was logged under the tag, so callers must
		// make sure a log exists first.
		return messages.get(messages.size() - 1);
	}

	@Test
	public void launchSetsUpTheGameAndStartsTheReminderService() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof SDKApplication);
		ActivityController<panda> controller = launch();
		panda activity = controller.get();

		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorHandler);
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertSame(activity, utils.activity);
		// The stored id must parse as a UUID and print back unchanged, so it is stored in
		// canonical form; panda._imei holds that same string.
		String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("panda_uuid", null);
		assertEquals(UUID.fromString(stored).toString(), panda._imei);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("com.normelor.panda.lopservice", service.getAction());
		assertEquals(lopservice.class.getName(), app.getPackageManager().resolveService(service, 0).serviceInfo.name);

		// Each lifecycle step forwards one call to the SDK helper, which logs it. The expected
		// list has no onStart entry, although both setup and restart pass through start.
		controller.pause().stop().restart().resume().pause().stop().destroy();
		assertEquals(List.of("onCreate", "onResume", "onPause", "onStop", "onRestart", "onResume", "onPause",
				"onStop", "onDestroy"), logs("SFOnlineHelper"));
	}

	@Test
	public void deviceIdIsStoredOnceOrTakenFromTelephony() {
		launch();
		String first = panda._imei;
		// A second launch must reuse the stored id instead of making a new one, and get_panda_imei
		// returns that id too.
		launch();
		assertEquals(first, panda._imei);
		assertEquals(first, panda.get_panda_imei(RuntimeEnvironment.getApplication()));

		TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// Once telephony reports a device id, the next launch makes getImei return it instead of
		// the stored UUID.
		shadowOf(telephony).setDeviceId("861234567890123");
		launch();
		assertEquals("861234567890123", utils.getImei());
	}
}
