package com.solsatra.android.GAND.GloftAS2M.S800x480;

import com.solsatra.android.wrapper.ContextHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Host side of the start command: reads what the game shows, its state and menu screen, the texts
 * and buttons of that screen, the sounds playing and the records saved.
 */
public final class HostView {
	private static boolean movedToBack;
	
	public static String describe() {
		StringBuilder out = new StringBuilder("state " + Game.currentState + ", screen " + MenuElement.currentScreen);
		List<String> texts = new ArrayList<>();
		List<String> buttons = new ArrayList<>();
		list(MenuElement.currentScreen, texts, buttons);
		int overlay = overlay();
		if (overlay >= 0) {
			out.append(", overlay ").append(overlay);
			texts.add("|");
			buttons.add("|");
			list(overlay, texts, buttons);
		}
		out.append("\n  texts: ").append(texts);
		out.append("\n  buttons: ").append(buttons);
		List<Integer> sounds = new ArrayList<>();
		javax.microedition.media.Player[] players = (javax.microedition.media.Player[]) field(SpriteSoundManager.class, null, "players");
		for (int id = 0; id < Game.SOUND_COUNT; id++) {
			// Music plays on a player of its own, effects on the mixer's channels.
			if (SpriteSoundManager.isPlaying(id) || players != null && players[id] != null && players[id].getState() == javax.microedition.media.Player.STARTED) {
				sounds.add(id);
			}
		}
		out.append("\n  sounds playing: ").append(sounds);
		if (Game.currentState == 6 || Game.currentState == 7) {
			out.append("\n  settings: sound ").append(Game.soundOn ? "on" : "off").append(", music ").append(Game.musicVolume)
					.append(", effects ").append(Game.soundVolume);
		}
		if (Actor.player != null && Game.currentState == 10) {
			out.append("\n  level ").append(Game.currentLevel).append(": player health ").append(Actor.player.health)
					.append(" at ").append(Actor.player.worldX >> 8).append(",").append(Actor.player.worldY >> 8)
					.append(", score ").append(SaveState.score).append(", coins ").append(SaveState.coins)
					.append(", bonuses picked ").append(Actor.counters[5]);
			if (Game.gaugeRunning) {
				out.append("\n  gauge ").append(Game.gaugeLevel).append(", band ").append(Game.gaugeMin).append("..")
						.append(Game.gaugeMax).append(", frames left ").append(Game.gaugeTimer);
			}
			Cinematic cinematic = Game.activeCinematic;
			if (cinematic != null) {
				out.append("\n  cinematic ").append(Game.cinematicIds[(Integer) field(Cinematic.class, cinematic, "cinematicIndex")])
						.append(cinematic.isWaiting() ? " waiting for taps, round score " + field(Cinematic.class, cinematic, "score") : " playing");
				Actor[] hotspots = (Actor[]) field(Cinematic.class, cinematic, "hotspots");
				int[][] at = (int[][]) field(Cinematic.class, cinematic, "hotspotPositions");
				for (int i = 0, shown = 0; hotspots != null && i < hotspots.length; i++) {
					if (hotspots[i] != null) {
						out.append(shown++ == 0 ? ", hotspots at" : "").append(" ").append(at[i][0]).append(",").append(at[i][1]);
					}
				}
			}
		}
		if ((Boolean) field(MenuElement.class, null, "messageVisible")) {
			out.append("\n  message: ").append(Game.getString((Integer) field(MenuElement.class, null, "messageId")));
		}
		// What the game asked of the platform (MIDlet.platformRequest): to go to the background, to open a link.
		if (ContextHolder.getContext() instanceof android.app.Activity) {
			org.robolectric.shadows.ShadowActivity activity = org.robolectric.Shadows.shadowOf((android.app.Activity) ContextHolder.getContext());
			for (android.content.Intent intent; (intent = activity.getNextStartedActivity()) != null; ) {
				out.append("\n  opened: ").append(intent.getDataString());
			}
			if (activity.isTaskMovedToBack() && !movedToBack) {
				out.append("\n  moved to the background");
			}
			movedToBack = activity.isTaskMovedToBack();
		}
		File[] records = new File(ContextHolder.getContext().getFilesDir(), "rms").listFiles();
		out.append("\n  saved:");
		for (int i = 0; records != null && i < records.length; i++) {
			out.append(" ").append(records[i].getName()).append(" (").append(records[i].length()).append(" bytes)");
		}
		return out.toString();
	}
	
	// The texts and buttons of the visible elements of layout n.
	private static void list(int n, List<String> texts, List<String> buttons) {
		MenuElement[] screen = (n < 0) ? null : MenuElement.elements[n];
		for (int i = 0; screen != null && i < screen.length; i++) {
			MenuElement e = screen[i];
			if (e == null || !e.visible) {
				continue;
			}
			String text = (String) field(MenuElement.class, e, "spriteText");
			if (text != null && !text.isEmpty()) {
				texts.add(text.replace('\n', ' '));
			}
			int[] box = touchBox(e);
			if (box != null && box[2] > 0) {
				// data[14] is the touch index.
				short[] data = (short[]) field(MenuElement.class, e, "data");
				buttons.add("row " + i + " #" + (data.length > 14 ? data[14] : -1) + " at " + (box[0] + box[2]) / 2 + "," + (box[1] + box[3]) / 2
						+ (text == null ? "" : " '" + text + "'"));
			}
		}
	}
	
	// The layout shown over the screen (the menu stack's top), -1 without one.
	private static int overlay() {
		try {
			Field depth = MenuElement.class.getDeclaredField("stackDepth");
			Field stack = MenuElement.class.getDeclaredField("menuStack");
			depth.setAccessible(true);
			stack.setAccessible(true);
			int d = depth.getInt(null);
			return (!MenuElement.menuActive || d < 0) ? -1 : ((int[][]) stack.get(null))[d][0];
		} catch (ReflectiveOperationException ex) {
			return -1;
		}
	}
	
	// A button's touch area (MenuElement.getTouchArea) as left, top, right, bottom: its hitBounds, or the
	// top-left and bottom-right corners of its four-point outline (a frame's hit markers).
	static int[] touchBox(MenuElement e) {
		int[] area = e.getTouchArea();
		return area == null || area.length == 4 ? area : new int[] {area[0], area[1], area[4], area[5]};
	}
	
	private static Object field(Class<?> c, Object owner, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException ex) {
			return null;
		}
	}
}
