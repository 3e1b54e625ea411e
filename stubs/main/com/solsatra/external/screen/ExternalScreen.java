package com.solsatra.external.screen;

// Stand-in for the external (social/online) screen library, which cannot be had here: no external
// screen is ever shown.
public final class ExternalScreen {
	public static boolean isActive() {
		return false;
	}
}
