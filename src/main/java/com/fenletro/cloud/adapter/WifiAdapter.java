/*
 * Adapts a list of McldWifiInfo rows for a ListView, showing key and value, with an arrow on type
 * 4 rows. When built with a map, type 2 and 5 rows swap the value TextView for an EditText whose
 * text is mirrored into the map under the row position. refreshList copies the list and reseeds
 * the map, so the caller reads edited values from the map, not the list.
 */
package com.fenletro.cloud.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletro.cloud.bean.McldWifiInfo;
import com.fenletro.util.MResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of the network screen: a label and its value (TextView "value"), an arrow on the rows that
 * open a picker (type 4). With a map, the editable rows (types 2 and 5) show their value in an
 * EditText and map[row position] follows its text.
 */
public class WifiAdapter extends BaseAdapter {
	private Context mContext;
	private List<McldWifiInfo> mList;
	/**
	 * Null for a read-only adapter; otherwise the caller's own map object, so edits show up in it.
	 */
	private HashMap<Integer, String> mMap;

	public WifiAdapter(Context context, List<McldWifiInfo> list) {
		this(context, list, null);
	}

	public WifiAdapter(Context context, List<McldWifiInfo> list, HashMap<Integer, String> map) {
		mContext = context;
		mMap = map;
		refreshList(list);
	}

	/**
	 * Shows the rows of list as it is now; the map starts from the editable rows' values.
	 */
	public void refreshList(List<McldWifiInfo> list) {
		// A copy, so later changes to the caller's list appear only after another refreshList.
		mList = new ArrayList<McldWifiInfo>(list);
		if (mMap != null) {
			// Clearing first drops the entries of rows that were editable before, leaving only the
			// current editable rows, keyed by position.
			mMap.clear();
			for (int i = 0; i < mList.size(); i++) {
				if (isEditable(mList.get(i))) {
					mMap.put(i, mList.get(i).getValue());
				}
			}
		}
		notifyDataSetChanged();
	}

	private boolean isEditable(McldWifiInfo info) {
		// With no map, no row is editable and every row shows plain text.
		return mMap != null && (info.getType() == 2 || info.getType() == 5);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row each time, so that no text watcher is left on a reused row.
		McldWifiInfo info = mList.get(position);
		View row = LayoutInflater.from(mContext).inflate(MResource.getLayoutIdByName(mContext, "wifi_info_item"), parent, false);
		((TextView) row.findViewById(MResource.getViewIdByName(mContext, "wifi_key"))).setText(info.getKey());
		TextView value = (TextView) row.findViewById(MResource.getViewIdByName(mContext, "value"));
		value.setText(info.getValue());
		row.findViewById(MResource.getViewIdByName(mContext, "wifi_arrow")).setVisibility(info.getType() == 4 ? View.VISIBLE : View.GONE);
		if (isEditable(info)) {
			EditText edit = (EditText) row.findViewById(MResource.getViewIdByName(mContext, "wifi_edit"));
			value.setVisibility(View.GONE);
			edit.setVisibility(View.VISIBLE);
			if (info.getType() == 2) {
				// Type 2 rows hide their text as a password; type 5 rows keep the default input
				// type.
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			// Filled from the map rather than the list, so text typed earlier survives the row
			// being rebuilt while scrolling.
			edit.setText(mMap.get(position));
			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					mMap.put(position, s.toString());
				}
			});
		}
		return row;
	}
}
