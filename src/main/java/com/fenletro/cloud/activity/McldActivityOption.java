/*
 * Shows the app settings screen and saves each choice as an app-wide parameter through
 * mApp.SetParam. onCreate picks one of two styles from the "mcs_style_vimtag" string resource. It
 * then wires only the rows that style has, and loads the current values from mApp.GetParam. One
 * onClick serves every row and button and tells them apart by view identity. It opens the
 * ringtone, password, email, developer and store screens, shows the buffer-time dialog, and clears
 * the cache after a confirm dialog. OnChanged writes switch changes at once, and onResume
 * refreshes the ringtone label whenever the screen comes back.
 */
package com.fenletro.cloud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.custom.listener.OnConfirmDialogListener;
import com.fenletro.cloud.custom.view.SwitcherButton;
import com.fenletro.cloud.utils.FileUtils;
import com.fenletro.util.MResource;

import java.util.Date;
import java.util.List;

/**
 * Acts as the listener for both plain clicks and switch changes, so every handler must compare the
 * incoming view with the fields to know which control fired.
 */
public class McldActivityOption extends McldActivity implements View.OnClickListener, SwitcherButton.onCheckChangeListener {
	private Button mButtonClearCache;

	private Button mButtonExit;
	private SwitcherButton mSwitcherButtonFullScreen, mSwitcherButtonSound, mSwitcherButtonVibrate, mSwitcherButtonAec;
	private TextView mTextViewRingtone, mTextViewBufferTime;

	private ViewGroup mViewGroupRingtone, mViewGroupButterTime,
			mViewGroupScore;

	private ViewGroup mViewGroupBindEmail, mViewGroupAdminPass, mViewGroupGuestPass;

	private String[] mButtonTimeArray;
	private String language;

	/**
	 * Index into mButtonTimeArray for the current buffer time, derived from the stored
	 * "butter_time" millisecond value divided by 5000.
	 */
	private int mBufferTimeIndex = 0;

	private String mUserName;

	private Boolean mStyleLux = false, mStyleVimtag = false;

	private FileUtils fileUtils;

	/**
	 * Time in milliseconds of the last long press on the version row, and how many presses in a
	 * row came less than 3000 ms apart.
	 */
	long debugTime = 0;
	long debugCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the exact value "true" selects the vimtag style; anything else, including the
		// default "false", keeps the standard style.
		if (MResource.getStringValueByName(this, "mcs_style_vimtag", "false").equals("true"))// 不同风格
			mStyleVimtag = true;

		// A vimtag style that is not logged in uses the standard layout, but mStyleVimtag stays
		// true, so the full-screen and buffer-time rows below are still skipped.
		if (mStyleVimtag) {
			if (!mApp.isLogin)
				setContentView(MResource.getLayoutIdByName(this, "activity_option"));
			else {
				setContentView(MResource.getLayoutIdByName(this, "activity_option_vimtag"));

				// The username is later passed to the bind-email screen under the "SerialNumber"
				// extra.
				mUserName = getIntent().getStringExtra("username");

				mViewGroupBindEmail = (ViewGroup) findViewById(MResource.getViewIdByName(this, "email_viewgroup"));
				mViewGroupBindEmail.setOnClickListener(this);

				mViewGroupAdminPass = (ViewGroup) findViewById(MResource.getViewIdByName(this,
						"user_admin_viewgroup"));
				mViewGroupGuestPass = (ViewGroup) findViewById(MResource.getViewIdByName(this,
						"user_guest_viewgroup"));

				mViewGroupAdminPass.setOnClickListener(this);
				mViewGroupGuestPass.setOnClickListener(this);
			}
		} else
			setContentView(MResource.getLayoutIdByName(this, "activity_option"));

		fileUtils = FileUtils.getInstance(this);

		setActivityTitle(getString(MResource.getStringIdByName(this, "mcs_settings")));
		setActivityBackEvent();

		mButtonClearCache = (Button) findViewById(MResource.getViewIdByName(this, "cache_clear"));
		mButtonClearCache.setOnClickListener(this);

		// The full-screen switch and buffer-time label are looked up only in the standard style
		// and stay null otherwise, so each later use sits behind the same flag.
		if (!mStyleVimtag)// vimtag没有全屏
		{
			mTextViewBufferTime = (TextView) findViewById(MResource.getViewIdByName(this, "butter_time"));

			mSwitcherButtonFullScreen = (SwitcherButton) findViewById(MResource.getViewIdByName(this,
					"switcherButtonFullScreen"));
			mSwitcherButtonFullScreen.setOnCheckChangeListener(this);
			((View) mSwitcherButtonFullScreen.getParent()).setVisibility(View.VISIBLE);

		}
		mTextViewRingtone = (TextView) findViewById(MResource.getViewIdByName(this, "ringtone_choose"));// 铃声名称

		mSwitcherButtonSound = (SwitcherButton) findViewById(MResource.getViewIdByName(this, "switcherButtonSound"));
		mSwitcherButtonVibrate = (SwitcherButton) findViewById(MResource.getViewIdByName(this, "switcherButtonVibrate"));
		mSwitcherButtonSound.setOnCheckChangeListener(this);
		mSwitcherButtonVibrate.setOnCheckChangeListener(this);

		TextView mTextViewVersion = (TextView) findViewById(MResource.getViewIdByName(this, "ipc_verson"));
		mTextViewVersion.setText(mVersionName);

		mButtonTimeArray = getResources().getStringArray(MResource.getArrayIdByName(this, "video_butter_time"));

		if (!mStyleVimtag)// vimtag无视频缓冲
		{
			// Reverses the mapping used by the buffer-time dialog. For example, 3000 ms gives
			// 3000/5000 = 0 and index 0, and 10000 ms gives index 2.
			int mButterTime = (Integer) mApp.GetParam("butter_time");
			mBufferTimeIndex = mButterTime / 5000;

			mTextViewBufferTime.setText(mButtonTimeArray[mBufferTimeIndex]);

			mViewGroupButterTime = (ViewGroup) findViewById(MResource.getViewIdByName(this, "video_viewgroup"));
			mViewGroupButterTime.setOnClickListener(this);
			mViewGroupButterTime.setVisibility(View.VISIBLE);

		}
		mViewGroupScore = (ViewGroup) findViewById(MResource.getViewIdByName(this, "score_viewgroup"));
		mViewGroupScore.setOnClickListener(this);

		mViewGroupRingtone = (ViewGroup) findViewById(MResource.getViewIdByName(this, "notify_ringtone"));
		mViewGroupRingtone.setOnClickListener(this);

		// The rating row is shown only when some installed activity resolves the market URI, so
		// scoreSoftware has a target to start.
		if (hasMarketApp(getPackageName()))
			mViewGroupScore.setVisibility(View.VISIBLE);

		if (!mStyleVimtag)
			mSwitcherButtonFullScreen.setChecked(((Boolean) mApp.GetParam("fullscreen")).booleanValue());
		mSwitcherButtonSound.setChecked(((Boolean) mApp.GetParam("notifycation_sound")).booleanValue());
		mSwitcherButtonVibrate.setChecked(((Boolean) mApp.GetParam("notifycation_vibrate")).booleanValue());

		openDevelopOption();
	}

	private void openDevelopOption() {
		// three long presses within 3 seconds of each other open the developer options
		findViewById(MResource.getViewIdByName(this, "ipc_version_viewgroup"))
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Trace: the first press compares against debugTime 0, so the count resets
						// to 0. Presses at +1 s and +2 s give 1 and then 2 and open the screen. A
						// fourth press within 3 s gives 3 and opens it again, while any gap of
						// 3000 ms or more resets the count to 0.
						long now = new Date().getTime();
						
						if(now - debugTime < 3000){
							debugCount++;
						}else{
							debugCount = 0;
						}
						debugTime = now;
						
						if(debugCount >= 2){
							startActivity(createIntent(McldActivityDevelopOptionPwdValidate.class));
						}
						
						return true;
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every return to this screen, so a ringtone picked in McldActivityRingtone shows
		// at once; concatenating with "" turns the stored value into text.
		mTextViewRingtone.setText(mApp.GetParam("ringtone") + "");
	}

	@Override
	public void onClick(View v) {
		// The buffer-time and ringtone rows form one chain, and the cache, score, exit and account
		// rows form a separate chain below it.
		if (v == mViewGroupButterTime) {
			new AlertDialog.Builder(this).setTitle(MResource.getStringIdByName(this, "mcs_buffer_time"))
					.setSingleChoiceItems(mButtonTimeArray, mBufferTimeIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mTextViewBufferTime.setText(mButtonTimeArray[which]);
							mBufferTimeIndex = which;
							// Choice 0 is stored as 3000 ms and any other choice as which*5000;
							// for example, choice 2 stores 10000. Dividing by 5000 in onCreate
							// maps both back to the same index.
							mApp.SetParam("butter_time", which == 0 ? (3 * 1000) : (which * 5000));
							dialog.dismiss();
						}
					}).create().show();
		} else if (v == mViewGroupRingtone) {
			startActivity(new Intent(this, McldActivityRingtone.class));
		}
		if (v == mButtonClearCache) {

			// The vimtag prompt only mentions clearing the cache, while the standard prompt also
			// warns about signing out.
			if (mStyleVimtag) {
				createConfirmDialog(0, getString(MResource.getStringIdByName(this, "mcs_clear_cache_hint")),
						new OnConfirmDialogListener() {
							@Override
							public void positive(int action_id) {
								// 删除和用户相关的文件
								fileUtils.deleteFile(mApp.CACHE_PATH);
								fileUtils.deleteFile(mApp.DEVICE_PATH);
								fileUtils.deleteFile(mApp.LOCAL_VIDEO);
								fileUtils.deleteFile(mApp.LOCAL_VIDEO_INFO);
								fileUtils.deleteFile(mApp.LOCAL_BOX_VIDEO);
								fileUtils.deleteFile(mApp.LOCAL_BOX_VIDEO_INFO);

								fileUtils.deleteFile("Crash");

								// 清除SharedPreference
								SharedPreferences sp = getSharedPreferences("mcld_sharedPrefs", MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.clear();
								editor.commit();

								showToast(true,
										getString(MResource.getStringIdByName(McldActivityOption.this,
												"mcs_successfully_cleared_cache")));

								if (!mStyleVimtag) {
									startActivity(new Intent(McldActivityOption.this, McldActivitySignIn.class)
											.putExtra("clear", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
									finish();
								}
							}

							@Override
							public void negative(int action_id) {

							}
						});
			} else {
				// This branch deletes the cache, device and local video paths plus "Crash", but
				// not the box video paths that the vimtag branch also removes.
				createConfirmDialog(0, getString(MResource.getStringIdByName(this,
						"mcs_clear_cache_signout_hint")), new OnConfirmDialogListener() {
					@Override
					public void positive(int action_id) {
						// 删除和用户相关的文件
						fileUtils.deleteFile(mApp.CACHE_PATH);
						fileUtils.deleteFile(mApp.DEVICE_PATH);
						fileUtils.deleteFile(mApp.LOCAL_VIDEO);
						fileUtils.deleteFile(mApp.LOCAL_VIDEO_INFO);

						fileUtils.deleteFile("Crash");

						// 清除SharedPreference
						SharedPreferences sp = getSharedPreferences("mcld_sharedPrefs", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.clear();
						editor.commit();

						showToast(true,
								getString(MResource.getStringIdByName(McldActivityOption.this,
										"mcs_successfully_cleared_cache")));

						if (!mStyleVimtag) {
							// FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing
							// sign-in instance, "clear" is passed as true, and finish closes this
							// screen.
							startActivity(new Intent(McldActivityOption.this, McldActivitySignIn.class)
									.putExtra("clear", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							finish();
						}
					}

					@Override
					public void negative(int action_id) {

					}
				});
			}
		}
		else if (v == mViewGroupScore) {

			scoreSoftware(getPackageName());
		} else if (v == mButtonExit) {
			// Hands exit=true back to the caller as an OK result and sets the "manual" parameter
			// before closing.
			Intent mIntent = new Intent();
			mIntent.putExtra("exit", true);
			setResult(RESULT_OK, mIntent);
			mApp.SetParam("manual", true);
			finish();
		} else if (v == mViewGroupGuestPass) {
			startActivity(createIntent(McldActivityGuestPwd.class).putExtra("TYPE", 0));
		} else if (v == mViewGroupAdminPass) {
			startActivity(createIntent(McldActivityModiyUserPwd.class));
		} else if (v == mViewGroupBindEmail) {
			startActivity(createIntent(McldActivityBindEmail.class).putExtra("SerialNumber", mUserName));
		}
	}

	private void scoreSoftware(String packageName) {

		// Opens the store details page for the given package in a new task; callers reach it only
		// after hasMarketApp returned true.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri marketUri = Uri.parse("market://details?id=" + packageName);
		intent.setData(marketUri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

	}

	private boolean hasMarketApp(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse("market://details?id=" + packageName);
		intent.setData(data);

		// With MATCH_DEFAULT_ONLY, only activities that accept a default-category view intent
		// count, so an empty list hides the rating row.
		final List<ResolveInfo> marketList = getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (marketList.size() == 0)
			return false;

		return true;

	}

	@Override
	public void OnChanged(SwitcherButton switcherButton, boolean isChecked) {
		// Each switch change is saved straight away under its own parameter key; the full-screen
		// switch exists only in the standard style.
		if (switcherButton == mSwitcherButtonFullScreen)
			mApp.SetParam("fullscreen", isChecked);
		else if (switcherButton == mSwitcherButtonSound)
			mApp.SetParam("notifycation_sound", isChecked);
		else if (switcherButton == mSwitcherButtonVibrate)
			mApp.SetParam("notifycation_vibrate", isChecked);
	}

}
