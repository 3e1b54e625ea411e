package android.support.v4.content;

// Stand-in for the support-library helper that reports another activity or overlay in front of the
// game: none runs here.
public final class a {
	public static boolean isRunning() {
		return false;
	}
}
