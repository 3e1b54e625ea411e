package com.solsatra.android.host;

import javax.microedition.khronos.egl.EGL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Host side: EGLContext.getEGL() hands out the EGL stand-in, as Android hands out its EGL.
@Implements(className = "javax.microedition.khronos.egl.EGLContext", isInAndroidSdk = false)
public class ShadowEGLContext {
	@Implementation
	protected static EGL getEGL() {
		return StandInEgl.INSTANCE;
	}
}
