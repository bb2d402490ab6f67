/*
 * Main screen: shows the display size run through dip2px and opens the redemption dialog when its
 * button is pressed. It passes a fixed game id, an empty URL and a callback that logs cancel and
 * failure and does nothing on success.
 */
package com.example.democonvert;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.example.democonvert.ConvertStart.ConvertCallBack;

public class MainActivity extends Activity {
	public static final String TAG = "MainActivity";
	public static Activity instance;
	public Button button1;
	public TextView text_fenbian;

	/**
	 * Same rounding as ConvertStart.dip2px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		text_fenbian = (TextView) this.findViewById(R.id.text_fenbian);
		// The pixel sizes are scaled again by density; for example, 1080 px at density 3 gives
		// 3240.5, shown as 3240.
		text_fenbian.setText("screenWidth=" + dip2px(this, screenWidth)
				+ "\nscreenHeight=" + dip2px(this, screenHeight));
		button1 = (Button) this.findViewById(R.id.duihuanbutton);
		button1.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// With an empty URL, the request address is just the encoded code.
				ConvertStart.showConvertGameAlert(instance, "2025", "",
						new ConvertCallBack() {
							@Override
							public void onCancel() {
								Log.e("--------------------------typ",
										"------------------------onCancel=");
							}

							@Override
							public void onFailed() {
								Log.e("--------------------------typ",
										"------------------------onFailed=");
							}

							@Override
							public void onSuccess(int Diamonds, int gold) {
							}
						});

			}
		});
	}

}
