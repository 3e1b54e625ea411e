/*
 * Keeps one static Context for code without the Activity; getContext returns null until setContext
 * has run.
 */
package com.solsatra.android.wrapper;

import android.content.Context;

// The Android context the wrapper works in; the Activity sets it before it creates the MIDlet.
public final class ContextHolder {
	private static Context context;
	
	public static Context getContext() {
		return ContextHolder.context;
	}
	
	public static void setContext(Context context) {
		ContextHolder.context = context;
	}
}
