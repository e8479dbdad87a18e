/*
 * Offers one radio button per raw sound msg1, msg2, ..., stores the picked number as the ringtone
 * param and plays that sound once. Each pick releases the previous MediaPlayer before creating a
 * new one, and onDestroy releases the last one.
 */
package com.fenletro.cloud.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenletro.cloud.base.McldActivity;
import com.fenletro.util.MResource;

/**
 * Picks the alarm ringtone: the "ringtone" param n names the raw sound "msg" + n. The sound picked
 * is played once.
 */
public class McldActivityRingtone extends McldActivity implements RadioGroup.OnCheckedChangeListener {
	private MediaPlayer mPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_ringtone"));
		String name = getString(MResource.getStringIdByName(this, "mcs_ringtone"));
		setActivityTitle(name);
		setActivityBackEvent();

		RadioGroup group = (RadioGroup) findViewById(MResource.getViewIdByName(this, "ringtone_group"));
		// Buttons are added until msgN has no raw id (0): with msg1 to msg3 present, there are
		// buttons with ids 1 to 3.
		for (int i = 1; MResource.getRawIdByName(this, "msg" + i) != 0; i++) {
			RadioButton button = new RadioButton(this);
			button.setId(i);
			button.setText(name + " " + i);
			group.addView(button);
		}
		// A button's id equals its sound number. The listener is set after this check, so opening
		// the screen plays nothing.
		group.check((Integer) mApp.GetParam("ringtone"));
		group.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		mApp.SetParam("ringtone", checkedId);
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = MediaPlayer.create(this, MResource.getRawIdByName(this, "msg" + checkedId));
		if (mPlayer != null) {
			mPlayer.start();
		}
	}

	@Override
	public void onDestroy() {
		if (mPlayer != null) {
			mPlayer.release();
		}
		super.onDestroy();
	}
}
