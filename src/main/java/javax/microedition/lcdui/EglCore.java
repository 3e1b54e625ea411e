/*
 * Holds the EGL objects for one GlView and tears them down in finish, destroying the context
 * through the view's context factory before terminating the display.
 */
package javax.microedition.lcdui;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

final class EglCore {
	final GlView owner;
	
	public EglCore (GlView owner) {
		this.owner = owner;
	}
	
	EGL10 egl;
	EGLDisplay eglDisplay;
	EGLSurface eglSurface;
	EGLConfig eglConfig;
	EGLContext eglContext;
	
	void throwEglError(String function) {
		// Always throws; the message appends the current EGL error code to the failing function's
		// name.
		throw new RuntimeException(function + " failed: " + this.egl.eglGetError());
	}
	
	public final void finish() {
		if (this.eglContext != null) {
			this.owner.contextFactory.destroyContext(this.egl, this.eglDisplay, this.eglContext);
			// Nulling each field makes a repeated finish call skip the already released object.
			this.eglContext = null;
		}
		if (this.eglDisplay != null) {
			this.egl.eglTerminate(this.eglDisplay);
			this.eglDisplay = null;
		}
	}
	
}
