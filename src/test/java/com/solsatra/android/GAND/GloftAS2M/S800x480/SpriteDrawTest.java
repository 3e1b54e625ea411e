package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solsatra.android.host.MidpTestRunner;
import com.solsatra.android.host.StandInGl;

import org.junit.Test;
import org.junit.runner.RunWith;

// Sprite.load of a placeholder sprite and its paint through GLLib.drawRegion.
@RunWith(MidpTestRunner.class)
public class SpriteDrawTest {
	// One 2x2 image module in one frame and one animation; palette ARGB8888 (blue, red), raw 8-bit pixels.
	private static final int[] SPRITE = {
			0xDF, 0x05, 0x00, 0x00, 0x40, 0x00, 0x00, 0x00, 0x10, 0x00,
			0x01, 0x00, 0x00, 0x02, 0x02,
			0x01, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x02, 0x02,
			0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00,
			0x01, 0x00, 0x01, 0x00, 0x00,
			0x88, 0x88, 0x02, 0x56, 0x01, 0x01, 0x02, 0xFF, 0x00, 0x00, 0xFF, 0x00, 0x00, 0xFF, 0xFF,
			0x02, 0x00, 0x02, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00 };

	@Test
	public void loadedSpriteUploadsItsImageAndPaintsIt() {
		StandInGl gl = new StandInGl();
		GLWrapper.gl = gl.proxy;
		byte[] data = new byte[SPRITE.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) SPRITE[i];
		}
		Sprite sprite = new Sprite();
		sprite.load(data, 0);
		assertEquals(1, gl.textures.size());
		int id = gl.textures.keySet().iterator().next();
		assertArrayEquals(new int[] { 2, 2 }, gl.textures.get(id));
		assertEquals(1, sprite.getAnimCount());

		GLLib.setClip(0, 0, 800, 480);
		gl.bound = 0;
		sprite.paintAFrame(GLLib.graphics, 0, 0, 10, 20, 0);
		assertEquals(id, gl.bound);
		assertEquals(1, (int) gl.calls.get("glDrawArrays"));
		// outside the clip nothing is drawn
		sprite.paintFrame(GLLib.graphics, 0, 900, 20, 0);
		assertEquals(1, (int) gl.calls.get("glDrawArrays"));
	}
}
