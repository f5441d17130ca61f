/*
 * Backs an Android list or drop-down with rows taken from a JSONArray of JSONObjects, keeping a
 * master array (items) and a visible array (filtered). While filtered is null, reads fall back to
 * items. SetData and InsertData point both fields at one array, while a filter run gives filtered
 * its own array. The filter asks ContainsString about each row, which matches nothing unless a
 * subclass overrides it. Subclasses fill row views through LoadItemView and LoadDropDownView.
 */
package adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;

import exceptions.ExceptionManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONAdapter extends BaseAdapter {
	private Context context;
	private int listViewItem;
	private int dropDownView;

	private JSONArray items;
	private JSONArray filtered;
	private Filter filter;
	public TextWatcher filterTextWatcher;

	public JSONAdapter(Context context, int listViewItem, JSONArray objects) {
		this.context = context;
		this.listViewItem = listViewItem;
		this.dropDownView = listViewItem;
		// items is still null here, so filtered starts null and getCount, getItem and getView read
		// items until a filter result is published.
		this.filtered = this.items;
		this.items = objects;
		this.filter = new CustomFilter();

		filterTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				JSONAdapter.this.getFilter().filter(s);
			}
		};
	}

	public int getCount() {
		if (filtered != null) {
			return filtered.length();
		}
		return items.length();
	}

	public void SetData(JSONArray data) {
		// Both fields share one array, so a single put afterwards reaches both views.
		filtered = data;
		items = data;
		notifyDataSetChanged();
	}

	public void AddData(JSONArray data) throws JSONException {
		if (items == null) {
			items = new JSONArray();
		}

		for (int i = 0; i < data.length(); i++) {
			// While filtered is null or the same array as items, reads use items already.
			if (filtered != null && filtered != items)
				filtered.put(data.get(i));
			items.put(data.get(i));
		}
		notifyDataSetChanged();
	}

	public void InsertData(JSONArray data) throws JSONException {
		if (items == null) {
			items = new JSONArray();
		}

		if (data.length() > 0) {
			if (items.length() > 0) {
				// Merges by text: the brackets are cut from each array's JSON and the bodies
				// joined, so [{"a":1}] inserted before [{"b":2}] parses to [{"a":1},{"b":2}]. Both
				// fields then point at the new array, which drops any active filter result.
				String data_str = data.toString();
				String items_str = items.toString();
				data_str = data_str.substring(1, data_str.length() - 1);
				items_str = items_str.substring(1, items_str.length() - 1);

				String str = "[" + data_str + "," + items_str + "]";
				JSONArray new_arry = new JSONArray(str);
				filtered = new_arry;
				items = new_arry;
			} else {
				filtered = data;
				items = data;
			}
		}
		notifyDataSetChanged();
	}


	/**
	 * When filtered and items are the same array, one put adds the row to both.
	 */
	public void AddData(JSONObject data) {
		if (filtered != items)
			filtered.put(data);
		items.put(data);
		notifyDataSetChanged();
	}

	public void RemoveData(int index) {
		try {
			// The row is found by its visible position, then dropped from items by reference
			// identity, so an equal but distinct object stays.
			JSONObject obj = getItem(index);
			if (items != null) {
				JSONArray new_items = new JSONArray();
				for (int i = 0; i < items.length(); i++) {
					if (items.getJSONObject(i) != obj) {
						new_items.put(items.get(i));
					}
				}
				items = new_items;
				// Rebuilding items leaves filtered stale, so the filter is rerun with an empty
				// constraint; rows then stay visible only where ContainsString accepts the empty
				// string.
				getFilter().filter("");
			}
		} catch (Exception e) {}
	}

	public JSONArray getAllItems() {
		return items;
	}

	/**
	 * Returns null instead of throwing when the position is out of range or the entry is not a
	 * JSONObject.
	 */
	public JSONObject getItem(int position) {
		try {
			if (filtered == null) {
				return items.getJSONObject(position);
			}

			return filtered.getJSONObject(position);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The default matches nothing, so a subclass must override this for filtering to show any row.
	 */
	protected boolean ContainsString(JSONObject item,
			CharSequence constraint) {

		return false;
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

	protected void LoadItemView(View convertView, JSONObject item, int position) {
	}

	protected void LoadDropDownView(View convertView, JSONObject item) {
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			// A new view is inflated on each call; if inflation fails, the passed convertView is
			// returned.
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(listViewItem, null);
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(),
					"getView");
			return convertView;
		}

		try {
			JSONObject item = null;
			if (filtered == null) {
				item = items.getJSONObject(position);
			} else {
				item = filtered.getJSONObject(position);
			}

			if (item != null) {
				LoadItemView(convertView, item, position);
			}
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),
					"getView");
		}
		return convertView;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		try {
			if (convertView == null) {
				convertView = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(this.dropDownView, null);
			}

			JSONObject item = getItem(position);
			if (item != null) {
				LoadDropDownView(convertView, item);
			}
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),
					"getView");
		}
		return convertView;
	}

	public Filter getFilter() {
		if (filter == null) {
			filter = new CustomFilter();
		}
		return filter;
	}

	private class CustomFilter extends Filter {

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// On the UI thread the result array replaces filtered; notifyDataSetInvalidated
			// follows the change notification.
			filtered = (JSONArray) results.values;
			notifyDataSetChanged();
			notifyDataSetInvalidated();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Lowercased with the default locale, so ContainsString receives a lowercase
			// constraint and should compare it against lowercased row text.
			constraint = constraint.toString().toLowerCase(Locale.getDefault());
			FilterResults result = new FilterResults();
			if (constraint != null) {
				// Local list to add items that contain the constraint string
				JSONArray FilteredArray = new JSONArray();
				JSONArray allItems;

				// lock the object
				synchronized (this) {
					allItems = items;
				}

				int l = allItems.length();
				for (int i = 0; i < l; i++) {
					// A row that is not a JSONObject is skipped instead of ending the filter run.
					try {
						JSONObject item = allItems.getJSONObject(i);
						if (ContainsString(item, constraint)) {
							FilteredArray.put(item);
						}
					} catch (JSONException e) {
					}
				}

				// Set and return
				result.count = FilteredArray.length();
				result.values = FilteredArray;
			} else {
				// add all objects
				synchronized (this) {
					result.values = items;
					result.count = items.length();
				}
			}

			return result;
		}
	}
}
