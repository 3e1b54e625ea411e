/*
 * Most calls here succeed without checking their arguments, where a real EGL validates them and
 * sets an error.
 */
package com.solsatra.android.host;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the EGL renderer, which cannot load here: one display with two configs (RGB565 with a
 * 16-bit depth buffer, RGBA8888 with 24), contexts that carry a StandInGl, window surfaces that keep
 * their native window. It keeps what it is given and draws nothing.
 */
public final class StandInEgl implements EGL10 {
	public static final StandInEgl INSTANCE = new StandInEgl();
	
	public static final class Config extends EGLConfig {
		final int[] attribs;	// pairs of attribute, value
		
		public Config(int... attribs) {
			this.attribs = attribs;
		}
		
		int get(int attrib) {
			for (int i = 0; i < this.attribs.length; i += 2) {
				if (this.attribs[i] == attrib) {
					return this.attribs[i + 1];
				}
			}
			return 0;
		}
	}
	
	public static final class Context extends EGLContext {
		public final StandInGl gl = new StandInGl();
		public final int[] attribs;
		
		Context(int[] attribs) {
			this.attribs = attribs;
		}
		
		@Override
		public GL getGL() {
			return this.gl.proxy;
		}
	}
	
	public static final class Surface extends EGLSurface {
		public final Object window;
		public int swaps;
		
		Surface(Object window) {
			this.window = window;
		}
	}
	
	private static final EGLDisplay DISPLAY = new EGLDisplay() {};
	
	public List<Config> configs = new ArrayList<>(List.of(
			new Config(EGL_RED_SIZE, 5, EGL_GREEN_SIZE, 6, EGL_BLUE_SIZE, 5, EGL_ALPHA_SIZE, 0, EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0),
			new Config(EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8, EGL_DEPTH_SIZE, 24, EGL_STENCIL_SIZE, 8)));
	public Context current;
	public Surface currentSurface;
	private boolean initialized;
	private int error = EGL_SUCCESS;
	
	@Override
	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] out, int size, int[] count) {
		List<Config> matching = new ArrayList<>();
		for (Config config : this.configs) {
			boolean fits = true;
			// Unlike real EGL, every attribute here is a minimum, a missing attribute counts as 0,
			// and the list keeps its given order instead of EGL's defined sort; an uninitialized
			// display still fills out and count and only returns false.
			for (int i = 0; attribList != null && attribList[i] != EGL_NONE; i += 2) {
				fits &= config.get(attribList[i]) >= attribList[i + 1];
			}
			if (fits) {
				matching.add(config);
			}
		}
		int n = (out == null) ? matching.size() : Math.min(size, matching.size());
		for (int i = 0; out != null && i < n; i++) {
			out[i] = matching.get(i);
		}
		count[0] = n;
		return this.initialized;
	}
	
	@Override
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		// An attribute the Config does not list reads as 0, and the call never fails; a real EGL
		// answers an invalid attribute with EGL_BAD_ATTRIBUTE.
		value[0] = ((Config) config).get(attribute);
		return true;
	}
	
	@Override
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribList) {
		return new Context(attribList);
	}
	
	@Override
	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribList) {
		if (window == null) {
			this.error = EGL_BAD_NATIVE_WINDOW;
			return EGL_NO_SURFACE;
		}
		return new Surface(window);
	}
	
	@Override
	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		this.current = (context instanceof Context) ? (Context) context : null;
		this.currentSurface = (draw instanceof Surface) ? (Surface) draw : null;
		return true;
	}
	
	@Override
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		((Surface) surface).swaps++;
		return true;
	}
	
	@Override
	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return DISPLAY;
	}
	
	@Override
	public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		this.initialized = true;
		majorMinor[0] = 1;
		majorMinor[1] = 0;
		return true;
	}
	
	@Override
	public boolean eglTerminate(EGLDisplay display) {
		this.initialized = false;
		return true;
	}
	
	@Override
	public int eglGetError() {
		int e = this.error;
		this.error = EGL_SUCCESS;
		return e;
	}
	
	@Override public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
	@Override public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
	@Override public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return true; }
	@Override public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) { return new Surface(null); }
	@Override public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribList) { return new Surface(pixmap); }
	@Override public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) { return this.eglChooseConfig(display, null, configs, size, count); }
	@Override public EGLContext eglGetCurrentContext() { return this.current; }
	@Override public EGLDisplay eglGetCurrentDisplay() { return DISPLAY; }
	@Override public EGLSurface eglGetCurrentSurface(int which) { return this.currentSurface; }
	@Override public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
	@Override public String eglQueryString(EGLDisplay display, int name) { return "stand-in"; }
	@Override public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
	@Override public boolean eglReleaseThread() { return true; }
	@Override public boolean eglWaitGL() { return true; }
	@Override public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
