package com.fenletro.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenletro.cloud.bean.McldWifiInfo;

import java.util.HashMap;
import java.util.List;

public class WifiAdapter extends BaseAdapter {
	private List<McldWifiInfo> mList;

	public WifiAdapter(Context context, List<McldWifiInfo> list) {
		mList = list;
	}

	public WifiAdapter(Context context, List<McldWifiInfo> list, HashMap<Integer, String> map) {
		mList = list;
	}

	public void refreshList(List<McldWifiInfo> list) {
		mList = list;
		notifyDataSetChanged();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
