/*
 * Backs an Android list or drop-down with an in-memory list of objects. It keeps a master list
 * (items) and a visible list (filtered), and rows are read from filtered. The data methods change
 * both lists together; when MaxSize is positive they trim items to that size and replace filtered
 * with a copy of it. Typing into a field that has filterTextWatcher attached runs CustomFilter,
 * which matches items on a background thread and swaps its result into filtered. Subclasses fill
 * each row through LoadItemView and LoadDropDownView.
 */
package adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import exceptions.ExceptionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class GenericAdapter extends ArrayAdapter<Object> {
	private Context context;
	private int listViewItem;
	private int dropDownView;
	/**
	 * Zero or less means no size limit; a positive value caps the list in SetData, AddData and
	 * InsertData.
	 */
	public int MaxSize = 0;

	private List<Object> items;
	private List<Object> filtered;
	private Filter filter;
	public TextWatcher filterTextWatcher;

	public GenericAdapter(Context context, int listViewItem,
			List<Object> objects, int MaxSize) {
		super(context, listViewItem, objects);

		this.context = context;
		this.listViewItem = listViewItem;
		this.dropDownView = listViewItem;
		this.MaxSize = MaxSize;

		// filtered is the caller's list itself while items is a separate copy, so later edits to
		// one list do not show in the other.
		this.filtered = objects;
		this.items = new ArrayList<Object>(objects);
		this.filter = new CustomFilter();

		// Attach this watcher to a text field so each edit re-filters the rows by the field's
		// text.
		filterTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				GenericAdapter.this.getFilter().filter(s);
			}
		};
	}

	public int getCount()  {
		if (filtered != null) {
			return filtered.size();
		}
		return items.size();
	}
	
	public void SetData(Collection<?> data) {
		
		// The caller's collection is trimmed in place and loses its first elements; with MaxSize
		// 2, [a,b,c] becomes [b,c] before both lists are refilled.
		if (MaxSize > 0)
		{
			// drop the oldest entries until the size limit is met
			while (data.size() > MaxSize) {
				data.remove(data.iterator().next());
			}			
		}
		filtered.clear();
		filtered.addAll(data);
		items.clear();
		items.addAll(data);
		notifyDataSetChanged();
	}

	public void clear() {
		super.clear();
		try {
			if (filtered != null) {
				filtered.clear();
			}
			if (items != null) {
				items.clear();
			}
		} catch (Exception e) {}
	}

	public void AddData(Object data) {
		filtered.add(data);
		items.add(data);
		// Trims only items, dropping from the front. With MaxSize 3, [a,b,c] plus d becomes
		// [b,c,d]. filtered is then reset to a copy of items, which discards any active filter result.
		if (MaxSize > 0 && items.size() > MaxSize) {
			while (items.size() > MaxSize) {
				items.remove(0);
			}
			filtered = new ArrayList<Object>(items);
		}
		notifyDataSetChanged();
	}

	public void InsertData(Object data) {
		filtered.add(0, data);
		items.add(0, data);
		// Trims from the end instead: with MaxSize 3, [a,b,c] with d inserted becomes [d,a,b], and
		// filtered is then reset to a copy of items.
		if (MaxSize > 0 && items.size() > MaxSize) {
			while (items.size() > MaxSize) {
				items.remove(items.size() - 1);
			}
			filtered = new ArrayList<Object>(items);
		}
		notifyDataSetChanged();
	}

	/**
	 * The same index is removed from both lists, so it names the same row only while filtered
	 * holds items in the same order.
	 */
	public void RemoveData(int index) {
		filtered.remove(index);		
		items.remove(index);
		notifyDataSetChanged();
	}

	/**
	 * Returns the live master list, not a copy, so changes made through it reach the adapter
	 * without a notify call.
	 */
	public List<Object> getAllItems() {
		return items;
	}

	public Object getItem(int position) {
		if (filtered == null) {
			return items.get(position);
		}
		return filtered.get(position);
	}

	/**
	 * Case-insensitive substring test on toString, so "Apple" matches "pp". Subclasses may
	 * override it to match on other fields.
	 */
	protected boolean ContainsString(Object item, CharSequence constraint) {
		return item.toString().toLowerCase()
				.contains(constraint.toString().toLowerCase());
	}

	public void setDropDownViewResource(int resource) {
		this.dropDownView = resource;
	}

	protected void LoadItemView(View convertView, Object item, int position) {
	}

	protected void LoadDropDownView(View convertView, Object item) {
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row view is inflated on every call and the recycled convertView is ignored; if
		// inflation fails, the passed convertView is returned unchanged.
		try {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(listViewItem, null);
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(),
					"getView");
			return convertView;
		}

		try {
			Object item = null;
			if (filtered == null) {
				item = items.get(position);
			} else {
				item = filtered.get(position);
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
			// Unlike getView, the drop-down reuses a recycled view and reads filtered directly.
			if (convertView == null) {
				convertView = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(this.dropDownView, null);
			}

			Object item = filtered.get(position);
			if (item != null) {
				LoadDropDownView(convertView, item);
			}
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(),
					"getView");
		}
		return convertView;
	}

	@Override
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
			// Android calls this on the UI thread; filtered becomes the result list, so later
			// AddData and InsertData calls add to it.
			filtered = (ArrayList<Object>) results.values;
			notifyDataSetChanged();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Runs on a worker thread; items is copied into filteredList first so matching works
			// on a snapshot.
			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			final List<Object> list = new ArrayList<Object>();
			ArrayList<Object> filteredList = new ArrayList<Object>();
			for (Object d : items.toArray()) {
				filteredList.add(d);
			}
			// An empty constraint returns every item, so clearing the text field shows the full
			// list again.
			if (constraint != null && constraint.toString().length() > 0) {
				for (int i = 0; i < filteredList.size(); i++) {
					Object o = filteredList.get(i);
					if (ContainsString(o, constraint)) {
						list.add(o);
					}
				}

				result.count = list.size();
				result.values = list;
				return result;
			}

			result.values = filteredList;
			result.count = filteredList.size();
			return result;
		}
	}
}
