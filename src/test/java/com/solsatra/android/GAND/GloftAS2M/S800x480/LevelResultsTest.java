/*
 * Takes level 1 to its end and checks the score screen and the results against the rules they
 * apply: bonuses added to the score, coins paid for each mark reached, and the best score kept in
 * the record. The paid run and the unpaid run differ only in what the score screen's button leads
 * to, and the billing answer given before the game starts decides it.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.host.MidpTestRunner;
import com.solsatra.external.billing.Billing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

// The score screen (24) after a win and the results (16) it leads to.
@RunWith(MidpTestRunner.class)
public class LevelResultsTest {
	@After
	public void release() {
		GameRun.end();
	}

	@Test
	public void resultsAddTheBonusesPayTheMarksAndKeepTheBestScoreOverARestart() {
		// Bought: the score screen's button leads to the results (in trial it offers the purchase).
		Billing.answerPaid(true);
		GameRun s = new GameRun().startLevel1();
		// purchaseFullVersion returns true here because billing was set above to answer paid.
		assertTrue(Game.purchaseFullVersion());
		int coins = SaveState.coins;
		s.afterIntro();
		// into the end trigger's zone; it fires once the camera has it in view
		Actor.player.setWorldPosition(1900 << 8, 400 << 8);
		assertTrue(s.until(() -> Game.currentState == 24, 60));
		int score = SaveState.score;
		int health = Actor.player.health;
		// the bar fills past mark 0 (2000), whose medal shows
		assertTrue(score >= 2000);
		assertTrue(s.until(() -> MenuElement.elements[8][11].visible, 200));
		s.tapRow(8, 22);
		s.frames(1);
		assertEquals(16, Game.currentState);
		// clear bonus, health bonus (+3400 at full health), then 10 % for a level without a hit taken
		int sum = score + Game.CLEAR_BONUS + health * 20 + (health == Actor.getMaxHealth() ? 3400 : 0);
		assertEquals(Game.levelStats[1] == 0 ? sum + sum / 10 : sum, SaveState.score);
		assertEquals(SaveState.score, SaveState.bestScores[0]);
		// each mark reached pays its coins: 2000 pays 50, 8000 75 and 10000 100 more
		int total = SaveState.score;
		// A total of 9000 reaches the 2000 and 8000 marks, so coins grow by 50 + 75 = 125.
		assertEquals(coins + 50 + (total >= 8000 ? 75 : 0) + (total >= 10000 ? 100 : 0), SaveState.coins);
		int best = SaveState.bestScores[0];

		// a restart reads the best score back from the record
		new GameRun();
		// The second GameRun loads the record again, so bestScores[0] now comes from what the
		// results saved.
		assertEquals(best, SaveState.bestScores[0]);
		// and a lower score later leaves it as it was
		Game.currentLevel = Game.FIRST_LEVEL_ID;
		SaveState.score = 100;
		// Entering state 16 again runs the results with a score of 100, which is lower than the
		// best, so the best is not replaced.
		Game.setState(16);
		assertEquals(best, SaveState.bestScores[0]);
	}

	@Test
	public void unpaidTheScoreScreenOffersTheFullVersionThenShowsTheResults() {
		GameRun s = new GameRun().startLevel1();
		s.afterIntro();
		Actor.player.setWorldPosition(1900 << 8, 400 << 8);
		assertTrue(s.until(() -> Game.currentState == 24, 60));
		assertTrue(s.until(() -> MenuElement.elements[8][22].visible, 200));
		s.tapRow(8, 22);
		s.frames(1);
		// the question (screen 6); "No" keeps the trial and goes on to the results
		s.tapRow(6, 3);
		s.frames(2);
		assertEquals(16, Game.currentState);
		assertTrue(Game.trialMode);
	}
}
