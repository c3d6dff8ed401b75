/*
 * Runs the game as a platform shell around the native library main: lifecycle steps, frames and
 * touches go to native methods, and native code calls back static helpers for text drawing, font
 * metrics, asset reads, frame interval and version. onCreate fits a 480x320 logical screen into
 * the display with one uniform scale, sizes a centered EGLView with it, registers the billing SDK
 * and allocates the shared text bitmap. Billing is polled: PreSendSMS resets a static result,
 * SendSMS starts a charge, and SMSEvent later stores success or failure. The back key opens an
 * exit dialog; exiting kills the process.
 */
package com.miveza.kof2012q;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tencent.webnet.PreSMSReturn;
import com.tencent.webnet.WebNetEvent;
import com.tencent.webnet.WebNetInterface;

import java.io.InputStream;

public class MainActivity extends Activity{
	static {
		// Runs when the class is first used, so the library is loaded before any native method
		// below is called.
		System.loadLibrary("main");
	}

	static EGLView mView;
	public static native void init(int ScreenW, int ScreenH, int ViewW, int ViewH, float ScaleX, float ScaleY);
	public static native void step();
	public static native void started();
	public static native void stoped();
	public static native void restart();
	public static native void resume();
	public static native void suspend();
	public static native void onTouchEvent(int[] TouchArr, float[] PosArr);
	public static native void ApplicationInit(AssetManager a, String s, String t);
	public static native void ApplicationDestroy();
	public static native void sound();
	
	/**
	 * Holds the answer of the last PreSendSMS; null until then, so getFeeMessage must not run
	 * first.
	 */
	public static PreSMSReturn PreSMSBillingRet;
	public static final int TENCET_SMS_NOT_SET = -1;
	public static final int TENCET_SMS_SUCCESS = 1;			//腾讯计费sdk返回成功
	public static final int TENCET_SMS_FAILURE = 0;			//腾讯计费sdk返回失败
	/**
	 * Written by SMSEvent from the SDK callback and read by native code through
	 * Get_Tencent_SMS_Result; stays TENCET_SMS_NOT_SET (-1) until a callback arrives.
	 */
	public static int Tencent_SMS_Result;	//腾讯计费sdk返回结果
	
	/** 返回计费信息
	 */
	public static String getFeeMessage(){
		return PreSMSBillingRet.m_contents;
	}
	
	
	/** 发送计费点信息
	 * @param pointNum	计费点索引
	 */	
	public static int PreSendSMS(int pointNum)
	{
		// Reset first so a poll after this call can't see the result of an earlier charge.
		Tencent_SMS_Result = TENCET_SMS_NOT_SET;
		PreSMSBillingRet = WebNetInterface.PreSMSBillingPoint(pointNum);
		// 1 when the SDK reports success for the point, else 0; the related text is then read with
		// getFeeMessage.
		return PreSMSBillingRet.m_bSuccess ? 1 : 0;
	}
	
	public static void SendSMS(int pointNum)
	{
		// The second argument is the tag that comes back as strResult in SMSEvent.SendSMSCB, where
		// it is matched only to pick a log line.
		WebNetInterface.SMSBillingPoint(pointNum, "计费点1第一次发送");
	}	

	public static int Get_Tencent_SMS_Result()
	{
		return Tencent_SMS_Result;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DBGPRINTF("LOG", "ConfigurationChanged?");
	}

	/**
	 * Size of the shared text bitmap and pixels buffer; onTextDraw clamps its power-of-two size to
	 * these.
	 */
	public static final int TEX_WIDTH_MAX = 1024;
	public static final int TEX_HEIGHT_MAX = 1024;

	public static final boolean FixScalingScreen = true;
    /**
     * Set once in onCreate; EGLView divides touch positions by them and hands them to native init.
     */
    public static float RealViewScaleX=0;
    public static float RealViewScaleY=0;
    public static int RealViewWidth=  0;
    public static int RealViewHeight= 0;
	
    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		 
		 Configuration config = getResources().getConfiguration();
		 // Forces landscape when started in portrait, to match the wide 480x320 logical screen.
		 if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          }
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.rgb(0, 0, 0));
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// center
		layout.setGravity(Gravity.CENTER);
		setContentView(layout);
		
		
		isDebugMode = isDebuggable(getApplicationContext());

		// Kept static so getFileDataJava can open assets for native code; native init also gets
		// the package name and external storage path.
		assetManager = getAssets();
		ApplicationInit(assetManager, this.getPackageName(),
				Environment.getExternalStorageDirectory().toString());

        Display ds = window.getWindowManager().getDefaultDisplay();
        
		MainActivity.DBGPRINTF("DBGPRINTF", String.format("getWidth() = %d, getHeight() = %d",ds.getWidth(),ds.getHeight()));
        
        float realScreenWidth  = ds.getWidth();
        float realScreenHeight = ds.getHeight();
        
        // While the lock screen is up, width and height are swapped so the layout is computed as
        // landscape.
        KeyguardManager keyMgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyMgr.inKeyguardRestrictedInputMode()) {
        	realScreenWidth  = ds.getHeight();
        	realScreenHeight = ds.getWidth() ;
        }
        
        int ScreenW=480;
        int ScreenH=320;
        
        float scaleW = realScreenWidth  / ScreenW;
        float scaleH = realScreenHeight / ScreenH;
        
        
        // Uses the smaller ratio so the whole game fits and the other axis is letterboxed:
        // 1280x720 gives 2.667 and 2.25, so scale 2.25 and a 1080x720 view, centered by the
        // layout's gravity.
        if(scaleW > scaleH){
        	RealViewScaleX = RealViewScaleY = scaleH;
        	RealViewWidth  = (int)(ScreenW * RealViewScaleX);
        	RealViewHeight = (int)realScreenHeight;
        }else{
        	RealViewScaleX = RealViewScaleY = scaleW;
        	RealViewWidth  = (int)realScreenWidth;
        	RealViewHeight = (int)(ScreenH * RealViewScaleY);
        }

		
		MainActivity.DBGPRINTF("DBGPRINTF", String.format("ViewW = %d, ViewH = %d, ScaleX,Y = %f / %f",RealViewWidth,RealViewHeight,RealViewScaleX,RealViewScaleY));

		// Creating the view starts its pacing thread, so the scale and size fields above must
		// already be set.
		mView = new EGLView(getApplicationContext());
		mView.setLayoutParams(new LinearLayout.LayoutParams(RealViewWidth,RealViewHeight));
		layout.addView(mView);
		
    	// Registers SMSEvent as the billing callback; onResume later passes the current activity
    	// again.
    	WebNetInterface.Init(this, new SMSEvent());
		
		PackageManager pack= getPackageManager(); 
		PackageInfo packageInfo = null;
		try {
			packageInfo = pack.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName =new String(packageInfo.versionName);
		} catch (NameNotFoundException e) {
			// On lookup failure the version becomes an empty string.
			versionName = "";
		}
		
		DBGPRINTF("LOG", "create");
		
		// The static text objects are made once per process; widths holds up to 256 per-character
		// widths for getFontWidthJava.
		if(paint == null) {
			paint = new Paint();
			bitmap  = Bitmap.createBitmap(MainActivity.TEX_WIDTH_MAX, MainActivity.TEX_HEIGHT_MAX, Bitmap.Config.ARGB_8888);
			canvas  = new Canvas(bitmap);
			pixels  = new int[TEX_WIDTH_MAX*TEX_HEIGHT_MAX];
			widths  = new float[256];
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		started();
		DBGPRINTF("LOG", "start?");
	}

	@Override
	protected void onStop() {
		super.onStop();
		stoped();
		DBGPRINTF("LOG", "stop?");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		restart();
		DBGPRINTF("LOG", "restart?");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the GL thread and idles the pacing thread before the native suspend.
		mView.onPause();
		
		DBGPRINTF("LOG", "------------------ suspend?");
		suspend();
		// Drops the exit dialog if it was open; EGLView.onResume clears the suspend flag the
		// dialog had set.
		removeDialog(0); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
        WebNetInterface.SetCurActivity(this);
        resume();
		DBGPRINTF("LOG", "------------------ resume?");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onDestroy();
		WebNetInterface.Destroy();
		try{
			canvas = null;
			bitmap.recycle();
			bitmap = null;
			pixels = null;
			widths = null;
			paint  = null;
		}catch(Exception e){}
		mView.stop();
		mView = null;
		assetManager = null;
		// Native teardown runs after the Java-side graphics are released, and killProcess then
		// ends the process so no static state carries into a later launch.
		ApplicationDestroy();
		DBGPRINTF("LOG", "------------------ destroy?");
		android.os.Process.killProcess( android.os.Process.myPid());
	}
	
	public static void DebugMemoryInfo() {
	}

	public static boolean isDebugMode = false;
	public static String  versionName = null;
	
    /**
     * Logs only when the package is debuggable, as found in onCreate; otherwise each call does
     * nothing.
     */
    public static void DBGPRINTF(String TagStr,String TextStr)
    {
    	if(isDebugMode){
    		Log.d(TagStr,TextStr);
    	}
    }

	public static boolean isDebuggable(Context ctx) {
		boolean debuggable = false;

		PackageManager pm = ctx.getPackageManager();
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
			debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (NameNotFoundException e) {
			/* debuggable variable will remain false */
		}

		return debuggable;
	}

	static AssetManager assetManager = null;

	private static Paint  paint = null;
	static  Bitmap bitmap = null;
	static  Canvas canvas = null;
	static  int[]  pixels = null;
	static  float[] widths = null;
	
	/**
	 * Called by native code with StrInfo = [count, screen width, screen height, shadow flag] and
	 * one size, color, x, y and string per entry; draws every entry into the shared bitmap and
	 * returns its pixels.
	 */
	public static int[] onTextDraw(int[] StrInfo, float wScale, int[] sizeArr, int[] colArr, int[] xArr, int[] yArr, String[] strArr) {
		final int count = StrInfo[0];
		final int screenWidth  = StrInfo[1];
		final int screenHeight = StrInfo[2];
		final boolean bShadow  = StrInfo[3]==1;
		
		int fw = (int)(screenWidth * wScale);
		int fh = (int)(screenHeight * wScale);
		int fw2 = 32;
        int fh2 = 32;
        
        // Rounds the scaled size up to a power of two from 32: 480x320 at scale 1.5 gives 720x480,
        // so 1024x512.
        for(; fw2<fw; fw2<<=1);
        for(; fh2<fh; fh2<<=1);
		
		DBGPRINTF("MainActivity.java", "onTextDraw count:"+StrInfo[0]+" fw:"+fw2+" fh:"+fh2+" scale:"+wScale);
		
		if(fw2>TEX_WIDTH_MAX ) fw2 = TEX_WIDTH_MAX;
		if(fh2>TEX_HEIGHT_MAX) fh2 = TEX_HEIGHT_MAX;
		
		canvas.setMatrix(null);
		canvas.scale(wScale,wScale);
		// Clears the whole bitmap to transparent so text from the previous call does not remain.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// The shadow is a black outline: each string is drawn eight times at one-pixel offsets,
		// before the colored pass so it stays behind.
		if(bShadow)
		{
			paint.setColor(Color.BLACK);
			for(int k=0;k<8; k++){
				// outline offsets in the eight directions around each glyph
				int[] pad_x = new int[]{ -1,0,1,-1,1,-1,0,1 };
				int[] pad_y = new int[]{ -1,-1,-1,0,0,1,1,1 };
				for(int i=0; i<count; i++) {
					if(strArr[i]==null || strArr[i].length()<=0){ continue; }
					paint.setTextSize(sizeArr[i]);
			        FontMetrics fontMetrics = paint.getFontMetrics();
					// y gives the top of the text, so the ascent is added to reach the baseline.
					int ascent = (int) -fontMetrics.ascent;
			        canvas.drawText(strArr[i], xArr[i]+pad_x[k], yArr[i]+ascent+pad_y[k], paint);
				}	
			}
		}
		
		
		for(int i=0; i<count; i++) {
			// A failing entry is logged and skipped so the rest still draws.
			try{
				if(strArr[i]==null || strArr[i].length()<=0){ continue; }
				
				DBGPRINTF("EGLView.java", "x:"+xArr[i]+" y:"+yArr[i]+" str:"+strArr[i]);
				
				paint.setColor(colArr[i]);
				paint.setTextSize(sizeArr[i]);
				paint.setAntiAlias(true);
		        FontMetrics fontMetrics = paint.getFontMetrics();
				int ascent = (int) -fontMetrics.ascent;
				
		        canvas.drawText(strArr[i], xArr[i], yArr[i]+ascent, paint);
			}catch(Exception e){
				DBGPRINTF("EGLView.java", e.getMessage());
			}
		}
		
		// Copies only the top-left fw2 x fh2 region with row stride fw2; the returned array is the
		// shared buffer, overwritten by the next call.
		bitmap.getPixels(pixels, 0, fw2, 0, 0, fw2, fh2);
		
		return pixels;
	}	

	/**
	 * Sums the per-character widths of str; the += into an int truncates after each addition, e.g.
	 * 5.6 and 5.6 give 5, then 10.
	 */
	public static int getFontWidthJava(int size, String str) {
		paint.setTextSize(size);
		paint.getTextWidths(str, widths);
		int retJava = 0;
		for(int j=0; j<str.length(); j++) {
			retJava += widths[j];
		}

		return retJava;
	}

	public static int getFontHeightJava(int size) {
		paint.setTextSize(size);
		FontMetrics fontMetrics = paint.getFontMetrics();
		// Height is ascent plus descent, each truncated; ascent is negated because it is negative
		// above the baseline.
		int ascent = (int) -fontMetrics.ascent;
		int descent = (int) fontMetrics.descent;
		return ascent + descent;
	}
	
	public static int getFontAscentJava(int size) {
		paint.setTextSize(size);
		FontMetrics fontMetrics = paint.getFontMetrics();
		// Unlike getFontHeightJava, returns the ascent without negating it, so the value is
		// usually negative.
		return (int) fontMetrics.ascent;
	}

	public static int getFontDescentJava(int size) {
		paint.setTextSize(size);
		FontMetrics fontMetrics = paint.getFontMetrics();
		return (int) fontMetrics.descent;
	}
	
	/**
	 * Native code reads and changes the frame period through these; the pacing thread picks up a
	 * new value on its next pass.
	 */
	public static int getAnimationInterval() {
		return EGLView.getAnimationInterval();
    }
	
	public static void setAnimationInterval(int interval) {
		EGLView.setAnimationInterval(interval);
	}
	
	public static  boolean isMediaMounted(){
		String state = Environment.getExternalStorageState();
		return state.equalsIgnoreCase(Environment.MEDIA_MOUNTED);
	}
	
	public static  String getAppVersionName(){
		return versionName;
	}
	
	/**
	 * 腾讯计费sdk回调接口实例类
	 */
    public static class SMSEvent implements WebNetEvent{
	    
	    @Override
		public boolean SendSMSCB(int nPointNum, String strResult)
		{
			// Points 1000 to 1005 count as charged; any other point is stored as failure. Either
			// way true goes back to the SDK.
			if(nPointNum == 1000||nPointNum == 1001||nPointNum == 1002||nPointNum == 1003||nPointNum == 1004||nPointNum == 1005)
			{
				if(strResult.equals("计费点1第一次发送"))
				{
					DBGPRINTF("计费log","计费点1第一次发送收费成功");
				}
				else if(strResult.equals("计费点2第二次发送"))
				{
					DBGPRINTF("计费log","计费点2第二次发送收费成功");
				}
				else
				{
					DBGPRINTF("计费log","我好像没有要发送计费，这不可能发生，难道是上次游戏启动的计费请求？！！！");
				}
				Tencent_SMS_Result = TENCET_SMS_SUCCESS;
			}
			else
			{
				Tencent_SMS_Result = TENCET_SMS_FAILURE;
			}
			return true;
		}
	}
    
    
    /**
     * Logs free system memory and this process's native plus Java heap use, only in debug mode.
     */
    public void getMemory(){
	    ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        final ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(outInfo);
        long LinuxHeap = outInfo.availMem;
        DBGPRINTF("debug","空きLinuxヒープ>"+num2str(LinuxHeap));

        long NativeHeap = Debug.getNativeHeapAllocatedSize();
        final Runtime runtime = Runtime.getRuntime();
        long JavaHeap = runtime.totalMemory() - runtime.freeMemory();
        long AppHeap = NativeHeap + JavaHeap;
        DBGPRINTF("debug","アプリケーションヒープ(ネイティブ+Java)>"+num2str(AppHeap)+"("+num2str(NativeHeap)+"+"+num2str(JavaHeap)+")");
    }

    public static String num2str(long num){
        String str = "";
        // Values under 1024 print as bytes, e.g. 512 gives 512B.
        if(num < 1024 )
            str = num + "B";
        else{
            num = num /1024;
            str = (num/1024.0f) +"MB";
        }
        return str;
    }

	
	
	/**
	 * Reads size bytes from offset index of an asset for native code; a negative size means to the
	 * end, and size is clipped to what remains: a 100-byte file, index 30, size -1 gives 70 bytes.
	 * Any exception yields null.
	 */
	public static byte[] getFileDataJava(String filename, int index,int size) {
		try (InputStream is = assetManager.open(filename)) {
			
			int fsize = is.available();
			
            if(size < 0)  size = fsize;
            if(size > fsize - index) size = fsize - index;
			
			byte[] dat = new byte[size];
			// index is a position in the file, not in the buffer
			is.skip(index);
			is.read(dat, 0, size);
			return dat;
		} catch (Exception e) {
		}
		return null;
	}
	
    @Override  
    public boolean dispatchKeyEvent(KeyEvent event) { 
        // Back-key down idles the render loop and opens the exit dialog; the matching up is
        // consumed too, so default back handling never finishes the activity.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
        	mView.suspendOn();
            showDialog(0);        	
            return true;  
        } else if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
        	return true;
        }
        return super.dispatchKeyEvent(event);  
    }  
    
     /**
      * Dialog 0 is the exit prompt and can't be cancelled, so only its buttons close it: yes
      * finishes the activity, leading to onDestroy and process exit; no resumes the render loop.
      */
     public Dialog onCreateDialog(int id) {  
        AlertDialog alert = null;
        switch (id) {
            case 0: {
                alert = new AlertDialog.Builder(this)
                        .setMessage("确认退出？")
                        .setCancelable(false)
                        .setPositiveButton("是" ,new DialogInterface.OnClickListener() {
                            @Override  
                            public void onClick(DialogInterface dialog, int which) {                                   
                            	MainActivity.this.finish();  
                            }
                        })  
                        .setNegativeButton("否" ,new DialogInterface.OnClickListener() {
                            @Override  
                            public void onClick(DialogInterface dialog, int which) {
                            	mView.suspendOff();
                            }
                        }).create();  
                break;  
            }  
        }  
        return alert;  
    }
}
