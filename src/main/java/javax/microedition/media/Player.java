/*
 * Creates one MediaPlayer per Player on demand, from the in-memory bytes. prefetch makes and
 * prepares it, start sets looping and speed and starts it, and deallocate releases it. A positive
 * loop count is counted down in onCompletion, which replays from position 0 until the count is
 * used up; -1 lets MediaPlayer loop by itself. Volume is applied at once when a MediaPlayer exists
 * and again when one is made; the rate is applied only at the next start. All state changes are
 * synchronized on the player.
 */
package javax.microedition.media;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;

import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays sound bytes through android.media.MediaPlayer with the J2ME player states: stop pauses and
 * keeps the position, and the state leaves STARTED when the last loop ends.
 */
public final class Player implements VolumeControl, RateControl, MediaPlayer.OnCompletionListener {
	public static final int CLOSED = 0, UNREALIZED = 100, REALIZED = 200, PREFETCHED = 300, STARTED = 400;
	
	private final byte[] data;
	private MediaPlayer media;
	private int state = UNREALIZED;
	private int loopCount = 1, loopsLeft;
	private int level = 100, rate = 100000;
	/**
	 * Set by play and read by Manager.admit to choose which player to stop, hence package-visible.
	 */
	int priority;
	
	Player(byte[] data) {
		this.data = data;
	}
	
	// realize and prefetch
	public synchronized void prefetch() {
		// A closed player can't be revived, while a released but open one (REALIZED) is prepared
		// again.
		if (this.state == CLOSED) {
			throw new IllegalStateException("closed");
		}
		// Does nothing when a MediaPlayer already exists, so the calls from start and play cost
		// nothing.
		if (this.media == null) {
			MediaPlayer media = new MediaPlayer();
			try {
				media.setDataSource(new BytesSource(this.data));
				media.prepare();
			} catch (IOException e) {
				// The half-made MediaPlayer is released before failing; media stays null and the
				// state is unchanged.
				media.release();
				throw new IllegalStateException(e);
			}
			media.setOnCompletionListener(this);
			this.media = media;
			// Applies a level that was set while no MediaPlayer existed.
			this.applyLevel();
			this.state = PREFETCHED;
		}
	}
	
	public synchronized void start() {
		this.prefetch();
		if (this.state != STARTED) {
			// loopsLeft restarts at the full count on each start; onCompletion counts it down.
			this.loopsLeft = this.loopCount;
			this.media.setLooping(this.loopCount == -1);
			// Speed is pushed only when it differs from normal. Example: rate 50000 gives
			// setSpeed(0.5f).
			if (this.rate != 100000) {
				this.media.setPlaybackParams(this.media.getPlaybackParams().setSpeed(this.rate / 100000f));
			}
			this.media.start();
			this.state = STARTED;
		}
	}
	
	// Plays from the beginning at this volume, priority and rate.
	public synchronized void play(int volume, int priority, int rate) {
		this.prefetch();
		this.setLevel(volume);
		this.setRate(rate);
		this.priority = priority;
		// Admitted before the restart, while this player may still be STARTED; admit leaves it out
		// of its count.
		Manager.admit(this);
		if (this.state == STARTED) {
			// start does nothing while STARTED, so the player is paused first so that it begins
			// afresh.
			this.stop();
		}
		// Rewinds after the pause, so play always starts from the beginning, while start alone
		// resumes where stop left off.
		this.media.seekTo(0);
		this.start();
	}
	
	public synchronized void stop() {
		if (this.state == STARTED) {
			// Pauses rather than stops, so the MediaPlayer stays prepared and start can resume
			// without another prepare.
			this.media.pause();
			this.state = PREFETCHED;
		}
	}
	
	public synchronized void deallocate() {
		this.stop();
		if (this.media != null) {
			this.media.release();
			this.media = null;
			// Back to REALIZED; a later prefetch builds a new MediaPlayer from the kept bytes.
			this.state = REALIZED;
		}
	}
	
	public synchronized void close() {
		this.deallocate();
		Manager.forget(this);
		// Set after deallocate and overrides its REALIZED; from here on prefetch, and with it
		// start and play, throw IllegalStateException.
		this.state = CLOSED;
	}
	
	public synchronized int getState() {
		return this.state;
	}
	
	public synchronized void setLoopCount(int count) {
		// Accepts -1 (endless) and any positive count; 0 and values below -1 are rejected.
		if (count == 0 || count < -1) {
			throw new IllegalArgumentException("loop count " + count);
		}
		this.loopCount = count;
	}
	
	public Object getControl(String name) {
		// Both controls are this object; any other name gives null.
		return ("VolumeControl".equals(name) || "RateControl".equals(name)) ? this : null;
	}
	
	@Override
	public synchronized int setLevel(int level) {
		// Clamped, and the clamped value is returned: 150 gives 100, -5 gives 0.
		this.level = Math.max(0, Math.min(100, level));
		this.applyLevel();
		return this.level;
	}
	
	@Override
	public synchronized int getLevel() {
		return this.level;
	}
	
	@Override
	public synchronized int setRate(int rate) {
		// Stored as given, with no range check, and used at the next start.
		this.rate = rate;
		return rate;
	}
	
	private void applyLevel() {
		if (this.media != null) {
			// The same factor goes to both channels: level 40 gives 0.4f.
			this.media.setVolume(this.level / 100f, this.level / 100f);
		}
	}
	
	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		// Ignores a completion from a released MediaPlayer, or one that arrives after stop or
		// deallocate has moved the state off STARTED.
		if (mp != this.media || this.state != STARTED) {
			return;
		}
		// Example: loopCount 3 starts with loopsLeft 3; the first two completions bring it to 2
		// and 1 and replay, and the third brings it to 0 and ends in PREFETCHED. -1 skips the
		// countdown.
		if (this.loopCount != -1 && --this.loopsLeft > 0) {
			this.media.seekTo(0);
			this.media.start();
		} else {
			this.state = PREFETCHED;
		}
	}
	
	/**
	 * Serves MediaPlayer's random-access reads straight from the byte array.
	 */
	private static final class BytesSource extends MediaDataSource {
		private final byte[] bytes;
		
		BytesSource(byte[] bytes) {
			this.bytes = bytes;
		}
		
		@Override
		public int readAt(long position, byte[] buffer, int offset, int size) {
			// A read at or past the end returns -1, which MediaDataSource takes as end of data.
			if (position >= this.bytes.length) {
				return -1;
			}
			// n is limited to what remains: 100 bytes, position 90 and size 64 give 10, and the
			// cast is within int range because n is at most size.
			int n = (int) Math.min(size, this.bytes.length - position);
			System.arraycopy(this.bytes, (int) position, buffer, offset, n);
			return n;
		}
		
		@Override
		public long getSize() {
			return this.bytes.length;
		}
		
		@Override
		public void close() {
		}
	}
}
