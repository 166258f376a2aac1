/*
 * Checks the helpers in utils and ErrorHandler against a launched game activity: the crash report
 * post, installing the crash handler, a QR code decoded back with ZXing, URL and MD5 helpers,
 * network type and device strings, the update folder and installer intent, the web-page intent,
 * and vibration. Each test launches first, and launching sets utils.activity to the new activity,
 * as LaunchTest checks.
 */
package com.normelor.panda.java;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.normelor.panda.LocalServer;
import com.normelor.panda.channel.LaunchTest;
import com.normelor.panda.channel.panda;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private panda activity;

	@Before
	public void setUp() {
		activity = LaunchTest.launch().get();
	}

	@Test
	public void crashReportIsPostedToTheBugServer() throws Exception {
		// forFixedHosts routes plain HTTP through the loopback server as a proxy, so the request
		// line holds the absolute URL that 774 compares.
		try (LocalServer server = new LocalServer().forFixedHosts()) {
			ErrorHandler.errorsubmmit(activity, "java.lang.IllegalStateException: boom");
			String[] request = server.next();
			assertEquals("POST", request[0]);
			assertEquals("http://bugreport.example:8080/bugreport/bugreport", request[1]);
			// The body is from=1, the imei, and the URL-encoded report. Decoded, the report is a
			// bracketed header with OS version, brand, model, client code and time, followed by
			// the message.
			String prefix = "from=1&imei=" + panda._imei + "&bugreport=";
			assertTrue(request[2], request[2].startsWith(prefix));
			String report = URLDecoder.decode(request[2].substring(prefix.length()), "UTF-8");
			assertTrue(report, report.matches("\\[Version: " + Build.VERSION.RELEASE + ", Brand: " + Build.BRAND
					+ ", Device: " + Build.MODEL + ", Client:0052001v0, Happen:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\]"
					+ "\njava.lang.IllegalStateException: boom"));

			// report_post returns true on status 200 and false on 500.
			assertTrue(ErrorHandler.report_post("ok"));
			server.status = 500;
			assertFalse(ErrorHandler.report_post("refused"));
		}
	}

	@Test
	public void crashHandlerIsInstalledOncePerProcess() {
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		// register is called again on a new activity, and the default handler must stay the same
		// object.
		ErrorHandler.register(LaunchTest.launch().get());
		assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
	}

	@Test
	public void qrCodeHoldsTheTextAndTime() throws Exception {
		String text = "熊猫传奇?uid=1";
		long before = System.currentTimeMillis();
		// QRCode gives 200 × 200 pixels holding only 0 or black. The zero pixels are painted white
		// so that the reader sees light modules.
		int[] pixels = utils.QRCode(text);
		assertEquals(200 * 200, pixels.length);
		int[] shown = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			assertTrue(pixels[i] == 0 || pixels[i] == Color.BLACK);
			shown[i] = pixels[i] == 0 ? Color.WHITE : pixels[i];
		}
		String decoded = new QRCodeReader().decode(new BinaryBitmap(
				new HybridBinarizer(new RGBLuminanceSource(200, 200, shown)))).getText();
		// The encoded text is the input, then "&tm=", then the creation time in milliseconds, so
		// the parse skips the four characters of "&tm=".
		assertTrue(decoded, decoded.startsWith(text + "&tm="));
		long time = Long.parseLong(decoded.substring(text.length() + 4));
		assertTrue(time >= before && time <= System.currentTimeMillis());
	}

	@Test
	public void textHelpers() {
		// Spaces become "+", and other characters are percent-encoded as UTF-8 bytes.
		assertEquals("%E7%86%8A%E7%8C%AB+a%26b%3D1", utils.urlencode("熊猫 a&b=1"));
		assertEquals("熊猫 a&b=1", utils.urldecode("%E7%86%8A%E7%8C%AB+a%26b%3D1"));
		// pandamd5 gives lowercase hex and returns "" for empty or null input. stringToMD5 gives
		// uppercase hex and still hashes the empty string.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", utils.pandamd5("abc"));
		assertEquals("", utils.pandamd5(""));
		assertEquals("", utils.pandamd5(null));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", utils.stringToMD5("abc"));
		assertEquals("D41D8CD98F00B204E9800998ECF8427E", utils.stringToMD5(""));
	}

	@Test
	public void deviceFacts() {
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo noWifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		shadowOf(manager).setActiveNetworkInfo(wifi);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// An active Wi-Fi network gives 0, an active mobile network gives 1, and no active network
		// gives -1. getBrand ends with the network type, which is 1 while mobile is active.
		assertEquals(0, utils.getNetworkType());
		shadowOf(manager).setActiveNetworkInfo(mobile);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, noWifi);
		assertEquals(1, utils.getNetworkType());
		assertEquals(Build.BRAND + "," + Build.MODEL + "," + Build.VERSION.RELEASE + ",1", utils.getBrand());
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals(-1, utils.getNetworkType());

		assertEquals(panda._imei, utils.getImei());
		assertEquals("C0052001100120170801", utils.getchVersion());
	}

	@Test
	public void updateFolderAndInstaller() {
		// getexternalPath returns a path ending in /happypanda, and that directory exists once the
		// call returns.
		String path = utils.getexternalPath();
		assertTrue(path.endsWith("/happypanda"));
		assertTrue(new File(path).isDirectory());

		String apk = path + "/panda.apk";
		// The installer intent views the file URI with the APK MIME type, and NEW_TASK is set.
		utils.newVerInstall(apk);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(apk)), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertNotEquals(0, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void webPageOpensOrTheFailureIsLogged() {
		utils.startwebnet("http://www.example.com/news");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.example.com/news"), web.getData());

		// checkActivities(true) makes startActivity throw when nothing can handle the intent, so
		// the second call logs its failure instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		utils.startwebnet("http://www.example.com/news");
		assertEquals("open web exception", LaunchTest.lastLog("panda_andriod"));
	}

	@Test
	public void vibratesFor720ms() {
		// The vibration requested lasts 720 ms.
		utils.starVibrate();
		assertEquals(720, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
	}
}
