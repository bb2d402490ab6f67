/*
 * Stand-in for the carrier billing SDK's callback, which is not rebuilt: the members that the
 * game calls.
 */
package com.android.plugin.Billing;

public interface ReqCallBack {
	void paySuccess(int LeftCount);

	void payFail();

	void payCancel();

	void queryServer(int code);
}
