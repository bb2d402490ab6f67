/*
 * Tests the exchange-code dialog of ConvertStart under Robolectric against a local ExchangeServer
 * that holds one code, GOOD-1, worth 30 and 500. Each test opens the dialog with
 * showConvertGameAlert and drives its views through the static ConvertStart.window. Outcomes are
 * read from the recording callback's calls list and from the static dlg and loading fields. A
 * fresh server is started before each test and stopped after it, so a code used up in one test is
 * good again in the next.
 */
package com.example.democonvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import exchange.ExchangeServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConvertStartTest {
	/**
	 * One entry per callback in the order they arrive, so a test can compare the whole sequence at
	 * once; each test instance starts with an empty list.
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Each outcome is written as text, for example "success 30 500" for a successful redemption of
	 * GOOD-1.
	 */
	private final ConvertStart.ConvertCallBack callBack = new ConvertStart.ConvertCallBack() {
		public void onSuccess(int Diamonds, int Golds) {
			calls.add("success " + Diamonds + " " + Golds);
		}

		public void onFailed() {
			calls.add("failed");
		}

		public void onCancel() {
			calls.add("cancel");
		}
	};
	private Activity activity;
	private ExchangeServer server;

	@Before
	public void setUp() throws Exception {
		// setup() takes the activity through to resumed, so dialogs can be shown on it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The server copies this table and removes a code once it is redeemed, so GOOD-1 pays out
		// only once per test.
		server = new ExchangeServer(Map.of("GOOD-1", new int[] {30, 500}));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Types the code into the open dialog, clicks OK and waits for the answer to be handed on. */
	public static void redeem(String code) throws InterruptedException {
		((EditText) ConvertStart.window.findViewById(R.id.lost_edit)).setText(code);
		ConvertStart.window.findViewById(R.id.lost_conversion).performClick();
		// Waits at most 500 polls of 20 ms, about 10 s, while ConvertStart.loading is non-null; if
		// loading is already null, as after an empty code, the loop does not sleep at all.
		for (int i = 0; i < 500 && ConvertStart.loading != null; i++) {
			Thread.sleep(20);
		}
		// Runs whatever was posted to the main looper, so results handed to the main thread are in
		// place before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens a new dialog on each call, so several redemptions can run in one test.
	 */
	private void redeem(String url, String code) throws InterruptedException {
		ConvertStart.showConvertGameAlert(activity, "2025", url, callBack);
		redeem(code);
	}

	@Test
	public void redeemGivesPrizeOnceAndFailsForRefusedCodesAndBadAnswers() throws Exception {
		redeem(server.url(), "GOOD-1");
		// After a good code, the latest dialog is expected to still show the verifying message in
		// its custom view.
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)
				.findViewById(android.R.id.message);
		assertEquals("验证中...", message.getText().toString());
		assertEquals(List.of("success 30 500"), calls);
		assertFalse(ConvertStart.dlg.isShowing());

		// Each of these four attempts adds one "failed": the code is already used, the code is
		// unknown, the path /missing gets a 404, and finally the server is stopped.
		redeem(server.url(), "GOOD-1");
		redeem(server.url(), "NO SUCH CODE");
		redeem(server.url().replace("/exchange", "/missing"), "GOOD-1");
		server.stop();
		redeem(server.url(), "GOOD-1");
		assertEquals(List.of("success 30 500", "failed", "failed", "failed", "failed"), calls);
	}

	@Test
	public void emptyCodeIsNotSent() throws Exception {
		// An empty code is rejected on the device: a toast, no request in flight, no callback, and
		// the dialog closes.
		redeem(server.url(), "");
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		assertNull(ConvertStart.loading);
		assertTrue(calls.isEmpty());
		assertFalse(ConvertStart.dlg.isShowing());
	}

	@Test
	public void noNetworkIsToldAndNothingSent() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the dialog stays open and no callback is made.
		shadowOf(cm).setActiveNetworkInfo(null);
		redeem(server.url(), "GOOD-1");
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
		assertTrue(calls.isEmpty());
		assertTrue(ConvertStart.dlg.isShowing());
	}

	@Test
	public void cancelAndCloseCallOnCancelAndCloseTheDialog() {
		// Cancel and close each open their own dialog, and each must add exactly one "cancel".
		for (int button : new int[] {R.id.lost_cancel, R.id.lost_close}) {
			ConvertStart.showConvertGameAlert(activity, "2025", server.url(), callBack);
			ConvertStart.window.findViewById(button).performClick();
			assertFalse(ConvertStart.dlg.isShowing());
		}
		assertEquals(List.of("cancel", "cancel"), calls);
	}

	@Test
	public void deviceIdIsUpperHexMd5OfTheDeviceIdentifiers() {
		String id = ConvertStart.getDeviceID(activity);
		// 32 uppercase hex digits is the length of an MD5 digest; changing ANDROID_ID must change
		// the result, which shows it is one of the inputs.
		assertTrue(id, id.matches("[0-9A-F]{32}"));
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "another");
		assertNotEquals(id, ConvertStart.getDeviceID(activity));
	}

	@Test
	public void convertDatedIsSavedUnderDated() {
		// The alert is shown first because saveConvertDated takes no context; the value is
		// expected in the private preferences file wdjDated under the key dated.
		ConvertStart.showConvertGameAlert(activity, "2025", server.url(), callBack);
		ConvertStart.saveConvertDated("1");
		assertEquals("1", activity.getSharedPreferences("wdjDated", Context.MODE_PRIVATE)
				.getString("dated", null));
	}
}
