/*
 * Covers the main menu's services: the online screen without a connection, the links screen,
 * leaving the app, and buying the full game from options. Robolectric's shadow of the activity
 * records the intents started and whether the task was moved to the back, and that is how the
 * links and leaving are checked. Billing.answerPaid sets what the next purchase attempt gets as
 * its answer.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solsatra.android.host.MidpTestRunner;
import com.solsatra.external.billing.Billing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

// The online screen and the links, leaving the game, and the trial's buy buttons on the billing stand-in.
@RunWith(MidpTestRunner.class)
public class MenuServicesTest {
	private GameRun run;

	@After
	public void end() throws InterruptedException {
		GameRun.end();
	}

	@Test
	public void theOnlineScreenShowsOfflineAndItsLinksOpenTheManifestAddresses() throws Exception {
		this.run = new GameRun().toMainMenu();
		this.run.press(6, -1);
		assertEquals(30, Game.currentState);
		assertTrue(this.run.shows().contains("Not connected"));
		// While offline, button 40 is not shown.
		assertNull(this.run.button(40, -1));
		this.run.key(4);
		// Back from the online screen leads to the links screen, which is state 29.
		assertEquals(29, Game.currentState);
		ShadowActivity activity = shadowOf(this.run.controller.get());
		this.run.press(33, -1);
		// Each link press starts an activity whose data is the address, and link 1's address is
		// read from the Link-1 property.
		assertEquals(GloftAS2M.instance.getAppProperty("Link-1"), activity.getNextStartedActivity().getDataString());
		this.run.press(36, -1);
		assertEquals("https://www.example.com/privacy", activity.getNextStartedActivity().getDataString());
		this.run.press(41, -1);
		assertEquals(5, Game.currentState);
	}

	@Test
	public void backOnTheMainMenuAsksFirstAndYesMinimizes() throws Exception {
		this.run = new GameRun().toMainMenu();
		this.run.key(4);
		assertTrue(this.run.shows().contains("Leave the game?"));
		// Button 31 is No, so the task stays in front, while 106 is Yes.
		this.run.press(31, -1);
		assertFalse(shadowOf(this.run.controller.get()).isTaskMovedToBack());
		this.run.key(4);
		this.run.press(106, -1);
		assertTrue(shadowOf(this.run.controller.get()).isTaskMovedToBack());
	}

	@Test
	public void theTrialStaysWhileBillingAnswersUnpaidAndEndsOnlyWhenPaid() throws Exception {
		this.run = new GameRun().toMainMenu();
		this.run.press(2, -1);
		this.run.press(32, -1);
		// Opens options with 2, presses Buy with 32, then confirms with Yes, 106.
		this.run.press(106, -1);
		assertTrue(this.run.shows().contains("The full game is not bought yet."));
		assertTrue(Game.trialMode);
		// Button 101 closes the message before the second try.
		this.run.press(101, -1);
		Billing.answerPaid(true);
		this.run.press(32, -1);
		this.run.press(106, -1);
		assertTrue(this.run.shows().contains("Thank you!"));
		assertFalse(Game.trialMode);
		this.run.press(101, -1);
		this.run.press(7, -1);
		this.run.press(4, -1);
		// Back at the main menu and into about, button 7 is shown and button 1 no longer is.
		assertNotNull(this.run.button(7, -1));
		assertNull(this.run.button(1, -1));
	}
}
