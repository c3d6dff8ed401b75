/*
 * Start command: plays the Android system's part for MainActivity under Robolectric. Takes the
 * display size in pixels (for example 1280x720), starts the activity, does the GL thread's part
 * that Robolectric cannot, and turns each line read from stdin into one host event.
 */
package com.miveza.kof2012q;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The class is both a command-line main and a JUnit test, because only the Robolectric runner can
 * build the sandbox that run needs.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * Exits with 2 on a malformed size; run ends the JVM itself with 0, so reaching the last line
	 * means the test failed, and the exit code is 1.
	 */
	public static void main(String[] args) {
		if (args.length != 1 || !args[0].matches("\\d+x\\d+")) {
			System.out.println("usage: Launcher WIDTHxHEIGHT < events");
			System.exit(2);
		}
		// The size goes through a system property because JUnit calls run with no arguments.
		System.setProperty("launcher.size", args[0]);
		Result result = new JUnitCore().run(Request.aClass(Launcher.class));
		result.getFailures().forEach(failure -> failure.getException().printStackTrace());
		System.exit(1);
	}

	private static final String USAGE = "lines: down|move|up X Y, frames N, back, yes, no, pause, resume, stop, restart, rotate";

	@Test
	public void run() throws Exception {
		// Run by plain JUnit without main, the property is null and this line throws.
		String[] size = System.getProperty("launcher.size").split("x");
		int width = Integer.parseInt(size[0]);
		int height = Integer.parseInt(size[1]);
		// A square display counts as landscape.
		boolean land = width >= height;
		// mdpi makes one dp one pixel
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-" + (land ? "land" : "port") + "-mdpi");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		// These flags track the lifecycle so that stop and the final teardown call pause and stop
		// only when the activity is in those states.
		boolean started = true, resumed = true;
		// Robolectric has no GL thread, so the calls a GL thread would make happen here in its
		// order: surface created, surface changed at the view size the activity computed, then one
		// frame. The proxy returns null for every call.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> null);
		MainActivity.mView.onSurfaceCreated(gl, null);
		MainActivity.mView.onSurfaceChanged(gl, MainActivity.RealViewWidth, MainActivity.RealViewHeight);
		MainActivity.mView.onDrawFrame(gl);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Reading stops at end of input or once the activity is finishing, for example after "yes"
		// in the exit dialog.
		for (String line; !controller.get().isFinishing() && (line = in.readLine()) != null; ) {
			// A blank line splits to one empty word, which falls to the default branch and prints
			// the usage.
			String[] w = line.trim().split("\\s+");
			try {
				switch (w[0]) {
				case "down": case "move": case "up":
					if (w.length != 3) { System.out.println(USAGE); break; }
					int action = w[0].equals("down") ? MotionEvent.ACTION_DOWN : w[0].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
					long now = SystemClock.uptimeMillis();
					// A single-pointer event at view pixel coordinates, with meta state 0; it is
					// recycled once dispatch returns.
					MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(w[1]), Float.parseFloat(w[2]), 0);
					MainActivity.mView.dispatchTouchEvent(event);
					event.recycle();
					break;
				case "frames":
					// Frames are drawn in a row on this thread; N of zero or less draws none, and
					// a missing N throws into the usage catch.
					for (int i = Integer.parseInt(w[1]); i > 0; i--) MainActivity.mView.onDrawFrame(gl);
					break;
				case "back":
					// Down then up, as a real key press delivers them.
					controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
					break;
				case "yes": case "no":
					AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
					// The latest dialog can be null or already dismissed.
					if (dialog == null || !dialog.isShowing()) { System.out.println("no exit dialog is open"); break; }
					dialog.getButton(w[0].equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
					break;
				case "pause": controller.pause(); resumed = false; break;
				case "resume": controller.resume(); resumed = true; break;
				case "stop":
					// Android runs pause before stop, so a resumed activity is paused first.
					if (resumed) controller.pause();
					controller.stop(); resumed = started = false; break;
				case "restart": controller.restart(); started = true; break;
				case "rotate":
					land = !land;
					// "+land" and "+port" change only the orientation and keep the size
					// qualifiers; configurationChange then delivers the new configuration.
					RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
					controller.configurationChange();
					break;
				default:
					System.out.println(USAGE);
				}
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				System.out.println(USAGE);
			}
			// Idling the main looper after each line runs posted work, such as dialog button
			// handlers, before the next line is read.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Teardown unwinds only the states still held, in Android's order.
		if (resumed) controller.pause();
		if (started) controller.stop();
		controller.destroy();
		System.out.println("ended");
		System.exit(0);
	}
}
