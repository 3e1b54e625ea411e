/*
 * Passes input from the Android view system to its GameCanvas. Keys go to the canvas first and
 * fall back to SurfaceView's handling only when the canvas returns false. Touches go only to the
 * canvas. Both focus changes are forwarded after the superclass has handled them. Being focusable,
 * including in touch mode, lets the view receive key events.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The view a GameCanvas is shown in: it takes the focus and hands key, touch and focus events to the
 * canvas.
 */
public class RenderSurface extends SurfaceView {
	final GameCanvas canvas;
	
	RenderSurface(Context context, GameCanvas canvas) {
		super(context);
		this.canvas = canvas;
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// || short-circuits, so super.onKeyDown runs only when the canvas did not consume the key.
		return this.canvas.onKeyEvent(event) || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return this.canvas.onKeyEvent(event) || super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.canvas.onTouchEvent(event);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		this.canvas.onFocusChanged(gainFocus);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		this.canvas.onWindowFocusChanged(hasWindowFocus);
	}
}
