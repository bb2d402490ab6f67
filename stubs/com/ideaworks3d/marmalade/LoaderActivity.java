/*
 * Stand-in for the Marmalade engine's LoaderActivity, which is not rebuilt: it only keeps the
 * running activity and the top-level layout that the game's Java side uses. No game loop.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class LoaderActivity extends Activity {
	public static LoaderActivity m_Activity;
	public FrameLayout m_TopLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Activity = this;
		m_TopLevel = new FrameLayout(this);
		setContentView(m_TopLevel);
	}
}
