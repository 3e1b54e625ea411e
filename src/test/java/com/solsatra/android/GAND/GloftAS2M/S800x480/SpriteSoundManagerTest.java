/*
 * Checks SpriteSoundManager's channel allocation: twelve plays of one sound take channels 0 to 11
 * in order, and a background sound thread starts one MediaPlayer per queued play. Once every
 * channel is busy, only a lower priority number wins a channel.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.solsatra.android.host.MidpTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

// The sound mixer's twelve channels and their queues, played from a pack through the media wrapper.
@RunWith(MidpTestRunner.class)
public class SpriteSoundManagerTest {
	@Test
	public void channelsFillInOrderAndOnlyAMoreImportantSoundTakesOne() throws InterruptedException {
		AtomicInteger players = new AtomicInteger();
		// Every clip lasts 60 s, so all twelve channels stay busy while the priorities are
		// compared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
		SpriteSoundManager.initSound(0);
		SpriteSoundManager.loadSound("/test-pack", 1);
		for (int channel = 0; channel < 12; channel++) {
			assertEquals(channel, SpriteSoundManager.playSound(1, 1, 100, 5, false, 0));
		}
		// the sound thread takes each channel's queued play and starts a player for it
		for (int i = 0; i < 300 && players.get() < 12; i++) {
			Thread.sleep(10);
		}
		assertEquals(12, players.get());
		// all busy at priority 5: an equal request gets no channel, priority 3 replaces one
		assertEquals(-1, SpriteSoundManager.playSound(1, 1, 100, 5, false, 0));
		assertNotEquals(-1, SpriteSoundManager.playSound(1, 1, 100, 3, false, 0));
	}
}
