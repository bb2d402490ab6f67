/*
 * Replaces GameActivity's native callbacks with static methods that each append one line of text
 * to a shared list, for example "RedemptioncodeCb true 30 500", so tests can read what native code
 * would have received. The list persists across tests until a test clears it.
 */
package com.tortemex.wonderwood.egame;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Plays the native game side: records each native callback that GameActivity makes. */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
	public static final List<String> calls = new ArrayList<>();

	@Implementation
	protected static void RedemptioncodeCb(boolean ok, int diamonds, int golds) {
		calls.add("RedemptioncodeCb " + ok + " " + diamonds + " " + golds);
	}

	@Implementation
	protected static void ExitGameCb(boolean ok) {
		calls.add("ExitGameCb " + ok);
	}

	@Implementation
	protected static void BillingCallback(int ok, boolean ll) {
		calls.add("BillingCallback " + ok + " " + ll);
	}
}
