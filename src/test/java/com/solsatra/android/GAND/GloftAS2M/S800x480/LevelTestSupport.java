package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solsatra.android.host.StandInGl;
import com.solsatra.android.wrapper.MidletActivity;

import java.lang.reflect.Field;

import javax.microedition.lcdui.CanvasHolder;
import javax.microedition.lcdui.GameCanvas;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game as the launcher Activity does, gives its view an 800x480 surface (no GL thread: the
 * test draws each frame itself, 40 ms apart, on a GL stand-in) and plays level 1 as its button does.
 */
final class LevelTestSupport {
	final ActivityController<MidletActivity> controller;
	final GameCanvas canvas;
	final SurfaceView view;
	final StandInGl gl = new StandInGl();

	LevelTestSupport() {
		GloftAS2M.engine = null;
		Game.currentState = -1;
		Game.sprites = null;
		Game.unlockedLevel = 0;
		Game.skipUsed = false;
		Game.tutorialDone = false;
		Game.trialMode = true;
		SaveState.bestScores = new int[8];
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		controller = Robolectric.buildActivity(MidletActivity.class).setup();
		canvas = CanvasHolder.getCanvas();
		view = canvas.getController();
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(holder, 0, 800, 480);
		}
		canvas.onSizeChanged(800, 480);
		awake();
		frames(2);
	}

	/** After a start or resume the game sleeps 600 ms (SleepFlagTask) and runs no update. */
	void awake() {
		long end = System.currentTimeMillis() + 3000;
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (Game.sleeping && System.currentTimeMillis() < end);
	}

	/** Runs n frames of 40 ms each. */
	void frames(int n) {
		try {
			Field last = GLLib.class.getDeclaredField("lastFrameStart");
			last.setAccessible(true);
			for (int i = 0; i < n; i++) {
				last.setLong(null, 0L);
				canvas.onSurfaceDraw(gl.proxy);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Main menu "new game" (touch 113), then frames until level 1 plays. */
	LevelTestSupport startLevel1() {
		Game.handleMenuAction(113);
		for (int i = 0; i < 20 && Game.currentState != 10; i++) {
			frames(1);
		}
		return this;
	}

	/** Level index (0-7) through the loading screen, as the level map's play button does. */
	LevelTestSupport start(int index) {
		Game.startLevel(Game.FIRST_LEVEL_ID + index);
		until(() -> Game.currentState == 3, 5);
		until(() -> Game.currentState == 10, 5);
		return this;
	}

	void key(int code, boolean down) {
		canvas.onKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code));
	}

	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(1);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		canvas.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Taps the middle of a button of a menu screen (hitBounds: left, top, right, bottom). */
	void tapRow(int screen, int row) {
		int[] r = MenuElement.elements[screen][row].hitBounds;
		tap((r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
	}

	/** Frames until the level's intro cinematic has played. */
	void afterIntro() {
		until(() -> !Game.cutscenePlaying, 200);
	}

	/** The text an element of the current screen shows. */
	static String text(int row) {
		return (String) field(MenuElement.class, "spriteText", MenuElement.elements[MenuElement.currentScreen][row]);
	}

	/** Music plays on a Player of its own: 400 is Player.STARTED. */
	static boolean musicPlaying(int id) {
		Object player = ((Object[]) field(SpriteSoundManager.class, "players", null))[id];
		return player != null && ((javax.microedition.media.Player) player).getState() == 400;
	}

	/** The game's sounds stay with it: the next test class finds the mixer as a new process has it. */
	static void release() {
		try {
			Field f = SpriteSoundManager.class.getDeclaredField("initialized");
			f.setAccessible(true);
			f.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Class<?> owner, String name, Object of) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(of);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Holds the right arrow and presses fire every 30 frames until done, at most max frames. */
	boolean walkRightHitting(java.util.function.BooleanSupplier done, int max) {
		key(KeyEvent.KEYCODE_DPAD_RIGHT, true);
		for (int f = 0; f < max && !done.getAsBoolean(); f++) {
			if (f % 30 == 0) {
				key(KeyEvent.KEYCODE_DPAD_CENTER, true);
				key(KeyEvent.KEYCODE_DPAD_CENTER, false);
			}
			frames(1);
		}
		key(KeyEvent.KEYCODE_DPAD_RIGHT, false);
		return done.getAsBoolean();
	}

	/** Frames until the condition holds, at most max; true when it held. */
	boolean until(java.util.function.BooleanSupplier done, int max) {
		for (int i = 0; i < max; i++) {
			if (done.getAsBoolean()) {
				return true;
			}
			frames(1);
		}
		return done.getAsBoolean();
	}
}
