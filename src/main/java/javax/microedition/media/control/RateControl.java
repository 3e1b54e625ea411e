/*
 * setRate returns the rate now in use; Player returns it unchanged.
 */
package javax.microedition.media.control;

// Playback rate of a player in milli-percent: 100000 is normal speed.
public interface RateControl {
	int setRate(int rate);
}
