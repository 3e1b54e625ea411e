/*
 * Creates and destroys EGL contexts for a GlView, requesting the view's client version only when
 * it is nonzero.
 */
package javax.microedition.lcdui;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

final class EglContextFactory implements ContextFactory {
	private GlView host;
	/**
	 * Attribute key EGL_CONTEXT_CLIENT_VERSION from the EGL standard, which the EGL10 interface
	 * does not define.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	
	EglContextFactory(GlView host) {
		this.host = host;
	}
	
	@Override
	public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
		int[] attribList = new int[]{EGL_CONTEXT_CLIENT_VERSION, GlView.getClientVersion(this.host), EGL10.EGL_NONE};
		
		// A version of 0 passes a null list, so the EGL default version applies; the list is
		// EGL_NONE terminated.
		return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, GlView.getClientVersion(this.host) == 0 ? null : attribList);
	}
	
	@Override
	public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		egl.eglDestroyContext(display, context);
	}
}
