/*
 * Opens help and about from the main menu and checks the text they draw, which shows returns as
 * one string.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.host.MidpTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

// Help pages and the about screen.
@RunWith(MidpTestRunner.class)
public class MenuPagesTest {
	private GameRun run;

	@After
	public void end() throws InterruptedException {
		GameRun.end();
	}

	@Test
	public void helpTurnsItsNinePagesBothWaysRoundAndBackLeavesIt() throws Exception {
		this.run = new GameRun().toMainMenu();
		this.run.press(3, -1);
		assertEquals(11, Game.currentState);
		assertTrue(this.run.shows().contains("1 / 9"));
		// Button 8 takes a page index, and the counter shows the page reached out of nine.
		this.run.press(8, 1);
		assertTrue(this.run.shows().contains("2 / 9"));
		this.run.press(8, 0);
		assertTrue(this.run.shows().contains("1 / 9"));
		this.run.press(8, 8);
		assertTrue(this.run.shows().contains("9 / 9"));
		this.run.press(8, 0);
		assertTrue(this.run.shows().contains("1 / 9"));
		// Key code 4 is Android's Back, which returns from help to the main menu.
		this.run.key(4);
		assertEquals(5, Game.currentState);
	}

	@Test
	public void aboutShowsTheManifestVersion() throws Exception {
		this.run = new GameRun().toMainMenu();
		this.run.press(4, -1);
		assertEquals(12, Game.currentState);
		// The version shown must match the MIDlet-Version property of the app's descriptor.
		assertTrue(this.run.shows(), this.run.shows().contains("Version " + GloftAS2M.instance.getAppProperty("MIDlet-Version")));
	}
}
