/*
 * Checks the RmsAdapter record store and the Utils login records against a Robolectric activity's
 * private files. RmsAdapter records are reached by key and 1-based index, and a new adapter with
 * the same name sees what an earlier one wrote. Utils records come back only while their stored
 * md5 still matches.
 */
package com.tordedex.tv.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import java.io.OutputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	Activity activity;

	@Before
	public void activity() {
		activity = Robolectric.buildActivity(Activity.class).get();
		// NetHander.activity is static, and it is set here before any test builds an RmsAdapter.
		NetHander.activity = activity;
	}

	@Test
	public void recordsKeepStringsIntsAndBytesAcrossReopening() {
		RmsAdapter rms = new RmsAdapter("test");
		rms.put("name", "first", 1);
		rms.put("count", 42, 2);
		rms.put("blob", new byte[] { 10, 11, 12, 13, 14, 15 }, 3);
		// Putting index 1 again replaces that record, so the count stays 3.
		rms.put("name", "second", 1);
		RmsAdapter reopened = new RmsAdapter("test");
		assertEquals(3, reopened.getNumRecords());
		assertEquals("second", reopened.getString("name", 1));
		assertEquals(42, reopened.getInt("count", 2));
		assertArrayEquals(new byte[] { 10, 11, 12, 13, 14, 15 }, reopened.getByteArray("blob", 3));
		// Reads three bytes from offset 2 of record 3, which gives 12, 13 and 14.
		assertArrayEquals(new byte[] { 12, 13, 14 }, reopened.getByteArray("blob", 2, 3, 3));
	}

	@Test
	public void removeShiftsLaterRecordsDownAndRemoveAllEmptiesTheStore() {
		RmsAdapter rms = new RmsAdapter("test");
		rms.put("k", "a", 1);
		rms.put("k", "bb", 2);
		rms.put("k", "cccc", 3);
		rms.remove(2);
		assertEquals(2, rms.getNumRecords());
		// Once record 2 is removed, "cccc" moves down from index 3 to index 2.
		assertEquals("cccc", rms.getString("k", 2));
		// The expected 15 counts only the two remaining records, "a" and "cccc".
		assertEquals((3 + 3) + (3 + 6), rms.getUsedSize());
		rms.removeAll();
		assertEquals(0, rms.getNumRecords());
		assertNull(rms.getString("k", 1));
		// On an empty store, getString gives null and getDefaultInt gives its default, 7.
		assertEquals(7, rms.getDefaultInt("k", 7, 1));
	}

	@Test
	public void savedRecordsComeBackWhileTheirMd5Matches() throws Exception {
		Utils.saveRecord(activity, "openid-1");
		assertEquals("openid-1", Utils.recordIsOk(activity));
		Utils.saveCertificationRecord(activity, "name|id");
		assertEquals("name|id", Utils.recordCertificationIsOk(activity));

		Properties changed = new Properties();
		changed.put("openId", "openid-2");
		// Overwrites the file that saveRecord uses. The md5 covers openid-1 plus the MAC string,
		// but the file holds openid-2, so recordIsOk gives an empty string.
		changed.put("md5", NetHander.md5s("openid-1" + NetHander.getLocalMacAddressFromBusybox()));
		OutputStream out = activity.openFileOutput("holybladeUser1", Context.MODE_PRIVATE);
		changed.store(out, null);
		out.close();
		assertEquals("", Utils.recordIsOk(activity));
	}
}
