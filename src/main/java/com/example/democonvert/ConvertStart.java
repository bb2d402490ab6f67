/*
 * Shows a dialog where the user types a redemption code, sends that code to a server and reports
 * the outcome through a ConvertCallBack. showConvertGameAlert must be called first: it stores the
 * activity, URL and callback in static fields, shows the dialog and calls initView to wire the
 * buttons. The confirm button starts a worker thread that runs getConvertActivityResult, which
 * calls getServerBillingData and parses the JSON reply into the static fields isExchangeSuccess,
 * Diamonds and Golds. The worker then sends MsgFlag to payHandler, which reads those fields on the
 * main thread and calls onSuccess or onFailed. All state is static, so the class serves one dialog
 * at a time.
 */
package com.example.democonvert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvertStart {
	public static final String TAG = "ConvertStart";
	private static final String ProcessActivity = "1";
	private static final String Converttime_before = "0";
	public static final String Encoding = "utf-8";
	public static final String ExchangeSuccess = "success";
	public static final String Dated = "dated";
	private static final String WDJDatedFile = "wdjDated";
	/**
	 * The message code the worker thread sends after the request finishes; payHandler reacts to
	 * this value and ignores any other.
	 */
	private static final int MsgFlag = 111;
	public static Activity instance;
	public static Window window;
	public static AlertDialog dlg;
	public static ProgressDialog loading;
	public static Context context;
	public static String uid;
	public static String channelId;
	public static String channelUrl;
	public static String exchangeCode;
	/**
	 * Written by the worker thread in getConvertActivityResult and read by payHandler only after
	 * MsgFlag has been sent.
	 */
	static boolean isExchangeSuccess = false;
	/**
	 * Connect timeout in milliseconds (45 s), passed to setConnectTimeout.
	 */
	public static int TimeOut = 45000;
	private static String isDated = "0";
	private static String desc = "";
	static SharedPreferences sp;
	static int Diamonds = 0, Golds = 0;

	public interface ConvertCallBack {
		public void onSuccess(int Diamonds, int Golds);

		public void onFailed();

		public void onCancel();
	}

	static ConvertCallBack callBack;

	/**
	 * Bound to the main looper, so callbacks run on the UI thread. runOnUiThread is therefore
	 * already on that thread and runs the block at once. It relies on instance and callBack having
	 * been set by showConvertGameAlert.
	 */
	static Handler payHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MsgFlag:
				instance.runOnUiThread(new Runnable() {
					public void run() {
						if (isExchangeSuccess) {
							callBack.onSuccess(Diamonds, Golds);
						} else {
							callBack.onFailed();
						}
						if (loading != null) {
							loading.dismiss();
						}
					}
				});
				break;
			}
		}
	};

	/**
	 * Converts dp to pixels with the screen density, and the added 0.5 rounds to the nearest pixel
	 * for positive values. For example, density 1.5 and 15 dp give 22.5 + 0.5 = 23.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Blocks on the network, so the caller must run it off the main thread. A null reply (a
	 * non-200 status or any exception) counts as failure, and so does a JSON parse error.
	 */
	public static void getConvertActivityResult(String code, String uid) {
		ConvertStart.type = code;
		String jsonStr = getServerBillingData(code, Encoding);
		if (jsonStr == null) {
			isDated = "1";
			isExchangeSuccess = false;
		} else {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				isExchangeSuccess = obj.optBoolean("result", false);
				isDated = "1";
				// getString throws when "msg" is missing, which jumps to the catch and resets
				// isExchangeSuccess to false even if "result" was true.
				desc = obj.getString("msg");
				// optInt yields 0 when "diamond" or "gold" is absent.
				Diamonds = obj.optInt("diamond");
				Golds = obj.optInt("gold");
				Log.e("ifree", " _____________ Diamonds=" + Diamonds + " golds="
						+ Golds + " msg=" + desc + " isExchangeSuccess="
						+ isExchangeSuccess);

			} catch (JSONException e) {
				isDated = "1";
				isExchangeSuccess = false;
				e.printStackTrace();
				Log.e("MAINMENU", "getWDJActivityResult:" + e.getMessage());
			}
		}
	}

	// Upper-case hex MD5 of several device identifiers
	public static String getDeviceID(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String szImeiID = tm.getDeviceId();
		String szImsi = tm.getSubscriberId();
		if (szImsi == null) {
			szImsi = "";
		}

		// "35" followed by the last digit of the length of each of 13 Build strings, 15 characters
		// in all; for example, a BRAND of "google" (length 6) adds the digit 6.
		String m_szDevIDShort = "35"
				+ (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
				+ (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
				+ (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
				+ (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
				+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
				+ (Build.USER.length() % 10);

		String m_szAndroidID = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
		BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		String m_szBTMAC = "";
		if (m_BluetoothAdapter != null) {
			m_szBTMAC = m_BluetoothAdapter.getAddress();
		}

		String m_szLongID = szImeiID + szImsi + m_szDevIDShort + m_szAndroidID
				+ m_szWLANMAC + m_szBTMAC;
		System.out.println("----m_szLongID = " + m_szLongID);
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		byte p_md5Data[] = m.digest();
		String m_szUniqueID = new String();
		// Each byte is masked to 0..255 and values up to 0xF get a leading zero, so every byte
		// gives two hex digits; byte 0x0A becomes "0a", then "0A", for 32 characters in all.
		for (int i = 0; i < p_md5Data.length; i++) {
			int b = (0xFF & p_md5Data[i]);
			if (b <= 0xF)
				m_szUniqueID += "0";
			m_szUniqueID += Integer.toHexString(b);
		}
		m_szUniqueID = m_szUniqueID.toUpperCase();
		return m_szUniqueID;
	}

	/**
	 * Finds a resource by its name and type in the app's package at run time, so the class needs
	 * no generated R fields; getIdentifier returns 0 when no match exists.
	 */
	public static int getResId(Context contexts, String id, String Type) {
		return contexts.getResources().getIdentifier(id, Type,
				contexts.getPackageName());
	}

	/**
	 * Builds the address from the static channelUrl and exchangeCode, not from the code argument,
	 * and decodes the body with the given encoding. It returns the body only on HTTP 200; any
	 * other status or any exception returns null.
	 */
	private static String getServerBillingData(String code, String encoding) {
		String address;
		URL url;
		HttpURLConnection con = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		StringBuffer response_str = new StringBuffer();
		InputStream inputStream = null;
		try {
			// URL-encoding keeps spaces or symbols in the typed code from breaking the query.
			address = channelUrl + URLEncoder.encode(exchangeCode, Encoding);
			Log.e("ifree", " ___________address=" + address);
			url = new URL(address);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(TimeOut);
			if (con.getResponseCode() == 200) {
				inputStream = con.getInputStream();
				isr = new InputStreamReader(inputStream, encoding);
				br = new BufferedReader(isr);
				String line;
				while ((line = br.readLine()) != null) {
					// readLine drops line endings, so the lines are joined with no separators,
					// which is enough for a JSON reply.
					response_str.append(line);
				}
				return response_str.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e(TAG, "getServerBillingData1:" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "getServerBillingData2:" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "getServerBillingData3:" + e.getMessage());
		} finally {
			if (con != null) {
				con.disconnect();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Holds the last code passed to getConvertActivityResult.
	 */
	public static String type = null;

	public static void showConvertGameAlert(Activity instance, final String gameid,
			String Urls, ConvertCallBack callBack) {
		ConvertStart.channelId = gameid;
		ConvertStart.channelUrl = Urls;
		ConvertStart.instance = instance;
		ConvertStart.context = instance;
		ConvertStart.callBack = callBack;
		DisplayMetrics dm = new DisplayMetrics();
		instance.getWindowManager().getDefaultDisplay().getMetrics(dm);

		LayoutInflater factory = instance.getLayoutInflater();
		// Width 50 dp, about 100 px at density 2.
		final View textEntryView = factory.inflate(getResId(instance, "dialog_convert", "layout"), null);
		EditText editText = (EditText) textEntryView.findViewById(getResId(instance, "edit_duihuan", "id"));
		editText.setWidth(dip2px(instance, 50));
		dlg = new AlertDialog.Builder(instance).create();
		dlg.setView(textEntryView);
		dlg.show();
		window = dlg.getWindow();
		// Done after show(), so the window exists and its content becomes the lost_dialog_convert
		// layout. initView must come after this, because it finds its widgets through window.
		window.setContentView(getResId(instance, "lost_dialog_convert", "layout"));
		ConvertStart.initView();
	}

	public static void initView() {
		ImageButton ok = (ImageButton) window.findViewById(getResId(instance,
				"lost_conversion", "id"));
		ImageButton cancel = (ImageButton) window.findViewById(getResId(
				instance, "lost_cancel", "id"));
		ImageButton close = (ImageButton) window.findViewById(getResId(
				instance, "lost_close", "id"));
		final EditText editText = (EditText) window.findViewById(getResId(
				instance, "lost_edit", "id"));
		editText.setTextSize(20);
		editText.setTextColor(Color.WHITE);
		editText.setGravity(Gravity.CENTER);

		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Connectivity is checked before the input. With no network, only a toast appears
				// and the dialog stays open.
				if (isNetworkConnected(instance)) {
					if (editText.getText().toString().equals("")) {
						Toast.makeText(instance, "请输入验证码", Toast.LENGTH_SHORT)
								.show();
					} else {
						// Stored statically because getServerBillingData reads it from there.
						exchangeCode = editText.getText().toString();
						ConvertStart.loading = ProgressDialog.show(
								ConvertStart.instance, "请稍后", "验证中...");
						// The request runs off the main thread and hands its result back through
						// payHandler.
						new Thread(new Runnable() {
							public void run() {
								ConvertStart.getConvertActivityResult(exchangeCode,
										uid);
								payHandler.sendEmptyMessage(MsgFlag);
								if (loading != null) {
									loading.dismiss();
									loading = null;
								}
							}
						}).start();
					}
					// Reached with or without a code, so an empty entry also closes the dialog
					// after its toast.
					dlg.cancel();
				} else {
					Toast.makeText(instance, "网络不可用", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Cancel and close behave the same: they dismiss the dialog and report onCancel.
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
				callBack.onCancel();
			}
		});

		close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
				callBack.onCancel();
			}
		});
	}

	/**
	 * A null context, or no active network, gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Stores the value under "dated" in a private preferences file. commit writes it
	 * synchronously. instance must already be set.
	 */
	public static void saveConvertDated(String dated) {
		sp = instance.getSharedPreferences(WDJDatedFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("dated", dated);
		editor.commit();
	}
}
