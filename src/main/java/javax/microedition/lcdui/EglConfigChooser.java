/*
 * Picks an EGL framebuffer configuration: the base class gets a fixed attribute request, then
 * chooseConfig scans the candidate configs, keeps only those meeting the depth and stencil
 * minimums, and returns the one whose color and alpha sizes lie closest to the targets.
 */
package javax.microedition.lcdui;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class EglConfigChooser extends EglConfigChooserBase {
	/**
	 * One-element output buffer reused by every attribute query.
	 */
	private int[] value = new int[1];
	
	protected int redTarget = 4, greenTarget = 4, blueTarget = 4;
	private int alphaTarget = 0;
	private int depthTarget, stencilTarget;
	
	public EglConfigChooser(GlView view, int red, int green, int blue, int alpha, int depth, int stencil) {
		super(view, new int[]{
				EGL10.EGL_RED_SIZE, 4,
				EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_ALPHA_SIZE, 0,
				EGL10.EGL_DEPTH_SIZE, depth,
				EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_NONE});
		
		this.depthTarget = depth;
		this.stencilTarget = stencil;
	}
	
	private int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attrib, int defaultValue) {
		// A failed query yields 0, so that config misses any positive depth or stencil minimum.
		return egl.eglGetConfigAttrib(display, config, attrib, this.value) ? this.value[0] : 0;
	}
	
	@Override
	public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
		EGLConfig best = null;
		// Starting at 1000 lets the first qualifying config win; a later one replaces it only when
		// strictly closer, so ties keep the earlier config, and null is returned when none
		// qualifies.
		int sizeDiff = 1000;
		
		for (EGLConfig config : configs) {
			int depth = this.getAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int stencil = this.getAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            if ((depth >= this.depthTarget) && (stencil >= this.stencilTarget)) {
            	
                int red = this.getAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int green = this.getAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int blue = this.getAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int alpha = this.getAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                
                // Example: targets 4/4/4/0 and a 5/6/5/8 config give 1 + 2 + 1 + 8 = 12.
                int currentDiff = Math.abs(red - this.redTarget) + Math.abs(green - this.greenTarget) + Math.abs(blue - this.blueTarget);
                currentDiff += Math.abs(alpha - this.alphaTarget);
                
                if (currentDiff < sizeDiff) {
                	sizeDiff = currentDiff;
                	best = config;
                }
            }
		}
		
		return best;
	}
	
}
