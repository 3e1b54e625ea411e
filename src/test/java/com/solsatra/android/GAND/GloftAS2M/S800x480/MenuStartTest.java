/*
 * Runs the app's first start from the language list to the main menu. It also checks that the
 * chosen language is saved, so that a restart goes straight to the splash screens. State 27 is the
 * language list, 1 and 2 are the splash screens, 4 is the title and 5 is the main menu.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solsatra.android.host.MidpTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

// The start: the first run's language list, the splash screens, the title and the main menu.
@RunWith(MidpTestRunner.class)
public class MenuStartTest {
	private GameRun run;

	@After
	public void end() throws InterruptedException {
		GameRun.end();
	}

	@Test
	public void firstRunAsksTheLanguageThenShowsSplashTitleAndMenuInIt() throws Exception {
		this.run = new GameRun();
		assertEquals(27, Game.currentState);
		assertTrue(this.run.shows(), this.run.shows().contains("overlay 15") && this.run.shows().contains("Choose a language"));
		this.run.tap(700, 40);	// outside every button
		// A tap outside the buttons leaves the list showing.
		assertEquals(27, Game.currentState);
		// Index 1 of button 110 picks French, and the list is redrawn in it at once.
		this.run.press(110, 1);
		assertTrue(this.run.shows().contains("Choisissez une langue"));
		this.run.press(101, -1);
		assertEquals(1, Game.currentState);
		// Each splash screen gives way within 1700 ms of game time.
		this.run.waitMs(1700);
		assertEquals(2, Game.currentState);
		this.run.waitMs(1700);
		assertEquals(4, Game.currentState);
		assertTrue(this.run.shows().contains("Touchez l'écran pour commencer"));
		this.run.tap(400, 240);
		assertEquals(5, Game.currentState);
		assertTrue(this.run.shows().contains("Nouvelle partie"));
	}

	@Test
	public void theLanguageChosenIsKeptSoTheNextStartSkipsTheList() throws Exception {
		this.run = new GameRun();
		this.run.press(110, 1);
		this.run.press(101, -1);
		GameRun.end();
		this.run = new GameRun();
		assertEquals(1, Game.currentState);
		// Picking index 1 stores language 2.
		assertEquals(2, Game.language);
		// String 37 reads the same in both languages, while string 47 shows the French text.
		assertEquals("Options", Game.getString(37));
		assertEquals("Nouvelle partie", Game.getString(47));
	}

	@Test
	public void backOnTheLanguageListSendsTheAppToTheBackground() throws Exception {
		this.run = new GameRun();
		// Back on the list moves the task to the back and leaves the state at 27.
		this.run.key(4);
		assertTrue(shadowOf(this.run.controller.get()).isTaskMovedToBack());
		assertEquals(27, Game.currentState);
	}
}
