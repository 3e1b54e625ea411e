package com.solsatra.android.host;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Host side of the start command: Robolectric's MediaPlayer, playing each of the game's clips (WAV
 * bytes) for its real length, and a looping clip once a loop (as it comes, the shadow posts each
 * next loop twice, so a looping clip's events double every loop).
 */
@Implements(MediaPlayer.class)
public class ShadowClipPlayer extends ShadowMediaPlayer {
	@Implementation
	protected void setDataSource(MediaDataSource source) throws IOException {
		// Only the 44-byte header is read, while a real MediaPlayer parses and decodes the whole
		// stream.
		byte[] header = new byte[44];
		source.readAt(0, header, 0, header.length);
		ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		// the data's size over the bytes a second; the clip's info comes with it, so a clip that the
		// game's threads play after the session (when Robolectric clears its media info) has it too
		int ms = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
		DataSource clip = DataSource.toDataSource("clip of " + ms + " ms");
		addMediaInfo(clip, new MediaInfo(ms, 0));
		this.setDataSource(clip);
	}
	
	// A player waits for one next event: the one posted before is dropped.
	@Override
	public void postEventDelayed(MediaEvent event, long delay) {
		this.getHandler().removeMessages(MEDIA_EVENT);
		super.postEventDelayed(event, delay);
	}
}
