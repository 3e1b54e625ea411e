/*
 * Calls GLLib's static helpers directly, with no runner, and checks exact results at the edges:
 * rounding, wrap-around, axis angles, the bounds of random and the byte layout of reads and
 * writes.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The pure rules of GLLib: 8.8 fixed point, 256-step angles, random's range and byte order.
public class GLLibMathTest {
	@Test
	public void fixedPointIsEightEightAndRoundsDown() {
		// 8.8: 10 shifted left by 8 is 2560.
		assertEquals(2560, GLLib.toFixed(10));
		// The fraction is dropped: 2815 is 10 and 255/256 and gives 10.
		assertEquals(10, GLLib.fromFixed(2560 + 255));
		// an arithmetic shift floors: -0.5 gives -1
		assertEquals(-1, GLLib.fromFixed(-128));
	}

	@Test
	public void anglesTurnInTwoHundredFiftySixSteps() {
		assertEquals(256, GLLib.cos(0));
		// A quarter turn is 64 steps, and 256 stands for 1.0.
		assertEquals(256, GLLib.sin(64));
		assertEquals(-256, GLLib.cos(128));
		// negative angles wrap: -64 is three quarters of a turn
		assertEquals(-256, GLLib.sin(-64));
		// x first: straight down the screen (dy > 0) is a quarter turn
		assertEquals(64, GLLib.atan2(0, 10));
		assertEquals(192, GLLib.atan2(0, -10));
		assertEquals(64, GLLib.degreesToAngle(90));
	}

	@Test
	public void randomNeverReturnsMax() {
		// Indexed by result; slot 0 stays unused because 0 is never returned.
		boolean[] seen = new boolean[4];
		for (int i = 0; i < 2000; i++) {
			int r = GLLib.random(1, 4);
			assertTrue(r >= 1 && r < 4);
			seen[r] = true;
		}
		assertTrue(seen[1] && seen[2] && seen[3]);
		// random(min, max) covers min to max - 1, so random(1, 2) is always 1; equal bounds give
		// min, as random(5, 5) gives 5.
		assertEquals(1, GLLib.random(1, 2));
		assertEquals(5, GLLib.random(5, 5));
	}

	@Test
	public void bytesAreLittleEndian() {
		byte[] data = { 0x34, 0x12, (byte) 0xFE, (byte) 0xFF, 0, 0, 0, 0, 0, 0 };
		assertEquals(0x1234, GLLib.readShort(data, 0));
		assertEquals(-2, GLLib.readShort(data, 2));
		// The bytes 34 12 FE FF read low byte first as 0xFFFE1234.
		assertEquals(0xFFFE1234, GLLib.readInt(data, 0));
		// an int written 2 bytes past another leaves the first one's low half readable as a short
		GLLib.writeInt(data, 4, 300);
		// Overwrites bytes 6 to 9, the high half of the 300 written at 4, which was zero.
		GLLib.writeInt(data, 6, -7);
		assertEquals(300, GLLib.readShort(data, 4));
		assertEquals(-7, GLLib.readShort(data, 6));
		// 300 is 0x012C low byte first, and -7 keeps 0xFFF9 in its low half.
		assertArrayEquals(new byte[] { 0x2C, 0x01, (byte) 0xF9, (byte) 0xFF }, java.util.Arrays.copyOfRange(data, 4, 8));
	}
}
