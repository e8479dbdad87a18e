/*
 * Gives fragments the same toast, dialog and request helpers as McldActivity by forwarding each
 * call to the host screen, which onAttach stores as mActivity along with the app. Every helper
 * needs the fragment attached first, and the host must be a McldActivity, or the cast in onAttach
 * throws.
 */
package com.fenletro.cloud.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.bean.mcld.mcld_ctx;
import com.fenletro.cloud.custom.listener.OnConfirmDialogListener;

/**
 * Base of the app's fragments: the same services as McldActivity, through the host screen.
 */
public class BaseFragment extends Fragment {
	public McldActivity mActivity;
	public McldApp mApp;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (McldActivity) activity;
		mApp = (McldApp) activity.getApplicationContext();
	}

	public void showToast(String text) {
		mActivity.showToast(text);
	}

	public void showToast(boolean success, String text) {
		mActivity.showToast(success, text);
	}

	public void displayProgressDialog() {
		mActivity.displayProgressDialog();
	}

	public void dismissProgressDialog() {
		mActivity.dismissProgressDialog();
	}

	public void createConfirmDialog(int id, String text, OnConfirmDialogListener listener) {
		mActivity.createConfirmDialog(id, text, listener);
	}

	public void setCurrentRequest(mcld_ctx ctx) {
		mActivity.setCurrentRequest(ctx);
	}

	public void setRequestId(int id) {
		mActivity.setRequestId(id);
	}

	/**
	 * Sizes a list inside a scrolling page to show all its rows.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		// With no adapter, the list's height is left as it is.
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// Each row is built fresh and measured with an unspecified spec (0), so it takes its
			// natural height.
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// The dividers between rows are added: three rows of 40 px with 1 px dividers give 40*3 +
		// 1*2 = 122.
		params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	/**
	 * Hands a reply to handleMsg only while the fragment is attached.
	 */
	public abstract class AgentHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the fragment is detached are dropped.
			if (isAdded()) {
				handleMsg(msg);
			}
		}

		public abstract void handleMsg(Message msg);
	}
}
