/*
 * setLevel returns the level that was kept; Player clamps it to 0 to 100.
 */
package javax.microedition.media.control;

// Volume of a player, 0 to 100.
public interface VolumeControl {
	int setLevel(int level);
	int getLevel();
}
