/*
 * Opens, writes, closes and reopens a named RecordStore under Robolectric's application. The tests
 * check that records and the id counter survive reopening, and that a missing store or a missing
 * record throws RecordStoreException.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.robolectric.RuntimeEnvironment;

import com.solsatra.android.host.MidpTestRunner;
import com.solsatra.android.wrapper.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpTestRunner.class)
public class RecordStoreTest {
	@Before
	public void setUp() {
		ContextHolder.setContext(RuntimeEnvironment.getApplication());
	}
	
	@Test
	public void recordsWrittenAreReadBackAfterReopening() throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore("save", true);
		// Offset 1 and length 3 store {1, 2, 3}, which setRecord then replaces whole with {4, 5}.
		int id = store.addRecord(new byte[]{9, 1, 2, 3}, 1, 3);
		store.setRecord(id, new byte[]{4, 5}, 0, 2);
		store.closeRecordStore();
		
		RecordStore again = RecordStore.openRecordStore("save", false);
		assertEquals(1, again.getNumRecords());
		assertArrayEquals(new byte[]{4, 5}, again.getRecord(id));
		// Ids keep counting after reopening, so the next record, even an empty one, gets id + 1.
		assertEquals(id + 1, again.addRecord(new byte[0], 0, 0));
	}
	
	@Test
	public void missingStoresAndRecordsThrow() throws RecordStoreException {
		assertThrows(RecordStoreException.class, () -> RecordStore.openRecordStore("absent", false));
		// The store is created empty, so record 1 does not exist for either getRecord or
		// setRecord.
		RecordStore store = RecordStore.openRecordStore("absent", true);
		assertThrows(RecordStoreException.class, () -> store.getRecord(1));
		assertThrows(RecordStoreException.class, () -> store.setRecord(1, new byte[1], 0, 1));
	}
}
