/*
 * Holds static pool settings and the list of pooled players. createPlayer reads the whole stream
 * into memory; a pooled player is added to the list and prefetched at once. Player.play calls
 * admit before it starts, and Player.close calls forget to drop the player from the list.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Creates players. Pooled players (setPooledPlayers(true)) are prepared at once and played by
 * Player.play, at most setMaxStreams(n) of them at a time: one more stops the started pooled player of
 * lowest priority.
 */
public final class Manager {
	/**
	 * With the default Integer.MAX_VALUE, admit never stops a player.
	 */
	private static int maxStreams = Integer.MAX_VALUE;
	private static boolean pooled;
	private static final ArrayList<Player> pool = new ArrayList<>();
	
	public static void setMaxStreams(int streams) {
		Manager.maxStreams = streams;
	}
	
	public static void setPooledPlayers(boolean pooledPlayers) {
		Manager.pooled = pooledPlayers;
	}
	
	public static Player createPlayer(InputStream stream) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			// A read returning 0 ends the loop just as end of stream (-1) does.
			for (int n; (n = stream.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// An IOException becomes unchecked, so the caller gets no player built from partial
			// data.
			throw new IllegalArgumentException(e);
		}
		Player player = new Player(bytes.toByteArray());
		if (Manager.pooled) {
			Manager.pool.add(player);
			player.prefetch();
		}
		return player;
	}
	
	// Called by a pooled player before it starts.
	static synchronized void admit(Player player) {
		Player lowest = null;
		int started = 0;
		for (Player p : Manager.pool) {
			// The player being admitted is not counted, so replaying one that is already playing
			// does not stop another.
			if (p != player && p.getState() == Player.STARTED) {
				started++;
				if (lowest == null || p.priority < lowest.priority) {
					lowest = p;
				}
			}
		}
		// Example: maxStreams 2 with pooled players of priority 5 and 3 started gives started = 2,
		// so the priority 3 player is stopped before the new one starts; on a tie the first found
		// is kept, because < is strict.
		if (started >= Manager.maxStreams && lowest != null) {
			lowest.stop();
		}
	}
	
	static synchronized void forget(Player player) {
		Manager.pool.remove(player);
	}
}
