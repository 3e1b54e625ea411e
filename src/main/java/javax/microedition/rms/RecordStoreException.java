/*
 * A checked exception, so callers of open, get, add and set must handle it; it carries only a
 * message.
 */
package javax.microedition.rms;

// A store or record that is missing, or storage that fails.
public class RecordStoreException extends Exception {
	public RecordStoreException(String message) {
		super(message);
	}
}
