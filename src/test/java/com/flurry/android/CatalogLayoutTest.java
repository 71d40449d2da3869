/*
 * Checks CatalogLayout under Robolectric against the stub Flurry classes; JUnit builds a fresh
 * activity and layout for each test method, so every test starts from the four-child layout.
 */
package com.flurry.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogLayoutTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final CatalogActivity activity = new CatalogActivity();
	private final CatalogLayout layout = new CatalogLayout(activity, context);

	@Test
	public void laysOutTheHeaderThenItemsThatReportToTheActivity() {
		assertEquals(4, layout.getChildCount());
		assertEquals(10002, layout.getChildAt(0).getId());
		for (int i = 0; i < 4; i++) {
			// shadowOf reads back the click listener set on each child, so the header and every
			// item must send clicks to the activity.
			assertSame(activity, shadowOf(layout.getChildAt(i)).getOnClickListener());
		}
		for (Object item : layout.getItems()) {
			// The stub item view z keeps its events in a plain list, so this count is exactly what
			// CatalogLayout logged.
			List events = ((z) item).a().events;
			assertEquals(1, events.size());
			assertEquals(3, ((f) events.get(0)).type);
		}
	}

	@Test
	public void toggleItemsHidesAndBringsBackTheItems() {
		layout.toggleItems();
		assertEquals(1, layout.getChildCount());
		layout.toggleItems();
		assertEquals(4, layout.getChildCount());
		// After one hide and one show, the item at index 1 holds two events, one more than after
		// construction.
		assertEquals(2, ((z) layout.getChildAt(1)).a().events.size());
	}

	@Test
	public void setItemsReplacesTheItems() {
		z item = new z(context);
		layout.setItems(Arrays.asList(item));
		// One new item plus the kept header gives two children.
		assertEquals(2, layout.getChildCount());
		assertSame(item, layout.getChildAt(1));
	}
}
