/*
 * Plays level 1 through the same inputs a player uses: menu buttons by id, Android key codes and
 * screen taps, with GameRun stepping frames between them. The assertions read the game's static
 * state. State 10 is play, 7 is the pause menu and 24 is the score screen, while
 * MenuElement.currentScreen tells which screen is shown. Every test starts a new game, which
 * GameRun.end releases in @After.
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

// Level 1 as a player plays it: start, move and hit, win, lose, the pause menu and the app's pause.
@RunWith(MidpTestRunner.class)
public class LevelPlayTest {
	@After
	public void release() {
		GameRun.end();
	}

	@Test
	public void newGameStartsLevelOneWithItsIntroAndHud() {
		// the main menu's New game, shown while no level is won
		GameRun s = new GameRun().toMainMenu();
		// Button 113 is New game, and the level then has up to 20 frames to load into play.
		s.press(113, -1);
		assertTrue(s.until(() -> Game.currentState == 10, 20));
		assertEquals(5, MenuElement.currentScreen);
		assertEquals(Game.FIRST_LEVEL_ID, Game.currentLevel);
		assertEquals(Actor.getMaxHealth(), Actor.player.health);
		assertTrue(Game.cutscenePlaying);
		assertTrue(GameRun.musicPlaying(Game.MUSIC_LEVEL));
	}

	@Test
	public void arrowsWalkFireHitsAndTheClockRuns() {
		GameRun s = new GameRun().startLevel1();
		s.afterIntro();
		int x = Actor.player.worldX;
		// Time left is the countdown's end minus the level clock, and it is measured the same way
		// at the end of the test.
		int left = Actor.countdownStart + Actor.countdownLength - SaveState.levelClock;
		s.key(KeyEvent.KEYCODE_DPAD_RIGHT, true);
		s.frames(10);
		assertEquals(Game.PLAYER_WALK, Actor.player.state);
		// Ten frames walk 40 px, which is 4 px a frame, or 1024 in fixed-point units.
		assertEquals(x + (40 << 8), Actor.player.worldX);
		s.key(KeyEvent.KEYCODE_DPAD_RIGHT, false);
		s.key(KeyEvent.KEYCODE_DPAD_CENTER, true);
		s.key(KeyEvent.KEYCODE_DPAD_CENTER, false);
		// Press and release come in the same frame, and one stepped frame later the hit has
		// started.
		s.frames(1);
		assertEquals(Game.PLAYER_HIT, Actor.player.state);
		assertTrue(SpriteSoundManager.isPlaying(Game.SND_SWING));
		// the HUD's clock counts the level's time limit down
		assertTrue(MenuElement.elements[5][33].visible);
		// Ten walking frames and one hitting frame make 11 frames of 40 ms, so 440 ms less remain.
		assertEquals(left - 11 * 40, Actor.countdownStart + Actor.countdownLength - SaveState.levelClock);
	}

	@Test
	public void walkingRightAndHittingWinsLevelOne() {
		GameRun s = new GameRun().startLevel1();
		// Walks right and keeps hitting for up to 1500 frames, until the level leaves state 10.
		assertTrue(s.walkRightHitting(() -> Game.currentState != 10, 1500));
		assertEquals(24, Game.currentState);
		assertEquals(8, MenuElement.currentScreen);
		// Winning level 1 sets unlockedLevel to 1, which opens the next level on the map.
		assertEquals(1, Game.unlockedLevel);
	}

	@Test
	public void healthRunningOutLosesWithTheAlert() {
		GameRun s = new GameRun().startLevel1();
		s.afterIntro();
		// Ten health is one grunt strike away from zero.
		Actor.player.health = 10;
		assertTrue(s.until(() -> MenuElement.menuActive, 1500));
		assertEquals(0, Actor.player.health);
		assertEquals(5, Actor.player.state);
		// the alert's "map" button
		s.tapRow(19, 5);
		s.frames(2);
		// State 22 is the level map.
		assertEquals(22, Game.currentState);
	}

	@Test
	public void menuKeyPausesTheLevelAndBack() {
		GameRun s = new GameRun().startLevel1();
		s.key(KeyEvent.KEYCODE_MENU, true);
		s.key(KeyEvent.KEYCODE_MENU, false);
		s.frames(2);
		assertEquals(7, Game.currentState);
		assertEquals(3, MenuElement.currentScreen);
		int seen = Game.levelTime;
		s.frames(20);
		// levelTime stays the same over twenty frames while the level is paused.
		assertEquals(seen, Game.levelTime);
		s.key(KeyEvent.KEYCODE_MENU, true);
		s.key(KeyEvent.KEYCODE_MENU, false);
		s.frames(2);
		assertEquals(10, Game.currentState);
		// the HUD's own pause button, and Resume: that tap was the button's, not a walk
		s.afterIntro();
		int x = Actor.player.worldX;
		int y = Actor.player.worldY;
		s.tapRow(5, 0);
		s.frames(1);
		assertEquals(7, Game.currentState);
		s.tapRow(3, 4);
		// Twenty-five frames give the pause menu time to close before the position is compared.
		s.frames(25);
		assertEquals(10, Game.currentState);
		assertEquals(x, Actor.player.worldX);
		assertEquals(y, Actor.player.worldY);
	}

	@Test
	public void appPauseStopsTheMusicAndResumeBringsItBack() {
		GameRun s = new GameRun().startLevel1();
		assertTrue(GameRun.musicPlaying(Game.MUSIC_LEVEL));
		s.controller.pause();
		assertFalse(GameRun.musicPlaying(Game.MUSIC_LEVEL));
		s.controller.resume();
		// After the controller resumes, awake brings the game back before any frames are stepped.
		s.awake();
		s.frames(2);
		assertTrue(GameRun.musicPlaying(Game.MUSIC_LEVEL));
		// the level waits in its pause menu
		assertEquals(7, Game.currentState);
	}
}
