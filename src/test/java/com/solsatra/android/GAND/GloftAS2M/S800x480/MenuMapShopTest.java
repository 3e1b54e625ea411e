/*
 * Tests the level map and the upgrade shop from a game set up as if level 1 were won. start writes
 * that progress into Game and SaveState after the game is created, then opens the map from the
 * main menu. Buttons are pressed and looked up by id and index through GameRun, whose button
 * returns null when the button is not shown. The shop's results are read back from Actor and
 * SaveState. The last test ends the game and starts a new one to show that coins and upgrades stay
 * in the record.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.host.MidpTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

// The level map and the upgrade shop, with the progress of a player who has won level 1.
@RunWith(MidpTestRunner.class)
public class MenuMapShopTest {
	private GameRun run;

	@After
	public void end() throws InterruptedException {
		GameRun.end();
	}

	/** A start with level 1 won (best score bestScore), coins to spend and the shop tutorial seen or not. */
	private void start(int bestScore, int coins, int tutorialFlags) throws Exception {
		this.run = new GameRun();
		// The progress is written after the game has loaded its record, so these values replace
		// what it read.
		Game.unlockedLevel = 1;
		SaveState.bestScores[0] = bestScore;
		SaveState.coins = coins;
		SaveState.tutorialFlags = tutorialFlags;
		// Button 14 on the main menu opens the map, which is state 22.
		this.run.toMainMenu().press(14, -1);
		assertEquals(22, Game.currentState);
	}

	private int medal(int level) {
		// Level n's medal is element 3 + 2n on screen 2, so level 0 reads element 3 and level 1
		// reads element 5. Its animator's sequence is returned, or -1 when it is hidden.
		MenuElement medal = MenuElement.elements[2][3 + 2 * level];
		return medal.visible ? ((SpriteSoundManager) GameRun.get(MenuElement.class, medal, "animator")).getSequence() : -1;
	}

	@Test
	public void theMapOpensLevelsUpToTheLastWonAndGivesMedalsByBestScore() throws Exception {
		this.start(10000, 0, 2);
		assertNotNull(this.run.button(15, 0));
		assertNotNull(this.run.button(15, 1));
		// With unlockedLevel 1, map buttons 0 and 1 are shown and button 2 is not.
		assertNull(this.run.button(15, 2));
		assertFalse(MenuElement.elements[2][6].visible);
		assertEquals(0, this.medal(0));	// gold: 10000 reaches the third mark
		assertEquals(-1, this.medal(1));
		this.run.press(15, 1);	// open, but beyond the trial
		assertTrue(this.run.shows().contains("Buy the full game?"));
		// Button 31 declines the offer.
		this.run.press(31, -1);
	}

	@Test
	public void aLevelPicksItsPanelAndPlayLoadsIt() throws Exception {
		this.start(0, 0, 2);
		this.run.press(15, 0);
		this.run.frames(40);
		// hitBounds holds left, top, right and bottom, so the tap below lands at its centre. A
		// right edge under 800 shows the panel has slid onto the 800-wide screen.
		int[] play = MenuElement.elements[2][32].hitBounds;	// the panel's Play, slid in
		assertTrue(play[2] < 800);
		this.run.tap((play[0] + play[2]) / 2, (play[1] + play[3]) / 2);
		assertEquals(3, Game.currentState);
		// Play starts loading (state 3) the level whose id is 64.
		assertEquals(64, Game.currentLevel);
	}

	@Test
	public void theShopTutorialWaitsForTheUpgradeItPointsAtAndIsSeenOnce() throws Exception {
		this.start(0, 0, 0);
		this.run.press(15, 0);
		this.run.frames(40);
		this.run.press(16, -1);
		assertEquals(26, Game.currentState);
		assertTrue(this.run.shows().contains("This is the upgrade shop."));
		for (int step = 1; step < 4; step++) {
			// Button 39 turns the tutorial's text, and three presses reach the step that points at
			// an upgrade.
			this.run.press(39, -1);
		}
		assertTrue(this.run.shows().contains("Tap this upgrade to see it."));
		// A tap elsewhere does not move the tutorial on while it waits for its upgrade.
		this.run.tap(700, 100);
		assertTrue(this.run.shows().contains("Tap this upgrade to see it."));
		this.run.press(19, 1);
		assertEquals(1, Actor.selectedUpgrade);
		assertTrue(this.run.shows().contains("Tap Buy to get it."));
		this.run.tap(700, 100);
		assertTrue(this.run.shows().contains("Well done!"));
		// Bit 2 of tutorialFlags records the shop tutorial as seen, which is why start is passed 2
		// to skip it.
		assertEquals(2, SaveState.tutorialFlags & 2);
		this.run.tap(700, 100);
		assertNotNull(this.run.button(18, 2));
		this.run.press(21, -1);
		// Leaving with 21 and opening the shop again with 16 no longer shows the tutorial.
		this.run.press(16, -1);
		assertFalse(this.run.shows().contains("This is the upgrade shop."));
	}

	@Test
	public void buyingTakesCoinsShowsTheUpgradeOwnedAndIsRefusedWithoutEnoughCoins() throws Exception {
		this.start(0, 260, 2);
		this.run.press(15, 0);
		this.run.frames(40);
		this.run.press(16, -1);
		this.run.press(18, 2);
		// Upgrade 9 is selected, and after 20 frames button 20 buys it.
		this.run.press(19, 9);
		this.run.frames(20);
		this.run.press(20, 9);
		// It cost 200 of the 260 coins.
		assertEquals(60, SaveState.coins);
		assertEquals(1, Actor.upgrades[9][0]);
		assertTrue(this.run.shows(), this.run.shows().contains("60") && MenuElement.elements[13][89].visible);
		this.run.press(19, 10);
		this.run.frames(20);
		this.run.press(20, 10);
		// With 60 coins, upgrade 10 is refused, and neither the coins nor its level change.
		assertEquals(60, SaveState.coins);
		assertEquals(0, Actor.upgrades[10][0]);
		assertTrue(this.run.shows().contains("message: Not enough coins."));
		GameRun.end();
		// The new game reads the coins, the upgrade level and the selected upgrade back from the
		// record.
		this.run = new GameRun();
		assertEquals(60, SaveState.coins);
		assertEquals(1, Actor.upgrades[9][0]);
		assertEquals(9, Actor.selectedUpgrade);
	}
}
