/*
 * Sets sound and the two volumes in the options screen, then shows that they survive an app pause
 * and a restart, which reads them back from the record.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.host.MidpTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

// Options: sound on and off, the music and effect volumes, and their record.
@RunWith(MidpTestRunner.class)
public class MenuOptionsTest {
	private GameRun run;

	@After
	public void end() throws InterruptedException {
		GameRun.end();
	}

	@Test
	public void soundAndVolumesSetInOptionsOutlastPauseAndRestart() throws Exception {
		this.run = new GameRun().toMainMenu();
		this.run.press(2, -1);
		assertEquals(6, Game.currentState);
		this.run.press(9, -1);
		assertFalse(Game.soundOn);
		assertTrue(this.run.shows().contains("Off"));
		assertFalse(this.run.shows(), this.run.shows().contains("sounds playing: [0]"));
		this.run.press(9, -1);
		int[] music = this.run.button(10, -1);
		// Taps one fifth of the way along the music slider, which gives about 20 of 100. The
		// effects tap at the slider's right edge gives about 100.
		this.run.tap(music[0] + (music[2] - music[0]) / 5, (music[1] + music[3]) / 2);
		int[] effects = this.run.button(11, -1);
		this.run.tap(effects[2] - 1, (effects[1] + effects[3]) / 2);
		assertEquals(20, Game.musicVolume, 2);
		assertEquals(100, Game.soundVolume, 2);
		// The third press of 9 turns sound off again for the rest of the test.
		this.run.press(9, -1);
		int musicVolume = Game.musicVolume;
		this.run.press(7, -1);
		assertEquals(5, Game.currentState);
		this.run.controller.pause();
		this.run.controller.resume();
		assertFalse(Game.soundOn);
		GameRun.end();
		// The values in memory are overwritten, so the checks below can only pass with values read
		// from the record.
		Game.soundOn = true;
		Game.musicVolume = Game.soundVolume = 50;
		this.run = new GameRun();
		assertFalse(Game.soundOn);
		assertEquals(musicVolume, Game.musicVolume);
		assertEquals(100, Game.soundVolume, 2);
	}
}
