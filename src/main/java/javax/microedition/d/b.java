package javax.microedition.d;

// Record store exception: a store or record that is missing, or storage that fails.
public class b extends Exception {
	public b(String message) {
		super(message);
	}
}
