/*
 * Robolectric tests for the game's GL view. Each test first starts a 1280x720 landscape activity.
 * The tests then drive the view's frame callback with a GL10 proxy that records every call, and
 * feed its touch entry points built MotionEvents. Results are checked in the static EGLView arrays
 * that the view packs touch data into.
 */
package com.miveza.kof2012q;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EGLViewTest {
	@Before
	public void start() {
		MainActivityTest.startWide();
	}

	/**
	 * Builds one event from x,y pairs, one pointer per pair; an odd trailing value is dropped by
	 * the integer division. Precision is 1, and meta state, buttons, device, edge flags, source
	 * and flags are all 0.
	 */
	static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Ids start at 7 so the packed ids (7, 8) cannot be mistaken for pointer indices or
			// counts in the asserts.
			props[i].id = i + 7;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void frameClearsColourAndDepthThenFlushes() {
		List<String> calls = new ArrayList<>();
		// Returning null suits void GL methods only; a GL call with a primitive result would make
		// the proxy throw NullPointerException.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				});
		MainActivity.mView.onDrawFrame(gl);
		// The order matters: exactly one glClear with both bits OR-ed into one mask, then glFlush,
		// and no other GL call.
		assertEquals(Arrays.asList("glClear[" + (GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT) + "]", "glFlush"), calls);
	}

	@Test
	public void animationIntervalIsWhatWasSet() {
		MainActivity.setAnimationInterval(30);
		assertEquals(30, MainActivity.getAnimationInterval());
		// Puts the interval back to 50 so the 30 set here does not carry into other tests.
		MainActivity.setAnimationInterval(50);
	}

	@Test
	public void downIsPackedInGameCoordinates() {
		assertTrue(MainActivity.mView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 900, 450)));
		// The ints follow the layout the second test also shows: 1 at the front for a down,
		// pointer index 0, one pointer, id 7.
		assertArrayEquals(new int[] { 1, 0, 1, 7 }, Arrays.copyOf(EGLView.intArr, 4));
		// 900 / 2.25 = 400 and 450 / 2.25 = 200, using the 2.25 scale that MainActivityTest finds
		// for this display.
		assertEquals(400f, EGLView.floatArr[0], 0.001f);
		assertEquals(200f, EGLView.floatArr[1], 0.001f);
	}

	@Test
	public void secondPointerAndUnknownActions() {
		// The index bits above ACTION_POINTER_INDEX_SHIFT mark pointer 1, the second one, as the
		// pointer that went down.
		int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		MainActivity.mView.onTouchEvent(touch(pointerDown, 900, 450, 450, 225));
		assertArrayEquals(new int[] { 2, 1, 2, 7, 8 }, Arrays.copyOf(EGLView.intArr, 5));
		// 200 is 450 / 2.25.
		assertEquals(200f, EGLView.floatArr[2], 0.001f);

		// A hover move is not a touch action the view packs, yet it is still consumed, with -1
		// left at the front of intArr.
		assertTrue(MainActivity.mView.onTouchEvent(touch(MotionEvent.ACTION_HOVER_MOVE, 900, 450)));
		assertEquals(-1, EGLView.intArr[0]);
	}
}
