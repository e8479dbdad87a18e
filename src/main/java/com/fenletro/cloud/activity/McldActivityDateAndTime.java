/*
 * Shows and edits a device's clock, time zone, NTP server address and auto-sync switch. On start
 * it chains three agent requests: device info supplies an hour offset, then the time zone list,
 * then the device time, each reply handler starting the next. The device time is kept unshifted in
 * the year..second fields and in ctx_time_set, and is shifted by the offset only for display; a
 * one-second Runnable advances it while auto sync is on. The pickers edit ctx_time_set through
 * pick, and Apply sends it as a time_set request, whose success fetches device info again to
 * finish.
 */
package com.fenletro.cloud.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.mcld.mcld_ctx_dev_info_get;
import com.fenletro.cloud.bean.mcld.mcld_ctx_time_get;
import com.fenletro.cloud.bean.mcld.mcld_ctx_time_set;
import com.fenletro.cloud.bean.mcld.mcld_ctx_time_zone_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_dev_info_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_time_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_time_set;
import com.fenletro.cloud.bean.mcld.mcld_ret_time_zone_get;
import com.fenletro.cloud.custom.view.ClearEditText;
import com.fenletro.cloud.custom.view.SwitcherButton;
import com.fenletro.cloud.utils.AppUtils;
import com.fenletro.cloud.utils.ErrorUtils;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class McldActivityDateAndTime extends McldActivity implements
		View.OnClickListener, SwitcherButton.onCheckChangeListener {
	private RelativeLayout mRelativeLayoutDate, mRelativeLayoutTime,
			mRelativeLayoutTimezone;
	private SwitcherButton mSwitcherButton;
	private Button mButtonApply;
	private String mSerialNumber;
	private Boolean isLocalDevOperation;
	private static final int TIMEPICKERDIALOG = 1;
	private static final int DATEPICKERDIALOG = 0;
	private TextView mTextViewDate, mTextViewTime, mTextViewTimezone;
	private ClearEditText mEditTextServer;
	private Context mContext;
	private boolean isAutosyn;
	private String[] mLocalTimeZoneArray;
	/**
	 * Device clock as last read or set, month 1..12, not shifted by the offset; the tick Runnable
	 * advances it.
	 */
	private int year, month, day, hour, minute, second;
	/**
	 * Hour offset from dev_info_get, added to the device clock for display and subtracted from
	 * picked values.
	 */
	private int timezone;
	private Calendar mCalendar;
	/**
	 * Set to 1 and back to 0 within one tick, so every tick that has a time_get reply and auto
	 * sync on redraws the clock.
	 */
	int flag = 0;
	/**
	 * Pending set request: the time_get reply fills it with the device values, the pickers and the
	 * zone dialog overwrite fields, and settings sends it.
	 */
	mcld_ctx_time_set ctx_time_set = new mcld_ctx_time_set();
	/**
	 * False until a time_set succeeds; after that, device info replies show the success toast
	 * instead of fetching the zone list and time again.
	 */
	private Boolean isSet = false;
	/**
	 * set time
	 */

	Handler mAgentTimeSetHandler = new AgentHandler() {
		@Override
		public void handleMsg(Message msg) {
			mcld_ret_time_set ret_time_set = (mcld_ret_time_set) msg.obj;
			// A null result means success: the request's values become the local clock so the tick
			// continues from what was set, and device info is fetched again.
			if (ret_time_set.result == null) {
				year = ctx_time_set.year;
				month = ctx_time_set.mon;
				day = ctx_time_set.day;
				hour = ctx_time_set.hour;
				minute = ctx_time_set.min;
				second = ctx_time_set.sec;
				dev_info_get();
				isSet = true;
				
			} else {
				dismissProgressDialog();
				MLog.e("ret_time_set return " + ret_time_set.result);
				showToast(ErrorUtils.getError(McldActivityDateAndTime.this,
						ret_time_set.result));
			}
		}
	};

	private String[] timeZonesArray, timeUtcArray, timeCityArray;
	/**
	 * Index used on all three zone arrays, which are read as parallel; -1 until a match is found
	 * or the user picks a zone.
	 */
	private int mTimeZoneIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this,
				"activity_date_and_time"));
		mContext = this;
		init();
		dev_info_get();// 获取当前时区
		// Starts the tick at once; it redraws nothing until a time_get reply has arrived and auto
		// sync is on.
		mHandle.post(updateTimeRunnable);// 后台更新时间
	}

	private Handler mHandle = new Handler();

	Runnable updateTimeRunnable = new Runnable() {
		public void run() {
			if (isAutosyn) {

				if (ret_time_get != null && flag == 0) {
					flag = 1;
				}
				if (flag == 1) {
					// The device clock is shown shifted by the offset from dev_info_get. second++
					// shows the current second, then advances it for the next tick; the rollover
					// below carries it into minute, hour and day.
					showShifted(shifted(year, month, day, hour, minute, second++));
					flag = 0;
				}
				// day++ does not wrap at month end; the lenient calendar in shifted carries it
				// when shown. Example: 23:59:59 draws, then second reaches 60, giving 00:00:00 of
				// the next day.
				if (second == 60) {
					second = 0;
					minute++;
					if (minute == 60) {
						minute = 0;
						hour++;
						if (hour == 24) {
							hour = 0;
							day++;
						}
					}
				}
			}
			// Reposts itself whether or not auto sync is on; onDestroy removes it.
			mHandle.postDelayed(updateTimeRunnable, 1000);// 每隔1s执行

		}
	};

	private void dev_info_get() {
		// The loading dialog is only shown while isSet is false, so the confirming fetch after a
		// set keeps the progress dialog from settings instead.
		if(!isSet) {
			displayLoadingDialog();
		}
		mcld_ctx_dev_info_get ctx_dev_info_get = new mcld_ctx_dev_info_get();
		ctx_dev_info_get.sn = mSerialNumber;
		ctx_dev_info_get.handler = mAgentDevinfoHandler;
		// Local devices go through FragmentManageActivity's agent, marked local before each call;
		// others go through the app's agent. The same branch repeats in every request method.
		if (isLocalDevOperation) {
			FragmentManageActivity.mAgent.mIsLocalDev = true;
			FragmentManageActivity.mAgent.dev_info_get(ctx_dev_info_get);
		} else {
			mApp.mAgent.dev_info_get(ctx_dev_info_get);
		}
	}

	/**
	 * returns the current date, time and timezone of the device
	 */

	mcld_ret_time_get ret_time_get;
	Handler mAgentTimeGetHandler = new AgentHandler() {
		@Override
		public void handleMsg(Message msg) {
			dismissProgressDialog();
			ret_time_get = (mcld_ret_time_get) msg.obj;
			// A null reply is reported as "err.system".
			if (ret_time_get == null || ret_time_get.result != null) {
				String error = ret_time_get == null ? "err.system" : ret_time_get.result;
				MLog.e("ret_time_get return " + error);
				showToast(ErrorUtils.getError(McldActivityDateAndTime.this, error));
			} else {
				flag = 0;
				showShifted(shifted(ret_time_get.year, ret_time_get.mon, ret_time_get.day, ret_time_get.hour,
						ret_time_get.min, ret_time_get.sec));
				year = ret_time_get.year;
				month = ret_time_get.mon;
				day = ret_time_get.day;
				hour = ret_time_get.hour;
				minute = ret_time_get.min;
				second = ret_time_get.sec;

				// Copying the device values into the request lets Apply send the unchanged clock
				// when nothing was picked.
				ctx_time_set.year = ret_time_get.year;
				ctx_time_set.mon = ret_time_get.mon;
				ctx_time_set.day = ret_time_get.day;
				ctx_time_set.hour = ret_time_get.hour;
				ctx_time_set.min = ret_time_get.min;
				ctx_time_set.sec = ret_time_get.sec;
				ctx_time_set.ntp_addr = ret_time_get.ntp_addr;
				ctx_time_set.timezone = ret_time_get.timezone;
				MLog.e("timezone","hour is"+ctx_time_set.hour);
				MLog.e("timezone","minute is"+ctx_time_set.min);
				MLog.e("timezone","second is"+ctx_time_set.sec);
				MLog.e("timezone","timezone is"+ret_time_get.timezone);
				// The zone string is looked up among city names, then UTC labels, then display
				// names; the first non-negative index wins.
				if (timeCityArray != null) {
					mTimeZoneIndex = getIndex(ret_time_get.timezone,
							timeCityArray);
				}

				if (mTimeZoneIndex < 0) {
					if (timeUtcArray != null) {
						mTimeZoneIndex = getIndex(ret_time_get.timezone,
								timeUtcArray);
					}
				}

				if (mTimeZoneIndex < 0) {
					if (timeZonesArray != null) {
						mTimeZoneIndex = getIndex(ret_time_get.timezone,
								timeZonesArray);
					}
				}

				// Shows the raw zone string when no list matched or the index lies beyond the
				// display names.
				if (timeZonesArray != null && timeZonesArray.length > mTimeZoneIndex && mTimeZoneIndex >= 0) {
					mTextViewTimezone.setText(timeZonesArray[mTimeZoneIndex]);
				} else {
					mTextViewTimezone.setText(ret_time_get.timezone);
				}
				mEditTextServer.setText(ret_time_get.ntp_addr);

				// Only auto_sync 1 turns the switch on; the date and time rows are locked to
				// match.
				isAutosyn = ret_time_get.auto_sync == 1 ? true : false;
				mSwitcherButton.setChecked(isAutosyn);
				mRelativeLayoutDate.setClickable(!isAutosyn);
				mRelativeLayoutTime.setClickable(isAutosyn ? false : true);

			}

		}
	};

	private mcld_ret_dev_info_get ret_dev_info_get;
	Handler mAgentDevinfoHandler = new AgentHandler() {
		@Override
		public void handleMsg(Message msg) {
			ret_dev_info_get = (mcld_ret_dev_info_get) msg.obj;
			if( ret_dev_info_get.result != null) {
				dismissProgressDialog();
				MLog.e("ret_dev_info_get return "
						+ ret_dev_info_get.result);
				showToast(ErrorUtils.getError(
						mContext,
						ret_dev_info_get.result));
			}else{
				timezone = ret_dev_info_get.timeZone;
				MLog.e("devtimezone","timezone is "+timezone);
				// After a set, this reply ends the flow with a success toast; otherwise it goes on
				// to the zone list, whose handler then requests the time.
				if(isSet) {
					dismissProgressDialog();
					showToast(true,
							MResource.getStringValueByName(McldActivityDateAndTime.this,
									"mcs_set_successfully"));
				}else{
					getTimeZoneInfo();
				}
			}
		}
	};

	mcld_ret_time_zone_get ret_time_zone_get;
	Handler handlerTimeZoneGetAck = new AgentHandler() {
		@Override
		public void handleMsg(Message msg) {

			ret_time_zone_get = (mcld_ret_time_zone_get) msg.obj;
			// On an error result or a missing list, the bundled time_zone resource is used for
			// both display names and UTC labels, and the city array keeps its previous value.
			if (ret_time_zone_get.result == null
					&& ret_time_zone_get.zoneArray != null) {
				timeZonesArray = ret_time_zone_get.zoneArray;
				timeUtcArray = ret_time_zone_get.utcArray;
				timeCityArray = ret_time_zone_get.cityArray;
			} else {
				timeZonesArray = mLocalTimeZoneArray;
				timeUtcArray = mLocalTimeZoneArray;
			}

			// Called on both paths, so the time is read even when the zone list fails.
			getDateAndTimeinfo();
			MLog.e("ret_time_zone_get return " + ret_time_zone_get.result);
		}
	};

	private void init() {
		isLocalDevOperation = getIntent().getBooleanExtra(
				"isLocalDevOperation", false);
		setActivityTitle(MResource.getStringValueByName(this, "mcs_date_time"));
		setActivityBackEvent();
		mButtonApply = (Button) findViewById(MResource.getViewIdByName(this,
				"button_apply"));
		mButtonApply.setOnClickListener(this);

		mLocalTimeZoneArray = getResources().getStringArray(
				MResource.getArrayIdByName(this, "time_zone"));
		mSerialNumber = this.getIntent().getStringExtra("SerialNumber");
		mEditTextServer = (ClearEditText) findViewById(MResource.getViewIdByName(this, "time_server"));
		mRelativeLayoutDate = (RelativeLayout) findViewById(MResource
				.getViewIdByName(this, "layout_date"));
		mRelativeLayoutTime = (RelativeLayout) findViewById(MResource
				.getViewIdByName(this, "layout_time"));
		mRelativeLayoutTimezone = (RelativeLayout) findViewById(MResource.getViewIdByName(this, "layout_timezone"));

		mRelativeLayoutDate.setOnClickListener(this);
		mRelativeLayoutTime.setOnClickListener(this);
		mRelativeLayoutTimezone.setOnClickListener(this);

		mTextViewDate = (TextView) findViewById(MResource.getViewIdByName(this,
				"date_view"));
		mTextViewTime = (TextView) findViewById(MResource.getViewIdByName(this,
				"time_view"));
		mTextViewTimezone = (TextView) findViewById(MResource.getViewIdByName(this, "show_timezone"));

		mSwitcherButton = (SwitcherButton) findViewById(MResource
				.getViewIdByName(this, "switcher_sync"));
		mSwitcherButton.setOnCheckChangeListener(this);

		// Only its seconds field is read, by the time picker; it holds the moment init ran.
		mCalendar = Calendar.getInstance(Locale.CHINA);
		mCalendar.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
	}


	private void getDateAndTimeinfo(){
		mcld_ctx_time_get ctx_time_get = new mcld_ctx_time_get();
		ctx_time_get.sn = mSerialNumber;
		ctx_time_get.handler = mAgentTimeGetHandler;
		if (isLocalDevOperation) {
			FragmentManageActivity.mAgent.mIsLocalDev = true;
			FragmentManageActivity.mAgent.time_get(ctx_time_get);
		} else {
			mApp.mAgent.time_get(ctx_time_get);
		}
		setCurrentRequest(ctx_time_get);
		setRequestId(ctx_time_get.getId());
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private void getTimeZoneInfo() {

		mcld_ctx_time_zone_get ctx_time_zone_get = new mcld_ctx_time_zone_get();
		ctx_time_zone_get.sn = mSerialNumber;
		ctx_time_zone_get.handler = handlerTimeZoneGetAck;
		if (isLocalDevOperation) {
			FragmentManageActivity.mAgent.mIsLocalDev = true;
			FragmentManageActivity.mAgent.time_zone_get(ctx_time_zone_get);
		} else {
			mApp.mAgent.time_zone_get(ctx_time_zone_get);
		}
		setCurrentRequest(ctx_time_zone_get);
		setRequestId(ctx_time_zone_get.getId());

	}

	/**
	 * Returns the last index whose item equals value, or -1 when none does or items is empty;
	 * value must not be null.
	 */
	private int getIndex(String value, String[] items) {
		int index = -1;
		for (int i = 0; i < items.length; i++) {
			if (value.equals(items[i])) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * The device clock (month 1..12) shifted by the offset from dev_info_get, the date carried over
	 * midnight. The calendar is lenient, so a day past the month's end rolls into the next month.
	 */
	private Calendar shifted(int year, int month, int day, int hour, int minute, int second) {
		// UTC keeps zone rules out of the added hours, and clear zeroes the milliseconds. Example:
		// hour 22 with timezone 3 gives hour 1 of the next day.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		c.add(Calendar.HOUR_OF_DAY, timezone);
		return c;
	}

	/** The set request's date and time as the screen shows them. */
	private Calendar shownRequest() {
		return shifted(ctx_time_set.year, ctx_time_set.mon, ctx_time_set.day, ctx_time_set.hour,
				ctx_time_set.min, ctx_time_set.sec);
	}

	private void showShifted(Calendar c) {
		// Calendar.MONTH is 0-based, so adding 1 restores 1..12 for display.
		updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/**
	 * Takes c, a date and time as the screen shows it, into the set request without the offset.
	 */
	private void pick(Calendar c) {
		showShifted(c);
		// Example: with offset 3, a picked 01:30 is stored as 22:30 of the previous day, which
		// shifted shows again as 01:30.
		c.add(Calendar.HOUR_OF_DAY, -timezone);
		ctx_time_set.year = c.get(Calendar.YEAR);
		ctx_time_set.mon = c.get(Calendar.MONTH) + 1;
		ctx_time_set.day = c.get(Calendar.DAY_OF_MONTH);
		ctx_time_set.hour = c.get(Calendar.HOUR_OF_DAY);
		ctx_time_set.min = c.get(Calendar.MINUTE);
		ctx_time_set.sec = c.get(Calendar.SECOND);
	}

	private void updateDate(int year, int month, int day) {
		MLog.e("timezone","update");
		// Month and day below 10 get a leading zero, giving year-MM-DD.
		mTextViewDate.setText(new StringBuffer().append(year).append("-")
				.append((month < 10) ? "0" : "").append(month).append("-")
				.append((day < 10) ? "0" : "").append(day));

	}

	private void updateTime(int hour, int minute, int second) {
		// Example: 9, 5, 0 shows as "09:05:00".
		mTextViewTime
				.setText(new StringBuffer().append((hour < 10) ? "0" : "")
						.append(hour).append(":")
						.append((minute < 10) ? "0" : "").append(minute)
						.append(":").append((second < 10) ? "0" : "")
						.append(second));

	}

	@Override
	public void OnChanged(SwitcherButton switcherButton, boolean isChecked) {
		// Auto sync on locks the date and time rows; nothing is sent until Apply.
		isAutosyn = isChecked;
		if (isChecked) {
			mRelativeLayoutDate.setClickable(false);
			mRelativeLayoutTime.setClickable(false);

		} else {
			mRelativeLayoutDate.setClickable(true);
			mRelativeLayoutTime.setClickable(true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mRelativeLayoutDate) {
			showDialog(DATEPICKERDIALOG);
		} else if (v == mRelativeLayoutTime) {
			showDialog(TIMEPICKERDIALOG);
		} else if (v == mButtonApply) {
			mApp.mDevListForceRefresh = true;
			settings();
		} else if (v == mRelativeLayoutTimezone) {
			new AlertDialog.Builder(this)
					.setTitle(
							MResource.getStringValueByName(this,
									"mcs_time_zone"))
					.setSingleChoiceItems(timeZonesArray, mTimeZoneIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mTimeZoneIndex = which;
							mTextViewTimezone
									.setText(timeZonesArray[mTimeZoneIndex]);

							// 优先使用城市时区，其次UTC时区，最后显示名称
							if (timeCityArray != null
									&& timeCityArray.length > 0) {
								// The same index is applied to whichever array is chosen, so each
								// must line up with the display names.
								ctx_time_set.timezone = timeCityArray[mTimeZoneIndex];
							} else if (timeUtcArray != null
									&& timeUtcArray.length > 0) {
								ctx_time_set.timezone = timeUtcArray[mTimeZoneIndex];
							} else {
								ctx_time_set.timezone = timeZonesArray[mTimeZoneIndex];
							}
							dialog.dismiss();
						}
					}).create().show();
		}
	}

	private void settings() {
		// The NTP address is checked even in manual mode; an invalid one sends nothing, focuses
		// the field and shakes it.
		ctx_time_set.type = isAutosyn ? "NTP" : "manually";
		ctx_time_set.auto_sync = isAutosyn ? 1 : 0;
		ctx_time_set.sn = mSerialNumber;
		ctx_time_set.handler = mAgentTimeSetHandler;
		String ip = mEditTextServer.getText().toString();
		if (AppUtils.isIP(ip)) {
			ctx_time_set.ntp_addr = ip;
			displayProgressDialog();
			if (isLocalDevOperation) {
				FragmentManageActivity.mAgent.mIsLocalDev = true;
				FragmentManageActivity.mAgent.time_set(ctx_time_set);
			} else {
				mApp.mAgent.time_set(ctx_time_set);
			}
			setCurrentRequest(ctx_time_set);
		} else {
			showToast(MResource.getStringValueByName(this,
					"mcs_ip_format_incorrect"));
			mEditTextServer.requestFocus();
			mEditTextServer.setShakeAnimation();
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		// The pickers open at the request's date and time as the screen shows them.
		Calendar shown = shownRequest();
		switch (id) {
		case DATEPICKERDIALOG: {
			// Without a time_get reply no picker is built and null is returned.
			if (ret_time_get != null)
				dialog = new DatePickerDialog(this, mDateSetListener,
						shown.get(Calendar.YEAR), shown.get(Calendar.MONTH),
						shown.get(Calendar.DAY_OF_MONTH));
		}
			break;
		case TIMEPICKERDIALOG: {
			if (ret_time_get != null)
				dialog = new TimePickerDialog(this, mTimeSetListener,
						shown.get(Calendar.HOUR_OF_DAY), shown.get(Calendar.MINUTE), true);
		}
			break;

		}
		return dialog;
	}

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int min) {
			Calendar c = shownRequest();
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, min);
			// Seconds come from mCalendar, so they are the second at which init ran, not the
			// device's.
			c.set(Calendar.SECOND, mCalendar.get(Calendar.SECOND));
			// Resetting flag here has no lasting effect, since the tick resets it too.
			flag = 0;
			pick(c);
			// removeDialog drops the cached dialog, so the next showDialog builds it again from
			// the request.
			removeDialog(TIMEPICKERDIALOG);
		}
	};

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int pickyear, int monthOfYear,
				int dayOfMonth) {

			Calendar c = shownRequest();
			// DatePicker's monthOfYear is 0-based like Calendar.MONTH, so it goes in unchanged;
			// hour, minute and second stay as the request shows them.
			c.set(pickyear, monthOfYear, dayOfMonth);
			pick(c);
			removeDialog(DATEPICKERDIALOG);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		// Stops the reposting tick so it does not outlive the activity.
		mHandle.removeCallbacks(updateTimeRunnable);
	}

}
