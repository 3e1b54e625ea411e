/*
 * Maps MIDP-style fonts onto Android Paint settings. Typeface and size tables are built once, and
 * each Font measures its line height at construction. Width methods apply the font to one shared
 * Paint under its lock and measure text with it.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class Font {
	private static Font instance = null;
	
	/**
	 * Every call returns a new Font with face 0, style 0 and size 16 (18-pixel text), whatever
	 * arguments are given.
	 */
	public static Font getFont(int face, int style, int size) {
		return new Font(0, 0, 16);
	}
	
	/**
	 * Lazily caches one font of face 0, style 0, size 0, which gives 14-pixel text.
	 */
	public static Font getInstance() {
		if (Font.instance == null) {
			Font.instance = new Font(0, 0, 0);
		}
		
		return Font.instance;
	}
	
	private static float[] fontSizes = new float[]{14, 11, 18};
	/**
	 * Index bits: 1 bold, 2 italic, 4 monospace; indices 0 to 3 keep a null family, which gives
	 * the default typeface.
	 */
	private static Typeface[] typefaces = new Typeface[4 * 2];	/* 4 styles X 2 faces (default, monospace)	*/
	private static byte[] fakeStyles = new byte[typefaces.length];
	static {
		String familyName = null;
		for (int i = 0; i < typefaces.length; ++i) {
			// Once set, familyName stays "monospace", so indices 4 to 7 all use it.
			if ((i & 4) != 0) {	// font type
				familyName = "monospace";
			}
			// The style i & 3 matches Typeface NORMAL, BOLD, ITALIC and BOLD_ITALIC (0 to 3).
			typefaces[i] = Typeface.create(familyName, i & 3);
			// style bits the typeface lacks and that must be faked
			fakeStyles[i] = (byte)((i & 3) & (~typefaces[i].getStyle()));
		}
	}
	
	
	
	/**
	 * One anti-aliased Paint is shared by all measuring; every use locks on it.
	 */
	private static Paint paint = new Paint();
	static {
		paint.setAntiAlias(true);
	}
	
	
	public byte face, style, size, height;
	
	private Font(int face, int style, int size) {
		this.face = (byte)face;
		this.style = (byte)style;
		this.size = (byte)size;
		
		// The shared Paint is locked here because applyTo overwrites its typeface and size.
		synchronized (Font.paint) {
			Paint p = this.applyTo(Font.paint);
			int ascent = Math.round(p.ascent());
			// Ascent is negative, so this is the full line height: ascent -11 and descent 3 give
			// 14.
			this.height = (byte)(Math.round(p.descent()) - ascent);
		}
	}
	
	public final Paint applyTo (Paint p) {
		// bold/italic bits plus the monospace flag (0x20) moved to bit 2
		int face = (this.style & 3) | ((this.face & 0x20) >> 3);
		// Face 0x20 with style 1 gives index 1 | 4 = 5, the monospace bold entry.
		byte style = Font.fakeStyles[face];
		
		p.setTypeface(Font.typefaces[face]);
		// The size value is shifted right by 3: 0 selects 14, 8 selects 11, 16 selects 18; 24 or
		// more indexes past the table.
		p.setTextSize(Font.fontSizes[this.size >> 3]);
		p.setFakeBoldText((style & 1) != 0);
		// Italic the typeface lacks is faked by skewing glyphs by 0.25.
		p.setTextSkewX( (style & 2) == 0 ? 0 : 0.25f);
		
		return p;
	}

	/**
	 * Locked because applyTo overwrites the shared Paint's typeface and size before measuring.
	 */
	public final int charsWidth(char[] ch, int offset, int length) {
		synchronized (Font.paint) {
			return Math.round(this.applyTo(Font.paint).measureText(ch, offset, length));
		}
	}
	
	public final int stringWidth(String str) {
		synchronized (Font.paint) {
			return Math.round(this.applyTo(Font.paint).measureText(str, 0, str.length()));
		}
	}
	
	/**
	 * Height is fixed at construction and kept in a byte.
	 */
	public final int getHeight() {
		return this.height;
	}
	
}
