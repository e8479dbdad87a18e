/*
 * Every view is built in code in the constructor, so the setters work before show(); onCreate only
 * stacks the views into a white vertical panel. changeAlertType decides which parts are visible,
 * and most setters return the dialog so calls can be chained. A button tap goes to that button's
 * listener, or dismisses the dialog when no listener is set.
 */
package com.fenletro.cloud.custom.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The app's alert dialog: a mark for its type (1 error, 2 success, 3 warning), a spinner
 * (5 progress) or a custom view (6) or list (7), a title, a text and cancel and confirm buttons.
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {
	public static final int NORMAL_TYPE = 0;
	public static final int ERROR_TYPE = 1;
	public static final int SUCCESS_TYPE = 2;
	public static final int WARNING_TYPE = 3;
	public static final int PROGRESS_TYPE = 5;
	public static final int CUSTOM_VIEW_TYPE = 6;
	public static final int CUSTOM_LIST_TYPE = 7;

	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	/**
	 * Colours the progress spinner.
	 */
	public class ProgressHelper {
		public void setBarColor(int color) {
			// SRC_IN keeps the shape of the spinner's indeterminate drawable and replaces its
			// colours with color.
			mProgress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private final ProgressHelper mProgressHelper = new ProgressHelper();
	private TextView mMark, mTitle, mContent;
	private ProgressBar mProgress;
	private FrameLayout mCustom;
	private Button mCancel, mConfirm;
	private OnSweetClickListener mCancelListener, mConfirmListener;

	public SweetAlertDialog(Context context) {
		super(context);
		// The views are built with the dialog's own context rather than the one passed in, so they
		// take the dialog's theme.
		Context c = getContext();
		mMark = new TextView(c);
		mMark.setTextSize(36);
		mMark.setGravity(Gravity.CENTER);
		mProgress = new ProgressBar(c);
		mTitle = new TextView(c);
		mTitle.setTextSize(20);
		mTitle.setTextColor(Color.BLACK);
		mTitle.setGravity(Gravity.CENTER);
		mContent = new TextView(c);
		mContent.setTextColor(Color.DKGRAY);
		mContent.setGravity(Gravity.CENTER);
		// The content text stays hidden until setContentText is given non-null text or
		// showContentText(true) is called.
		mContent.setVisibility(View.GONE);
		mCustom = new FrameLayout(c);
		mCancel = new Button(c);
		mCancel.setOnClickListener(this);
		// The cancel button stays hidden until showCancelButton(true) is called.
		mCancel.setVisibility(View.GONE);
		mConfirm = new Button(c);
		mConfirm.setOnClickListener(this);
		// Starts as a normal dialog: no mark, spinner or custom area, with the confirm button
		// shown.
		changeAlertType(NORMAL_TYPE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		// The padding is in pixels, not dp, so it looks smaller on dense screens.
		root.setPadding(30, 30, 30, 30);
		root.addView(mMark);
		root.addView(mProgress);
		root.addView(mTitle);
		root.addView(mContent);
		root.addView(mCustom);
		LinearLayout buttons = new LinearLayout(getContext());
		buttons.setGravity(Gravity.CENTER);
		buttons.addView(mCancel);
		buttons.addView(mConfirm);
		root.addView(buttons);
		setContentView(root);
	}

	public ProgressHelper getProgressHelper() {
		return mProgressHelper;
	}

	/**
	 * Can be called again on a dialog that is already showing, e.g. progress then success. It only
	 * ever hides the cancel button, so a cancel button shown earlier stays for every type except 5
	 * and 7. For a type without a mark, the old mark text is kept but hidden.
	 */
	public SweetAlertDialog changeAlertType(int alertType) {
		mMark.setVisibility(alertType == ERROR_TYPE || alertType == SUCCESS_TYPE || alertType == WARNING_TYPE
				? View.VISIBLE : View.GONE);
		if (alertType == ERROR_TYPE) {
			mMark.setText("\u2715");
			mMark.setTextColor(Color.rgb(0xF2, 0x74, 0x74));
		} else if (alertType == SUCCESS_TYPE) {
			mMark.setText("\u2713");
			mMark.setTextColor(Color.rgb(0xA5, 0xDC, 0x86));
		} else if (alertType == WARNING_TYPE) {
			mMark.setText("!");
			mMark.setTextColor(Color.rgb(0xF8, 0xBB, 0x86));
		}
		mProgress.setVisibility(alertType == PROGRESS_TYPE ? View.VISIBLE : View.GONE);
		mCustom.setVisibility(alertType == CUSTOM_VIEW_TYPE || alertType == CUSTOM_LIST_TYPE ? View.VISIBLE : View.GONE);
		// Progress and list dialogs have no confirm button; every other type shows it again.
		mConfirm.setVisibility(alertType == PROGRESS_TYPE || alertType == CUSTOM_LIST_TYPE ? View.GONE : View.VISIBLE);
		if (alertType == PROGRESS_TYPE || alertType == CUSTOM_LIST_TYPE) {
			mCancel.setVisibility(View.GONE);
		}
		// The title is shown again on every type change, which undoes an earlier hideTitleText.
		mTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public SweetAlertDialog setTitleText(String text) {
		mTitle.setText(text);
		return this;
	}

	/**
	 * Not chainable, and it lasts only until the next changeAlertType.
	 */
	public void hideTitleText() {
		mTitle.setVisibility(View.GONE);
	}

	public SweetAlertDialog setContentText(String text) {
		mContent.setText(text);
		// Only null text hides the content area; an empty string still shows it.
		showContentText(text != null);
		return this;
	}

	public SweetAlertDialog showContentText(boolean show) {
		mContent.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}

	public SweetAlertDialog showCancelButton(boolean show) {
		mCancel.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}

	public SweetAlertDialog setCancelText(String text) {
		mCancel.setText(text);
		return this;
	}

	public SweetAlertDialog setConfirmText(String text) {
		mConfirm.setText(text);
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		mCancelListener = listener;
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		mConfirmListener = listener;
		return this;
	}

	public SweetAlertDialog setCustomView(View view) {
		// Adds to whatever the area already holds; to swap views, call clearCustomView first. A
		// view that already has a parent makes addView throw.
		mCustom.addView(view);
		return this;
	}

	public SweetAlertDialog clearCustomView() {
		mCustom.removeAllViews();
		return this;
	}

	@Override
	public void onClick(View v) {
		// Any click that is not on mConfirm counts as cancel; only the two buttons register this
		// class as their listener.
		OnSweetClickListener listener = v == mConfirm ? mConfirmListener : mCancelListener;
		if (listener != null) {
			listener.onClick(this);
		} else {
			// With a listener set, the dialog stays open until the listener dismisses it itself.
			dismiss();
		}
	}
}
