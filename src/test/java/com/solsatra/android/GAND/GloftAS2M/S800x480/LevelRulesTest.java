/*
 * Checks the combat, AI and trigger rules of level 1. Each test places the player, steps frames
 * and reads Actor's static state: each unit's health, state, phase and timers, and the counters a
 * round fills. Positions go in as fixed point (px << 8) and come back out with >> 8. Tests that
 * need the player to survive reset its health every frame, and tests that need it to fall set a
 * low health and then wait for the alert menu. playGaugeRound serves both rounds of the gauge
 * test.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.solsatra.android.host.MidpTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

// The rules of a level that Actor's code runs: hits both ways, the grunts' ring around the player,
// the end trigger's zone, the checkpoint and the retry.
@RunWith(MidpTestRunner.class)
public class LevelRulesTest {
	@After
	public void release() {
		GameRun.end();
	}

	@Test
	public void strikesCostTheirDamageAndTwoHitsFellAGruntThatCounts() {
		GameRun s = new GameRun().startLevel1();
		s.afterIntro();
		// the grunts close in and strike for their row's 10
		assertTrue(s.until(() -> Actor.player.health < Actor.getMaxHealth(), 600));
		// Every strike takes 10, so the health lost so far is a multiple of it.
		assertEquals(0, (Actor.getMaxHealth() - Actor.player.health) % 10);
		// the player's hit (power 50) on a 100-health grunt: the second fells it
		for (int f = 0; f < 2000 && Game.enemiesKilled == 0 && Actor.player.health > 0; f++) {
			if (f % 8 == 0) {
				s.key(KeyEvent.KEYCODE_DPAD_CENTER, true);
				s.key(KeyEvent.KEYCODE_DPAD_CENTER, false);
			}
			s.frames(1);
		}
		assertEquals(1, Game.enemiesKilled);
		assertEquals(Game.KILL_SCORE, Game.decodeValue(SaveState.score));
		assertEquals(Game.KILL_COINS, Game.decodeValue(SaveState.levelCoins));
		// Energy after the kill is a third of the maximum plus one, with the division rounding
		// down.
		assertEquals(Actor.getMaxEnergy() / 3 + 1, Actor.energy);
		// Text slot 15 shows the score the kill earned, formatted the way the HUD formats numbers.
		assertEquals(Game.formatNumber(Game.KILL_SCORE), GameRun.text(15));
	}

	@Test
	public void gruntsTakeSpotsApartAroundThePlayerAndCircleFromTheirOwnSide() {
		GameRun s = new GameRun().startLevel1();
		s.afterIntro();
		Actor.player.setWorldPosition(900 << 8, 400 << 8);
		// The two grunts are looked up by their unit ids, 10 and 11.
		Actor[] grunts = { Actor.findUnitById(10), Actor.findUnitById(11) };
		int picks = 0, steps = 0;
		for (int f = 0; f < 400; f++) {
			// kept alive, the player stays where the grunts ring it
			Actor.player.health = Actor.getMaxHealth();
			int[][] was = new int[2][];
			for (int i = 0; i < 2; i++) {
				// A snapshot taken before the frame holds the phase (or -1 when the state is not
				// 1), the vertical side of the player (-1, 0 or 1), and the ring spot in timers[2]
				// and timers[3].
				was[i] = new int[] { grunts[i].state == 1 ? grunts[i].phase : -1, Integer.signum(grunts[i].worldY - Actor.player.worldY), grunts[i].timers[2], grunts[i].timers[3] };
			}
			s.frames(1);
			for (int i = 0; i < 2; i++) {
				Actor me = grunts[i];
				int[] other = was[1 - i];
				// a grunt picks a spot on a ring around the player (timers[2], [3]): not the one the other waits for
				if (was[i][0] == 0 && me.phase == 1 && other[0] == 1) {
					assertFalse(me.timers[2] == other[2] && me.timers[3] == other[3]);
					picks++;
				}
				// going round the player (phase 3), it first heads for the ring on its own side, above or below
				if (was[i][0] == 3 && was[i][1] != 0) {
					// In phase 2, timers[3] is read as the target y, and otherwise the grunt's own
					// y is used. Either way it must be on the same side of the player as before.
					assertEquals(was[i][1], Integer.signum((me.phase == 2 ? me.timers[3] : me.worldY) - Actor.player.worldY));
					steps++;
				}
			}
		}
		// Both checks must have run at least once, so the test cannot pass if the grunts never
		// reach those phases.
		assertTrue(picks > 0 && steps > 0);
	}

	@Test
	public void theGaugeGameDropsTwentyBonusesInItsBandAndTwoOutside() {
		GameRun s = new GameRun().startLevel1();
		// a tap every 5 frames fills the gauge by 20: about 500 when the time is up, in the band (300 to 800)
		assertEquals(Game.successReward, playGaugeRound(s, 20));
		// untouched, the next round's gauge stays at its floor, 100
		s.start(0);
		// start(0) restarts level 1 for the second round, and its untouched gauge must give the
		// fail reward.
		assertEquals(Game.failReward, playGaugeRound(s, 0));
	}

	// The player walks into the gauge object (300,340), its dialog is closed with OK, then taps;
	// returns the bonuses picked up once the round is over.
	private static int playGaugeRound(GameRun s, int taps) {
		s.afterIntro();
		Actor.player.setWorldPosition(300 << 8, 340 << 8);
		// Walking in opens the dialog. Text 190 is the gauge's, and button 101 is its OK.
		assertTrue(s.until(() -> MenuElement.menuActive, 30));
		assertEquals(190, Game.dialog.textId);
		s.press(101, -1);
		assertTrue(Game.gaugeRunning);
		for (int i = 0; i < taps; i++) {
			s.tap(340, 330);
		}
		// The round ends on its own within GAUGE_TIME frames. The extra 100 frames let the dropped
		// bonuses be picked up before counters[5] is read.
		assertTrue(s.until(() -> !Game.gaugeRunning, Game.GAUGE_TIME));
		s.frames(100);
		return Actor.counters[5];
	}

	@Test
	public void theEndTriggerFiresOnlyWithThePlayerInItsZone() {
		GameRun s = new GameRun().startLevel1();
		s.afterIntro();
		// the zone runs from x 1880 to 1980; the body box reaches 30 px to either side
		Actor.player.setWorldPosition(1800 << 8, 400 << 8);
		// At x 1800 the body's right edge is at 1830, short of 1880, so sixty frames change
		// nothing.
		s.frames(60);
		assertEquals(10, Game.currentState);
		Actor.player.setWorldPosition(1860 << 8, 400 << 8);
		s.frames(2);
		// At x 1860 the edge reaches 1890, which is inside the zone, and two frames are enough to
		// reach the score screen.
		assertEquals(24, Game.currentState);
	}

	@Test
	public void aRetryRestoresThePlayerAsTheCheckpointSawIt() {
		GameRun s = new GameRun().startLevel1();
		s.afterIntro();
		Actor.player.health = 70;
		// the checkpoint's zone: x 1000 to 1064
		Actor.player.setWorldPosition(1020 << 8, 400 << 8);
		// Waits until the checkpoint saves a snapshot, taken with health 70 at x 1020.
		assertTrue(s.until(SaveState::hasSnapshot, 30));
		Actor.player.setWorldPosition(1300 << 8, 400 << 8);
		// Position and health change after the snapshot, so the retry can show what it restores.
		Actor.player.health = 10;
		assertTrue(s.until(() -> MenuElement.menuActive, 1500));
		// the alert's "try again"
		s.tapRow(19, 7);
		s.frames(1);
		assertEquals(10, Game.currentState);
		// The player comes back at 1020 with 70 health, not at 1300 with 10.
		assertEquals(1020, Actor.player.worldX >> 8);
		assertEquals(70, Actor.player.health);
		// the checkpoint is spent: nothing is saved again on the way through
		SaveState.releaseSnapshot();
		// The player is still at 1020, inside the zone, so twenty frames would save again if the
		// checkpoint were not spent.
		s.frames(20);
		assertFalse(SaveState.hasSnapshot());
	}

	@Test
	public void aRetryWithoutACheckpointStartsTheLevelOver() {
		GameRun s = new GameRun().startLevel1();
		s.afterIntro();
		// x 700 is short of the checkpoint's zone at 1000, so no snapshot exists when the player
		// falls.
		Actor.player.setWorldPosition(700 << 8, 400 << 8);
		Actor.player.health = 10;
		assertTrue(s.until(() -> MenuElement.menuActive, 1500));
		s.tapRow(19, 7);
		// The retry reloads the level in state 3, then play resumes in state 10 at the level's
		// start: x 400 with full health.
		assertTrue(s.until(() -> Game.currentState == 3, 5));
		assertTrue(s.until(() -> Game.currentState == 10, 5));
		assertEquals(400, Actor.player.worldX >> 8);
		assertEquals(Actor.getMaxHealth(), Actor.player.health);
	}
}
