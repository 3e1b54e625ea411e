/*
 * Keeps every record of a store in memory and rewrites the whole file through AtomicFile after
 * each add or set, so a failed write leaves the previous file in place. openRecordStore either
 * creates an empty file or reads back the layout that write produces. Record ids come from nextId,
 * which only grows. Records are copied on the way in and on the way out, so callers can't change
 * stored bytes.
 */
package javax.microedition.rms;

import android.util.AtomicFile;

import com.solsatra.android.wrapper.ContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * A record store kept in the app's files, one file per store: rms/<name>.rs holds the next record id,
 * the record count and each record as id, length, bytes. Every change is written at once.
 */
public final class RecordStore {
	private final AtomicFile file;
	/**
	 * Sorted by id, so records are always written in ascending id order.
	 */
	private final TreeMap<Integer, byte[]> records = new TreeMap<>();
	/**
	 * Ids start at 1; the value is saved with the records, so reopening the store continues the
	 * count.
	 */
	private int nextId = 1;
	
	private RecordStore(AtomicFile file) {
		this.file = file;
	}
	
	public static RecordStore openRecordStore(String name, boolean createIfMissing) throws RecordStoreException {
		File dir = new File(ContextHolder.getContext().getFilesDir(), "rms");
		// Each open builds a new RecordStore, so two opens of one name hold separate copies and
		// the later write replaces the file.
		RecordStore store = new RecordStore(new AtomicFile(new File(dir, name + ".rs")));
		if (!store.file.getBaseFile().exists()) {
			if (!createIfMissing) {
				throw new RecordStoreException("record store not found: " + name);
			}
			// An empty store is written at once, so its file exists for the next open.
			dir.mkdirs();
			store.write();
			return store;
		}
		try (DataInputStream in = new DataInputStream(store.file.openRead())) {
			store.nextId = in.readInt();
			// Example: nextId 3 with records 1 (4 bytes) and 2 (0 bytes) is read as ints 3 and 2,
			// then 1 and 4 followed by four bytes, then 2 and 0.
			for (int n = in.readInt(); n > 0; n--) {
				int id = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				store.records.put(id, data);
			}
		} catch (IOException e) {
			// Truncated data ends in an IOException such as EOFException and is reported as this
			// exception.
			throw new RecordStoreException("record store unreadable: " + name);
		}
		return store;
	}
	
	public int getNumRecords() {
		return this.records.size();
	}
	
	public byte[] getRecord(int id) throws RecordStoreException {
		byte[] data = this.records.get(id);
		if (data == null) {
			throw new RecordStoreException("invalid record id: " + id);
		}
		// A clone, so changes to the returned array don't reach the store.
		return data.clone();
	}
	
	public int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
		int id = this.nextId++;
		// Copies bytes offset to offset + length - 1, so the caller may reuse its array
		// afterwards.
		this.records.put(id, java.util.Arrays.copyOfRange(data, offset, offset + length));
		this.write();
		return id;
	}
	
	public void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreException {
		if (!this.records.containsKey(id)) {
			throw new RecordStoreException("invalid record id: " + id);
		}
		this.records.put(id, java.util.Arrays.copyOfRange(data, offset, offset + length));
		this.write();
	}
	
	/**
	 * Nothing is held open and every change is already written, so there is nothing to do here.
	 */
	public void closeRecordStore() {
	}
	
	private void write() throws RecordStoreException {
		// The whole file is built in memory first, so startWrite is called only once the bytes are
		// ready.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileOutputStream out = null;
		try {
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeInt(this.nextId);
			data.writeInt(this.records.size());
			for (Map.Entry<Integer, byte[]> record : this.records.entrySet()) {
				data.writeInt(record.getKey());
				data.writeInt(record.getValue().length);
				data.write(record.getValue());
			}
			out = this.file.startWrite();
			out.write(bytes.toByteArray());
			// finishWrite syncs and replaces the old file; failWrite drops the partial file and
			// keeps the old one.
			this.file.finishWrite(out);
		} catch (IOException e) {
			if (out != null) {
				this.file.failWrite(out);
			}
			throw new RecordStoreException("record store not written: " + e.getMessage());
		}
	}
}
