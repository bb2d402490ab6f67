/*
 * Starts MainActivity and checks that text_fenbian shows "screenWidth=" followed by a second line
 * "screenHeight=". It then clicks duihuanbutton and expects the ConvertStart exchange dialog to be
 * open, with its code field reachable through ConvertStart.window.
 */
package com.example.democonvert;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsScreenSizeAndButtonOpensExchangeDialog() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String text = ((TextView) activity.findViewById(R.id.text_fenbian)).getText().toString();
		assertTrue(text, text.startsWith("screenWidth=") && text.contains("\nscreenHeight="));

		activity.findViewById(R.id.duihuanbutton).performClick();
		assertTrue(ConvertStart.dlg.isShowing());
		assertNotNull(ConvertStart.window.findViewById(R.id.lost_edit));
	}
}
