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
	public static String describe() {
		StringBuilder out = new StringBuilder("state " + Game.currentState + ", screen " + MenuElement.currentScreen);
		MenuElement[] screen = (MenuElement.currentScreen < 0) ? null : MenuElement.elements[MenuElement.currentScreen];
		List<String> texts = new ArrayList<>();
		List<String> buttons = new ArrayList<>();
		for (int i = 0; screen != null && i < screen.length; i++) {
			MenuElement e = screen[i];
			if (e == null || !e.visible) {
				continue;
			}
			String text = text(e);
			if (text != null && !text.isEmpty()) {
				texts.add(text.replace('\n', ' '));
			}
			if (e.hitBounds != null && e.hitBounds[2] > 0) {
				buttons.add("row " + i + " at " + (e.hitBounds[0] + e.hitBounds[2] / 2) + "," + (e.hitBounds[1] + e.hitBounds[3] / 2)
						+ (text == null ? "" : " '" + text + "'"));
			}
		}
		out.append("\n  texts: ").append(texts);
		out.append("\n  buttons: ").append(buttons);
		List<Integer> sounds = new ArrayList<>();
		Object[] players = (Object[]) field(SpriteSoundManager.class, "players");
		for (int id = 0; id < 89; id++) {
			// Music plays on a Player of its own (400: started), the effects on the mixer's channels.
			if (SpriteSoundManager.isPlaying(id) || players != null && players[id] != null
					&& ((javax.microedition.media.Player) players[id]).getState() == 400) {
				sounds.add(id);
			}
		}
		out.append("\n  sounds playing: ").append(sounds);
		if (Actor.player != null && Game.currentState == 10) {
			out.append("\n  level ").append(Game.currentLevel).append(": player health ").append(Actor.player.health)
					.append(" at ").append(Actor.player.posX2 >> 8).append(",").append(Actor.player.posY2 >> 8)
					.append(", score ").append(SaveState.score).append(", coins ").append(SaveState.coins);
		}
		File[] records = new File(ContextHolder.getContext().getFilesDir(), "rms").listFiles();
		out.append("\n  saved:");
		for (int i = 0; records != null && i < records.length; i++) {
			out.append(" ").append(records[i].getName()).append(" (").append(records[i].length()).append(" bytes)");
		}
		return out.toString();
	}
	
	private static Object field(Class<?> owner, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException ex) {
			return null;
		}
	}
	
	private static String text(MenuElement e) {
		try {
			Field f = MenuElement.class.getDeclaredField("spriteText");
			f.setAccessible(true);
			return (String) f.get(e);
		} catch (ReflectiveOperationException ex) {
			return null;
		}
	}
}
