package com.solsatra.android.host;

import java.util.Arrays;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Test host: Robolectric never loads javax.* classes into its sandbox, so the wrapper's classes would
 * meet Android classes from another class loader. This runner also acquires javax.microedition.*, and
 * instruments the khronos EGL classes and their gles_jni implementation (whose natives cannot load
 * here) so that ShadowEGLContext can hand the GL stand-in to the wrapper's surface code.
 */
public class MidpTestRunner extends RobolectricTestRunner {
	public MidpTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}
	
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		builder.addInstrumentedPackage("javax.microedition.khronos.");
		builder.addInstrumentedPackage("com.google.android.gles_jni.");
		return new Config(builder);
	}
	
	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		Class<?>[] shadows = super.getExtraShadows(method);
		shadows = Arrays.copyOf(shadows, shadows.length + 1);
		shadows[shadows.length - 1] = ShadowEGLContext.class;
		return shadows;
	}
	
	private static final class Config extends InstrumentationConfiguration {
		Config(Builder b) {
			super(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses, b.classesToNotAcquire,
					b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex);
		}
		
		@Override
		public boolean shouldAcquire(String name) {
			return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
		}
	}
}
