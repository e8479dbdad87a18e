/*
 * Shows the whole LogUtils.LOG_FILE from the app's files folder as text, or mcs_log_empty when the
 * file is missing or empty. The clear button deletes the file and reruns showLog, which then finds
 * no file and shows the empty text.
 */
package com.fenletro.cloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenletro.cloud.LogUtils;
import com.fenletro.cloud.base.McldActivity;
import com.fenletro.util.MResource;

import java.io.File;
import java.util.Scanner;

/**
 * The log of the messages sent and their replies (LogUtils), which can be cleared.
 */
public class McldActivityTroubleShooting extends McldActivity {
	private TextView mLog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_text_page"));
		setActivityTitle(MResource.getStringValueByName(this, "mcs_trouble_shooting"));
		setActivityBackEvent();
		mLog = (TextView) findViewById(MResource.getViewIdByName(this, "text_content"));
		View clear = findViewById(MResource.getViewIdByName(this, "button_clear"));
		clear.setVisibility(View.VISIBLE);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new File(getFilesDir(), LogUtils.LOG_FILE).delete();
				showLog();
			}
		});
		showLog();
	}

	private void showLog() {
		String log = "";
		try {
			Scanner scanner = new Scanner(new File(getFilesDir(), LogUtils.LOG_FILE), "UTF-8");
			// With the \\A delimiter, one token is the whole file. An empty file has no token,
			// hence the hasNext check.
			log = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
			scanner.close();
		} catch (Exception e) {
			// no log yet
		}
		// An empty log and a missing or unreadable file both show the empty text.
		mLog.setText(log.length() > 0 ? log : MResource.getStringValueByName(this, "mcs_log_empty"));
	}
}
