/*
 * Keeps one lazily created shared holder whose platform reference is replaced on every attach
 * call, next to static slots for the current game canvas and an enabled flag.
 */
package javax.microedition.lcdui;

import javax.microedition.core.Platform;

public final class CanvasHolder {
	public static GameCanvas canvas = null;
	public static boolean enabled = true;
	
	private static CanvasHolder instance = null;
	
	public Platform platform;
	
	public static CanvasHolder attach(Platform platform) {
		if (CanvasHolder.instance == null) {
			CanvasHolder.instance = new CanvasHolder();
		}
		
		CanvasHolder.instance.platform = platform;
		
		return CanvasHolder.instance;
	}
	
	public static GameCanvas getCanvas() {
		return CanvasHolder.canvas;
	}
}
