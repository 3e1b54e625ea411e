/*
 * Base class for game screens: each instance builds its own GlSurfaceThread host, forwards size,
 * controller and redraw requests to it, and offers empty callbacks for drawing, resizing, input,
 * focus and lifecycle that subclasses override.
 */
package javax.microedition.lcdui;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public abstract class GameCanvas {
	private SurfaceHost host;
	
	public ArrayList items = new ArrayList();
	
	public GameCanvas (){
		this.host = new GlSurfaceThread(this);
	}
	
	public int getHeight (){ return this.host.getHeight(); }
	public int getWidth (){ return this.host.getWidth(); }
	
	public void onFocusChanged(boolean hasFocus) {}
	
	public void onSurfaceDraw(GL10 gl) {}
	public void onSizeChanged(int width, int height) {}
	
	/**
	 * Returning false reports the event as not handled.
	 */
	public boolean onKeyEvent(KeyEvent event) { return false; }
	public boolean onTouchEvent(MotionEvent event) { return false; }
	
	public void onKeyStateChanged (int keyStates, boolean down) {/*override me*/}
	
	public void onWindowFocusChanged(boolean hasFocus) {}
	public void onPause() {}
	public void onResume() {}
	
	public final RenderSurface getController() { return this.host.getController(); }
	
	public final void postInvalidate() { this.host.postInvalidate(); }
	
}
