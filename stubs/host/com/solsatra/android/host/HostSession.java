package com.solsatra.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solsatra.android.GAND.GloftAS2M.S800x480.HostView;
import com.solsatra.android.wrapper.MidletActivity;

import java.time.Duration;

import javax.microedition.lcdui.CanvasHolder;
import javax.microedition.lcdui.GameCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The host's part of a run: builds the launcher Activity under Robolectric, gives the game's view its
 * surface, lets the game run its frames on the GL stand-in, feeds the commands given on the command
 * line and prints what the game shows. Commands: "wait MS", "tap X Y", "key CODE" (an Android key
 * code), "pause", "resume".
 */
@RunWith(MidpTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowClipPlayer.class)
public class HostSession {
	private ActivityController<MidletActivity> controller;
	
	@Test
	public void run() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.err;
		this.controller = Robolectric.buildActivity(MidletActivity.class).setup();
		MidletActivity activity = this.controller.get();
		if (activity.getMidlet() == null) {
			System.out.println("Activity up: " + activity.getComponentName().getClassName()
					+ "; the MIDlet it names is not in the build yet, so nothing is shown.");
			return;
		}
		GameCanvas canvas = CanvasHolder.getCanvas();
		SurfaceView view = canvas.getController();
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
		}
		System.out.println("Activity up: " + activity.getMidlet().getClass().getName() + " shown at " + view.getWidth() + "x" + view.getHeight());
		String[] words = System.getProperty("launcher.args", "").trim().split("\\s+");
		for (int i = 0, start = 0; i < words.length; start = ++i) {
			switch (words[i]) {
				case "wait": this.run(Integer.parseInt(words[++i])); break;
				case "tap": this.tap(view, Integer.parseInt(words[++i]), Integer.parseInt(words[++i])); break;
				case "key": this.key(activity, Integer.parseInt(words[++i])); break;
				case "pause": this.controller.pause(); break;
				case "resume": this.controller.resume(); break;
				case "": break;
				default: throw new IllegalArgumentException("unknown command: " + words[i]);
			}
			System.out.println("> " + String.join(" ", java.util.Arrays.copyOfRange(words, start, i + 1)) + ": " + this.shows());
		}
		this.run(200);
		System.out.println("end: " + this.shows());
	}
	
	// Lets the game's threads run for ms milliseconds while the main looper runs what they post; the
	// looper's clock, on which the media players end their clips, keeps up with the wall clock.
	private void run(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for (long last = System.currentTimeMillis(), now; last < end; last = now) {
			Thread.sleep(10);
			now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
		}
	}
	
	private void tap(SurfaceView view, int x, int y) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		this.run(100);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		this.run(100);
	}
	
	private void key(MidletActivity activity, int code) throws InterruptedException {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		this.run(100);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		this.run(100);
	}
	
	private String shows() {
		StandInEgl.Surface surface = StandInEgl.INSTANCE.currentSurface;
		return "frames drawn " + (surface == null ? 0 : surface.swaps) + ", " + HostView.describe();
	}
}
