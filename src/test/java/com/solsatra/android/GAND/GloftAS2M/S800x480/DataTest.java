/*
 * Runs under MidpTestRunner with a fresh GL proxy installed before each test. Packs are opened by
 * name and read entry by entry until readPackEntry returns null. The tests check pack sizes
 * against the language and sound counts, load every sprite and paint all its frames and animation
 * frames, and check that both fonts hold every character of every language. They also parse each
 * screen layout the way MenuElement does, checking each row's type and fields, and check that each
 * sound is a PCM WAV with a consistent header.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.host.MidpTestRunner;
import com.solsatra.android.host.StandInGl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

// The shipped packs (tools/MakeData.java) read by GLLib's pack reader and the game's own readers.
@RunWith(MidpTestRunner.class)
public class DataTest {
	// Rows each screen's code touches (MenuElement), screens 0 to 22.
	private static final int[] MIN_ROWS = {12, 12, 39, 31, 8, 40, 7, 41, 23, 48, 7, 3, 0, 157, 6, 15, 3, 0, 1, 8, 10, 10, 8};
	// screen, row, the types its code allows (112 text, 113/115 frame, 114/116 animation)
	private static final int[][] TYPED_ROWS = {{1, 1, 115, 116}, {1, 2, 112}, {4, 4, 115, 116}, {4, 5, 115, 116}, {4, 6, 112},
			{5, 7, 113, 115}, {5, 21, 113, 115}, {5, 25, 116}, {5, 29, 113, 115}, {5, 33, 113, 115}, {6, 0, 113, 115}, {6, 1, 115, 116},
			{6, 3, 115, 116}, {7, 4, 114, 116}, {7, 7, 112}, {8, 9, 113, 115}, {9, 2, 117}, {9, 4, 115}, {9, 9, 115}, {9, 26, 116},
			{9, 45, 113, 115}, {13, 10, 116}, {13, 12, 116}, {13, 37, 113, 115}, {13, 112, 113, 115}, {13, 120, 116}, {15, 0, 113, 115},
			{15, 2, 115, 116}, {15, 14, 115, 116}, {16, 0, 113, 115}, {16, 2, 115, 116}, {18, 0, 112, 113, 114, 115, 116, 117},
			{19, 0, 113, 115}, {19, 2, 114, 116}, {19, 5, 115, 116}, {19, 7, 115, 116}, {20, 4, 115, 116}, {20, 6, 115, 116},
			{20, 8, 115, 116}, {3, 3, 116}, {3, 17, 115}, {3, 21, 115}, {2, 2, 116}, {2, 3, 114}, {2, 32, 115, 116}};

	/**
	 * A new one for each test; its textures list grows as sprites load, which sprite() counts.
	 */
	private StandInGl gl;

	@Before
	public void standIn() {
		gl = new StandInGl();
		// Installs the proxy as GLWrapper's static GL, so every draw in these tests goes to it.
		GLWrapper.gl = gl.proxy;
		// The clip is the 800x480 screen; frames are painted at its centre, 400, 240.
		GLLib.setClip(0, 0, 800, 480);
	}

	private static List<byte[]> pack(String name) {
		GLLib.openPack(name);
		List<byte[]> entries = new ArrayList<>();
		// Entry indices are read in order 0, 1, 2 and the first null ends the pack, so a pack of
		// three entries takes four reads.
		for (byte[] e; (e = GLLib.readPackEntry(entries.size())) != null; ) {
			entries.add(e);
		}
		return entries;
	}

	private Sprite sprite(byte[] data) {
		int textures = gl.textures.size();
		Sprite s = new Sprite();
		s.load(data, 0);
		// Loading must add as many textures as getFirstPaletteCount reports: when it reports 2,
		// exactly 2 new textures.
		assertEquals(s.getFirstPaletteCount(), gl.textures.size() - textures);
		return s;
	}

	/** Font i with its char map, as Game.loadFont loads them. */
	private static Sprite font(int i) {
		// Sized to pack /4's entry count, so there is a slot for every font index of that pack.
		Game.fonts = new Sprite[pack("/4").size()];
		Game.loadFont(i);
		return Game.fonts[i];
	}

	/** The strings of language i, as Game.selectLanguage loads them. */
	private static String[] strings(int i) {
		Game.selectLanguage(Game.languages[i]);
		// Reads Game's private static strings field by reflection, after selectLanguage has filled
		// it.
		return (String[]) GameRun.get(Game.class, null, "strings");
	}

	@Test
	public void everyPackHoldsItsEntries() {
		// Pack /1 holds one entry per language.
		assertEquals(Game.languages.length, pack("/1").size());
		assertTrue(strings(1).length >= 190);
		// Every language has as many strings as language 1, so an index such as 72 is valid in all
		// of them.
		assertEquals(strings(0).length, strings(1).length);
		assertTrue(pack("/2").size() >= 59);
		// Packs /4 and /5 must hold the same number of entries.
		assertEquals(pack("/4").size(), pack("/5").size());
		assertEquals(23, pack("/6").size());
		assertEquals(Game.SOUND_COUNT, pack("/3").size());
	}

	@Test
	public void everySpriteLoadsAndPaintsEachFrameAndAnimation() {
		List<byte[]> game = pack("/2");
		List<byte[]> menu = pack("/4");
		// One index walks both packs: below game.size() it is a /2 entry, after that a /4 entry.
		// With 59 game entries, i = 60 is menu entry 1.
		for (int i = 0; i < game.size() + menu.size(); i++) {
			Sprite s = sprite(i < game.size() ? game.get(i) : menu.get(i - game.size()));
			for (int f = 0; f < s.getFrameIndexCount(); f++) {
				s.paintFrame(GLLib.graphics, f, 400, 240, 0);
			}
			for (int a = 0; a < s.getAnimCount(); a++) {
				assertTrue(s.getAnimLength(a) > 0);
				for (int k = 0; k < s.getAnimLength(a); k++) {
					s.paintAFrame(GLLib.graphics, a, k, 400, 240, 0);
				}
			}
			// Entry 55 needs at least 230 animations and the other actors 110, so animation 109
			// exists for the loop below.
			if (i > 1 && i < game.size()) {
				// actors play animations up to 109; remaps 0 and 1 are drawn; frame 1 has the markers
				assertTrue(s.getAnimCount() >= (i == 55 ? 230 : 110));
				// Animation 109 is painted with remap 0 and then remap 1; the index is set back to
				// -1 afterwards.
				for (int r = 0; r < 2; r++) {
					s.setRemapIndex(r);
					s.paintAFrame(GLLib.graphics, 109, 0, 400, 240, 0);
				}
				s.setRemapIndex(-1);
				assertEquals(2, s.countPoints(1, 0));
			}
		}
		Sprite sheet = sprite(menu.get(2));
		// frames 13-15 and 37-38, animations 0-2, 5-12, 24-35 and 54-56 are named by the code
		assertTrue(sheet.getFrameIndexCount() > 38 && sheet.getAnimCount() > 56);
		// Frames 13, 37 and 38 must each have at least one module, not merely exist.
		assertTrue(sheet.getFrameModuleCount(13) > 0 && sheet.getFrameModuleCount(37) > 0 && sheet.getFrameModuleCount(38) > 0);
	}

	@Test
	public void fontsMapEveryCharacterOfEveryString() {
		for (int i = 0; i < 2; i++) {
			Sprite font = font(i);
			// n lines measure n line heights plus n - 1 gaps: 3 lines are 3h + 2g.
			assertTrue(font.getTextHeight(1) > 0);
			assertEquals(3 * font.getTextHeight(1) + 2 * font.getLineGap(), font.getTextHeight(3));
			// layoutText(…, 200, 0) on string 72 must give more than two lines, so wrapping is
			// exercised.
			assertTrue(Sprite.getLineCount(font.layoutText(strings(0)[72], 200, 0)) > 2);
			// the loaded map holds pairs of a char and its glyph
			StringBuilder chars = new StringBuilder();
			// Even slots hold chars and odd slots glyphs, so k steps by 2: a map {65, 0, 66, 1}
			// gives "AB".
			for (int k = 0; k < font.getCharMap().length; k += 2) {
				chars.append((char) font.getCharMap()[k]);
			}
			for (int l = 0; l < Game.languages.length; l++) {
				for (String s : strings(l)) {
					for (char c : s.toCharArray()) {
						// Control characters and space (c <= ' ') need no glyph; every other
						// character of every language must be in the map.
						assertTrue("'" + c + "' in font " + i, c <= ' ' || chars.indexOf(String.valueOf(c)) >= 0);
					}
				}
			}
		}
	}

	@Test
	public void layoutRowsAreTypedAsTheirScreensUseThem() {
		List<byte[]> screens = pack("/6");
		int fonts = pack("/4").size();
		String[] text = strings(0);
		List<short[][]> layouts = new ArrayList<>();
		// 23 screens, matching MIN_ROWS and the size asserted for pack /6.
		for (int n = 0; n < 23; n++) {
			// read as MenuElement.loadScreen reads: rows of a length byte and that many shorts
			byte[] bytes = screens.get(n);
			List<short[]> rows = new ArrayList<>();
			for (int at = 0; at < bytes.length; ) {
				// The length byte is unsigned (& 0xFF), so 200 reads as 200, not -56; each row
				// takes 1 + 2 × length bytes.
				short[] row = new short[GLLib.readByte(bytes, at++) & 0xFF];
				for (int c = 0; c < row.length; c++, at += 2) {
					row[c] = GLLib.readShort(bytes, at);
				}
				rows.add(row);
				// Every row has at least 8 shorts and a type from 112 to 119.
				assertTrue(row.length >= 8 && row[0] >= 112 && row[0] <= 119);
				if (row[0] <= 116) {
					// Types 112 to 116 hold a font index at 6 below the /4 count. Minimum lengths:
					// 112 needs 11, 115 and 116 need 16, 113 and 114 need 9.
					assertTrue(row.length >= (row[0] == 112 ? 11 : row[0] >= 115 ? 16 : 9) && row[6] >= 0 && row[6] < fonts);
					// Text rows (112) hold a string index at 8 that is within language 0's
					// strings.
					assertTrue(row[0] != 112 || row[8] < text.length);
				}
				if (row[0] == 115 || row[0] == 116) {
					// The touch index at 14 must be negative, at most 49, or at least 101; 50 to
					// 100 fail.
					assertTrue("touch " + n + ":" + (rows.size() - 1), row[14] < 0 || row[14] <= 49 || row[14] >= 101);
				}
			}
			// Between the screen's MIN_ROWS entry and 200 rows.
			assertTrue("rows of screen " + n, rows.size() >= MIN_ROWS[n] && rows.size() <= 200);
			layouts.add(rows.toArray(new short[0][]));
		}
		for (int[] t : TYPED_ROWS) {
			// The row's type is its element 0, and t[2] onward lists the types allowed. Example:
			// {5, 25, 116} requires screen 5 row 25 to be of type 116.
			short type = layouts.get(t[0])[t[1]][0];
			boolean allowed = false;
			for (int k = 2; k < t.length; k++) {
				allowed |= type == t[k];
			}
			assertTrue("type of screen " + t[0] + " row " + t[1], allowed);
		}
		// the about text (screen 10 row 6) must scroll: flag 5 and taller than its box
		short[] about = layouts.get(10)[6];
		Sprite font = font(about[6]);
		// The text is formatted with "1.0.0" before layout, so the measured length includes the
		// inserted version.
		String s = GLLib.formatString(text[about[8]], "1.0.0");
		short[] lines = font.layoutText(s, about[9], about[10]);
		// Needs bit 0x20 of field 4, and a height of (line height + gap) per line above about[10].
		// Example: 10 lines of 20 with gap 2 give 220.
		assertTrue((about[4] & 0x20) != 0 && (Sprite.getLineHeight(lines, 0) + font.getLineGap()) * Sprite.getLineCount(lines) > about[10]);
	}

	@Test
	public void soundsAreWavesThatTheLoaderKeeps() {
		SpriteSoundManager.initSound(0);
		for (int id = 0; id < Game.SOUND_COUNT; id++) {
			// Each id is loaded through the sound manager first, then read raw from /3 to check
			// its header.
			SpriteSoundManager.loadSound("/3", id);
			assertTrue(SpriteSoundManager.hasSoundData(id));
			GLLib.openPack("/3");
			byte[] wav = GLLib.readPackEntry(id);
			assertEquals(1, GLLib.packEntryType);
			// "RIFF" at byte 0 and "WAVEfmt " at byte 8, joined into one string.
			assertEquals("RIFFWAVEfmt ", new String(wav, 0, 4, StandardCharsets.US_ASCII) + new String(wav, 8, 8, StandardCharsets.US_ASCII));
			// The RIFF size leaves out its own 8 header bytes: a 1000-byte file must say 992.
			assertEquals(wav.length - 8, GLLib.readInt(wav, 4));
			// The WAV format field at byte 20 must be 1, which is PCM.
			assertEquals(1, GLLib.readShort(wav, 20));
		}
	}
}
