package com.solsatra.android.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's main class (README): hands its command line to HostSession through a system
 * property, since the Robolectric sandbox loads its own copy of each class, and runs it; exits 1 when
 * the session fails.
 */
public final class Launcher {
	public static void main(String[] args) {
		System.setProperty("launcher.args", String.join(" ", args));
		Result result = new JUnitCore().run(HostSession.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Robolectric's main thread does not end by itself.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
