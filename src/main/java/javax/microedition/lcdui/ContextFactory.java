package javax.microedition.lcdui;

import android.opengl.GLSurfaceView;

// Creates and destroys the EGL context of a GlView.
interface ContextFactory extends GLSurfaceView.EGLContextFactory {
}
