/*
 * Robolectric tests of GenericAdapter and JSONAdapter through minimal subclasses that record what
 * LoadItemView receives. They cover row inflation and removal, the maxSize trimming rule,
 * case-insensitive filtering, and the JSON adapter's add, insert, remove and filter paths.
 * Filtering finishes asynchronously, so a helper pumps the main looper until the filter reports
 * completion before anything is asserted.
 */
package adapters;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;

import general.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import tracking.solutions.ptlib.R;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	static class Rows extends GenericAdapter {
		/**
		 * These fields keep the arguments of the last LoadItemView call, so a test can check what
		 * getView passed down.
		 */
		View loadedView; Object loadedItem; int loadedPosition = -1;
		/**
		 * The tests rely on this layout inflating to an ImageView.
		 */
		Rows(List<Object> objects, int maxSize) { super(Registry.GetInstance(), R.layout.activity_splash, objects, maxSize); }
		@Override protected void LoadItemView(View convertView, Object item, int position) {
			loadedView = convertView; loadedItem = item; loadedPosition = position;
		}
	}

	static class JsonRows extends JSONAdapter {
		Object loadedItem;
		JsonRows(JSONArray objects) { super(Registry.GetInstance(), R.layout.activity_splash, objects); }
		/**
		 * Case-sensitive substring test on the n field; an item without n gives an empty string,
		 * which matches only an empty constraint.
		 */
		@Override protected boolean ContainsString(JSONObject item, CharSequence constraint) {
			return item.optString("n").contains(constraint);
		}
		@Override protected void LoadItemView(View convertView, JSONObject item, int position) { loadedItem = item; }
		/**
		 * The item is stored as the row's tag, so a test can check which item filled the drop-down
		 * row.
		 */
		@Override protected void LoadDropDownView(View convertView, JSONObject item) { convertView.setTag(item); }
	}

	private static void filter(Filter filter, String text) {
		AtomicBoolean done = new AtomicBoolean();
		// The listener runs on the main looper once filtering ends; the loop allows up to 3000
		// tries of 10 ms, about 30 seconds, and the assert fails if the listener never runs.
		filter.filter(text, count -> done.set(true));
		for (int i = 0; i < 3000 && !done.get(); i++) {
			ShadowLooper.idleMainLooper();
			if (!done.get()) try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		assertTrue(done.get());
	}

	private static List<Object> shown(GenericAdapter adapter) {
		List<Object> list = new ArrayList<>();
		// Reads through getCount and getItem, which give the filtered items, unlike getAllItems.
		for (int i = 0; i < adapter.getCount(); i++) list.add(adapter.getItem(i));
		return list;
	}

	private static JSONArray json(String... names) throws Exception {
		JSONArray array = new JSONArray();
		for (String n : names) array.put(new JSONObject().put("n", n));
		return array;
	}

	@Test
	public void J24_GenericAdapterInflatesRowsAndRemovesOneItem() throws Exception {
		Rows adapter = new Rows(new ArrayList<Object>(Arrays.asList("a", "b", "c")), 0);
		View row = adapter.getView(1, null, null);
		assertTrue(row instanceof ImageView);
		assertSame(row, adapter.loadedView);
		assertEquals("b", adapter.loadedItem);
		assertEquals(1, adapter.loadedPosition);

		adapter.RemoveData(0);
		assertEquals(Arrays.asList("b", "c"), shown(adapter));
		// getAllItems equals the shown list here because no filter is active.
		assertEquals(Arrays.asList("b", "c"), adapter.getAllItems());

		// JSONAdapter's drop-down rows come from the item layout, filled by LoadDropDownView.
		JSONArray items = json("x", "y");
		View dropDown = new JsonRows(items).getDropDownView(1, null, null);
		assertTrue(dropDown instanceof ImageView);
		// The tag is the same object as items.opt(1), so the adapter hands over the array's own
		// element rather than a copy.
		assertSame(items.opt(1), dropDown.getTag());
	}

	@Test
	public void genericMaxSizeTrimsOldestOnAddAndLastOnInsert() {
		Rows adapter = new Rows(new ArrayList<Object>(), 3);
		adapter.SetData(new ArrayList<Object>(Arrays.asList(1, 2, 3, 4, 5)));
		// With maxSize 3, only the last three of the five remain: 1 and 2 are dropped.
		assertEquals(Arrays.asList(3, 4, 5), shown(adapter));
		adapter.AddData(6);
		adapter.AddData(7);
		// Each add drops the oldest item: 3,4,5 plus 6 gives 4,5,6, and plus 7 gives 5,6,7.
		assertEquals(Arrays.asList(5, 6, 7), shown(adapter));
		adapter.InsertData(0);
		// An insert at the front drops the last item instead: 0,5,6,7 becomes 0,5,6.
		assertEquals(Arrays.asList(0, 5, 6), shown(adapter));
		adapter.RemoveData(1);
		assertEquals(Arrays.asList(0, 6), shown(adapter));
		assertEquals(Arrays.asList(0, 6), adapter.getAllItems());
	}

	@Test
	public void genericFilterMatchesTextIgnoringCase() {
		Rows adapter = new Rows(new ArrayList<Object>(Arrays.asList("Apple", "banana", "Cherry")), 0);
		// The filter ignores case, so AN matches banana; Apple and Cherry do not contain it.
		filter(adapter.getFilter(), "AN");
		assertEquals(Arrays.asList("banana"), shown(adapter));
		filter(adapter.getFilter(), "");
		assertEquals(Arrays.asList("Apple", "banana", "Cherry"), shown(adapter));
	}

	@Test
	public void jsonAdapterAddInsertRemoveAndFilter() throws Exception {
		JsonRows adapter = new JsonRows(json("c"));
		adapter.InsertData(new JSONArray());
		adapter.AddData(json("d"));
		// Inserting the empty array leaves c alone, so after d is added the count is 2.
		assertEquals(2, adapter.getCount());
		adapter.InsertData(json("a", "b"));
		adapter.AddData(new JSONObject().put("n", "e"));
		assertEquals("[{\"n\":\"a\"},{\"n\":\"b\"},{\"n\":\"c\"},{\"n\":\"d\"},{\"n\":\"e\"}]", adapter.getAllItems().toString());
		assertEquals(5, adapter.getCount());
		assertTrue(adapter.getView(2, null, null) instanceof ImageView);
		assertEquals("c", ((JSONObject) adapter.loadedItem).getString("n"));
		// An index past the end gives null rather than an exception.
		assertNull(adapter.getItem(9));

		// Removes b from a,b,c,d,e; the idle lets any posted change notice run before filtering
		// starts.
		adapter.RemoveData(1);
		ShadowLooper.idleMainLooper();
		filter(adapter.getFilter(), "d");
		// Of a,c,d,e only d contains d.
		assertEquals(1, adapter.getCount());
		filter(adapter.getFilter(), "");
		// Clearing the filter shows all four remaining items; the removal of b persists.
		assertEquals("[{\"n\":\"a\"},{\"n\":\"c\"},{\"n\":\"d\"},{\"n\":\"e\"}]", adapter.getAllItems().toString());
		assertEquals(4, adapter.getCount());

		// AddData of an array after SetData or InsertData, with both fields on one array, adds each entry once.
		adapter.SetData(json("p"));
		adapter.AddData(json("q"));
		adapter.InsertData(json("o"));
		adapter.AddData(json("r"));
		// Trace: SetData gives p, AddData q gives p,q, InsertData o gives o,p,q, and AddData r
		// gives o,p,q,r, with no entry repeated.
		assertEquals("[{\"n\":\"o\"},{\"n\":\"p\"},{\"n\":\"q\"},{\"n\":\"r\"}]", adapter.getAllItems().toString());
		assertEquals(4, adapter.getCount());
	}
}
