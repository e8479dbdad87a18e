/*
 * Shows a single-choice list of strings from the intent and returns the tapped one to the caller.
 * Subclasses change only the title string name, the extra that holds the list, and what goes into
 * the result, through getTitleName, getListName and putResult. onItemClick always adds the index
 * and finishes with RESULT_OK.
 */
package com.fenletro.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenletro.cloud.base.McldActivity;
import com.fenletro.util.MResource;

import java.util.ArrayList;

/**
 * One choice out of the intent's list ("changeList"), the one at "index" checked. A tap returns
 * RESULT_OK with the choice ("checkMode") and its "index".
 */
public class McldActivitySettingChange extends McldActivity implements AdapterView.OnItemClickListener {
	protected ArrayList<String> mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_setting_list"));
		setActivityTitle(MResource.getStringValueByName(this, getTitleName()));
		setActivityBackEvent();
		mList = getIntent().getStringArrayListExtra(getListName());
		// A missing extra shows an empty list instead of failing.
		if (mList == null) {
			mList = new ArrayList<String>();
		}
		ListView listView = (ListView) findViewById(MResource.getViewIdByName(this, "setting_list"));
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, mList));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int index = getIntent().getIntExtra("index", -1);
		// An index outside the list, including the default -1, leaves nothing checked.
		if (index >= 0 && index < mList.size()) {
			listView.setItemChecked(index, true);
		}
		listView.setOnItemClickListener(this);
	}

	protected String getTitleName() {
		return "mcs_choose_one";
	}

	protected String getListName() {
		return "changeList";
	}

	/**
	 * Hook for subclasses; onItemClick adds "index" after this runs.
	 */
	protected void putResult(Intent data, int position) {
		data.putExtra("checkMode", mList.get(position));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		putResult(data, position);
		data.putExtra("index", position);
		setResult(RESULT_OK, data);
		finish();
	}
}
