/*
 * Uses the two-call eglChooseConfig pattern: the first call counts the matches and the second
 * fills an array of that size. The subclass's chooseConfig then picks one config. No match, a
 * failed call or a null pick all throw IllegalArgumentException.
 */
package javax.microedition.lcdui;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Asks EGL for the configs that match the spec, then lets the subclass pick one of them.
 */
abstract class EglConfigChooserBase implements GLSurfaceView.EGLConfigChooser {
	protected final int[] configSpec;
	
	EglConfigChooserBase(GlView view, int[] configSpec) {
		this.configSpec = configSpec;
	}
	
	@Override
	public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] count = new int[1];
		// A null array with size 0 only writes the number of matching configs into count[0].
		if (!egl.eglChooseConfig(display, this.configSpec, null, 0, count) || count[0] <= 0) {
			throw new IllegalArgumentException("No configs match configSpec");
		}
		EGLConfig[] configs = new EGLConfig[count[0]];
		if (!egl.eglChooseConfig(display, this.configSpec, configs, configs.length, count)) {
			throw new IllegalArgumentException("eglChooseConfig failed");
		}
		// The subclass receives every matching config in the order EGL returned them.
		EGLConfig config = this.chooseConfig(egl, display, configs);
		if (config == null) {
			throw new IllegalArgumentException("No config chosen");
		}
		return config;
	}
	
	abstract EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs);
}
