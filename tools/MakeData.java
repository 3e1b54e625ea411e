/*
 * Reads each numbered source folder, turns every file into one or more byte entries chosen by its
 * extension, and writes the entries of a folder as one pack; main drives the loop and each format
 * method returns entry bytes. Sprites built from .font and .sheet files are also kept in the
 * static sheets list in the order written, and .rows files in pack 6 name frames and animations by
 * index into that list, so pack 4 must be built first in the same run. Pack 5 is never read from a
 * folder: it is filled from pack 4 and written right after it. Each Spr collects modules, frames
 * and animations, then bytes() packs its pictures onto one page and serialises everything.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the game's resource packs (src/main/resources/1 ... /8) from the text sources in
 * src/main/data/<pack>/. Run from the repository root: {@code java tools/MakeData.java}.
 *
 * A pack is: u16 entry count, then per entry u8 type, s32 length and the bytes (little-endian).
 * The files of a pack folder are read in file-name order. Each file gives one entry, except
 * .sprites and .tones files, which give one entry per line. In every format but .strings, '#'
 * starts a comment, "text" is a quoted string (\" \\ \n escapes) and numbers may be hex (0x...).
 * <ul>
 * <li>.strings (pack 1, one file per language in Game.languages order): lines "id text"; ids run
 * from 0 without gaps; "\n" in a text is a line break. Entry: u16 count, then per string u16 byte
 * length + UTF-8.</li>
 * <li>.sprites (pack 2): per line "slot kind w h [org] [colour] [anims=N]": kind box, circle,
 * diamond, tri or ring (one shape, 112 animations by default) or tiles (h tiles of w x w), see
 * the file's header.</li>
 * <li>.tones (pack 3): per line "id seg...", seg = wave:f0[-f1]:ms[:volume%], wave sin, sq, tri,
 * saw, noise or rest. Entry type 1: an 8-bit mono 11025 Hz PCM WAV.</li>
 * <li>.font (pack 4, its char map in pack 5): "face file size", "gap px", "chars a-b ...",
 * "colours c0 c1 ..." (one palette each).</li>
 * <li>.sheet (pack 4, an empty pack-5 entry): menu sprite sheet, see 02-gui.sheet's header.</li>
 * <li>.rows (pack 6): menu screen layout, see 00.rows's header.</li>
 * <li>.data (any pack): typed tokens b:N (8-bit), s:N (16-bit), i:N (32-bit) and "text" (u16
 * length + UTF-8), written in order.</li>
 * </ul>
 * Sprites are written in Sprite.load's format with one indexed-colour page (ARGB8888 palettes,
 * 8-bit pixels), 16-bit fields throughout. Glyphs and words are drawn from the DejaVu fonts in
 * FONT_DIR (Java's sans-serif font where they are missing). With PAGES=dir in the environment,
 * each page is also saved there as a PNG to look at.
 */
public class MakeData {
	/**
	 * Both paths are relative, so they resolve against the working directory.
	 */
	static final Path SRC = Path.of("src/main/data"), OUT = Path.of("src/main/resources");
	static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
	/** Pack 4 entries in order, for frame and animation names in the layouts. */
	static final List<Spr> sheets = new ArrayList<>();
	/**
	 * Counts PNG previews across the whole run, so every page gets its own name: page0.png,
	 * page1.png and so on.
	 */
	static int pageCount;

	public static void main(String[] args) throws Exception {
		// Set before any AWT class is used, so fonts and images can be made without a display.
		System.setProperty("java.awt.headless", "true");
		Files.createDirectories(OUT);
		// Pack 5 is left out here because its entries come from the pack-4 fonts and sheets; pack
		// 6 comes after pack 4, so the sheets its rows look up already exist.
		for (String pack : new String[] {"1", "2", "3", "4", "6", "7", "8"}) {
			Path dir = SRC.resolve(pack);
			// A missing folder leaves that pack file as it is: it is neither written nor deleted.
			if (!Files.isDirectory(dir)) {
				continue;
			}
			// Fonts and sheets add to p and to maps in step, so each pack-5 entry sits at the
			// index of its pack-4 sprite.
			Pack p = new Pack(), maps = new Pack();
			// Sorting the paths fixes the entry order, e.g. 00.rows is read before 01.rows.
			for (Path f : Files.list(dir).filter(Files::isRegularFile).sorted().toList()) {
				// A name without a dot gives the whole name as ext, which ends in the unknown-kind
				// error.
				String name = f.getFileName().toString(), ext = name.substring(name.lastIndexOf('.') + 1);
				List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
				try {
					switch (ext) {
						case "strings" -> p.add(0, strings(lines));
						case "sprites" -> {
							// The entry count so far is passed as the expected slot, so across all
							// .sprites files of the pack, line k must carry slot k.
							for (List<String> t : lines(lines)) {
								p.add(0, gameSprite(t, p.data.size()).bytes());
							}
						}
						case "tones" -> {
							for (List<String> t : lines(lines)) {
								// Sound ids are checked against the entry count in the same way:
								// line k of all .tones files together must carry id k.
								if (num(t.get(0)) != p.data.size()) {
									throw new IllegalArgumentException("sound ids must run in order at " + t);
								}
								p.add(1, wav(t));
							}
						}
						case "font" -> {
							Spr s = font(lines(lines));
							sheets.add(s);
							p.add(0, s.bytes());
							maps.add(0, s.charMap);
						}
						case "sheet" -> {
							Spr s = sheet(lines(lines));
							sheets.add(s);
							p.add(0, s.bytes());
							// A sheet has no char map, but the empty entry keeps pack 5 in step
							// with pack 4.
							maps.add(0, new byte[0]);
						}
						case "rows" -> p.add(0, rows(lines(lines)));
						case "data" -> p.add(0, data(lines));
						default -> throw new IllegalArgumentException("unknown source kind");
					}
				} catch (RuntimeException e) {
					// The message starts with the file path, e.g. "src/main/data/2/a.sprites:
					// sprite slots must run in order at [...]"; read errors happen before the try
					// and pass unchanged.
					throw new IllegalStateException(f + ": " + e.getMessage(), e);
				}
			}
			// A folder with no files still gives a pack, holding only a zero count.
			p.write(pack);
			if (pack.equals("4")) {
				maps.write("5");
			}
		}
	}

	/** Little-endian byte writer. */
	static class Out extends ByteArrayOutputStream {
		/**
		 * write(int) keeps only the low 8 bits, so wider or negative values can be passed; int16
		 * and int32 build on this, low byte first.
		 */
		Out int8(int v) {
			write(v);
			return this;
		}

		/**
		 * E.g. int16(0x1234) writes 0x34 then 0x12; bits above 16 are dropped.
		 */
		Out int16(int v) {
			return int8(v).int8(v >> 8);
		}

		/**
		 * int32(-1) gives four 0xFF bytes, since >> keeps the sign and each byte is cut to 8 bits.
		 */
		Out int32(int v) {
			return int16(v).int16(v >> 16);
		}

		/**
		 * The length is the UTF-8 byte count, not the char count: "é" counts 2.
		 */
		Out str(String v) {
			byte[] u = v.getBytes(StandardCharsets.UTF_8);
			int16(u.length);
			write(u, 0, u.length);
			return this;
		}
	}

	/**
	 * Entry k is described by types[k] and data[k]; add keeps the two lists the same length.
	 */
	static class Pack {
		final List<Integer> types = new ArrayList<>();
		final List<byte[]> data = new ArrayList<>();

		void add(int type, byte[] d) {
			types.add(type);
			data.add(d);
		}

		void write(String name) throws Exception {
			// The count is 16 bits, so up to 65535 entries fit.
			Out out = new Out().int16(data.size());
			for (int k = 0; k < data.size(); k++) {
				// Each entry: type byte, 32-bit byte length, then the bytes themselves.
				out.int8(types.get(k)).int32(data.get(k).length).write(data.get(k));
			}
			Files.write(OUT.resolve(name), out.toByteArray());
			System.out.println("/" + name + ": " + data.size() + " entries, " + out.size() + " bytes");
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Tokens

	/** Splits a line into tokens; a quoted token keeps its opening quote, without the closing one. */
	static List<String> tok(String line) {
		// '#' outside quotes ends the line even right after a word ("a#b" gives "a"), but inside
		// quotes it is kept.
		List<String> t = new ArrayList<>();
		for (int k = 0, n = line.length(); k < n;) {
			char c = line.charAt(k);
			if (Character.isWhitespace(c)) {
				k++;
			} else if (c == '#') {
				break;
			} else if (c == '"') {
				StringBuilder b = new StringBuilder("\"");
				// A backslash takes the next char as is, except n, which becomes a newline; an
				// unclosed quote runs to the end of the line.
				for (k++; k < n && line.charAt(k) != '"'; k++) {
					char d = line.charAt(k);
					if (d == '\\' && k + 1 < n) {
						d = line.charAt(++k);
						d = d == 'n' ? '\n' : d;
					}
					b.append(d);
				}
				// Steps over the closing quote, or just past the end when there is none.
				k++;
				t.add(b.toString());
			} else {
				int e = k;
				// A quote inside a word does not start a string: a"b is one plain token.
				while (e < n && !Character.isWhitespace(line.charAt(e)) && line.charAt(e) != '#') {
					e++;
				}
				t.add(line.substring(k, e));
				k = e;
			}
		}
		return t;
	}

	/**
	 * Blank and comment-only lines are dropped; the rest keep their order.
	 */
	static List<List<String>> lines(List<String> lines) {
		List<List<String>> r = new ArrayList<>();
		for (String l : lines) {
			List<String> t = tok(l);
			if (!t.isEmpty()) {
				r.add(t);
			}
		}
		return r;
	}

	/** A decimal (leading zeros allowed) or 0x hex number. */
	static int num(String s) {
		// Parsed as a long so 0xFFFFFFFF fits before the cast, which keeps the low 32 bits:
		// 0xFF000000 becomes -16777216. "010" is decimal 10, and an upper-case 0X prefix does not
		// parse.
		boolean neg = s.startsWith("-");
		String v = neg ? s.substring(1) : s;
		long n = v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
		return (int) (neg ? -n : n);
	}

	/**
	 * Tells numbers from names elsewhere; "0x" alone or "1.5" does not match.
	 */
	static boolean isNum(String s) {
		return s.matches("-?(0x[0-9a-fA-F]+|\\d+)");
	}

	/** 0xRRGGBB is opaque; 0xAARRGGBB keeps its alpha. */
	static int colour(String s) {
		// The test is on the text length: "0xRRGGBB" has 8 chars and gets full alpha, "0xAARRGGBB"
		// has 10 and keeps its own. A decimal "255" is short too and becomes opaque blue
		// 0xFF0000FF.
		int c = num(s);
		return s.length() <= 8 ? c | 0xFF000000 : c;
	}

	// ---------------------------------------------------------------------------------------------
	// Generic data, strings, sounds

	static byte[] data(List<String> lines) {
		// Tokens go out in file order with no count or separators, so the reader must know the
		// layout; "b:300" writes only the low byte, 44.
		Out out = new Out();
		for (String l : lines) {
			for (String t : tok(l)) {
				if (t.startsWith("\"")) {
					out.str(t.substring(1));
				} else if (t.startsWith("b:")) {
					out.int8(num(t.substring(2)));
				} else if (t.startsWith("s:")) {
					out.int16(num(t.substring(2)));
				} else if (t.startsWith("i:")) {
					out.int32(num(t.substring(2)));
				} else {
					throw new IllegalArgumentException("bad token " + t);
				}
			}
		}
		return out.toByteArray();
	}

	/**
	 * Lines are not tokenised here: '#' is a comment only at the very start of a line, and the
	 * text is everything after the first space, quotes included.
	 */
	static byte[] strings(List<String> lines) {
		TreeMap<Integer, String> m = new TreeMap<>();
		for (String l : lines) {
			if (l.isBlank() || l.startsWith("#")) {
				continue;
			}
			// Splits on the first single space; an id alone gives an empty text, and a tab after
			// the id makes parseInt fail.
			String[] p = l.split(" ", 2);
			// Only the two chars backslash-n become a newline; no other escape is read.
			if (m.put(Integer.parseInt(p[0]), p.length > 1 ? p[1].replace("\\n", "\n") : "") != null) {
				throw new IllegalArgumentException("string id twice: " + p[0]);
			}
		}
		// With ids 0, 1 and 3, lastKey is 3 but size 3, so this throws; an empty file makes
		// lastKey throw NoSuchElementException, which main wraps with the path.
		if (m.lastKey() != m.size() - 1) {
			throw new IllegalArgumentException("string ids must run from 0 without gaps");
		}
		Out out = new Out().int16(m.size());
		// A TreeMap yields values in id order, so string k is the k-th entry.
		m.values().forEach(out::str);
		return out.toByteArray();
	}

	/**
	 * Builds 8-bit unsigned mono PCM segment by segment, then puts a 44-byte RIFF/WAVE header in
	 * front.
	 */
	static byte[] wav(List<String> t) {
		final int rate = 11025;
		Out pcm = new Out();
		// Noise is seeded from the sound id, so the same id always gives the same noise; the seed
		// carries on across the noise segments of one sound.
		long seed = 12345 + num(t.get(0));
		for (String seg : t.subList(1, t.size())) {
			String[] p = seg.split(":");
			String[] f = p[1].split("-");
			double f0 = Double.parseDouble(f[0]), f1 = f.length > 1 ? Double.parseDouble(f[1]) : f0;
			// Samples from milliseconds: 250 ms gives 11025 * 250 / 1000 = 2756; attack is 55
			// samples and release 220.
			int n = rate * Integer.parseInt(p[2]) / 1000, attack = rate / 200, release = rate / 50;
			// Volume defaults to 80%; phase restarts at 0 for each segment.
			double vol = p.length > 3 ? Integer.parseInt(p[3]) / 100.0 : 0.8, phase = 0;
			for (int k = 0; k < n; k++) {
				// The frequency slides linearly from f0 to f1; adding up cycles keeps a glide free
				// of jumps.
				phase += (f0 + (f1 - f0) * k / n) / rate;
				// x is the position within the current cycle, from 0 up to but not including 1.
				double x = phase - Math.floor(phase), v = switch (p[0]) {
					case "sin" -> Math.sin(2 * Math.PI * x);
					case "sq" -> x < 0.5 ? 1 : -1;
					case "tri" -> 1 - 4 * Math.abs(x - 0.5);
					case "saw" -> 2 * x - 1;
					case "noise" -> {
						// A 64-bit linear congruential step; 16 bits taken from bit 33 up
						// (0..65535) are scaled to -1..1.
						seed = seed * 6364136223846793005L + 1442695040888963407L;
						yield ((seed >>> 33) & 0xFFFF) / 32767.5 - 1;
					}
					case "rest" -> 0;
					default -> throw new IllegalArgumentException("bad wave " + seg);
				};
				// The envelope ramps in over the first attack samples and out over the last
				// release samples: with n = 2756, sample 0 gets 1/55 and the last 1/220. A segment
				// shorter than 275 samples never reaches full level.
				double env = Math.min(1, Math.min((k + 1.0) / attack, (n - k) / (double) release));
				// At up to 100% volume the swing is at most 120 around 128, so every byte stays
				// between 8 and 248.
				pcm.int8(128 + (int) Math.round(v * vol * env * 120));
			}
		}
		// RIFF chunks have even sizes, so an odd count gets one silent sample (128).
		if (pcm.size() % 2 == 1) {
			pcm.int8(128);
		}
		Out out = new Out();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		// The RIFF size is 36 + data: 4 bytes of "WAVE", 24 for the fmt chunk and 8 for the data
		// chunk header.
		out.int32(36 + pcm.size()).writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		// fmt chunk: 16 bytes, PCM, 1 channel, 11025 Hz, 11025 bytes per second, block align 1, 8
		// bits per sample.
		out.int32(16).int16(1).int16(1).int32(rate).int32(rate).int16(1).int16(8).writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		out.int32(pcm.size()).writeBytes(pcm.toByteArray());
		return out.toByteArray();
	}

	// ---------------------------------------------------------------------------------------------
	// Sprites

	/** A sprite as Sprite.load reads it, with one page image. */
	static class Spr {
		final List<int[]> mods = new ArrayList<>(); // type, x, y, w, h
		final List<int[]> fms = new ArrayList<>(); // module, ox, oy, flags
		final List<int[]> frames = new ArrayList<>(); // count, first, x, y, w, h
		final List<int[]> afs = new ArrayList<>(); // frame, time, ox, oy, flags
		final List<int[]> anims = new ArrayList<>(); // length, first
		final List<int[]> remaps = new ArrayList<>(); // per remap: module, replacement pairs
		final List<int[][]> boxes = new ArrayList<>(); // per frame: its rects (x, y, w, h), or none
		/**
		 * Filled only by sheet(), from the names on its F and A lines; rows() looks frames and
		 * animations up here.
		 */
		final Map<String, Integer> frameNames = new HashMap<>(), animNames = new HashMap<>();
		/**
		 * The pictures of this sprite; bytes() places them all on one page.
		 */
		final Atlas atlas = new Atlas();
		int[][] palettes; // null: one palette made of the colours on the page
		/**
		 * Set only by font(); written as its pack-5 entry.
		 */
		byte[] charMap;

		/**
		 * Returns the index of an existing module with the same five values and adds one only when
		 * none matches, so the zero-size marker is shared; image() never reuses.
		 */
		int module(int type, int x, int y, int w, int h) {
			for (int k = 0; k < mods.size(); k++) {
				if (java.util.Arrays.equals(mods.get(k), new int[] {type, x, y, w, h})) {
					return k;
				}
			}
			mods.add(new int[] {type, x, y, w, h});
			return mods.size() - 1;
		}

		/** Adds a frame from (module, ox, oy) triples; its rect covers the image modules. */
		int frame(List<int[]> parts) {
			// The bounds start inverted, and only image modules (type 0) widen them; a frame of
			// markers alone keeps x0 > x1 and gets a zero rect.
			int x0 = Integer.MAX_VALUE, y0 = x0, x1 = Integer.MIN_VALUE, y1 = x1;
			for (int[] p : parts) {
				int[] m = mods.get(p[0]);
				fms.add(new int[] {p[0], p[1], p[2], 0});
				if (m[0] == 0) {
					x0 = Math.min(x0, p[1]);
					y0 = Math.min(y0, p[2]);
					x1 = Math.max(x1, p[1] + m[3]);
					y1 = Math.max(y1, p[2] + m[4]);
				}
			}
			// The parts were just appended to fms, so its size minus their count is this frame's
			// first entry: 3 parts after 10 existing entries give first 10.
			frames.add(x0 > x1 ? new int[] {parts.size(), fms.size() - parts.size(), 0, 0, 0, 0}
					: new int[] {parts.size(), fms.size() - parts.size(), x0, y0, x1 - x0, y1 - y0});
			return frames.size() - 1;
		}

		int anim(int[]... aframes) {
			for (int[] a : aframes) {
				afs.add(a);
			}
			// First is the index of this animation's first entry in afs, found the same way as in
			// frame().
			anims.add(new int[] {aframes.length, afs.size() - aframes.length});
			return anims.size() - 1;
		}

		/** Places an atlas item and returns its image module. */
		int image(Item it) {
			atlas.items.add(it);
			mods.add(new int[] {0, 0, 0, it.w, it.h});
			it.module = mods.size() - 1;
			return it.module;
		}

		byte[] bytes() {
			// Packing sets each item's x and y; every module cut from an item, its own or a tile
			// in subs, then takes the item's top-left corner, so tiles from one block overlap and
			// differ only in size.
			atlas.pack();
			for (Item it : atlas.items) {
				if (it.module >= 0) {
					mods.get(it.module)[1] = it.x;
					mods.get(it.module)[2] = it.y;
				}
				for (int[] sub : it.subs) {
					mods.get(sub[0])[1] = it.x;
					mods.get(sub[0])[2] = it.y;
				}
			}
			// Fonts set their own palettes and their px already hold indices; otherwise a palette
			// is built here from the colours.
			int[][] pals = palettes;
			byte[] pix = new byte[atlas.w * atlas.h];
			if (pals == null) {
				LinkedHashMap<Integer, Integer> index = new LinkedHashMap<>();
				// Index 0 is kept for clear: any colour with alpha 0 maps to it whatever its RGB.
				index.put(0, 0);
				for (Item it : atlas.items) {
					for (int c : it.px) {
						// Indices follow first appearance; a half-clear colour keeps its own
						// entry.
						index.putIfAbsent(c >>> 24 == 0 ? 0 : c, index.size());
					}
				}
				// Indices must fit the 8-bit pixels.
				if (index.size() > 256) {
					throw new IllegalStateException("more than 256 colours on a page");
				}
				pals = new int[][] {index.keySet().stream().mapToInt(Integer::intValue).toArray()};
				for (Item it : atlas.items) {
					for (int k = 0; k < it.px.length; k++) {
						// From here px holds indices, not colours, so a second bytes() call on the
						// same Spr would read those numbers as colours.
						it.px[k] = index.get(it.px[k] >>> 24 == 0 ? 0 : it.px[k]);
					}
				}
			}
			for (Item it : atlas.items) {
				for (int y = 0; y < it.h; y++) {
					for (int x = 0; x < it.w; x++) {
						// Gaps between items stay 0, the clear index; the byte cast keeps indices
						// up to 255.
						pix[(it.y + y) * atlas.w + it.x + x] = (byte) it.px[y * it.w + x];
					}
				}
			}
			// Only gameSprite adds boxes, so only game sprites carry rects.
			boolean rects = !boxes.isEmpty();
			// Fixed header and flag words in Sprite.load's layout; 0x8000 is set only with rects,
			// and 0x20000 in the next word only with remaps.
			Out out = new Out().int16(0x05DF).int32(0x400000 | 0x200000 | 0x100000 | 0x40000 | 0x800 | 0x400 | 0x20 | 0x10 | (rects ? 0x8000 : 0));
			out.int32(0x100000 | (remaps.isEmpty() ? 0 : 0x20000));
			out.int16(mods.size());
			for (int[] m : mods) {
				out.int8(m[0]);
				// Only image modules carry a page position; the other types write just width and
				// height.
				if (m[0] == 0) {
					out.int16(m[1]).int16(m[2]);
				}
				out.int16(m[3]).int16(m[4]);
			}
			out.int16(fms.size());
			// Module index and offsets are 16-bit, the flags one byte.
			fms.forEach(f -> out.int16(f[0]).int16(f[1]).int16(f[2]).int8(f[3]));
			if (rects) {
				// The total rect count, then every rect frame by frame; each frame's own count is
				// written with the frames below.
				out.int16(boxes.stream().mapToInt(b -> b.length).sum());
				boxes.forEach(b -> java.util.Arrays.stream(b).forEach(r -> out.int16(r[0]).int16(r[1]).int16(r[2]).int16(r[3])));
			}
			out.int16(frames.size());
			for (int k = 0; k < frames.size(); k++) {
				out.int16(frames.get(k)[0]).int16(frames.get(k)[1]);
				if (rects) {
					// Frames past the boxes list get 0 rects; a game sprite gives both of its
					// frames the same two rects.
					out.int8(k < boxes.size() ? boxes.get(k).length : 0);
				}
			}
			frames.forEach(f -> out.int16(f[2]).int16(f[3]).int16(f[4]).int16(f[5]));
			out.int16(afs.size());
			// Time and flags are single bytes, so a time above 255 is cut.
			afs.forEach(a -> out.int16(a[0]).int8(a[1]).int16(a[2]).int16(a[3]).int8(a[4]));
			out.int16(anims.size());
			// The length is one byte, so an animation holds at most 255 entries.
			anims.forEach(a -> out.int8(a[0]).int16(a[1]));
			// Palette count, then the colours per palette, with 256 written as 0 by the mask, then
			// every colour as ARGB; each palette is written in full and the count is taken from
			// palette 0.
			out.int16(0x8888).int16(0x5602).int8(1).int8(pals.length).int8(pals[0].length & 0xFF);
			for (int[] p : pals) {
				for (int c : p) {
					out.int32(c);
				}
			}
			// Page width, height and byte count, then one index byte per pixel, row by row.
			out.int16(atlas.w).int16(atlas.h).int32(pix.length).writeBytes(pix);
			if (System.getenv("PAGES") != null) { // PAGES=dir also saves each page as a PNG there
				BufferedImage img = canvas(atlas.w, atlas.h);
				for (int k = 0; k < pix.length; k++) {
					// The preview uses palette 0 only; index 0 there is colour 0, so OR-ing opaque
					// grey shows clear pixels as grey.
					img.setRGB(k % atlas.w, k / atlas.w, pals[0][pix[k] & 0xFF] | (pix[k] == 0 ? 0xFF808080 : 0));
				}
				try {
					javax.imageio.ImageIO.write(img, "png", Path.of(System.getenv("PAGES"), "page" + pageCount++ + ".png").toFile());
				} catch (java.io.IOException e) {
					throw new java.io.UncheckedIOException(e);
				}
			}
			// The remap block is there only when the second flag word says so; each remap writes
			// half its value count, then the values.
			if (!remaps.isEmpty()) {
				out.int16(remaps.size());
				for (int[] r : remaps) {
					out.int16(r.length / 2);
					for (int v : r) {
						out.int16(v);
					}
				}
			}
			return out.toByteArray();
		}
	}

	/** A picture on the page: colours (or palette indices) and its place once packed. */
	static class Item {
		final int w, h;
		final int[] px;
		/**
		 * Set by Atlas.shelves; module stays -1 for solid blocks, whose modules are in subs
		 * instead.
		 */
		int x, y, module = -1;
		final List<int[]> subs = new ArrayList<>(); // modules cut from this item
		/**
		 * The key packs tile width and height as w << 12 | h, e.g. a 128 x 44 tile gives 524332.
		 */
		final Map<Integer, Integer> tiles = new HashMap<>(); // tile size -> module

		Item(int w, int h, int[] px) {
			this.w = w;
			this.h = h;
			this.px = px;
		}
	}

	/** Shelf packing onto a power-of-two page of at most 1024 x 1024 (Sprite's decode buffer). */
	static class Atlas {
		final List<Item> items = new ArrayList<>();
		int w, h;

		/** Packs at each power-of-two width and keeps the smallest page. */
		void pack() {
			// Tries widths 16 to 1024; a width is kept only if its height is at most 1024 and the
			// area is smaller, so on a tie the narrower width wins.
			int best = Integer.MAX_VALUE, bestW = 0;
			for (int tw = 16; tw <= 1024; tw <<= 1) {
				int th = shelves(tw);
				if (th > 0 && th <= 1024 && tw * th < best) {
					best = tw * th;
					bestW = tw;
				}
			}
			w = bestW;
			// Runs shelves again because the last trial left the items placed for width 1024.
			h = shelves(w);
			// w stays 0 when no width fits; with no items every width gives height 16, so the page
			// is 16 x 16.
			if (w == 0 || w * h > 1 << 20) {
				throw new IllegalStateException("the pictures do not fit on a 1024x1024 page");
			}
		}

		/** Places the items in rows (tallest first) and returns the page height, 0 if too wide. */
		int shelves(int width) {
			// Sorts a copy, so items keeps its order, the one used for palette indices and pixel
			// copying.
			List<Item> order = new ArrayList<>(items);
			order.sort((a, b) -> b.h != a.h ? b.h - a.h : b.w - a.w);
			int x = 0, y = 0, row = 0;
			for (Item it : order) {
				if (it.w > width) {
					return 0;
				}
				// A new row starts below the tallest item of the last one, with a 1 px gap.
				if (x + it.w > width) {
					x = 0;
					y += row + 1;
					row = 0;
				}
				it.x = x;
				it.y = y;
				// 1 px gap between items on a row.
				x += it.w + 1;
				row = Math.max(row, it.h);
			}
			// The height is rounded up to a power of two, at least 16: content 40 px high gives
			// 64.
			int height = 16;
			while (height < y + row) {
				height <<= 1;
			}
			return height;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Pictures

	static BufferedImage canvas(int w, int h) {
		// At least 1 x 1, since BufferedImage rejects sizes of 0.
		return new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
	}

	static Item item(BufferedImage img) {
		int w = img.getWidth(), h = img.getHeight();
		return new Item(w, h, img.getRGB(0, 0, w, h, null, 0, w));
	}

	/**
	 * Scales red, green and blue by f and keeps alpha: 0xFF8040C0 with f = 0.5 gives 0xFF402060.
	 */
	static int shade(int c, double f) {
		Color k = new Color(c, true);
		return new Color(clip(k.getRed() * f), clip(k.getGreen() * f), clip(k.getBlue() * f), k.getAlpha()).getRGB();
	}

	static int clip(double v) {
		return (int) Math.max(0, Math.min(255, v));
	}

	/** A plain shape filling w x h, edged with a darker line; no smoothing, so few colours. */
	static Item shape(String kind, int w, int h, int c) {
		// A new ARGB canvas starts fully clear, and no smoothing hints are set, so the picture
		// holds only clear, fill and edge colours.
		BufferedImage img = canvas(w, h);
		Graphics2D g = img.createGraphics();
		Polygon poly = switch (kind) {
			case "diamond" -> new Polygon(new int[] {w / 2, w - 1, w / 2, 0}, new int[] {0, h / 2, h - 1, h / 2}, 4);
			case "tri" -> new Polygon(new int[] {w / 2, w - 1, 0}, new int[] {0, h - 1, h - 1}, 3);
			default -> null;
		};
		g.setColor(new Color(c, true));
		switch (kind) {
			case "box" -> g.fillRect(0, 0, w, h);
			// Fill and outline both use w - 1 by h - 1, so the edge lies on the fill's rim.
			case "circle" -> g.fillOval(0, 0, w - 1, h - 1);
			case "ring" -> {
				// The stroke is at least 3 px wide and the oval is inset so the stroke stays
				// inside the canvas.
				g.setStroke(new BasicStroke(Math.max(3, w / 8)));
				g.drawOval(w / 16 + 1, h / 16 + 1, w - w / 8 - 3, h - h / 8 - 3);
			}
			default -> {
				if (poly == null) {
					throw new IllegalArgumentException("bad shape " + kind);
				}
				g.fillPolygon(poly);
			}
		}
		g.setColor(new Color(shade(c, 0.55), true));
		switch (kind) {
			case "box" -> g.drawRect(0, 0, w - 1, h - 1);
			case "circle" -> g.drawOval(0, 0, w - 1, h - 1);
			// A ring gets no darker edge.
			case "ring" -> {
			}
			default -> g.drawPolygon(poly);
		}
		g.dispose();
		return item(img);
	}

	static final Map<String, Font> faces = new HashMap<>();

	/** A font file from FONT_DIR, or Java's logical sans-serif font when the machine lacks it. */
	static Font face(String file, float size) {
		// The base font is loaded once per file and cached; each size is derived from it. The
		// fallback is bold when the file name contains "Bold".
		Font f = faces.computeIfAbsent(file, n -> {
			try {
				return Font.createFont(Font.TRUETYPE_FONT, Path.of(FONT_DIR, n).toFile());
			} catch (Exception e) {
				System.err.println("no " + n + ", using the logical sans-serif font");
				return new Font(Font.SANS_SERIF, n.contains("Bold") ? Font.BOLD : Font.PLAIN, 1);
			}
		});
		return f.deriveFont(size);
	}

	/**
	 * Identity transform with antialiasing and fractional metrics, the same settings glyphs()
	 * draws with, so measured bounds match the drawing.
	 */
	static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	/**
	 * Text as palette indices: 0 clear, 1 outline, 2 to 4 rising coverage. Returns the picture and
	 * sets off[0..1] to its top-left corner relative to the pen at the line top.
	 */
	static Item glyphs(String s, Font f, int ascent, int[] off) {
		// The baseline sits at y = ascent, so r.y is measured from the line top.
		Rectangle r = f.createGlyphVector(FRC, s).getPixelBounds(FRC, 0, ascent);
		// Text with no ink, such as a space, gives null; glyphParts then keeps only the advance
		// marker.
		if (r.width <= 0 || r.height <= 0) {
			return null;
		}
		// A 1 px border on every side leaves room for the outline.
		BufferedImage img = canvas(r.width + 2, r.height + 2);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setFont(f);
		g.setColor(Color.WHITE);
		// Draws so the ink's top-left lands at (1, 1).
		g.drawString(s, 1 - r.x, ascent + 1 - r.y);
		g.dispose();
		int w = img.getWidth(), h = img.getHeight();
		int[] a = img.getRGB(0, 0, w, h, null, 0, w), px = new int[w * h];
		for (int k = 0; k < a.length; k++) {
			int cov = a[k] >>> 24;
			// Alpha below 40 is clear, below 110 level 2, below 190 level 3, else level 4.
			px[k] = cov < 40 ? 0 : cov < 110 ? 2 : cov < 190 ? 3 : 4;
		}
		// A clear pixel next to (8 neighbours) a level 3 or 4 pixel becomes outline; new outline
		// pixels are 1, so they never spread further.
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				for (int d = 0; d < 9 && px[y * w + x] == 0; d++) {
					int u = x + d % 3 - 1, v = y + d / 3 - 1;
					if (u >= 0 && v >= 0 && u < w && v < h && px[v * w + u] >= 3) {
						px[y * w + x] = 1;
					}
				}
			}
		}
		// The offsets include the 1 px border, so drawing the picture at pen + off puts the ink
		// where the font puts it.
		off[0] = r.x - 1;
		off[1] = r.y - 1;
		return new Item(w, h, px);
	}

	/** Palette for glyph pictures in colour c: clear, outline, then coverage levels. */
	static int[] textPalette(int c) {
		Color k = new Color(c);
		// Weights 3:6:1 give at most 2550; text above 1000, such as white at 2550, gets a dark
		// edge, darker text a light one.
		int edge = k.getRed() * 3 + k.getGreen() * 6 + k.getBlue() > 1000 ? 0x101010 : 0xF0F0F0;
		// Index 0 is fully clear, the outline is at alpha 0xE0, and the coverage levels are at
		// 0x60, 0xB0 and full.
		return new int[] {0, 0xE0000000 | edge, 0x60000000 | c & 0xFFFFFF, 0xB0000000 | c & 0xFFFFFF, 0xFF000000 | c};
	}

	// ---------------------------------------------------------------------------------------------
	// Fonts: frame 0 holds the metrics, frame 1 is the glyph for unmapped characters.

	static Spr font(List<List<String>> src) {
		Font f = null;
		int gap = 2;
		List<Integer> chars = new ArrayList<>();
		List<int[]> pals = new ArrayList<>();
		for (List<String> t : src) {
			switch (t.get(0)) {
				case "face" -> f = face(t.get(1), Integer.parseInt(t.get(2)));
				case "gap" -> gap = num(t.get(1));
				case "chars" -> {
					for (String r : t.subList(1, t.size())) {
						String[] ab = r.split("-");
						// "a-b" is an inclusive range and a single value gives one char, e.g.
						// "0x41-0x43" gives A, B and C.
						for (int c = num(ab[0]); c <= num(ab[ab.length - 1]); c++) {
							chars.add(c);
						}
					}
				}
				case "colours" -> t.subList(1, t.size()).forEach(c -> pals.add(textPalette(colour(c))));
				default -> throw new IllegalArgumentException("bad line " + t);
			}
		}
		Spr s = new Spr();
		s.palettes = pals.toArray(new int[0][]);
		BufferedImage scratch = canvas(1, 1);
		Graphics2D g = scratch.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		FontMetrics fm = g.getFontMetrics(f);
		// The line height is ascent plus descent, with no leading.
		int ascent = fm.getAscent(), height = ascent + fm.getDescent();
		int mark = s.module(253, 0, 0, 0, 0);
		// Frame 0 holds three markers at y = 0, height and height + gap: ascent 20, descent 5 and
		// gap 2 give 0, 25 and 27.
		s.frame(List.of(new int[] {mark, 0, 0}, new int[] {mark, 0, height}, new int[] {mark, 0, height + gap}));
		// Frame 1 is '?', the frame empty buckets point to.
		s.frame(glyphParts(s, f, '?', fm, ascent, mark));
		// Each char goes to bucket c % 97.
		int buckets = 97;
		List<List<int[]>> map = new ArrayList<>();
		for (int k = 0; k < buckets; k++) {
			map.add(new ArrayList<>());
		}
		for (int c : chars) {
			// Glyph frames start at 2, in the order of the chars lines.
			map.get(c % buckets).add(new int[] {c, s.frame(glyphParts(s, f, c, fm, ascent, mark))});
		}
		// Map layout: bucket count, then per bucket its first char and frame (0 and 1 when empty),
		// then for each bucket with more chars its index, the extra count and char/frame pairs.
		// 'a' (97) and 194 both land in bucket 0.
		Out out = new Out().int32(buckets);
		for (List<int[]> b : map) {
			out.int32(b.isEmpty() ? 0 : b.get(0)[0]).int32(b.isEmpty() ? 1 : b.get(0)[1]);
		}
		for (int k = 0; k < buckets; k++) {
			if (map.get(k).size() > 1) {
				out.int32(k).int32(map.get(k).size() - 1);
				map.get(k).subList(1, map.get(k).size()).forEach(p -> out.int32(p[0]).int32(p[1]));
			}
		}
		s.charMap = out.toByteArray();
		return s;
	}

	/** A glyph frame: the advance marker first (its x is the advance), then the picture. */
	static List<int[]> glyphParts(Spr s, Font f, int c, FontMetrics fm, int ascent, int mark) {
		List<int[]> parts = new ArrayList<>();
		// The marker's x carries the advance from FontMetrics.
		parts.add(new int[] {mark, fm.charWidth(c), 0});
		int[] off = new int[2];
		Item it = glyphs(new String(Character.toChars(c)), f, ascent, off);
		if (it != null) {
			parts.add(new int[] {s.image(it), off[0], off[1]});
		}
		return parts;
	}

	// ---------------------------------------------------------------------------------------------
	// Game sprites: module 0 is a marker (hit and spawn points), module 1 the shape, modules 2 and
	// 3 its other colours, which remaps 0 and 1 swap in. Frame 0 is the shape; frame 1 is the same
	// shape 2 px higher with two module-0 markers at its front. Every animation plays frame 0 then
	// frame 1.

	static Spr gameSprite(List<String> t, int slot) {
		// The slot must equal the entry count, so lines run 0, 1, 2 ... across the pack.
		if (num(t.get(0)) != slot) {
			throw new IllegalArgumentException("sprite slots must run in order at " + t);
		}
		String kind = t.get(1), org = "c";
		int w = num(t.get(2)), h = num(t.get(3)), anims = 112;
		// Hue steps by 0.618034 per slot, so neighbouring slots get far-apart hues: slot 1 has
		// 0.618, slot 2 has 0.236.
		int c = Color.HSBtoRGB((float) (slot * 0.618034 % 1), 0.7f, 0.9f);
		// anims=N sets the count, a number sets the colour, anything else the origin; a later
		// option overrides an earlier one.
		for (String option : t.subList(4, t.size())) {
			if (option.startsWith("anims=")) {
				anims = num(option.substring(6));
			} else if (isNum(option)) {
				c = colour(option);
			} else {
				org = option;
			}
		}
		Spr s = new Spr();
		int mark = s.module(253, 0, 0, 0, 0);
		if (kind.equals("tiles")) {
			int[] tc = {0x4A8A3A, 0x8A6A3A, 0x7A7A80, 0x3A6AC0, 0x5A4A40, 0xD0C080, 0x303030, 0x9A9A9A};
			// A given colour gives shades of it; otherwise the tiles cycle through the eight
			// built-in colours.
			boolean given = t.stream().skip(4).anyMatch(MakeData::isNum);
			for (int k = 0; k < h; k++) {
				// Each tile is 12% darker than the one before; from tile 9 on the factor is below
				// 0, and clip makes the tile black.
				int tile = given ? shade(c, 1 - k * 0.12) : tc[k % 8] | 0xFF000000;
				s.frame(List.of(new int[] {s.image(shape("box", w, w, tile)), 0, 0}));
				s.anim(new int[] {k, 2, 0, 0, 0});
			}
			// Tile sprites have one frame and one animation per tile, and no remaps or boxes.
			return s;
		}
		// The marker is module 0, so main is 1 and the two other colours are 2 and 3.
		int main = s.image(shape(kind, w, h, c));
		// Second colour: the hue half a turn away from the slot's own.
		s.image(shape(kind, w, h, Color.HSBtoRGB((float) ((slot * 0.618034 + 0.5) % 1), 0.7f, 0.9f)));
		s.image(shape(kind, w, h, shade(c, 0.5)));
		// Each remap pair swaps module main for one of the other colours.
		s.remaps.add(new int[] {main, main + 1});
		s.remaps.add(new int[] {main, main + 2});
		// "b" puts the origin at bottom centre, anything else at the centre: w = 40, h = 30 with
		// "b" give x = -20 and y = -30.
		int x = -w / 2, y = org.equals("b") ? -h : -h / 2;
		s.frame(List.of(new int[] {main, x, y}));
		// Markers at (0, y) and at (w / 2 + 8, y + h).
		s.frame(List.of(new int[] {main, x, y - 2}, new int[] {mark, 0, y}, new int[] {mark, w / 2 + 8, y + h}));
		// Rect 0 of each frame is the body (the actors' hit box), rect 1 the reach (their attack
		// box), w / 2 + 80 px to either side, so that facing does not matter: an enemy winds up
		// once the aim boxes (55 px to either side) meet, up to 110 px off, and reaches from there.
		int[][] box = {{x, y, w, h}, {-w / 2 - 80, y + h / 4, w + 160, h / 2}};
		// Both frames share one rect array.
		s.boxes.add(box);
		s.boxes.add(box);
		for (int k = 0; k < anims; k++) {
			// Every animation shows frame 0 then frame 1, 3 ticks each.
			s.anim(new int[] {0, 3, 0, 0, 0}, new int[] {1, 3, 0, 0, 0});
		}
		return s;
	}

	// ---------------------------------------------------------------------------------------------
	// Menu sheets

	/** A frame's drawing step: kind, size, colour, text, offset. */
	record Part(String kind, int w, int h, int colour, String text, int size, int[] at) {
	}

	static Spr sheet(List<List<String>> src) {
		Spr s = new Spr();
		TreeMap<Integer, List<Part>> frames = new TreeMap<>();
		Map<Integer, String> frameOrg = new HashMap<>();
		TreeMap<Integer, List<String>> anims = new TreeMap<>();
		for (List<String> line : src) {
			// The range field is "a-b/step": "10-16/3" gives k = 10, 13 and 16 with n = 0, 1 and
			// 2; a single "5" gives k = 5 only.
			String[] step = line.get(1).split("/"), range = step[0].split("-");
			int a = num(range[0]), b = num(range[range.length - 1]), by = step.length > 1 ? num(step[1]) : 1;
			for (int k = a; k <= b; k += by) {
				List<String> t = new ArrayList<>();
				int n = (k - a) / by;
				// The %h hue steps by 0.618034 per n, like the game sprite colours, and is written
				// as 0xRRGGBB, so colour() makes it opaque.
				String hue = String.format("0x%06x", Color.HSBtoRGB((float) (n * 0.618034 % 1), 0.6f, 0.8f) & 0xFFFFFF);
				for (String w : line) {
					// %d becomes n, %n becomes n + 1 and %h the hue.
					t.add(w.replace("%d", String.valueOf(n)).replace("%n", String.valueOf(n + 1)).replace("%h", hue));
				}
				boolean isFrame = t.get(0).equals("F");
				// The first token must be F or A, and a name or index used twice for the same kind
				// throws.
				if (!t.get(0).matches("[FA]") || (isFrame ? s.frameNames : s.animNames).put(t.get(2), k) != null
						|| (isFrame ? frames.containsKey(k) : anims.containsKey(k))) {
					throw new IllegalArgumentException("bad or repeated line " + t);
				}
				if (isFrame) {
					// Tokens from the fourth on describe the frame; an org= among them is stored
					// in frameOrg.
					frames.put(k, parts(t.subList(3, t.size()), frameOrg, k));
				} else {
					// Animation tokens stay raw until all frame names are known.
					anims.put(k, t.subList(3, t.size()));
				}
			}
		}
		// Solid colours come from blocks of up to 128 x 128 (edges from 2 px strips), cut into tiles.
		Map<String, int[]> blocks = new LinkedHashMap<>();
		// Boxes and rims only size the shared blocks here; their modules are cut later in tiles().
		for (List<Part> ps : frames.values()) {
			for (Part p : ps) {
				if (p.kind.equals("box")) {
					// The key is the colour's decimal value plus a kind letter; a block grows to
					// the largest size asked for, at most 128.
					block(blocks, p.colour + "b", p.w, p.h);
				} else if (p.kind.equals("rim")) {
					// A rim uses a strip 2 px high for its top and bottom and one 2 px wide for
					// its sides.
					block(blocks, p.colour + "h", p.w, 2);
					block(blocks, p.colour + "v", 2, p.h);
				}
			}
		}
		Map<String, Item> blockItems = new HashMap<>();
		// Blocks go on the page first, without a module of their own; each gets its modules from
		// tiles().
		blocks.forEach((key, wh) -> {
			int[] px = new int[wh[0] * wh[1]];
			java.util.Arrays.fill(px, wh[2]);
			Item it = new Item(wh[0], wh[1], px);
			s.atlas.items.add(it);
			blockItems.put(key, it);
		});
		Map<String, Integer> pictures = new HashMap<>();
		int mark = s.module(253, 0, 0, 0, 0);
		// Every index from 0 to the last gets a frame, empty where no line named it, so frame k
		// has index k.
		int last = frames.isEmpty() ? -1 : frames.lastKey();
		for (int k = 0; k <= last; k++) {
			List<int[]> fm = new ArrayList<>();
			for (Part p : frames.getOrDefault(k, List.of())) {
				switch (p.kind) {
					case "box" -> tiles(s, blockItems.get(p.colour + "b"), fm, p.at[0], p.at[1], p.w, p.h);
					case "rim" -> {
						// Top and bottom strips span the full width; the sides run between them, 4
						// px shorter than the rim.
						Item h = blockItems.get(p.colour + "h"), v = blockItems.get(p.colour + "v");
						tiles(s, h, fm, p.at[0], p.at[1], p.w, 2);
						tiles(s, h, fm, p.at[0], p.at[1] + p.h - 2, p.w, 2);
						tiles(s, v, fm, p.at[0], p.at[1] + 2, 2, p.h - 4);
						tiles(s, v, fm, p.at[0] + p.w - 2, p.at[1] + 2, 2, p.h - 4);
					}
					case "hit" -> {
						// Four zero-size markers at the corners.
						for (int[] c : new int[][] {{0, 0}, {p.w, 0}, {p.w, p.h}, {0, p.h}}) {
							fm.add(new int[] {mark, p.at[0] + c[0], p.at[1] + c[1]});
						}
					}
					case "word" -> {
						// Words are cached by text, size and colour; the glyph indices are turned
						// into ARGB colours through textPalette, since a sheet's palette is built
						// from colours.
						int m = pictures.computeIfAbsent(p.text + "|" + p.size + "|" + p.colour, key -> {
							Item it = glyphs(p.text, face("DejaVuSans-Bold.ttf", p.size), 0, new int[2]);
							int[] pal = textPalette(p.colour);
							for (int q = 0; q < it.px.length; q++) {
								it.px[q] = pal[it.px[q]];
							}
							return s.image(it);
						});
						// Centres the word on its point by moving back half its width and height.
						fm.add(new int[] {m, p.at[0] - s.mods.get(m)[3] / 2, p.at[1] - s.mods.get(m)[4] / 2});
					}
					// Shapes are cached by kind, size and colour; an unknown kind makes shape()
					// throw.
					default -> fm.add(new int[] {pictures.computeIfAbsent(p.kind + p.w + "x" + p.h + "|" + p.colour,
							key -> s.image(shape(p.kind, p.w, p.h, p.colour))), p.at[0], p.at[1]});
				}
			}
			// "tl" keeps the offsets; "c" centres the frame on its bounds, "b" centres it across
			// and puts its bottom at 0. Bounds x 10..50 and y 0..20 with "b" shift every part by
			// (-30, -20).
			String org = frameOrg.getOrDefault(k, "tl");
			if (!org.equals("tl")) {
				int[] r = bounds(s, fm);
				for (int[] m : fm) {
					m[1] -= r[0] + r[2] / 2;
					m[2] -= org.equals("c") ? r[1] + r[3] / 2 : r[1] + r[3];
				}
			}
			// sheet adds no frames elsewhere before this loop, so this frame's index is k.
			s.frame(fm);
		}
		// One empty frame after the last, for animations with no entries.
		int empty = s.frame(List.of());
		int lastAnim = anims.isEmpty() ? -1 : anims.lastKey();
		for (int k = 0; k <= lastAnim; k++) {
			List<int[]> afs = new ArrayList<>();
			for (String af : anims.getOrDefault(k, List.of())) {
				// An entry is "frame*time@x,y": "btn*4@2,-1" shows frame btn for 4 ticks at (2,
				// -1); time defaults to 2 and the offset to 0, 0.
				String[] at = af.split("@"), ft = at[0].split("\\*");
				Integer f = isNum(ft[0]) ? Integer.valueOf(num(ft[0])) : s.frameNames.get(ft[0]);
				if (f == null) {
					throw new IllegalArgumentException("no frame " + ft[0] + " for animation " + k);
				}
				String[] xy = at.length > 1 ? at[1].split(",") : new String[] {"0", "0"};
				afs.add(new int[] {f, ft.length > 1 ? num(ft[1]) : 2, num(xy[0]), num(xy[1]), 0});
			}
			if (afs.isEmpty()) {
				// Missing or empty animation indices get one entry showing the empty frame.
				afs.add(new int[] {empty, 2, 0, 0, 0});
			}
			s.anim(afs.toArray(new int[0][]));
		}
		return s;
	}

	/**
	 * Parses "kind args [@x,y] + kind args ... [org=c|b]". Kinds: box w h colour, rim w h colour (a 2
	 * px edge), word "text" [size] [colour] (centred on the parts before it, or on its @x,y), and
	 * the shapes circle, ring, diamond and tri w h colour, and hit w h (a touch outline: markers at the
	 * corners, on module 0).
	 */
	static List<Part> parts(List<String> t, Map<Integer, String> orgs, int frame) {
		List<Part> ps = new ArrayList<>();
		int k = 0;
		// Parts are separated by '+'; an org= token may stand anywhere and sets the frame's
		// origin.
		while (k < t.size()) {
			String kind = t.get(k++);
			if (kind.equals("+")) {
				continue;
			}
			if (kind.startsWith("org=")) {
				orgs.put(frame, kind.substring(4));
				continue;
			}
			List<String> args = new ArrayList<>();
			while (k < t.size() && !t.get(k).equals("+") && !t.get(k).startsWith("org=")) {
				args.add(t.get(k++));
			}
			int[] at = null;
			// Only a last argument starting with '@' is taken as the position.
			if (!args.isEmpty() && args.get(args.size() - 1).startsWith("@")) {
				String[] xy = args.remove(args.size() - 1).substring(1).split(",");
				at = new int[] {num(xy[0]), num(xy[1])};
			}
			if (kind.equals("word")) {
				if (at == null) {
					// x0 and y0 stay 0, so the centre is half the far corner of the parts so far:
					// a 100 x 40 box at (0, 0) gives (50, 20).
					int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
					for (Part p : ps) {
						x1 = Math.max(x1, p.at[0] + p.w);
						y1 = Math.max(y1, p.at[1] + p.h);
					}
					at = new int[] {(x0 + x1) / 2, (y0 + y1) / 2};
				}
				// The text loses its opening quote; the size defaults to 22 and the colour to
				// opaque white.
				ps.add(new Part(kind, 0, 0, args.size() > 2 ? colour(args.get(2)) : 0xFFFFFFFF, args.get(0).substring(1),
						args.size() > 1 ? num(args.get(1)) : 22, at));
			} else {
				// Width and height are required; the colour defaults to 0, fully clear, and the
				// position to (0, 0).
				ps.add(new Part(kind, num(args.get(0)), num(args.get(1)), args.size() > 2 ? colour(args.get(2)) : 0, null, 0,
						at == null ? new int[2] : at));
			}
		}
		return ps;
	}

	static void block(Map<String, int[]> blocks, String key, int w, int h) {
		// The colour is read back from the key without its kind letter: "-16777216b" gives
		// 0xFF000000.
		int[] b = blocks.computeIfAbsent(key, k -> new int[] {0, 0, (int) Long.parseLong(k.substring(0, k.length() - 1))});
		// A request over 128 is covered by repeating tiles.
		b[0] = Math.max(b[0], Math.min(128, w));
		b[1] = Math.max(b[1], Math.min(128, h));
	}

	/** Covers w x h at (x, y) with tiles cut from a solid block; equal tiles share a module. */
	static void tiles(Spr s, Item block, List<int[]> fm, int x, int y, int w, int h) {
		// Steps by the block size, and the last tile in a row or column takes the remainder: w =
		// 300 with a 128 block gives 128, 128 and 44.
		for (int ty = 0; ty < h; ty += block.h) {
			for (int tx = 0; tx < w; tx += block.w) {
				int tw = Math.min(block.w, w - tx), th = Math.min(block.h, h - ty);
				// Tiles of the same size share one module; a width or height of 0 or less adds no
				// tiles.
				int m = block.tiles.computeIfAbsent(tw << 12 | th, key -> {
					s.mods.add(new int[] {0, 0, 0, tw, th});
					// The module goes into the block's subs, so bytes() moves it to the block's
					// top-left.
					block.subs.add(new int[] {s.mods.size() - 1});
					return s.mods.size() - 1;
				});
				fm.add(new int[] {m, x + tx, y + ty});
			}
		}
	}

	/**
	 * Unlike frame(), every module counts, zero-size markers too; an empty list leaves the bounds
	 * inverted.
	 */
	static int[] bounds(Spr s, List<int[]> fm) {
		int x0 = Integer.MAX_VALUE, y0 = x0, x1 = Integer.MIN_VALUE, y1 = x1;
		for (int[] p : fm) {
			int[] m = s.mods.get(p[0]);
			x0 = Math.min(x0, p[1]);
			y0 = Math.min(y0, p[2]);
			x1 = Math.max(x1, p[1] + m[3]);
			y1 = Math.max(y1, p[2] + m[4]);
		}
		return new int[] {x0, y0, x1 - x0, y1 - y0};
	}

	// ---------------------------------------------------------------------------------------------
	// Menu layouts: one row per line, "index type columns...", the element id being the index.

	static final String FLAGS = "htlbrvmknd";
	/**
	 * Names for the type codes written as each row's first value.
	 */
	static final Map<String, Integer> TYPES = Map.of("text", 112, "frame", 113, "anim", 114, "fbtn", 115, "abtn", 116,
			"scroll", 117, "area", 118);

	/**
	 * Each row is written as its value count, then the type code, the index, and the columns from
	 * the third token on, all 16-bit.
	 */
	static byte[] rows(List<List<String>> src) {
		Out out = new Out();
		for (int r = 0; r < src.size(); r++) {
			List<String> t = src.get(r);
			Integer type = TYPES.get(t.get(1));
			// The index must equal the row's position, counting from 0.
			if (num(t.get(0)) != r || type == null) {
				throw new IllegalArgumentException("row " + r + " expected, got " + t);
			}
			int[] v = new int[t.size()];
			v[0] = type;
			v[1] = r;
			for (int k = 2; k < t.size(); k++) {
				String w = t.get(k);
				// Column 4 always holds flags.
				if (k == 4) {
					v[k] = flags(w);
				} else if (isNum(w)) {
					v[k] = num(w);
				} else if (w.startsWith("*") && (type == 115 || type == 116) && k >= 10 && k <= 13) {
					v[k] = rect(sheetFor(v[6]), type, v[8])[k - 10];
				} else if ((type >= 113 && type <= 116) && (k == 8 || k == 9 && type >= 115)) {
					Integer n = (type == 113 || type == 115 ? sheetFor(v[6]).frameNames : sheetFor(v[6]).animNames).get(w);
					if (n == null) {
						throw new IllegalArgumentException("no " + w + " in sheet " + v[6] + " at row " + r);
					}
					v[k] = n;
				} else {
					throw new IllegalArgumentException("bad value " + w + " at row " + r);
				}
			}
			int want = switch (type) {
				case 112 -> 11;
				case 113, 114 -> 9;
				case 115, 116 -> 16;
				case 117 -> 14;
				default -> 8;
			};
			if (v.length != want) {
				throw new IllegalArgumentException("row " + r + " needs " + (want - 1) + " values");
			}
			out.int8(v.length);
			for (int x : v) {
				out.int16(x);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Indexes the pack-4 sheets in the order they were written.
	 */
	static Spr sheetFor(int font) {
		if (font < 0 || font >= sheets.size()) {
			throw new IllegalArgumentException("no sheet " + font);
		}
		return sheets.get(font);
	}

	/** The frame rect (x, y, w, h) of a frame, or of an animation's first frame. */
	static int[] rect(Spr s, int type, int n) {
		// For type 116 this is the first entry of the animation: its first afs entry gives the
		// frame.
		int[] f = s.frames.get(type == 116 ? s.afs.get(s.anims.get(n)[1])[0] : n);
		return new int[] {f[2], f[3], f[4], f[5]};
	}

	static int flags(String w) {
		// A number is used as is; otherwise letter k of FLAGS sets bit k and '-' is skipped, so
		// "h-l" gives 1 | 4 = 5.
		if (isNum(w)) {
			return num(w);
		}
		int f = 0;
		for (char c : w.toCharArray()) {
			if (c != '-') {
				if (FLAGS.indexOf(c) < 0) {
					throw new IllegalArgumentException("bad flag " + c);
				}
				f |= 1 << FLAGS.indexOf(c);
			}
		}
		return f;
	}
}
