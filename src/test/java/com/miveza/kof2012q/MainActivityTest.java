/*
 * Robolectric tests of MainActivity's lifecycle and static state. Each test starts the activity
 * through create, start and resume under chosen resource qualifiers. The tests then check the
 * scale and view size it computes, and how pause, resume, back and destroy drive EGLView.suspend
 * and the exit dialog. They also cover billing through the SDK, whose query answers unpaid and
 * whose charge calls back with point 0, and logging gated on the debuggable flag. The start
 * helpers are shared with the other test classes.
 */
package com.miveza.kof2012q;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	static ActivityController<MainActivity> start(String qualifiers) {
		// Qualifiers are set before the build so that onCreate already sees this configuration;
		// mdpi makes one dp one pixel.
		RuntimeEnvironment.setQualifiers(qualifiers);
		return Robolectric.buildActivity(MainActivity.class).create().start().resume();
	}

	static ActivityController<MainActivity> startWide() {
		return start("w1280dp-h720dp-land-mdpi");
	}

	/**
	 * Sets FLAG_DEBUGGABLE in the package info held by Robolectric's package manager; both tests
	 * that use it call it before starting the activity.
	 */
	static void setDebuggable() {
		String name = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name)
				.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
	}

	@After
	public void quiet() {
		// isDebugMode is static, so without this reset one test's debug mode would carry into the
		// next.
		MainActivity.isDebugMode = false;
	}

	@Test
	public void startFitsTheGameIntoAWideDisplay() {
		startWide();
		// Worked case: a 480x320 game area on 1280x720 can grow by 1280/480 ≈ 2.67 or 720/320 =
		// 2.25. The smaller, 2.25, is kept, giving 480*2.25 = 1080 by 720.
		assertEquals(2.25f, MainActivity.RealViewScaleX, 0f);
		assertEquals(2.25f, MainActivity.RealViewScaleY, 0f);
		assertEquals(1080, MainActivity.RealViewWidth);
		assertEquals(720, MainActivity.RealViewHeight);
		assertEquals(1080, MainActivity.mView.getLayoutParams().width);
		assertEquals(720, MainActivity.mView.getLayoutParams().height);
	}

	@Test
	public void startOnATallDisplayTakesTheWidthRatioAndAsksForLandscape() {
		MainActivity activity = start("w480dp-h800dp-port-mdpi").get();
		// Here 480/480 = 1 is below 800/320 = 2.5, so the width sets the scale and the height is
		// 320*1 = 320.
		assertEquals(1f, MainActivity.RealViewScaleX, 0f);
		assertEquals(480, MainActivity.RealViewWidth);
		assertEquals(320, MainActivity.RealViewHeight);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void pauseSuspendsAndDropsTheExitDialogResumeClearsIt() {
		ActivityController<MainActivity> controller = startWide();
		controller.pause();
		assertTrue(EGLView.suspend);
		controller.resume();
		assertFalse(EGLView.suspend);
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The exit dialog is the activity's managed dialog with id 0; pause removes it.
		assertNotNull(shadowOf(controller.get()).getDialogById(0));
		controller.pause();
		assertNull(shadowOf(controller.get()).getDialogById(0));
	}

	@Test
	public void destroyReleasesTheTextObjectsAndKillsTheProcess() throws InterruptedException {
		ActivityController<MainActivity> controller = startWide();
		// Kept in a local so the thread can be joined, for up to one second, after destroy has
		// run.
		Thread pacing = EGLView.eglthread;
		controller.pause().stop().destroy();
		pacing.join(1000);
		assertFalse(pacing.isAlive());
		assertNull(MainActivity.mView);
		assertNull(MainActivity.bitmap);
		assertNull(MainActivity.canvas);
		assertNull(MainActivity.pixels);
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void backOpensTheExitDialogWhoseButtonsResumeOrFinish() {
		MainActivity activity = startWide().get();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(EGLView.suspend);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The button handler's effects are only checked after the main looper has run its pending
		// work.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(EGLView.suspend);
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotationKeepsTheActivityAndReachesOnConfigurationChanged() {
		setDebuggable();
		ActivityController<MainActivity> controller = startWide();
		MainActivity activity = controller.get();
		// Only the orientation changes; getting the same instance back shows the activity was not
		// recreated. The "LOG" entry can appear only because setDebuggable ran first.
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertSame(activity, controller.get());
		assertTrue(ShadowLog.getLogsForTag("LOG").stream().anyMatch(log -> log.msg.equals("ConfigurationChanged?")));
	}

	@Test
	public void versionNameAndMediaState() {
		startWide();
		assertEquals("1.0", MainActivity.getAppVersionName());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(MainActivity.isMediaMounted());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(MainActivity.isMediaMounted());
	}

	@Test
	public void billingThroughTheSdkAnswersUnpaid() {
		startWide();
		// SUCCESS is preset to show that PreSendSMS overwrites it with NOT_SET. The 0 and the "3"
		// in the fee text follow from the SDK query answering unpaid with a message naming point
		// 3.
		MainActivity.Tencent_SMS_Result = MainActivity.TENCET_SMS_SUCCESS;
		assertEquals(0, MainActivity.PreSendSMS(3));
		assertEquals(MainActivity.TENCET_SMS_NOT_SET, MainActivity.Get_Tencent_SMS_Result());
		assertTrue(MainActivity.getFeeMessage().contains("3"));
		// The SDK charge calls back with point 0, which is outside the paid points, so the result
		// becomes FAILURE.
		MainActivity.SendSMS(3);
		assertEquals(MainActivity.TENCET_SMS_FAILURE, MainActivity.Get_Tencent_SMS_Result());
	}

	@Test
	public void smsCallbackCountsOnlyThePaidPoints() {
		MainActivity.SMSEvent event = new MainActivity.SMSEvent();
		// The edges 1000 and 1005 count as paid, and 999 and 1006 just outside do not; the
		// callback returns true in both cases.
		for (int point : new int[] { 1000, 1005 }) {
			MainActivity.Tencent_SMS_Result = MainActivity.TENCET_SMS_NOT_SET;
			assertTrue(event.SendSMSCB(point, "tag"));
			assertEquals(MainActivity.TENCET_SMS_SUCCESS, MainActivity.Tencent_SMS_Result);
		}
		for (int point : new int[] { 999, 1006 }) {
			assertTrue(event.SendSMSCB(point, "tag"));
			assertEquals(MainActivity.TENCET_SMS_FAILURE, MainActivity.Tencent_SMS_Result);
		}
	}

	@Test
	public void debugLoggingOnlyWhenDebuggable() {
		startWide();
		MainActivity.DBGPRINTF("quiet", "x");
		assertTrue(ShadowLog.getLogsForTag("quiet").isEmpty());

		// The activity is started again after the flag is set, so the second start sees it.
		setDebuggable();
		MainActivity activity = startWide().get();
		MainActivity.DBGPRINTF("loud", "x");
		assertEquals(1, ShadowLog.getLogsForTag("loud").size());
		activity.getMemory();
		// getMemory writes two lines under the "debug" tag.
		assertEquals(2, ShadowLog.getLogsForTag("debug").size());
	}

	@Test
	public void num2strGivesBytesUnderOneKilobyteElseMegabytes() {
		// 1023 stays in bytes, while 3*1024*1024 = 3145728 is shown as "3.0MB".
		assertEquals("1023B", MainActivity.num2str(1023));
		assertEquals("3.0MB", MainActivity.num2str(3 * 1024 * 1024));
	}
}
