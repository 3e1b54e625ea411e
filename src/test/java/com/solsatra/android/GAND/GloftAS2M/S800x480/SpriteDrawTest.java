package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solsatra.android.host.MidpTestRunner;
import com.solsatra.android.host.StandInGl;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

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

	@Test
	public void drawRegionTurnsTheSourceAsMidpTransformsSay() {
		float[][] drawn = new float[2][];
		FloatBuffer[] pointers = new FloatBuffer[2];
		GLWrapper.gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { GL10.class }, (self, method, args) -> {
			if (method.getName().equals("glVertexPointer")) {
				pointers[0] = (FloatBuffer) args[3];
			} else if (method.getName().equals("glTexCoordPointer")) {
				pointers[1] = (FloatBuffer) args[3];
			} else if (method.getName().equals("glDrawArrays")) {
				for (int i = 0; i < 2; i++) {
					drawn[i] = new float[8];
					for (int k = 0; k < 8; k++) {
						drawn[i][k] = pointers[i].get(k);
					}
				}
			}
			return null;
		});
		GLTexture texture = GLTexture.create(null, 4, 2);
		// TRANS_ROT90 of the 4x2 source at (10, 20): a 2 wide, 4 high quad whose top left shows the
		// source's bottom left
		GLLib.drawRegion(texture, 0, 0, 4, 2, 5, 10, 20, 20);
		assertArrayEquals(new float[] { 10, 20, 12, 20, 10, 24, 12, 24 }, drawn[0], 0);
		assertArrayEquals(new float[] { 0, 1, 0, 0, 1, 1, 1, 0 }, drawn[1], 0);
		// TRANS_MIRROR of the left half, anchored bottom right (40)
		GLLib.drawRegion(texture, 0, 0, 2, 2, 2, 10, 20, 40);
		assertArrayEquals(new float[] { 8, 18, 10, 18, 8, 20, 10, 20 }, drawn[0], 0);
		assertArrayEquals(new float[] { 0.5f, 0, 0, 0, 0.5f, 1, 0, 1 }, drawn[1], 0);
	}
}
