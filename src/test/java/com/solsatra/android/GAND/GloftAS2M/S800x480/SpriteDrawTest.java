/*
 * Loads a small in-memory sprite with Sprite.load after pointing GLWrapper.gl at a StandInGl, then
 * checks what reaches GL: the uploaded texture's size, the texture bound for painting, and the
 * glDrawArrays count as clipping, mirroring, frame rects, scaling and palettes come into play.
 * Each test sets GLWrapper.gl before loading, because loading already uploads the image. GLLib's
 * clip and effects are set through static calls, so each test sets the clip it needs.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solsatra.android.host.MidpTestRunner;
import com.solsatra.android.host.StandInGl;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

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

	/**
	 * Keeps each int's low byte, so 0xDF becomes -33 and 456 in the palette loop becomes 200
	 * (0xC8).
	 */
	private static byte[] bytes(int[] values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) values[i];
		}
		return data;
	}

	@Test
	public void loadedSpriteUploadsItsImageAndPaintsIt() {
		StandInGl gl = new StandInGl();
		GLWrapper.gl = gl.proxy;
		Sprite sprite = new Sprite();
		sprite.load(bytes(SPRITE), 0);
		// textures maps each texture id to its {width, height}, so a single 2x2 entry shows that
		// load uploaded the module image exactly once.
		assertEquals(1, gl.textures.size());
		int id = gl.textures.keySet().iterator().next();
		assertArrayEquals(new int[] { 2, 2 }, gl.textures.get(id));
		assertEquals(1, sprite.getAnimCount());

		GLLib.setClip(0, 0, 800, 480);
		// Cleared so that the next assertion proves paintAFrame bound the sprite's texture itself,
		// instead of finding it still bound from the upload.
		gl.bound = 0;
		sprite.paintAFrame(GLLib.graphics, 0, 0, 10, 20, 0);
		assertEquals(id, gl.bound);
		assertEquals(1, (int) gl.calls.get("glDrawArrays"));
		// outside the clip nothing is drawn
		sprite.paintFrame(GLLib.graphics, 0, 900, 20, 0);
		// x = 900 lies past the clip's right edge at 800, so the count stays at 1.
		assertEquals(1, (int) gl.calls.get("glDrawArrays"));
		// mirrored, the frame lies left of x and is inside a clip that ends at x
		GLLib.setClip(0, 0, 10, 480);
		// The mirrored frame spans 8..10, as the rect test below shows, so it still overlaps a
		// clip that ends at 10 and a second draw is counted.
		sprite.paintAFrameScaled(GLLib.graphics, 0, 0, 10, 20, 1, 100);
		assertEquals(2, (int) gl.calls.get("glDrawArrays"));
		// Puts the full-screen clip back for whatever runs after this test in the same process.
		GLLib.setClip(0, 0, 800, 480);
	}

	@Test
	public void frameRectsTakeTheirPositionTransformAndScale() {
		GLWrapper.gl = new StandInGl().proxy;
		Sprite sprite = new Sprite();
		sprite.load(bytes(SPRITE), 0);
		int[] rect = new int[4];
		sprite.getStoredFrameRect(rect, 0, 10, 20, 0);
		// A 2x2 frame anchored at 10,20 gives left, top, right, bottom = 10, 20, 12, 22.
		assertArrayEquals(new int[] { 10, 20, 12, 22 }, rect);
		sprite.getFrameRect(rect, 0, 10, 20, 1);
		// Transform 1 puts the frame left of x: from 10 - 2 = 8 to 10.
		assertArrayEquals(new int[] { 8, 20, 10, 22 }, rect);
		GLLib.pushEffect(18);
		GLLib.setEffectScale(200);
		GLLib.setScalePosition(true);
		sprite.getFrameRect(rect, 0, 10, 20, 0);
		// The flag and effect are undone before asserting, so a failing assertion cannot leave
		// them set.
		GLLib.setScalePosition(false);
		GLLib.popEffect(18);
		// Scale 200 with position scaling doubles both anchor and size: 10,20 becomes 20,40, and
		// the 2-pixel sides become 4, giving 24 and 44.
		assertArrayEquals(new int[] { 20, 40, 24, 44 }, rect);
	}

	@Test
	public void paletteColoursAndBlendsReadTheirPalettes() {
		GLWrapper.gl = new StandInGl().proxy;
		// SPRITE with extra flags 0x500000 (palettes kept), a second module filled with colour 200 of the
		// current palette, and two palettes of 256 colours: colour c is 0xFF0000cc, then 0xFFFF00cc
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(bytes(new int[] { 0xDF, 0x05, 0x00, 0x00, 0x40, 0x00, 0x00, 0x00, 0x50, 0x00,
				0x02, 0x00, 0x00, 0x02, 0x02, 0xFE, 0x01, 0x00, 0xC8, 0x04, 0x04 }));
		// Reuses SPRITE from index 15 up to 47 after the new header; SPRITE's bytes 47 to 56 are
		// left out, and the palette bytes written below take their place.
		out.writeBytes(bytes(Arrays.copyOfRange(SPRITE, 15, 47)));
		out.writeBytes(bytes(new int[] { 0x02, 0x00 }));
		// Writes 512 four-byte entries; the byte cast makes entries 200 and 456 both start with
		// 0xC8, and only the third byte, 0x00 or 0xFF, tells the two palettes apart.
		for (int i = 0; i < 512; i++) {
			out.writeBytes(bytes(new int[] { i, 0x00, i < 256 ? 0x00 : 0xFF, 0xFF }));
		}
		out.writeBytes(bytes(Arrays.copyOfRange(SPRITE, 57, SPRITE.length)));
		Sprite sprite = new Sprite();
		sprite.load(out.toByteArray(), 0);
		assertEquals(0xFF0000C8, sprite.getPaletteColor(0, 200));
		GLLib.setClip(0, 0, 800, 480);
		// Nothing about this draw is asserted; the test only needs it not to throw with the kept
		// palettes.
		sprite.paintModule(GLLib.graphics, 1, 10, 20, 0, 4, 4);
		// the blend of palettes 0 and 1 at 128 is a third palette
		assertEquals(2, sprite.createPalette(0, 1, 128, false, false));
		// Entry 200 of palette 2 holds 0x7F, between palette 0's 0x00 and palette 1's 0xFF, and
		// keeps the shared 0xC8.
		assertEquals(0xFF7F00C8, sprite.getPaletteColor(2, 200));
	}
}
