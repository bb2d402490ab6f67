/*
 * Stand-in for the carrier billing SDK, which is not rebuilt. Its prompts are plain dialogs. A
 * purchase answers unpaid (payFail) unless a test's own call to setPays(true) lets it pay.
 */
package com.android.plugin.Billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class BillingSdkInterface {
	private static final String TAG = "BillingSdkStandIn";
	private static final int CHANNEL_ID = 0;
	private static boolean pays = false;

	public static void setPays(boolean value) {
		pays = value;
	}

	public static void InitSdk(Activity activity, String appKey) {
		Log.i(TAG, "InitSdk");
	}

	public static void SdkReq(Activity activity, int index, final ReqCallBack callBack) {
		new AlertDialog.Builder(activity).setTitle("Purchase " + index)
				.setPositiveButton(android.R.string.ok, (d, w) -> {
					if (pays) {
						callBack.paySuccess(0);
					} else {
						callBack.payFail();
					}
				})
				.setNegativeButton(android.R.string.cancel, (d, w) -> callBack.payCancel())
				.show();
	}

	public static void SdkReqExit(Activity activity, final ReqCallBack callBack) {
		new AlertDialog.Builder(activity).setTitle("Exit?")
				.setPositiveButton(android.R.string.ok, (d, w) -> callBack.paySuccess(0))
				.setNegativeButton(android.R.string.cancel, (d, w) -> callBack.payCancel())
				.show();
	}

	public static void SdkReqMoreGame(Activity activity) {
		Log.i(TAG, "SdkReqMoreGame");
	}

	public static int SdkGetCid(Activity activity) {
		return CHANNEL_ID;
	}
}
