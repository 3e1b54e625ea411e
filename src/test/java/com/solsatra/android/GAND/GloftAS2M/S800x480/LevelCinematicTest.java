/*
 * Drives level cinematics through GameRun, which starts a level, feeds keys and taps and steps
 * frames, while the tests read the static state of Game, Actor and Cinematic between steps. World
 * coordinates are fixed point with 8 fraction bits, so 550 px is written 550 << 8, which is
 * 140800. Each test leaves the game to GameRun.end in the @After method, which must run so that
 * the next test starts from a fresh game.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.solsatra.android.host.MidpTestRunner;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

// The cinematics the levels start: level 1's scripted intro, the skip, level 3's tap round, and a
// cinematic whose tracks name a unit the level lacks.
@RunWith(MidpTestRunner.class)
public class LevelCinematicTest {
	@After
	public void release() {
		GameRun.end();
	}

	@Test
	public void theIntroMovesTheCameraAndHoldsThePlayerUntilItEnds() {
		GameRun s = new GameRun().startLevel1();
		int x = Actor.player.worldX;
		// The key is pressed as the intro starts and stays held for the whole test, so the frames
		// that follow show whether the cinematic lets it through.
		s.key(KeyEvent.KEYCODE_DPAD_RIGHT, true);
		// its camera track goes out to x 600 and back (steps 50 and 100, 40 ms each)
		assertTrue(s.until(() -> Game.cameraX >= 550 << 8, 60));
		// Up to sixty frames in, the held key has still not moved the player, because the
		// cinematic holds it in place.
		assertEquals(x, Actor.player.worldX);
		assertTrue(s.until(() -> !Game.cutscenePlaying, 80));
		assertTrue(Game.cameraX < 50 << 8);
		// the grunt that the camera showed waited: the held player took no hit
		assertEquals(Actor.getMaxHealth(), Actor.player.health);
		// Right is still held, and five frames after the cinematic ends are enough for the walk to
		// start.
		s.frames(5);
		assertTrue(Actor.player.worldX > x);
	}

	@Test
	public void aTapSkipsACinematicOnceOnly() {
		GameRun s = new GameRun().startLevel1();
		s.frames(5);
		int x = Actor.player.worldX;
		s.tap(600, 300);
		// The tap alone sets skipUsed and stops the cinematic, with no frame stepped after it.
		assertTrue(Game.skipUsed);
		assertFalse(Game.cutscenePlaying);
		// the skipping tap does nothing else: the player, let go in its frame, does not walk there
		assertEquals(x, Actor.player.worldX);
		// level 4's intro plays through a tap
		s.start(3);
		assertTrue(Game.cutscenePlaying);
		s.frames(5);
		s.tap(600, 300);
		s.frames(20);
		assertTrue(Game.cutscenePlaying);
	}

	@Test
	public void theTapRoundScoresEachHotspotAndPlaysItsSuccess() {
		GameRun s = new GameRun().start(2);
		// The score is kept encoded, so it is read through decodeValue both before and after the
		// round.
		int score = Game.decodeValue(SaveState.score);
		// its trigger at x 1200 starts cinematic 300, which waits for the taps
		Actor.player.setWorldPosition(1210 << 8, 400 << 8);
		assertTrue(s.until(() -> Game.activeCinematic != null && Game.activeCinematic.isWaiting(), 60));
		Cinematic round = Game.activeCinematic;
		// the round's start drops the touch in progress, so the taps come a frame later
		s.frames(1);
		s.tap(250, 200);
		s.tap(400, 150);
		// Two of the three hotspots are hit, at 100 each, and the round still waits for the third.
		assertEquals(200, GameRun.get(Cinematic.class, round, "score"));
		assertTrue(round.isWaiting());
		s.tap(550, 220);
		s.frames(2);
		// the round's total goes to the level's score
		assertEquals(300, GameRun.get(Cinematic.class, round, "score"));
		assertEquals(score + 300, Game.decodeValue(SaveState.score));
		// all three hit: the success cinematic (301) follows
		assertTrue(Game.activeCinematic != round);
		// The field cinematicIndex holds a cinematic's position in the tables, and that index into
		// cinematicIds gives the id of the one now playing.
		assertEquals(301, Game.cinematicIds[(Integer) GameRun.get(Cinematic.class, Game.activeCinematic, "cinematicIndex")]);
	}

	@Test
	public void aCinematicPlaysOnPastAUnitTheLevelLacks() {
		GameRun s = new GameRun().startLevel1();
		s.afterIntro();
		// at step 0 a unit track (type 2) for unit 999, which level 1 lacks, sets its draw level (31),
		// and the camera track's settings 12 (pursuit) and 13 (48) and three-value 4 (49) name it too
		byte[] unit = { 2, 0, (byte) 0xE7, 3, 0, 0, 1, 31, 5, 0, 4, 0 };
		byte[] camera = { 1, 0, 0, 0, 0, 0, 3, 48, 12, 0, (byte) 0xE7, 3, 48, 13, 0, (byte) 0xE7, 3,
				49, 4, 0, (byte) 0xE7, 3, 1, 0, 4, 0 };
		// The cinematic is appended at the old length, with id 400, so no existing entry moves.
		// Both arrays must grow together, because one index reads both.
		int index = Game.cinematicIds.length;
		Game.cinematicIds = Arrays.copyOf(Game.cinematicIds, index + 1);
		Game.cinematicTracks = Arrays.copyOf(Game.cinematicTracks, index + 1);
		Game.cinematicIds[index] = 400;
		Game.cinematicTracks[index] = new byte[][] { unit, camera };
		Game.playCinematic(index, true);
		// Ten frames are enough for it to end, and the level stays in state 10 rather than leaving
		// play over the missing unit.
		assertTrue(s.until(() -> !Game.cutscenePlaying, 10));
		assertEquals(10, Game.currentState);
	}
}
