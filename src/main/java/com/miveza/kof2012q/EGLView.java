/*
 * Hosts the game's OpenGL ES surface and its frame clock: a thread started in init loops until stop
 * or a newer view's init replaces it, requesting a render and calling native sound every m_Interval
 * milliseconds, and the GL thread answers each request with onDrawFrame, which runs native step.
 * Touches are packed into the static intArr/floatArr buffers in 480x320 game coordinates and passed
 * to native code. The static suspend flag idles the loop.
 */
package com.miveza.kof2012q;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class EGLView extends GLSurfaceView implements GLSurfaceView.Renderer, Runnable
{
	private static String TAG="EGLView";
	
    public static volatile Thread eglthread = null;
    public static boolean suspend=false;
    
    public static int TOUCH_INFO_MAX = 11;
    /**
     * Layout sent to native code: [0] touch phase, [1] index of the pointer that changed, [2]
     * pointer count, then one pointer id per pointer from index 3; with 11 the array holds 14 ints
     * and floatArr 22 floats, one x,y pair per pointer.
     */
    public static int []intArr = new int[TOUCH_INFO_MAX+3];
    public static float []floatArr = new float[TOUCH_INFO_MAX*2];

    public EGLView(Context context) {
        super(context);
        init(false, 0, 0);
    }

    public EGLView(Context context, boolean translucent, int depth, int stencil) {
        super(context);
        init(translucent, depth, stencil);
    }

    @SuppressLint("NewApi")
	private void init(boolean translucent, int depth, int stencil) {
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        // RENDERMODE_WHEN_DIRTY means frames are drawn only when the pacing thread calls
        // requestRender, so its interval sets the frame rate.
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setFocusable(true);
        setFocusableInTouchMode(true);
        eglthread = new Thread(this);
        eglthread.start();
        
        MainActivity.DBGPRINTF("EGL", "init end");
    }
    
	public boolean onTouchEvent(MotionEvent event) {
    	int action = event.getAction();
    	int count = event.getPointerCount();
    	
    	intArr[0] = -1;
    	intArr[1] = event.getActionIndex();
    	intArr[2] = count;
    	for(int i=0; i< count; i++) {
    		intArr[i+3] = event.getPointerId(i);
        	// Dividing by the view scale turns screen pixels into 480x320 game coordinates, e.g. x
        	// 900 at scale 2.25 becomes 400.
        	floatArr[i*2    ] = event.getX(i) / MainActivity.RealViewScaleX;
        	floatArr[i*2 + 1] = event.getY(i) / MainActivity.RealViewScaleY;
    	}
		// Codes: cancel 0, down 1, pointer down 2, up 3, pointer up 4, move 5; any other action
		// keeps -1 and is not forwarded, but the event is still consumed.
		switch (action&MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:            intArr[0]=1;break; //TouchPhaseを設定
		case MotionEvent.ACTION_UP:              intArr[0]=3;break; //TouchPhaseを設定
		case MotionEvent.ACTION_MOVE:            intArr[0]=5;break; //TouchPhaseを設定
		case MotionEvent.ACTION_CANCEL:          intArr[0]=0;break; //TouchPhaseを設定
		case MotionEvent.ACTION_POINTER_DOWN:    intArr[0]=2;break; //TouchPhaseを設定
		case MotionEvent.ACTION_POINTER_UP:      intArr[0]=4;break; //TouchPhaseを設定
		}
		if(intArr[0]>=0) {
			MainActivity.onTouchEvent(intArr, floatArr);
		}
		return true;
    }    
    
    /**
     * Frame period in milliseconds; 50 allows at most about 20 frames a second.
     */
    static int m_Interval = 50;
    public static int getAnimationInterval() {
        return m_Interval;
    }
    public static void setAnimationInterval(int interval) {
        m_Interval = interval;
    }
    
    static long FpsTime = 0;
    static long SleepTime = 1;
    static int FpsCount = 0;
    static int FpsCount2 = 0;
    public void run()
    {

        while(eglthread == Thread.currentThread()) {
        	if(suspend) { try{Thread.sleep(10);}catch(Exception e){} continue; }
        	
            KeyguardManager keyMgr = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
            // Also idles while the lock screen blocks input, checked anew on each pass.
            if(keyMgr.inKeyguardRestrictedInputMode()) { try{Thread.sleep(10);}catch(Exception e){} continue; }
            
        	
        	long StartTime = System.currentTimeMillis();
        	if(StartTime - FpsTime > 1000){
        		FpsTime = StartTime; 
        		FpsCount2 = FpsCount;
        		FpsCount = 0;
        	}
        	FpsCount++;
        	requestRender();
        	MainActivity.sound();
        	
        	try{
				// Sleeps what is left of the period, at least 2 ms: with 50 ms and 10 ms spent it
				// sleeps 40; with 49 ms spent SleepTime is 1, so it sleeps 2 instead.
				SleepTime = m_Interval - (System.currentTimeMillis() - StartTime);
	        	if(SleepTime-2>0) Thread.sleep(SleepTime); else Thread.sleep(2);
        	}catch(Exception e) {
    		}
        }
    }
    
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        MainActivity.step();
        gl.glFlush();
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	// The surface's own w and h are ignored; native init gets the fixed 480x320 logical screen
    	// plus the view size and scale computed in MainActivity.onCreate.
    	MainActivity.init(480, 320, MainActivity.RealViewWidth, MainActivity.RealViewHeight, MainActivity.RealViewScaleX, MainActivity.RealViewScaleY);
    	MainActivity.DBGPRINTF("EGL", "changed");
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	MainActivity.DBGPRINTF("EGL", "created");
    }
    
    @SuppressLint("NewApi")
	public void onSurfaceDestroyed(GL10 gl, EGLConfig config) {
        super.destroyDrawingCache();
        super.removeCallbacks(null);
        MainActivity.DBGPRINTF("EGL", "destroy");
    }
    public void onPause()
    {
    	super.onPause();
    	suspend = true;
    	MainActivity.DBGPRINTF("EGL", "suspend!!!");
    }
    public void onResume() 
    {
    	super.onResume();
    	suspend = false;
    	MainActivity.DBGPRINTF("EGL", "resume!!!");
    }
    public void stop()
    {
    	eglthread = null;
    }
    /**
     * Idles the loop while the exit dialog is shown, without pausing the GL surface.
     */
    public void suspendOn()
    {
    	suspend = true;
    }
    public void suspendOff()
    {
    	suspend = false;
    }
}
