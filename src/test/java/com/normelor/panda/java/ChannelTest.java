/*
 * Tests the channel login, logout, purchase and exit paths through utils and the SDK helper,
 * against a TLS LocalServer for the https host callback.example that is reached through the proxy
 * tunnel. The login check runs on another thread, so a test first blocks on server.next() and then
 * uses waitFor to idle the main looper until a toast or login state appears. gameThreadIdle drains
 * the game thread's event queue in the same way. setUp resets the LoginHelper singleton and the
 * SDK's paid answer because both outlive a test.
 */
package com.normelor.panda.java;

import static com.normelor.panda.channel.LaunchTest.lastLog;
import static com.normelor.panda.channel.LaunchTest.logs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;

import com.normelor.panda.LocalServer;
import com.normelor.panda.channel.LaunchTest;
import com.normelor.panda.channel.LoginHelper;
import com.normelor.panda.channel.panda;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The login check goes over TLS; Robolectric's Conscrypt would break the JDK's TLS on both its ends. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChannelTest {

	private LocalServer server;
	private panda activity;

	@Before
	public void setUp() throws Exception {
		// forHttpsHost changes the JVM's default socket factory and https proxy properties, so the
		// close in tearDown is needed to undo them.
		server = LocalServer.forHttpsHost("callback.example");
		activity = LaunchTest.launch().get();
		// LoginHelper is a process-wide singleton, and a login left over from an earlier test
		// would otherwise carry over.
		LoginHelper.instance().setLogin(false);
		SFOnlineHelper.answerPaid(false);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/** Runs the UI thread until the condition holds, while the other threads go on. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Uses a fifteen-second deadline. The 20 ms sleep lets the background threads make
		// progress before the looper runs what they have posted.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static boolean toastShown(String text) {
		// Only the latest toast counts, so an earlier toast with the same text does not satisfy
		// the check.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	/** Waits until the events queued on the game thread so far have run. */
	private static void gameThreadIdle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// Events on the queue run in order, so once the latch opens, every event queued before it
		// has run.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(done::countDown);
		assertTrue(done.await(15, TimeUnit.SECONDS));
	}

	@Test
	public void loginIsCheckedWithTheServerAndHandedToTheGame() throws Exception {
		// The GET carries the package, channel id, channel user id and token of the user now
		// stored in LoginHelper.
		server.reply = "Success";
		utils.doLogin(0);
		String[] request = server.next();
		SFOnlineUser user = LoginHelper.instance().getOnlineUser();
		assertEquals("GET", request[0]);
		assertEquals("/lop_login/yjusercheck?app=com.altedex.cc&sdk="
				+ user.getChannelId() + "&uin=" + user.getChannelUserId() + "&sess=" + user.getToken(), request[1]);

		// The game's uid is the MD5 of the channel id followed by the channel user id, as 32
		// uppercase hex digits. BigInteger(1, …) keeps the value positive, and %032X keeps leading
		// zeros, so a digest starting with byte 0x0A still prints "0A".
		byte[] md5 = MessageDigest.getInstance("MD5")
				.digest((user.getChannelId() + user.getChannelUserId()).getBytes(StandardCharsets.UTF_8));
		String uid = String.format("%032X", new BigInteger(1, md5));
		waitFor(() -> logs("panda").contains(uid));
		gameThreadIdle();
		waitFor(() -> toastShown("已验证成功登录"));
		assertTrue(LoginHelper.instance().isLogin());
		String sdk = String.join("\n", logs("SFOnlineHelper"));
		// After a checked login, the role data and the three setData events must reach the SDK.
		assertTrue(sdk.contains("setRoleData 1,猎人,100,1,阿狸一区"));
		for (String key : new String[] {"createrole", "levelup", "enterServer"}) {
			assertTrue(sdk.contains("setData " + key + " {\"roleId\":\"1\""));
		}
	}

	@Test
	public void loginRefusedByTheServerStaysLoggedOut() throws Exception {
		// The reply "FAIL" must refuse the login. The other tests answer "Success" and "SUCCESS"
		// and both log in.
		server.reply = "FAIL";
		// Starting from true shows that a refused check actively clears the login state.
		LoginHelper.instance().setLogin(true);
		// A plain-HTTP answer for the same host is never asked, so it can't log the player in.
		try (LocalServer plain = new LocalServer().forFixedHosts()) {
			plain.reply = "SUCCESS";
			utils.doLogin(0);
			server.next();
			waitFor(() -> toastShown("未登录"));
			// The plain HTTP server must get no request, so the check goes only over TLS.
			assertTrue(plain.requests.isEmpty());
		}
		assertFalse(LoginHelper.instance().isLogin());

		// The failure toast is asserted without waiting, so onLoginFailed shows it from the
		// calling thread.
		utils.sfloginlistner.onLoginFailed("cancelled", null);
		assertTrue(toastShown("账户登陆失败"));
	}

	@Test
	public void logoutForgetsTheUserAndLogsInAgain() throws Exception {
		server.reply = "SUCCESS";
		utils.doLogin(0);
		server.next();
		waitFor(() -> LoginHelper.instance().isLogin());
		SFOnlineUser first = LoginHelper.instance().getOnlineUser();

		// Logout clears the user and the login flag. After 200 ms of main-looper time, a new check
		// goes out for a different channel user.
		utils.sfloginlistner.onLogout(null);
		assertTrue(toastShown("账户登出"));
		assertFalse(LoginHelper.instance().isLogin());
		assertNull(LoginHelper.instance().getOnlineUser());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		String[] again = server.next();
		assertTrue(again[1].contains("&uin=" + LoginHelper.instance().getOnlineUser().getChannelUserId() + "&"));
		assertNotEquals(first.getChannelUserId(), LoginHelper.instance().getOnlineUser().getChannelUserId());
		waitFor(() -> LoginHelper.instance().isLogin());
	}

	@Test
	public void purchaseNeedsALoginAndTellsTheGameWhenPaid() throws Exception {
		// Without a login, buying only shows a toast and no pay call reaches the SDK.
		utils.doBuy("gem60", 60);
		assertTrue(toastShown("用户未登陆"));
		assertFalse(String.join("\n", logs("SFOnlineHelper")).contains("pay "));

		LoginHelper.instance().setLogin(true);
		utils.doBuy("gem60", 60);
		String pay = lastLog("SFOnlineHelper");
		// The pay call carries the amount, the item name, the count, an order id of gem60 followed
		// by digits, and the payment callback URL.
		assertTrue(pay, pay.matches("pay 60,晶石6,1,gem60-\\d+,http://callback.example:8080/paycallback/chiyan"));
		// While answerPaid is false, the SDK reports the purchase as failed.
		assertTrue(lastLog("panda").startsWith("pay onFailed:gem60-"));

		// paydone reaches libgame at once and again 5 s later; a missing native function throws here.
		SFOnlineHelper.answerPaid(true);
		utils.doBuy("gem60", 60);
		assertTrue(lastLog("panda").startsWith("pay onSuccess:gem60-"));
		// Advancing the looper by five seconds runs the delayed second paydone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	@Test
	public void exitWithoutAnSdkScreenShowsTheGamesDialog() {
		// With no SDK exit screen, the game's own dialog appears. Its positive button finishes the
		// activity and kills the process.
		utils.exit_confirm();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("游戏自带退出界面", shadowOf(dialog).getTitle().toString());
		assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
