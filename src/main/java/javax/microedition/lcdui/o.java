package javax.microedition.lcdui;

import javax.microedition.c.f;

// The display of a MIDlet; the canvas built for it is shown by the Activity through CanvasHolder.
public final class o {
	private static o display;
	
	public final f midlet;
	
	private o(f midlet) {
		this.midlet = midlet;
	}
	
	public static o b(f midlet) {
		if (o.display == null || o.display.midlet != midlet) {
			o.display = new o(midlet);
		}
		return o.display;
	}
}
