package com.solsatra.android.GAND.GloftAS2M.S800x480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solsatra.android.host.MidpTestRunner;
import com.solsatra.android.wrapper.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

// GLLib's resource packs (test-pack: entry 0 plain 07 08 09, entry 1 a WAV-typed sound) and record helpers.
@RunWith(MidpTestRunner.class)
public class GLLibHostTest {
	@Test
	public void packEntriesComeInOrderWithTheirType() {
		GLLib.openPack("/test-pack");
		assertArrayEquals(new byte[] { 7, 8, 9 }, GLLib.readPackEntry(0));
		assertEquals(0, GLLib.packEntryType);
		assertEquals(12, GLLib.readPackEntry(1).length);
		assertEquals(1, GLLib.packEntryType);
		assertEquals("/test-pack", GLLib.getCurrentResourcePath());
		assertEquals(1, GLLib.getCurrentResourceIndex());
		assertNull(GLLib.readPackEntry(2));
		GLLib.closePack();
		assertNull(GLLib.readPackEntry(0));
	}

	@Test
	public void missingPackHasNoEntries() {
		GLLib.openPack("/no-such-pack");
		assertNull(GLLib.readPackEntry(0));
	}

	@Test
	public void recordHelpersKeepOneRecordPerStore() throws Exception {
		ContextHolder.setContext(RuntimeEnvironment.getApplication());
		assertNull(GLLib.rmsLoad("GLLIB_TEST"));
		GLLib.rmsSave("GLLIB_TEST", new byte[] { 1, 2 });
		GLLib.rmsWrite("GLLIB_TEST", new byte[] { 3 }, "?gkR{]w");
		assertArrayEquals(new byte[] { 3 }, GLLib.rmsRead("GLLIB_TEST", "?gkR{]w"));
		assertEquals(1, javax.microedition.d.RecordStore.openRecordStore("GLLIB_TEST", false).getNumRecords());
	}
}
