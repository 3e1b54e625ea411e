/*
 * Connects the view's surface callbacks to one render thread through this object's monitor. The
 * callbacks and postInvalidate set the size, the request flags and running under the lock and call
 * notifyAll. run waits on the same lock, copies what it needs and draws outside it. A window
 * surface is made only on the first frame or after a size change, and onSizeChanged is called
 * right after it. surfaceDestroyed clears running and joins the thread, so EGL is released before
 * the callback returns.
 */
package javax.microedition.lcdui;

import android.view.SurfaceHolder;

import com.solsatra.android.wrapper.ContextHolder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a GameCanvas on its GlView: started when the view's surface is created, it brings EGL up,
 * reports each size change to onSizeChanged and draws a frame through onSurfaceDraw each time
 * postInvalidate asks for one; it ends, releasing EGL, when the surface is destroyed.
 */
final class GlSurfaceThread implements SurfaceHost, SurfaceHolder.Callback, Runnable {
	private final GameCanvas canvas;
	private final GlView view;
	private Thread thread;
	private SurfaceHolder holder;
	private int width, height;
	/**
	 * Read and written only under this object's lock; run clears sizeChanged and frameRequested
	 * when it takes a frame.
	 */
	private boolean sizeChanged, frameRequested, running;
	
	GlSurfaceThread(GameCanvas canvas) {
		this.canvas = canvas;
		this.view = new GlView(ContextHolder.getContext(), canvas);
		this.view.getHolder().addCallback(this);
		// Publishes the canvas through a static field, so the most recently built
		// GlSurfaceThread's canvas is the one CanvasHolder holds.
		CanvasHolder.canvas = canvas;
	}
	
	@Override
	public RenderSurface getController() {
		return this.view;
	}
	
	@Override
	public synchronized int getWidth() {
		return this.width;
	}
	
	@Override
	public synchronized int getHeight() {
		return this.height;
	}
	
	@Override
	public synchronized void postInvalidate() {
		this.frameRequested = true;
		this.notifyAll();
	}
	
	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		this.running = true;
		// A new thread for each created surface; every EGL call in run (start, surface, swap,
		// finish) is made from it.
		this.thread = new Thread(this, "GLThread");
		this.thread.start();
	}
	
	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.holder = holder;
		this.width = width;
		this.height = height;
		this.sizeChanged = true;
		// A size change also asks for a frame, so the new size is drawn without waiting for
		// postInvalidate.
		this.frameRequested = true;
		this.notifyAll();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Thread thread;
		// running is cleared and the thread taken under the lock, so run sees the change at its
		// next check; the join happens outside the lock because run needs the lock to leave its
		// wait.
		synchronized (this) {
			this.running = false;
			this.notifyAll();
			thread = this.thread;
			this.thread = null;
		}
		// Joining the render thread from itself would never return.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	@Override
	public void run() {
		GL10 gl = null;
		this.view.startEgl();
		try {
			while (true) {
				boolean resize;
				int w, h;
				synchronized (this) {
					// Waits until a frame is asked for and there is a size to draw to. Example:
					// postInvalidate before any surfaceChanged leaves width 0 and sizeChanged
					// false, so the thread keeps waiting.
					while (this.running && !(this.frameRequested && (this.width > 0 || this.sizeChanged))) {
						this.wait();
					}
					// A stop takes precedence over a pending frame.
					if (!this.running) {
						break;
					}
					// Copies are taken under the lock, so the drawing below uses one consistent
					// size even if surfaceChanged runs meanwhile.
					resize = this.sizeChanged;
					this.sizeChanged = false;
					this.frameRequested = false;
					w = this.width;
					h = this.height;
				}
				// gl is null on the first pass, so the first frame always makes the window
				// surface; after that, only a size change remakes it.
				if (resize || gl == null) {
					gl = this.view.createSurface(this.holder);
					this.canvas.onSizeChanged(w, h);
				}
				this.canvas.onSurfaceDraw(gl);
				this.view.swap();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// Releases the surface and EGL whether the loop broke, was interrupted or a draw
			// threw.
			this.view.finishEgl();
		}
	}
}
