/*
 * Starts a search on the local agent when created; the reply replaces the app-wide mApp.mdevslist,
 * and the grid adapter then redraws from it. A device whose sn has no entry in the local agent's
 * mLocalDevEncryptPasswd counts as locked. Tapping a locked device opens a password dialog, and a
 * non-empty password signs in locally with the sn as the user and the device's IP as the server. A
 * successful sign-in and the onRefreshDevList event only redraw the grid from the shared list.
 */
package com.fenletro.cloud.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.fenletro.cloud.adapter.IpcAdapterForLocal;
import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.SubEvent;
import com.fenletro.cloud.bean.mcld.mcld_ctx_dev_search;
import com.fenletro.cloud.bean.mcld.mcld_ctx_sign_in;
import com.fenletro.cloud.bean.mcld.mcld_dev;
import com.fenletro.cloud.bean.mcld.mcld_ret;
import com.fenletro.cloud.bean.mcld.mcld_ret_dev_search;
import com.fenletro.cloud.custom.view.dialog.SweetAlertDialog;
import com.fenletro.cloud.utils.DialogUtil;
import com.fenletro.cloud.utils.ErrorUtils;
import com.fenletro.util.MResource;

import java.util.ArrayList;
import java.util.Arrays;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * The devices on the local network, as the local agent's search finds them (mApp.mdevslist), in a
 * grid with their pictures, states and alarms. Tapping a locked one asks its password and signs
 * in to it locally, which unlocks it.
 */
public class LocalDevlistActivity extends McldActivity {
	private IpcAdapterForLocal mAdapter;
	private DialogUtil mPasswordDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_local_devlist"));
		setActivityTitle(MResource.getStringValueByName(this, "mcs_local_devices"));
		setActivityBackEvent();
		GridView grid = (GridView) findViewById(MResource.getViewIdByName(this, "gridview_dev"));
		// The adapter is given the app's own list and alarm map, not copies, so changes made
		// elsewhere show on the next refresh.
		mAdapter = new IpcAdapterForLocal(this, mApp.mdevslist, mApp.messageMap, grid,
				getResources().getDisplayMetrics(), mApp, new ArrayList<String>());
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mcld_dev dev = (mcld_dev) mAdapter.getItem(position);
				// Tapping a device that already has a stored password does nothing here.
				if (!mApp.mAgent_Local.mLocalDevEncryptPasswd.containsKey(dev.sn)) {
					askPassword(dev);
				}
			}
		});
		EventBus.getDefault().register(this);

		mcld_ctx_dev_search ctx = new mcld_ctx_dev_search();
		ctx.handler = mSearchHandler;
		setCurrentRequest(ctx);
		mApp.mAgent_Local.dev_search(ctx);
	}

	private final Handler mSearchHandler = new AgentHandler() {
		@Override
		public void handleMsg(Message msg) {
			mcld_ret_dev_search ret = (mcld_ret_dev_search) msg.obj;
			// On an error the previous list is kept and only a toast is shown.
			if (ret.result != null) {
				showToast(ErrorUtils.getError(LocalDevlistActivity.this, ret.result));
				return;
			}
			// Clearing and refilling, rather than assigning a new list, keeps the same list object
			// that the adapter and other screens hold.
			mApp.mdevslist.clear();
			mApp.mdevslist.addAll(Arrays.asList(ret.devs));
			mAdapter.refresh(mApp.mdevslist);
		}
	};

	private void askPassword(final mcld_dev dev) {
		final EditText password = new EditText(this);
		// Masks the typed characters.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mPasswordDialog = new DialogUtil(this);
		mPasswordDialog.displayCustomViewDialog(dev.name,
				MResource.getStringValueByName(this, "mcs_input_device_password"), password, null, true, null,
				new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						mPasswordDialog.dismissDialog();
					}
				}, new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						// With an empty password the dialog stays open and nothing is sent.
						if (password.getText().length() > 0) {
							mPasswordDialog.dismissDialog();
							signIn(dev, password.getText().toString());
						}
					}
				});
	}

	private void signIn(mcld_dev dev, String passwd) {
		mcld_ctx_sign_in ctx = new mcld_ctx_sign_in();
		ctx.isLocal = true;
		ctx.user = dev.sn;
		ctx.srv = dev.localDevIp;
		ctx.passwd = passwd;
		ctx.handler = mSignInHandler;
		setCurrentRequest(ctx);
		displayProgressDialog();
		mApp.mAgent_Local.sign_in(ctx);
	}

	private final Handler mSignInHandler = new AgentHandler() {
		@Override
		public void handleMsg(Message msg) {
			dismissProgressDialog();
			mcld_ret ret = (mcld_ret) msg.obj;
			if (ret.result != null) {
				showToast(ErrorUtils.getError(LocalDevlistActivity.this, ret.result));
			} else {
				// Only redraws: the device list itself is not changed by a sign-in.
				mAdapter.refresh(mApp.mdevslist);
			}
		}
	};

	@Subscriber(tag = SubEvent.EVENT_TAG_onRefreshDevList)
	private void onRefreshDevList(SubEvent event) {
		mAdapter.refresh(mApp.mdevslist);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		// The dialog may still be open; it is dismissed so it does not outlive the activity.
		if (mPasswordDialog != null) {
			mPasswordDialog.dismissDialog();
		}
		super.onDestroy();
	}
}
