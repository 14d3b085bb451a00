/*
 * Checks that removing a record lowers the record count and used size by that record alone, and
 * that the change is stored. TVSDKClient.rmsActivity is set before any adapter is made.
 */
package com.tordedex.tv.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DangbeiRmsAdapterTest {

	@Test
	public void removeDropsTheRemovedRecordsSizeOnly() {
		TVSDKClient.rmsActivity = Robolectric.buildActivity(Activity.class).get();
		DangbeiRmsAdapter orders = new DangbeiRmsAdapter("orders");
		orders.put("k", "a", 1);
		orders.put("k", "bb", 2);
		orders.put("k", "cccc", 3);
		orders.remove(1);
		assertEquals(2, orders.getNumRecords());
		assertEquals("bb", orders.getString("k", 1));
		assertEquals((3 + 4) + (3 + 6), orders.getUsedSize());
		orders.remove(2);
		// A new adapter on the same name reads what the first one stored, so the second removal
		// shows there too.
		assertEquals(3 + 4, new DangbeiRmsAdapter("orders").getUsedSize());
	}
}
