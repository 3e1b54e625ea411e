/*
 * Drives the whole program under Robolectric on the test thread. The constructor resets the game's
 * static state, builds the Activity, reports an 800x480 surface and draws frames until the game
 * enters a state. Each frame zeroes GLLib's lastFrameStart, draws once and idles the main looper.
 * The input helpers feed synthetic touches and keys to the canvas and then run frames, so the game
 * sees them. Private fields are read and set by reflection, and end() tears down the last run so
 * the next constructor starts from the same static state.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solsatra.android.host.StandInGl;
import com.solsatra.android.wrapper.MidletActivity;
import com.solsatra.external.billing.Billing;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.CanvasHolder;
import javax.microedition.lcdui.GameCanvas;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The program as the launcher Activity starts it: the Activity is built and its view gets an 800x480
 * surface without a GL thread, so the test thread draws every frame itself on a GL stand-in, each
 * 40 ms of the game's clock, and the main looper runs what the frame posted.
 */
final class GameRun {
	/**
	 * The newest run, the one end() tears down.
	 */
	private static GameRun current;
	final ActivityController<MidletActivity> controller;
	final GameCanvas canvas;
	/**
	 * Each run has its own GL object; frames are drawn through its proxy.
	 */
	private final StandInGl gl = new StandInGl();

	/** A new start of the program: the game, its menus and its progress are made anew (the records stay). */
	GameRun() {
		// The last run's screen is left as a state change leaves it.
		if (Game.currentState >= 0) {
			// A negative state means there is no screen to leave.
			MenuElement.handleScreenEvent(Game.currentState, 3);
		}
		// Pops every open menu overlay, so the new run starts with an empty stack.
		while (MenuElement.menuActive) {
			MenuElement.popMenu();
		}
		// The game's random numbers start the same each run, so the fights play alike.
		((java.util.Random) get(GLLib.class, null, "randomGenerator")).setSeed(1);
		// Static game state survives between tests in one JVM, so each field is put back to its
		// starting value by hand.
		GloftAS2M.engine = null;
		Game.currentState = -1;
		Game.sprites = null;
		Game.unlockedLevel = 0;
		Game.skipUsed = false;
		Game.tutorialDone = false;
		Game.trialMode = true;
		// New zeroed scores, one per level.
		SaveState.bestScores = new int[Game.LEVEL_COUNT];
		// Every media source reports a 300 ms duration and no preparation delay, so
		// Player.prefetch succeeds without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// setup() takes the Activity through create, start, resume and visible.
		this.controller = Robolectric.buildActivity(MidletActivity.class).setup();
		this.canvas = CanvasHolder.getCanvas();
		SurfaceView view = this.canvas.getController();
		// Only surfaceChanged is sent, never surfaceCreated, so a GlSurfaceThread records 800x480
		// but starts no thread.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(view.getHolder(), 0, 800, 480);
		}
		// Called directly as well, because no render thread exists to call it.
		this.canvas.onSizeChanged(800, 480);
		current = this;
		// The first state comes with the first frame after the start's sleep.
		this.awake();
		// At most 200 single frames until the first state is set; 3 more follow.
		for (int i = 0; i < 200 && Game.currentState < 0; i++) {
			this.frames(1);
		}
		this.frames(3);
	}

	/** After a start or resume the game sleeps 600 ms (SleepFlagTask) and runs no update. */
	void awake() {
		// Real time, not frames: the game's own sleep runs on the clock, and then the loop polls
		// every 10 ms for up to 3 s until Game.sleeping clears.
		sleep(600);
		for (long end = System.currentTimeMillis() + 3000; Game.sleeping && System.currentTimeMillis() < end; ) {
			sleep(10);
		}
	}

	/** Runs n frames of 40 ms each. */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			set(GLLib.class, "lastFrameStart", 0L);
			// Drawn on the test thread, so the game's update runs here; idling the main looper
			// afterwards runs, in order, whatever the frame posted.
			this.canvas.onSurfaceDraw(this.gl.proxy);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs frames for ms milliseconds of the game's clock. */
	void waitMs(int ms) {
		// Integer division: with a 40 ms interval, 100 ms runs 2 frames and 30 ms runs none.
		this.frames(ms / GLLib.frameInterval);
	}

	/** Frames until the condition holds, at most max; true when it held. */
	boolean until(BooleanSupplier done, int max) {
		// Checked before each frame, so a condition that already holds costs no frame; the result
		// is checked once more after the last frame.
		for (int i = 0; i < max && !done.getAsBoolean(); i++) {
			this.frames(1);
		}
		return done.getAsBoolean();
	}

	/** From the first run's language list (OK) through the splash screens and the title to the main menu. */
	GameRun toMainMenu() {
		// In state 27 the button with touch index 101 is pressed once.
		if (Game.currentState == 27) {
			this.press(101, -1);
		}
		// At most 10 centre taps of 5 frames each, stopping as soon as state 5 is reached.
		for (int i = 0; i < 10 && Game.currentState != 5; i++) {
			this.tap(400, 240);
		}
		return this;
	}

	/** Main menu "new game" (touch 113), then frames until level 1 plays. */
	GameRun startLevel1() {
		// The action is handled directly rather than tapped, then up to 20 frames are run until
		// state 10.
		Game.handleMenuAction(113);
		this.until(() -> Game.currentState == 10, 20);
		return this;
	}

	/** Level index (0-7) through the loading screen, as the level map's play button does. */
	GameRun start(int index) {
		// The index is an offset from FIRST_LEVEL_ID; each wait lasts at most 5 frames, first for
		// state 3 and then for state 10.
		Game.startLevel(Game.FIRST_LEVEL_ID + index);
		this.until(() -> Game.currentState == 3, 5);
		this.until(() -> Game.currentState == 10, 5);
		return this;
	}

	/** Frames until the level's intro cinematic has played. */
	void afterIntro() {
		this.until(() -> !Game.cutscenePlaying, 200);
	}

	void tap(int x, int y) {
		this.touch(MotionEvent.ACTION_DOWN, x, y);
		// The frames between down and up let the game see the touch as held before it is released.
		this.frames(2);
		this.touch(MotionEvent.ACTION_UP, x, y);
		this.frames(3);
	}

	/** Taps the middle of a hit box (left, top, right, bottom). */
	void tap(int[] box) {
		// Example: box {100, 200, 300, 260} is tapped at 200, 230.
		this.tap((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
	}

	void touch(int action, int x, int y) {
		// Down time and event time share one uptime, so each event stands on its own.
		long t = SystemClock.uptimeMillis();
		this.canvas.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Presses and releases a key, with frames for the game to see each. */
	void key(int code) {
		this.key(code, true);
		this.frames(1);
		this.key(code, false);
		this.frames(3);
	}

	void key(int code, boolean down) {
		// Only action and code are set, then passed to the canvas as the view would pass them.
		this.canvas.onKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code));
	}

	/** Taps the visible button with this touch index (and param, -1 for any) on the top layout. */
	void press(int touchIndex, int param) {
		int[] box = this.button(touchIndex, param);
		if (box == null) {
			throw new AssertionError("no button " + touchIndex + "/" + param + " on " + HostView.describe());
		}
		this.tap(box);
	}

	/** Taps the middle of a button of a menu screen. */
	void tapRow(int screen, int row) {
		this.tap(HostView.touchBox(MenuElement.elements[screen][row]));
	}

	/** The hit box of that button on the overlay, or on the screen without one; null if none shows. */
	int[] button(int touchIndex, int param) {
		// With a menu open, slot 0 of the menuStack entry at stackDepth names the overlay's
		// screen; otherwise the current screen is searched.
		int overlay = MenuElement.menuActive ? ((int[][]) get(MenuElement.class, null, "menuStack"))[(Integer) get(MenuElement.class, null, "stackDepth")][0] : -1;
		MenuElement[] screen = MenuElement.elements[overlay >= 0 ? overlay : MenuElement.currentScreen];
		for (int i = 0; screen != null && i < screen.length; i++) {
			MenuElement e = screen[i];
			short[] data = e == null ? null : (short[]) get(MenuElement.class, e, "data");
			// A match needs the element visible, with a hit box, a row longer than 15 shorts, the
			// touch index at 14 and, unless param is -1, the param at 15.
			if (e != null && e.visible && HostView.touchBox(e) != null && data.length > 15 && data[14] == touchIndex && (param == -1 || data[15] == param)) {
				// The first match in row order wins.
				return HostView.touchBox(e);
			}
		}
		return null;
	}

	/** Holds the right arrow and presses fire every 30 frames until done, at most max frames. */
	boolean walkRightHitting(BooleanSupplier done, int max) {
		this.key(KeyEvent.KEYCODE_DPAD_RIGHT, true);
		for (int f = 0; f < max && !done.getAsBoolean(); f++) {
			// Fire goes down and up with no frame between, on frames 0, 30, 60 and so on.
			if (f % 30 == 0) {
				this.key(KeyEvent.KEYCODE_DPAD_CENTER, true);
				this.key(KeyEvent.KEYCODE_DPAD_CENTER, false);
			}
			this.frames(1);
		}
		// Right is released even when the condition never holds.
		this.key(KeyEvent.KEYCODE_DPAD_RIGHT, false);
		return done.getAsBoolean();
	}

	/** The texts shown, as the start command lists them. */
	String shows() {
		return HostView.describe();
	}

	/** The text an element of the current screen shows. */
	static String text(int row) {
		return (String) get(MenuElement.class, MenuElement.elements[MenuElement.currentScreen][row], "spriteText");
	}

	/** Music plays on a Player of its own. */
	static boolean musicPlaying(int id) {
		Object player = ((Object[]) get(SpriteSoundManager.class, null, "players"))[id];
		// Only a STARTED Player counts; a missing, paused or stopped one gives false.
		return player != null && ((javax.microedition.media.Player) player).getState() == javax.microedition.media.Player.STARTED;
	}

	/**
	 * The last run ends: its Activity pauses, stops and goes, the sound thread frees its channels, and
	 * the mixer and billing are left as a new process finds them.
	 */
	static void end() {
		if (current == null) {
			return;
		}
		// The lifecycle runs in Activity order before the main looper drains what it posted.
		current.controller.pause().stop().destroy();
		current = null;
		shadowOf(Looper.getMainLooper()).idle();
		// Waits for each sound id in turn to stop, polling every 10 ms, with 200 polls shared
		// across all ids; once they run out, the wait ends whatever is still playing.
		for (int id = 0, tries = 0; id < Game.SOUND_COUNT && tries < 200; tries++) {
			if (SpriteSoundManager.isPlaying(id)) {
				sleep(10);
			} else {
				id++;
			}
		}
		// Puts back flags that outlive the run: paused cleared, the sound manager marked
		// uninitialised and billing answering unpaid.
		GLLib.paused = false;
		set(SpriteSoundManager.class, "initialized", false);
		Billing.answerPaid(false);
	}

	static Object get(Class<?> c, Object owner, String name) {
		// Passing null as the value reads without writing.
		return field(c, owner, name, null);
	}

	/** Sets a static field. */
	static void set(Class<?> c, String name, Object value) {
		field(c, null, name, value);
	}

	private static Object field(Class<?> c, Object owner, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			// setAccessible lets private fields be read and written.
			f.setAccessible(true);
			// A null value only reads, so set with null writes nothing; the value is read back
			// after any write.
			if (value != null) {
				f.set(owner, value);
			}
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			// A misspelt or missing field fails the test at once as an AssertionError.
			throw new AssertionError(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interruption fails the test instead of cutting the wait short.
			throw new AssertionError(e);
		}
	}
}
