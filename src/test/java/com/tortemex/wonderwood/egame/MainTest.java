/*
 * Drives Main the way the native game would: it calls Main's Java entry points and checks both the
 * values that polling returns and the native callbacks. Those callbacks are recorded by
 * ShadowGameActivity in its static calls list. Purchase and exit prompts come from
 * BillingSdkInterface as AlertDialogs, which answer() clicks. Exchange codes go through the
 * ConvertStart dialog against a local ExchangeServer. calls is cleared before each test because it
 * is static and would otherwise carry entries between tests.
 */
package com.tortemex.wonderwood.egame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.plugin.Billing.BillingSdkInterface;
import com.example.democonvert.ConvertStart;
import com.example.democonvert.ConvertStartTest;
import com.example.democonvert.R;

import exchange.ExchangeServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The test plays the native game: it calls what native code calls, and the shadow records the
 * native callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameActivity.class)
public class MainTest {
	/**
	 * Kept so a test can pause and resume the activity.
	 */
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void setUp() {
		ShadowGameActivity.calls.clear();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	/**
	 * Clicks a button on the newest alert, then idles the main looper so work posted by the click
	 * runs before the next poll.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsLandscapeSplashAndKeepsScreenOn() {
		assertSame(main.m_TopLevel, main.imageView.getParent());
		Bitmap splash = ((BitmapDrawable) main.imageView.getDrawable()).getBitmap();
		// The splash bitmap must be landscape, with width at least its height.
		assertTrue(splash.getWidth() >= splash.getHeight());
		assertTrue((main.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void loadProgressDrawsBarRemovesSplashAndResumeKeepsItHidden() {
		ImageView splash = main.imageView;
		// Half progress, 50 of 100, must remove the splash and draw a yellow bar on the bottom
		// row.
		main.setLoadProgress(50, 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(splash.getParent());
		int bottom = main.screenY - 1;
		// Opaque yellow ends at column screenX/2 - 1 and is absent at screenX/2, so the bar covers
		// the left half, matching 50/100.
		assertEquals(0xFFFFFF00, main.scaled.getPixel(main.screenX / 2 - 1, bottom));
		assertNotEquals(0xFFFFFF00, main.scaled.getPixel(main.screenX / 2, bottom));
		// A pause and resume must not put the splash back.
		controller.pause().resume();
		assertNull(splash.getParent());
		main.setLoadProgress(100, 100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void purchaseResultIsPolledForItsIndexUntilTheNextRequest() {
		// A purchase polls as -1 until it is answered. OK without pay gives 1, which can be read
		// again; polling another index still gives -1.
		main.BillingReq(3);
		assertEquals(-1, main.CheckBillingResult(3));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, main.CheckBillingResult(3));
		assertEquals(1, main.CheckBillingResult(3));
		assertEquals(-1, main.CheckBillingResult(4));

		// pays is static, so it is turned off again right after the click. Because the result is
		// stored when the prompt is answered, the later poll still reads 0.
		BillingSdkInterface.setPays(true);
		main.BillingReq(4);
		assertEquals(-1, main.CheckBillingResult(4));
		answer(DialogInterface.BUTTON_POSITIVE);
		BillingSdkInterface.setPays(false);
		assertEquals(0, main.CheckBillingResult(4));

		main.BillingReq(4);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Cancel is reported as 2. No billing step reaches the native BillingCallback.
		assertEquals(2, main.CheckBillingResult(4));
		assertTrue(ShadowGameActivity.calls.isEmpty());
	}

	@Test
	public void exchangeCodeReachesNativeCodeOnceOnTheNextPoll() throws Exception {
		ExchangeServer server = new ExchangeServer(Map.of("GOOD-1", new int[] {30, 500}));
		try {
			// A good code produces no native callback at redemption time. The first poll of index
			// 0 delivers "RedemptioncodeCb true 30 500" and still returns -1; the second poll
			// delivers nothing more.
			main.Redemptioncode(server.url(), 1);
			ConvertStartTest.redeem("GOOD-1");
			assertTrue(ShadowGameActivity.calls.isEmpty());
			assertEquals(-1, main.CheckBillingResult(0));
			assertEquals(-1, main.CheckBillingResult(0));
			main.Redemptioncode(server.url(), 1);
			// A refused code is delivered on the next poll as false 0 0.
			ConvertStartTest.redeem("NO SUCH CODE");
			assertEquals(-1, main.CheckBillingResult(0));
		} finally {
			server.stop();
		}
		main.Redemptioncode(server.url(), 1);
		// Cancel is expected to add false 0 0 without another poll, giving three entries in all.
		ConvertStart.window.findViewById(R.id.lost_cancel).performClick();
		assertEquals(List.of("RedemptioncodeCb true 30 500", "RedemptioncodeCb false 0 0",
				"RedemptioncodeCb false 0 0"), ShadowGameActivity.calls);
	}

	@Test
	public void exitIsReportedOnlyWhenConfirmed() {
		main.ExitGame();
		// Declining exit reports nothing; only confirming it sends ExitGameCb true.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowGameActivity.calls.isEmpty());
		main.ExitGame();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("ExitGameCb true"), ShadowGameActivity.calls);
	}

	@Test
	public void moreGameAndChannelIdReachTheBillingSdk() {
		main.MoreGame();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BillingSdkStandIn");
		// The newest log under the SDK's tag must be the more-games request, and the channel id
		// must equal what the SDK returns.
		assertEquals("SdkReqMoreGame", logs.get(logs.size() - 1).msg);
		assertEquals(BillingSdkInterface.SdkGetCid(main), main.GetChannelId());
	}

	@Test
	public void getItReadsManifestMetaDataUnderPackageName() {
		Bundle metaData = new Bundle();
		// The meta-data key is the package name followed by "channel"; a key that is absent gives
		// null.
		metaData.putString(main.getPackageName() + "channel", "wonder");
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName())
				.applicationInfo.metaData = metaData;
		assertEquals("wonder", GameActivity.getIt("channel"));
		assertNull(GameActivity.getIt("missing"));
	}

	@Test
	public void nativeHelpersReadImsiCopyFilesAndLoadAssets() throws Exception {
		TelephonyManager tm = main.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSubscriberId("460001234567890");
		assertEquals("460001234567890", main.getImsi());

		File src = File.createTempFile("src", ".bin");
		File dst = File.createTempFile("dst", ".bin");
		src.deleteOnExit();
		dst.deleteOnExit();
		Files.write(src.toPath(), new byte[] {1, 2, 3});
		try (FileInputStream in = new FileInputStream(src)) {
			// The bytes read through the file descriptor must land unchanged in dst.
			GameActivity.copyFdToFile(in.getFD(), dst);
		}
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dst.toPath()));

		// A missing asset yields null rather than an exception.
		assertNull(GameActivity.getBitmapFromAsset(main, "splash/missing.jpg"));
	}
}
