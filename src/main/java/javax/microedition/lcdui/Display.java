/*
 * Caches one Display; getDisplay returns it for the same MIDlet and replaces it when a different
 * MIDlet asks.
 */
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

// The display of a MIDlet; the canvas built for it is shown by the Activity through CanvasHolder.
public final class Display {
	private static Display display;
	
	public final MIDlet midlet;
	
	private Display(MIDlet midlet) {
		this.midlet = midlet;
	}
	
	public static Display getDisplay(MIDlet midlet) {
		// The MIDlets are compared by reference, so only the identical instance reuses the cached
		// Display.
		if (Display.display == null || Display.display.midlet != midlet) {
			Display.display = new Display(midlet);
		}
		return Display.display;
	}
}
