/*
 * Tests the reminder service under Robolectric by starting it through the receiver's start helper,
 * building it from the recorded intent, and then running its timer task by hand. After each run
 * the service's handler looper is idled, so any notification or request is done before the test
 * asserts. The device hour is moved by swapping the default time zone, which lets the ten o'clock
 * and eighteen o'clock branches run whatever the real clock says. A loopback LocalServer stands
 * for the game server, and the tests point the service at it through the shared preference or the
 * activity's setServiceParam. tearDown undoes the services, the time zone and the server.
 */
package com.normelor.panda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.altedex.cc.R;
import com.normelor.panda.channel.LaunchTest;
import com.normelor.panda.channel.panda;
import com.normelor.panda.java.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimerTask;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LopServiceTest {

	/**
	 * Robolectric gives each test a fresh application, which supplies the broadcasts, the recorded
	 * started-service intents and the notification manager used below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured before any test calls setHour, so tearDown can put back the zone that setHour
	 * replaces.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private LocalServer server;
	/**
	 * Every controller that startService builds is kept here, so that tearDown can destroy each
	 * one.
	 */
	private final List<ServiceController<lopservice>> services = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server on a random loopback port; tests that never configure a
		// game server only check that it stays unrequested.
		server = new LocalServer();
	}

	@After
	public void tearDown() throws Exception {
		// Destroying the services stops their timers, so no tick reaches a later test.
		services.forEach(ServiceController::destroy);
		// setHour changes a JVM-wide default, and without this reset a later test would run at a
		// shifted hour.
		TimeZone.setDefault(zone);
		server.close();
	}

	/** Moves the device clock to half past the given hour through the default time zone. */
	private static void setHour(int hour) {
		// The offset is the wanted time of day minus the current UTC time of day, kept in the
		// range from 0 up to one day. For example, to reach 10:30 (37,800,000 ms) when it is 03:00
		// UTC (10,800,000 ms), the offset is 27,000,000 ms, which is +7.5 h.
		long day = 24 * 3600 * 1000L;
		// Java's % keeps the sign of the dividend, so adding a day and taking % again turns a
		// negative difference into a positive one.
		long offset = ((hour * 3600 * 1000L + 1800 * 1000L - System.currentTimeMillis() % day) % day + day) % day;
		// An offset over 12 h is used as its negative twin with the same local time; for example,
		// +20 h becomes −4 h, which keeps it within the usual zone range.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "hour" + hour));
		// Aiming at half past leaves thirty minutes of slack either side, so the hour still
		// matches when it is checked here.
		assertEquals(hour, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
	}

	private lopservice startService() {
		// Starting through the receiver's helper means the intent carries the action and target
		// the app itself uses; Robolectric records the intent instead of running the service.
		lopserviceReceiver.startlopService(app);
		Intent started = shadowOf(app).getNextStartedService();
		// create() and then startCommand(0, 1) run onCreate and onStartCommand, with flags 0 and
		// start id 1, in the order the system would.
		ServiceController<lopservice> controller = Robolectric.buildService(lopservice.class, started).create().startCommand(0, 1);
		services.add(controller);
		return controller.get();
	}

	/** Runs the service's timer task as the timer thread does. */
	private static void timerTask(lopservice service) throws Exception {
		// task is a private field, so it is read by reflection and run on the test thread instead
		// of the service's Timer thread.
		Field task = lopservice.class.getDeclaredField("task");
		task.setAccessible(true);
		((TimerTask) task.get(service)).run();
	}

	/** One tick of the service's timer, waited for until the service's own thread has handled it. */
	private static void tick(lopservice service) throws Exception {
		timerTask(service);
		// The task only queues work on service.handler; idling that handler's looper runs the
		// queued message before the caller asserts.
		shadowOf(service.handler.getLooper()).idle();
	}

	private List<String> notificationTexts() {
		List<String> texts = new ArrayList<>();
		// Collects one EXTRA_TEXT per notification that the shadow manager has recorded.
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			texts.add(n.extras.getString(Notification.EXTRA_TEXT));
		}
		return texts;
	}

	@Test
	public void bootStartsTheServiceOnceByItsAction() {
		// The first boot broadcast must start the service, and the manifest must resolve the
		// intent's action to lopservice.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.normelor.panda.lopservice", started.getAction());
		assertEquals(lopservice.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);

		// Once the activity manager reports lopservice as running, a second boot broadcast must
		// start nothing, which is why 384 expects null.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, lopservice.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(running));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void reminderAtTenOpensTheGameAndGoesAwayOnTap() throws Exception {
		setHour(10);
		lopservice service = startService();
		// onBind hands out a MsgBinder whose getService returns this same instance.
		assertTrue(service.onBind(new Intent()) instanceof lopservice.MsgBinder);
		assertSame(service, ((lopservice.MsgBinder) service.onBind(new Intent())).getService());
		// Two ticks at ten, with no game server configured, must give two identical reminders.
		tick(service);
		tick(service);

		assertEquals(Arrays.asList("怪物都打到门口，不能等了", "怪物都打到门口，不能等了"), notificationTexts());
		StatusBarNotification[] shown = app.getSystemService(NotificationManager.class).getActiveNotifications();
		assertEquals(2, shown.length);
		// The two posts use adjacent ids, no lower than the value of R.string.app_name, so the
		// second does not replace the first.
		assertEquals(1, Math.abs(shown[1].getId() - shown[0].getId()));
		assertTrue(Math.min(shown[0].getId(), shown[1].getId()) >= R.string.app_name);
		Notification notification = shown[0].getNotification();
		assertEquals("熊猫传奇", notification.tickerText.toString());
		assertEquals("熊猫传奇", notification.extras.getString(Notification.EXTRA_TITLE));
		// With auto-cancel set, tapping the notification removes it, and its content intent opens
		// the panda activity.
		assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_ALL, notification.defaults);
		assertEquals(R.drawable.icon, notification.icon);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(panda.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void noServerMeansNothingOutsideTen() throws Exception {
		// At eighteen with no game server set, a tick must neither post a notification nor send a
		// request.
		setHour(18);
		tick(startService());
		assertTrue(notificationTexts().isEmpty());
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void startingTheGameAtTenSkipsOneReminder() throws Exception {
		// The game server URL is read from this default-preferences key.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("panda_service_gameserver", server.url("/game")).commit();
		setHour(10);
		// Launching the game first makes the first tick at ten post nothing; the second tick then
		// posts the other text.
		LaunchTest.launch();
		lopservice service = startService();
		tick(service);
		assertTrue(notificationTexts().isEmpty());
		tick(service);
		assertEquals(Arrays.asList("体力已经恢复满，准备格斗！"), notificationTexts());
	}

	@Test
	public void gameServerSettingReachesTheHourEighteenRequest() throws Exception {
		panda activity = LaunchTest.launch().get();
		// The gameserverNotice URL is replaced by setServiceParam's /game. The empty and null
		// calls that follow must not overwrite the uid or the URL, as the asserted path /game and
		// uid uid7 show.
		utils.gameserverNotice(server.url("/first"));
		activity.setServiceParam("uid7", server.url("/game"));
		activity.setServiceParam("", null);
		activity.setServiceParam(null, "");
		setHour(18);
		lopservice service = startService();
		server.reply = "新的活动开始了";
		// The request goes out from the service's own thread while the main thread waits here.
		timerTask(service);
		// next() blocks for up to fifteen seconds until the service thread's POST arrives. Idling
		// the looper afterwards lets the reply be turned into a notification.
		String[] request = server.next();
		shadowOf(service.handler.getLooper()).idle();
		assertEquals("POST", request[0]);
		assertEquals("/game", request[1]);
		// The POST body is form-encoded as imei, uid and cchannle, in that order.
		assertEquals("imei=" + panda._imei + "&uid=uid7&cchannle=" + panda._cchannle, request[2]);
		assertEquals(Arrays.asList("新的活动开始了"), notificationTexts());
	}

	@Test
	public void shortRepliesAndOtherStatusesShowNothing() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("panda_service_gameserver", server.url("/game")).commit();
		setHour(18);
		lopservice service = startService();
		// A one-character reply and a status of 500 each still reach the server, which is why
		// there are two requests, but neither posts a notification.
		server.reply = "x";
		tick(service);
		server.status = 500;
		server.reply = "server error";
		tick(service);
		assertEquals(2, server.requests.size());
		assertTrue(notificationTexts().isEmpty());
	}
}
