/*
 * Owns one EglCore and fills its egl, display, config, context and surface fields in a fixed
 * order: startEgl first, then createSurface for each window surface, swap after each frame and
 * finishEgl last. When an EGL call fails, its name is handed to the core's throwEglError.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view: brings EGL up on the display, makes a window surface for its holder current and swaps
 * it. EGL comes from the platform (EGLContext.getEGL()) and GL from the context it creates.
 */
final class GlView extends RenderSurface {
	/**
	 * Asked for the context in startEgl, only after the config has been chosen.
	 */
	ContextFactory contextFactory;
	private final EglConfigChooserBase configChooser;
	private final EglCore core = new EglCore(this);
	private final int clientVersion = 1;	// OpenGL ES 1.x: the canvas draws with GL10
	
	GlView(Context context, GameCanvas canvas) {
		super(context, canvas);
		this.contextFactory = new EglContextFactory(this);
		this.configChooser = new EglConfigChooser(this, 5, 6, 5, 0, 16, 0);
	}
	
	/**
	 * Always 1, because clientVersion is a final field set to 1.
	 */
	static int getClientVersion(GlView view) {
		return view.clientVersion;
	}
	
	void startEgl() {
		EglCore c = this.core;
		c.egl = (EGL10) EGLContext.getEGL();
		c.eglDisplay = c.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (c.eglDisplay == EGL10.EGL_NO_DISPLAY) {
			c.throwEglError("eglGetDisplay");
		}
		// The array receives the EGL version numbers, which are not used.
		if (!c.egl.eglInitialize(c.eglDisplay, new int[2])) {
			c.throwEglError("eglInitialize");
		}
		// The config comes before the context because the factory needs the chosen config.
		c.eglConfig = this.configChooser.chooseConfig(c.egl, c.eglDisplay);
		c.eglContext = this.contextFactory.createContext(c.egl, c.eglDisplay, c.eglConfig);
		if (c.eglContext == null || c.eglContext == EGL10.EGL_NO_CONTEXT) {
			// Normalises EGL_NO_CONTEXT to null, so null is the one "no context" value the core
			// holds.
			c.eglContext = null;
			c.throwEglError("createContext");
		}
	}
	
	// A new window surface for the holder, made current; returns the GL to draw with.
	GL10 createSurface(SurfaceHolder holder) {
		EglCore c = this.core;
		// Any previous surface is unbound and destroyed first, so remaking it after a size change
		// does not keep the old window surface.
		this.destroySurface();
		c.eglSurface = c.egl.eglCreateWindowSurface(c.eglDisplay, c.eglConfig, holder, null);
		if (c.eglSurface == null || c.eglSurface == EGL10.EGL_NO_SURFACE) {
			c.eglSurface = null;
			c.throwEglError("eglCreateWindowSurface");
		}
		// The same surface is used for drawing and reading.
		if (!c.egl.eglMakeCurrent(c.eglDisplay, c.eglSurface, c.eglSurface, c.eglContext)) {
			c.throwEglError("eglMakeCurrent");
		}
		// The GL is taken from the context after the context is made current on the calling
		// thread.
		return (GL10) c.eglContext.getGL();
	}
	
	boolean swap() {
		// Returns EGL's result unchanged; the render thread does not look at it.
		return this.core.egl.eglSwapBuffers(this.core.eglDisplay, this.core.eglSurface);
	}
	
	void destroySurface() {
		EglCore c = this.core;
		if (c.eglSurface != null) {
			// Unbinds first, so the surface is no longer current when it is destroyed.
			c.egl.eglMakeCurrent(c.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			c.egl.eglDestroySurface(c.eglDisplay, c.eglSurface);
			c.eglSurface = null;
		}
	}
	
	void finishEgl() {
		// The surface is destroyed first, while the display and egl it needs are still in the
		// core.
		this.destroySurface();
		this.core.finish();
	}
}
