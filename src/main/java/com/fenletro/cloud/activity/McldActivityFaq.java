/*
 * Shows a fixed text from the string resources under the FAQ title, in the shared text-page layout
 * with a back action; it keeps no state and sends no requests.
 */
package com.fenletro.cloud.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.fenletro.cloud.base.McldActivity;
import com.fenletro.util.MResource;

/**
 * Common questions and their answers.
 */
public class McldActivityFaq extends McldActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_text_page"));
		setActivityTitle(MResource.getStringValueByName(this, "mcs_faq"));
		setActivityBackEvent();
		((TextView) findViewById(MResource.getViewIdByName(this, "text_content")))
				.setText(MResource.getStringValueByName(this, "mcs_faq_content"));
	}
}
