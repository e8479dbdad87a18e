/*
 * Reads the feedback text and, if it is not blank after trimming, sends it as the text field of
 * one ticket_add message through send. successText names the string mcs_feedback_sent.
 */
package com.fenletro.cloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenletro.util.MResource;

/**
 * Sends the user's feedback as one message (ticket_add) with its text.
 */
public class McldActivityUserFeedback extends McldActivityForm {
	private EditText mText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set here rather than through setForm, and the send button calls onSubmit
		// directly.
		setContentView(MResource.getLayoutIdByName(this, "activity_feedback"));
		setActivityTitle(MResource.getStringValueByName(this, "mcs_feedback"));
		setActivityBackEvent();
		mText = (EditText) findViewById(MResource.getViewIdByName(this, "edit_feedback"));
		findViewById(MResource.getViewIdByName(this, "button_send")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
	}

	@Override
	protected void onSubmit() {
		String text = mText.getText().toString().trim();
		// Blank or whitespace-only text stops with a toast, and nothing is sent.
		if (text.length() == 0) {
			showToast(MResource.getStringValueByName(this, "mcs_feedback_empty"));
			return;
		}
		send("ticket_add", "text", text);
	}

	@Override
	protected String successText() {
		return "mcs_feedback_sent";
	}
}
