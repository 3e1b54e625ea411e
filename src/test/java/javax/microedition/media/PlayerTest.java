/*
 * Drives javax.microedition.media players over Robolectric's ShadowMediaPlayer, with every clip
 * 100 ms long and the main looper's clock advanced by hand. The tests check each state after
 * prefetch, looped play, stop, deallocate and close, and check that a pooled player of lower
 * priority is stopped when the stream limit is reached.
 */
package javax.microedition.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solsatra.android.host.MidpTestRunner;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(MidpTestRunner.class)
public class PlayerTest {
	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}
	
	private static void play(int ms) {
		// Completion events run on the main looper, so idling it for ms counts as that much
		// playing time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
	
	@Test
	public void playsEachLoopThenLeavesStarted() {
		Manager.setPooledPlayers(false);
		Player player = Manager.createPlayer(new ByteArrayInputStream(new byte[]{1, 2, 3}));
		assertEquals(Player.UNREALIZED, player.getState());
		player.prefetch();
		assertEquals(Player.PREFETCHED, player.getState());
		player.setLoopCount(2);
		player.start();
		// Two 100 ms loops end at 200 ms: at 150 ms the second loop is still playing, and at 250
		// ms both are over, leaving the player prefetched.
		play(150);
		assertEquals(Player.STARTED, player.getState());
		play(100);
		assertEquals(Player.PREFETCHED, player.getState());
		player.close();
		assertEquals(Player.CLOSED, player.getState());
	}
	
	@Test
	public void stopKeepsThePlayerReadyToStartAgain() {
		Manager.setPooledPlayers(false);
		Player player = Manager.createPlayer(new ByteArrayInputStream(new byte[]{1}));
		// A count of -1 loops without end, so the player is still started at 350 ms.
		player.setLoopCount(-1);
		player.start();
		play(350);
		assertEquals(Player.STARTED, player.getState());
		player.stop();
		assertEquals(Player.PREFETCHED, player.getState());
		player.start();
		assertEquals(Player.STARTED, player.getState());
		player.deallocate();
		assertEquals(Player.REALIZED, player.getState());
	}
	
	@Test
	public void pooledPlayersBeyondTheLimitStopTheLowestPriority() {
		// These settings are static, so the test sets the limit back and closes both players at
		// its end; the other tests turn pooling off themselves.
		Manager.setMaxStreams(1);
		Manager.setPooledPlayers(true);
		Player low = Manager.createPlayer(new ByteArrayInputStream(new byte[]{1}));
		Player high = Manager.createPlayer(new ByteArrayInputStream(new byte[]{2}));
		assertEquals(Player.PREFETCHED, low.getState());
		low.play(50, 1, 100000);
		// With one stream allowed, high at priority 9 stops low at priority 1, and high keeps its
		// level of 80.
		high.play(80, 9, 100000);
		assertEquals(Player.PREFETCHED, low.getState());
		assertEquals(Player.STARTED, high.getState());
		assertEquals(80, high.getLevel());
		Manager.setMaxStreams(Integer.MAX_VALUE);
		low.close();
		high.close();
	}
}
