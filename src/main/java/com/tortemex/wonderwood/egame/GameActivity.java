/*
 * Shows a splash image over the loader's top-level layout and bridges the game to a billing SDK.
 * The splash stays up until the first load-progress call. Purchase, redemption and exit requests
 * are posted to the UI thread. SDK callbacks record outcomes in shared fields (BillingIndex,
 * CmBillingResult, Golds, Diamonds), which native code reads by polling CheckBillingResult.
 * Redemption results and exit confirmation go back through native callbacks. onCreate must run
 * first, since it sets myContext, canvas and paint for the other methods.
 */
package com.tortemex.wonderwood.egame;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.plugin.Billing.BillingSdkInterface;
import com.android.plugin.Billing.ReqCallBack;
import com.example.democonvert.ConvertStart;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class GameActivity extends LoaderActivity {

	static GameActivity me;
	/**
	 * Set in onCreate; every SDK call and runOnUiThread post below goes through it.
	 */
	static Activity myContext;
	
	public static GameActivity getMainActivity() { 
		// The cast only succeeds while the loader's current activity is a GameActivity.
		return (GameActivity) LoaderActivity.m_Activity;
	}
	
	/**
	 * Copies the whole source from position 0 to the end into dst, creating or truncating it. Both
	 * channels are closed even when the output file cannot be opened.
	 */
	public static void copyFdToFile(FileDescriptor src, File dst) throws IOException {      
	    FileChannel inChannel = new FileInputStream(src).getChannel();      
	    FileChannel outChannel = null;      
	    try {          
	        outChannel = new FileOutputStream(dst).getChannel();      
	        inChannel.transferTo(0, inChannel.size(), outChannel);      
	    } finally {          
	        if (inChannel != null)              
	        inChannel.close();         
	        if (outChannel != null)              
	        outChannel.close();     
	    } 
	}
	
	
	/**
	 * Returns null when the asset cannot be opened, and also when BitmapFactory cannot decode it.
	 * The stream is closed either way.
	 */
	public static Bitmap getBitmapFromAsset(Context context,String strName) {
		AssetManager assetManager = context.getAssets(); 
		InputStream istr=null; 
		Bitmap bitmap = null; 
		try { 
			istr = assetManager.open(strName); 
			bitmap = BitmapFactory.decodeStream(istr); 
		} catch (IOException e){ 
			bitmap = null; 
		} finally { 
			if (istr != null) try { istr.close(); } catch (IOException e) { } 
		} 
		return bitmap; 
	} 
	
	
	public String getImsi(){
		TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}
	
	public static String getIt(String key){
		// Looks up meta-data under the package name followed by key, so key usually starts with a
		// separator.
		return getMainActivity().getStringValueFromManifest(getMainActivity(), getMainActivity().getPackageName()+key, "");
	}
	
	/**
	 * Returns defaultValue only when the lookup throws or the application has no meta-data. If
	 * meta-data exists but lacks key, Bundle.getString yields null instead.
	 */
	public String getStringValueFromManifest(Context context,String key,String defaultValue)
	{
		String strValue = defaultValue;
		try
		{
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(appInfo != null)
			{
				Bundle metaData = appInfo.metaData;
				if(metaData != null)
				{
					strValue = metaData.getString(key);	
				}
			}
		}
		catch (Exception e)
		{
		}
		return strValue;
	}

	public void minimize(){
		moveTaskToBack(true);
	}

	public void showBanner() {
	}

	public void loadBanner() {
	}
	
	public void wakeMeUp(String text,long delay){
	}
	
	public void trackThat(String id,String value){
	}
	public void trackIt(String id){
	}
	
	public void matInit(){
	}
	
	/**
	 * Implemented in native code. ExitGameCb fires only on exit success, and RedemptioncodeCb is
	 * called from redemption cancel and from CheckBillingResult.
	 */
	public static native void RedemptioncodeCb(boolean ok,int diamonds,int golds);
	public static native void ExitGameCb(boolean ok);
	public static native void BillingCallback(int ok,boolean ll);
	
	public int BillingResultSuccess=0;//支付成功
	public int BillingResultFailed=1;//支付失败
	public int BillingResultCancel=2;//支付取消
	public int BillingResultDuijiangSuccess=3;//兑奖成功
	public int BillingResultDuijiangFailed=4;//兑奖失败
	/**
	 * Hold the amounts from a successful redemption until CheckBillingResult passes them to native
	 * code.
	 */
	public static int Golds = 0;
	public static int Diamonds =0;
	/**
	 * Index of the latest purchase request; CheckBillingResult reports purchase outcomes only for
	 * this index.
	 */
	public static int BillingIndex=-1;
	/**
	 * Holds one of the five result codes above, or -1 while no outcome is pending. It is written
	 * by SDK callbacks on the UI thread.
	 */
	public int CmBillingResult=-1;
	
	public void BillingReq_test(int index){
	}
	
	public void MoreGame(){
		//加载更多游戏的逻辑
		myContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				BillingSdkInterface.SdkReqMoreGame(myContext);
			}			
		});
	}
	
	public int GetChannelId(){
		int cid=BillingSdkInterface.SdkGetCid(myContext);
		Log.e("ifree", "_______________ cid="+cid);
		return cid;
	}
	public void ExitGame(){
		//退出游戏的逻辑
		myContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Only success reaches native code; fail and cancel are only logged.
				ReqCallBack reqCallBack=new ReqCallBack() {
					@Override
					public void paySuccess(int LeftCount) {
						Log.e("ifree", "_______________ ExitGame ok");
						ExitGameCb(true);
					}					
					@Override
					public void payFail() {
						Log.e("ifree", "_______________ ExitGame fail");
					}					
					@Override
					public void payCancel() {
						Log.e("ifree", "_______________ ExitGame cancel");
					}					
					@Override
					public void queryServer(int code) {
					}
				};		
				BillingSdkInterface.SdkReqExit(myContext,reqCallBack);
			}
		});
		
	}
	
	public void Redemptioncode(String Pass,int mode){
		//兑换码逻辑
		myContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// mode is passed to the dialog as its decimal string. Success and failure are
				// stored for CheckBillingResult to deliver later.
				ConvertStart.showConvertGameAlert(myContext, ""+mode,Pass,new ConvertStart.ConvertCallBack(){
					@Override
					public void onSuccess(int coin, int gold) {
						Log.e("ifree", "_______________ Redemptioncode onSuccess");
						Diamonds=coin;
						Golds=gold;
						CmBillingResult=BillingResultDuijiangSuccess;
					}					
					@Override
					public void onFailed() {
						Log.e("ifree", "_______________ Redemptioncode onFailed");
						CmBillingResult=BillingResultDuijiangFailed;
					}					
					@Override
					public void onCancel() {
						Log.e("ifree", "_______________ Redemptioncode onCancel");
						// Cancel bypasses the polling path and notifies native code immediately on
						// the UI thread.
						RedemptioncodeCb(false,0,0);
					}
				});
			}
		});
	}

	public void BillingReq(final int index){
		BillingIndex=index;
		// Cleared before dispatch so a result from an earlier request is not reported for this
		// one.
		CmBillingResult=-1;
		myContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				ReqCallBack reqCallBack=new ReqCallBack() {
					
					@Override
					public void paySuccess(int LeftCount) {
						Log.e("ifree", "_______________ paySuccess");
						CmBillingResult=BillingResultSuccess;
					}
					
					@Override
					public void payFail() {
						Log.e("ifree", "_______________ payFail");
						CmBillingResult=BillingResultFailed;
					}
					
					@Override
					public void payCancel() {
						Log.e("ifree", "_______________ payCancel");
						CmBillingResult=BillingResultCancel;
					}
					
					@Override
					public void queryServer(int code) {
					}

					
				};
				BillingSdkInterface.SdkReq(myContext, index, reqCallBack);
			}
		});
	}
	
	/**
	 * Purchase results are not cleared, so repeated polls keep returning them until the next
	 * BillingReq. For example, after BillingReq(5) and paySuccess, CheckBillingResult(5) returns 0
	 * each time, and CheckBillingResult(3) returns -1. Redemption results are consumed on the
	 * first poll, whatever the index.
	 */
	public int CheckBillingResult(int index){
		if(index==BillingIndex){
			//支付回调
			if(CmBillingResult==BillingResultSuccess){
				return BillingResultSuccess;
			}
			if(CmBillingResult==BillingResultFailed){
				return BillingResultFailed;
			}
			if(CmBillingResult==BillingResultCancel){
				return BillingResultCancel;
			}			
		}	
		
		//兑奖回调
		if(CmBillingResult==BillingResultDuijiangSuccess){
			// Reset before the callback so the redemption is delivered only once.
			CmBillingResult=-1;
			RedemptioncodeCb(true,Diamonds,Golds);
		}else if(CmBillingResult==BillingResultDuijiangFailed){
			CmBillingResult=-1;
			RedemptioncodeCb(false,0,0);
		}
		
		return -1;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-attaches the splash if the view was detached while paused. A null imageView means
		// hideSplash already ran.
		if ((imageView != null) && (this.imageView.getParent() == null)) {
			m_TopLevel.addView(this.imageView);
			// View.setAlpha(float) exists only from API 11.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				this.imageView.setAlpha(1.0F);
			}
			this.imageView.postInvalidate();
			this.imageView.bringToFront();
			this.m_TopLevel.requestLayout();
			this.m_TopLevel.postInvalidate();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	
	public Bitmap unscaled;
	public Bitmap scaled;
	public ImageView imageView;
	public Display display;
	public int screenX, screenY;
	public Canvas canvas;
	public Paint paint;

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);    
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		imageView = new ImageView(this);
		unscaled = getBitmapFromAsset(getApplicationContext(),"splash/splash_en0.jpg");
		display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Taking the larger side as width makes the splash landscape whatever the current
		// rotation.
		screenX = Math.max(size.x, size.y);
		screenY = Math.min(size.x, size.y);
		scaled = Bitmap.createBitmap(screenX, screenY, Bitmap.Config.ARGB_8888);
		imageView.setImageBitmap(scaled);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));	
		m_TopLevel.addView(imageView);
		imageView.bringToFront();
		m_TopLevel.requestLayout();
		m_TopLevel.invalidate();
	    if (canvas == null) {
	        // crop the splash image centrally to the screen's aspect ratio
	        float ratio = Math.max((float)screenX / unscaled.getWidth(), (float)screenY / unscaled.getHeight());	        
	        int realPartWidth = (int) (screenX/ ratio);
	        int realPartHeight = (int) (screenY/ ratio);
	        
	        canvas = new Canvas(scaled);
	        paint = new Paint();
	        paint.setFilterBitmap(true);
	        
	        // Example: a 1920x1080 screen and a 1024x768 image give ratio 1.875, a 1024x576 source
	        // part, x1 0 and y1 96.
	        int x1 = (unscaled.getWidth() - realPartWidth) / 2;
	        int y1 = (unscaled.getHeight() - realPartHeight) / 2;
			paint.setAntiAlias(true);
	        canvas.drawBitmap(unscaled,
				        new Rect(x1, y1, x1 + realPartWidth, y1 + realPartHeight),
				        new Rect(0, 0, screenX,	screenY), 
				        paint);
		}
		myContext=this;
		BillingSdkInterface.InitSdk(this,"");		
	}

	public void setLoadProgress(int min,int max){
		paint.setColor(0xFFFFFF00);
		// Draws a yellow bar along the bottom 1.5% of the splash bitmap, with width
		// screenX*min/max. For example, 1920 wide at 1 of 4 gives 480. max must be nonzero. The
		// first call also removes the splash.
		canvas.drawRect(new Rect(0, (int) (screenY*0.985),screenX*min/max,screenY), paint);
		hideSplash();
	}
	
	public void hideSplash(){
		// Captured so the posted removal targets the view that existed when hideSplash was called.
		// View changes must run on the UI thread.
		final ImageView iv = imageView;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_TopLevel.removeView(iv);
				// A hidden splash stays hidden: onResume re-adds only a splash that is still set.
				imageView = null;
			}
		});
	}
}
