/*
 * Tests MainActivity's text rasterizer, its font helpers and its asset reader. draw builds the
 * parallel arrays onTextDraw takes, led by a header of string count, screen width, screen height
 * and shadow flag. count scans the returned pixel array, row-major at WIDTH per row, in a band
 * from y 8 down to just below the text height. Together they check colour, shadow, skipped empty
 * and null strings, region rounding and repeatable output.
 */
package com.miveza.kof2012q;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextAndAssetsTest {
	/** A 100x50 screen at scale 1 gives a 128x64 region. */
	static final int WIDTH = 128, HEIGHT = 64;

	@Before
	public void start() {
		MainActivityTest.startWide();
	}

	/** Draws the strings at size 20 in red, side by side from x 10 at y 10, on a 100x50 screen. */
	static int[] draw(boolean shadow, float scale, String... strings) {
		int n = strings.length;
		int[] sizes = new int[n], colors = new int[n], xs = new int[n], ys = new int[n];
		for (int i = 0; i < n; i++) {
			sizes[i] = 20;
			colors[i] = Color.RED;
			// Strings sit 40 pixels apart, so the third (i = 2) starts at x 90; the 88 used below
			// is that start minus the 2-pixel margin.
			xs[i] = 10 + 40 * i;
			ys[i] = 10;
		}
		return MainActivity.onTextDraw(new int[] { n, 100, 50, shadow ? 1 : 0 }, scale, sizes, colors, xs, ys, strings);
	}

	/** Counts the pixels of the color in the box, or all that are not transparent when color is 0. */
	static int count(int[] pixels, int color, int left, int right) {
		// The band runs from 2 above y 10 to the font height plus a 2-pixel margin below it.
		int bottom = 10 + MainActivity.getFontHeightJava(20) + 2;
		int found = 0;
		for (int y = 8; y < bottom; y++)
			for (int x = left; x < right; x++)
				if (color == 0 ? pixels[y * WIDTH + x] != 0 : pixels[y * WIDTH + x] == color) found++;
		return found;
	}

	@Test
	public void colouredTextShowsInsideItsBoxOnly() {
		int right = 10 + MainActivity.getFontWidthJava(20, "Hi") + 2;
		int[] pixels = draw(false, 1f, "Hi");
		assertTrue(count(pixels, Color.RED, 8, right) > 0);
		assertEquals(0, count(pixels, Color.BLACK, 0, WIDTH));
		// Every non-transparent pixel in the whole region must fall inside the text box.
		long painted = Arrays.stream(pixels, 0, WIDTH * HEIGHT).filter(p -> p != 0).count();
		assertEquals(painted, count(pixels, 0, 8, right));
	}

	@Test
	public void shadowDrawsBlackAroundTheText() {
		assertTrue(count(draw(true, 1f, "Hi"), Color.BLACK, 0, WIDTH) > 0);
	}

	@Test
	public void emptyAndNullStringsAreSkippedWhileTheRestDraw() {
		int[] pixels = draw(false, 1f, "", null, "Hi");
		assertEquals(0, count(pixels, 0, 0, 88));
		assertTrue(count(pixels, Color.RED, 88, WIDTH) > 0);
	}

	@Test
	public void regionIsTheScaledSizeRoundedUpToAPowerOfTwoHeldTo1024() {
		// Traced: 100x50 at scale 1 gives 128x64. 480x320 at 1.5 gives 720x480, which rounds up to
		// 1024x512. 2000x2000 is held to 1024x1024.
		int[][] cases = { { 100, 50, 10, 128 * 64 }, { 480, 320, 15, 1024 * 512 }, { 2000, 2000, 10, 1024 * 1024 } };
		for (int[] c : cases) {
			// The buffer is pre-filled with 7, so the count of pixels other than 7 equals the area
			// the call overwrote.
			Arrays.fill(MainActivity.pixels, 7);
			int[] pixels = MainActivity.onTextDraw(new int[] { 0, c[0], c[1], 0 }, c[2] / 10f, null, null, null, null, null);
			assertEquals(c[3], Arrays.stream(pixels).filter(p -> p != 7).count());
		}
	}

	@Test
	public void sameCallTwiceGivesTheSamePixels() {
		// The first result is copied because the returned array is MainActivity.pixels, as the
		// region test shows, and the second call overwrites it.
		int[] first = draw(false, 2f, "Hi").clone();
		assertArrayEquals(first, draw(false, 2f, "Hi"));
	}

	@Test
	public void fontMetrics() {
		Paint paint = new Paint();
		paint.setTextSize(21);
		float[] widths = new float[3];
		paint.getTextWidths("Wil", widths);
		int sum = 0;
		// The compound add truncates the running sum to an int at each step, and the helper has to
		// match that.
		for (float w : widths) sum += w;
		assertEquals(sum, MainActivity.getFontWidthJava(21, "Wil"));
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// The height is the truncated ascent's magnitude plus the truncated descent.
		assertEquals((int) -metrics.ascent + (int) metrics.descent, MainActivity.getFontHeightJava(21));
		assertTrue(MainActivity.getFontAscentJava(21) < 0);
		assertTrue(MainActivity.getFontDescentJava(21) > 0);
	}

	@Test
	public void fileDataReadsFromTheIndexAndClipsTheSize() {
		// Size -1 reads to the end of the file from offset 3; at offset 8 a size of 100 is clipped
		// to what remains; a missing asset gives null.
		assertArrayEquals("3456789".getBytes(), MainActivity.getFileDataJava("sample.bin", 3, -1));
		assertArrayEquals("89".getBytes(), MainActivity.getFileDataJava("sample.bin", 8, 100));
		assertArrayEquals("234".getBytes(), MainActivity.getFileDataJava("sample.bin", 2, 3));
		assertNull(MainActivity.getFileDataJava("missing.bin", 0, -1));
	}
}
