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

import java.lang.reflect.Field;

import javax.microedition.lcdui.CanvasHolder;
import javax.microedition.lcdui.GameCanvas;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The program as the launcher Activity starts it, for the menu tests: the Activity is built, its
 * view gets a surface as HostSession gives it, and once the GL thread has drawn the first frame the
 * surface goes, so that the test thread draws every further frame itself on a GL stand-in.
 */
final class MenuRun {
	final ActivityController<MidletActivity> controller;
	final GameCanvas canvas;
	private final StandInGl gl = new StandInGl();

	/** A new start of the program: the game and its menus are made anew (the records stay). */
	MenuRun() throws Exception {
		// The last run's screen is left as a state change leaves it.
		if (Game.currentState >= 0) {
			MenuElement.handleScreenEvent(Game.currentState, 3);
		}
		GloftAS2M.engine = null;
		Game.currentState = -1;
		Game.trialMode = true;
		com.solsatra.external.billing.Billing.answerPaid(false);
		while (MenuElement.menuActive) {
			MenuElement.popMenu();
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		this.controller = Robolectric.buildActivity(MidletActivity.class).setup();
		this.canvas = CanvasHolder.getCanvas();
		SurfaceView view = this.canvas.getController();
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 800, 480);
		}
		for (long end = System.currentTimeMillis() + 5000; GLLib.getScreenWidth() == 0 && System.currentTimeMillis() < end; ) {
			Thread.sleep(5);
		}
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		// The game skips its frames while SleepFlagTask runs (600 ms from the start), and its first
		// state comes with the first frame after that.
		Thread.sleep(700);
		for (int i = 0; i < 200 && (Game.sleeping || Game.currentState < 0); i++) {
			Thread.sleep(10);
			this.frames(1);
		}
		this.frames(3);
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			this.canvas.onSurfaceDraw(this.gl.proxy);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** From the first run's language list (OK) through the splash screens and the title to the main menu. */
	MenuRun toMainMenu() {
		if (Game.currentState == 27) {
			this.press(101, -1);
		}
		for (int i = 0; i < 10 && Game.currentState != 5; i++) {
			this.tap(400, 240);
		}
		return this;
	}

	/** Runs frames for ms milliseconds of the game's clock. */
	void waitMs(int ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			this.frames(1);
		}
	}

	void tap(int x, int y) {
		this.touch(MotionEvent.ACTION_DOWN, x, y);
		this.frames(2);
		this.touch(MotionEvent.ACTION_UP, x, y);
		this.frames(3);
	}

	void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		this.canvas.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	void key(int code) {
		this.canvas.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		this.frames(1);
		this.canvas.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		this.frames(3);
	}

	/** Taps the visible button with this touch index (and param, -1 for any) on the top layout. */
	void press(int touchIndex, int param) {
		int[] box = this.button(touchIndex, param);
		if (box == null) {
			throw new AssertionError("no button " + touchIndex + "/" + param + " on " + HostView.describe());
		}
		this.tap((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
	}

	/** The hit box of that button on the overlay, or on the screen without one; null if none shows. */
	int[] button(int touchIndex, int param) {
		int overlay = MenuElement.menuActive ? ((int[][]) get(MenuElement.class, null, "menuStack"))[(Integer) get(MenuElement.class, null, "stackDepth")][0] : -1;
		MenuElement[] screen = MenuElement.elements[overlay >= 0 ? overlay : MenuElement.currentScreen];
		for (int i = 0; screen != null && i < screen.length; i++) {
			MenuElement e = screen[i];
			short[] data = e == null ? null : (short[]) get(MenuElement.class, e, "data");
			if (e != null && e.visible && e.hitBounds != null && data.length > 15 && data[14] == touchIndex && (param == -1 || data[15] == param)) {
				return e.hitBounds;
			}
		}
		return null;
	}

	/** The texts shown, as the start command lists them. */
	String shows() {
		return HostView.describe();
	}

	/** The Activity pauses and stops, as when the user leaves it; the sound thread frees its channels. */
	void end() throws InterruptedException {
		this.controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		for (int id = 0, tries = 0; id < 89 && tries < 200; tries++) {
			if (SpriteSoundManager.isPlaying(id)) {
				Thread.sleep(10);
			} else {
				id++;
			}
		}
		// The mixer is left as a test of it alone has it: unpaused, every sound on the channels.
		GLLib.paused = false;
		java.util.Arrays.fill((boolean[]) get(SpriteSoundManager.class, null, "usePlayer"), false);
	}

	static Object get(Class<?> c, Object owner, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
