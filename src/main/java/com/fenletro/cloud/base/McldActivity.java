/*
 * Base screen that gives its subclasses the title bar, back button, toasts and dialogs, and ties
 * one request to the screen's life. Subclasses call setActivityTitle and setActivityBackEvent
 * after setContentView, register a request with setCurrentRequest before sending it, and receive
 * replies through AgentHandler. onDestroy sets mDestroyed, marks the registered request cancelled
 * and dismisses any dialog, so late replies are dropped.
 */
package com.fenletro.cloud.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.bean.mcld.mcld_ctx;
import com.fenletro.cloud.custom.listener.OnConfirmDialogListener;
import com.fenletro.cloud.custom.view.dialog.SweetAlertDialog;
import com.fenletro.cloud.utils.DialogUtil;
import com.fenletro.util.MResource;

/**
 * Base of the app's screens: the shared title bar, toasts, the progress and confirm dialogs, and
 * the request in flight, which is cancelled when the screen goes.
 */
public class McldActivity extends FragmentActivity {
	public McldApp mApp;
	public String mVersionName;

	private DialogUtil mDialogUtil;
	/**
	 * Only the latest request set here is the one onDestroy marks cancelled.
	 */
	private mcld_ctx mCurrentRequest;
	private int mRequestId;
	/**
	 * Set in onDestroy and read by AgentHandler to drop replies that arrive later.
	 */
	private boolean mDestroyed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (McldApp) getApplicationContext();
		try {
			mVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Unreadable package info leaves the version empty rather than null.
			mVersionName = "";
		}
	}

	@Override
	public void onDestroy() {
		mDestroyed = true;
		if (mCurrentRequest != null) {
			mCurrentRequest.isCancelled = true;
		}
		if (mDialogUtil != null) {
			mDialogUtil.dismissDialog();
		}
		super.onDestroy();
	}

	/**
	 * Needs a layout containing textview_title to be set first.
	 */
	public void setActivityTitle(String title) {
		((TextView) findViewById(MResource.getViewIdByName(this, "textview_title"))).setText(title);
	}

	public void setActivityBackEvent() {
		findViewById(MResource.getViewIdByName(this, "button_back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public Intent createIntent(Class<?> cls) {
		return new Intent(this, cls);
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A toast for a successful (true) or failed operation.
	 */
	public void showToast(boolean success, String text) {
		showToast(text);
	}

	public void showLongToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Created on first use and then reused, so every dialog of the screen goes through one
	 * DialogUtil that dismissProgressDialog and onDestroy can close.
	 */
	private DialogUtil getDialogUtil() {
		if (mDialogUtil == null) {
			mDialogUtil = new DialogUtil(this);
		}
		return mDialogUtil;
	}

	public void displayProgressDialog() {
		getDialogUtil().showRequestDialog();
	}

	public void displayLoadingDialog() {
		getDialogUtil().displayLoaddingDialog();
	}

	public void dismissProgressDialog() {
		// There is nothing to dismiss if no dialog was ever shown.
		if (mDialogUtil != null) {
			mDialogUtil.dismissDialog();
		}
	}

	/**
	 * A warning dialog with OK and cancel; the listener hears which one, with the dialog's id.
	 */
	public void createConfirmDialog(final int id, String text, final OnConfirmDialogListener listener) {
		final DialogUtil dialogUtil = getDialogUtil();
		dialogUtil.displayWarningDialog(MResource.getStringValueByName(this, "mcs_prompt"), text, null, true, null,
				new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						// The first click listener passed reports negative and the second reports
						// positive, each after dismissing the dialog.
						dialogUtil.dismissDialog();
						listener.negative(id);
					}
				}, new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						dialogUtil.dismissDialog();
						listener.positive(id);
					}
				});
	}

	public void setCurrentRequest(mcld_ctx ctx) {
		mCurrentRequest = ctx;
	}

	public void setRequestId(int id) {
		mRequestId = id;
	}

	/**
	 * Hands a reply to handleMsg only while the screen lives.
	 */
	public abstract class AgentHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Replies that come after onDestroy are dropped, so handleMsg can finish the screen or
			// touch views without checking.
			if (!mDestroyed) {
				handleMsg(msg);
			}
		}

		public abstract void handleMsg(Message msg);
	}
}
