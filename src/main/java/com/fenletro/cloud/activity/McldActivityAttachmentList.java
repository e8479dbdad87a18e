/*
 * On every onResume it asks the chosen agent for up to 100 accessories from index 0, so the list
 * is fetched again whenever the screen returns. The reply refills three lists in the same order:
 * the app-wide mApp.mexdevslist, mExdevs and the adapter's labels, so a row's position indexes
 * mExdevs. Starting an add marks any earlier pending add as cancelled through the static
 * sExdevAdd, then sends the new one and opens the add screen.
 */
package com.fenletro.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.SubEvent;
import com.fenletro.cloud.bean.mcld.mcld_cls_exdev;
import com.fenletro.cloud.bean.mcld.mcld_ctx_exdev_add;
import com.fenletro.cloud.bean.mcld.mcld_ctx_exdevs_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_exdevs_get;
import com.fenletro.cloud.mcld_agent;
import com.fenletro.cloud.utils.ErrorUtils;
import com.fenletro.util.MResource;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

/**
 * The accessories added to device SerialNumber (through the local agent when
 * isLocalDevOperation), fetched again each time the screen comes to the front. A row opens
 * McldActivityParameterSet; the add buttons send exdev_add for an SOS button (5) or a door sensor
 * (6) and open McldActivityExdevAdd, which hears the add's reply as "ExdevAddResult".
 */
public class McldActivityAttachmentList extends McldActivity {
	/**
	 * Type codes sent in exdev_add, also used to pick a row's label.
	 */
	private static final int Emergency_PushType = 5;
	private static final int DoorType = 6;
	private String mSerialNumber;
	private Boolean isLocalDevOperation;
	private ArrayAdapter<String> mAdapter;
	private List<mcld_cls_exdev> mExdevs = new ArrayList<mcld_cls_exdev>();
	/** the add the add screen waits on; an add screen left for a new one no longer hears its reply */
	private static mcld_ctx_exdev_add sExdevAdd;

	Handler mAgentExdevsGetHandler = new AgentHandler() {
		@Override
		public void handleMsg(Message msg) {
			mcld_ret_exdevs_get ret = (mcld_ret_exdevs_get) msg.obj;
			if (ret.result != null) {
				showToast(ErrorUtils.getError(McldActivityAttachmentList.this, ret.result));
				return;
			}
			// All three lists are cleared together before filling, so they keep the same length
			// and order.
			mApp.mexdevslist.clear();
			mExdevs.clear();
			mAdapter.clear();
			for (int i = 0; i < ret.get_exdev_counts(); i++) {
				mcld_cls_exdev exdev = ret.get_dev_by_index(i);
				mApp.mexdevslist.add(exdev);
				mExdevs.add(exdev);
				// Any type other than 5 is labelled as magnetic.
				mAdapter.add(exdev.name + " - " + MResource.getStringValueByName(McldActivityAttachmentList.this,
						exdev.type == Emergency_PushType ? "mcs_sos" : "mcs_magnetic"));
			}
		}
	};

	/**
	 * A plain Handler that forwards whatever arrives to the add screen through EventBus.
	 */
	Handler mAgentExdevAddHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is passed on unchanged, both as the event's payload and under the
			// "ExdevAddResult" tag.
			EventBus.getDefault().post(new SubEvent("ExdevAddResult", msg.obj), "ExdevAddResult");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_attachment_list"));
		setActivityTitle(MResource.getStringValueByName(this, "mcs_accessories"));
		setActivityBackEvent();
		mSerialNumber = getIntent().getStringExtra("SerialNumber");
		isLocalDevOperation = getIntent().getBooleanExtra("isLocalDevOperation", false);
		ListView list = (ListView) findViewById(MResource.getViewIdByName(this, "list_exdevs"));
		list.setEmptyView(findViewById(MResource.getViewIdByName(this, "text_no_exdev")));
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position matches mExdevs because the rows were added in the same loop and
				// order.
				mcld_cls_exdev exdev = mExdevs.get(position);
				Intent intent = createIntent(McldActivityParameterSet.class);
				intent.putExtra("id", exdev.id);
				intent.putExtra("type", exdev.type);
				intent.putExtra("nick", exdev.name);
				intent.putExtra("rtime", exdev.rtime);
				intent.putExtra("SerialNumber", mSerialNumber);
				intent.putExtra("isLocalDevOperation", isLocalDevOperation);
				startActivity(intent);
			}
		});
		findViewById(MResource.getViewIdByName(this, "button_add_sos")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exdevAdd(Emergency_PushType);
			}
		});
		findViewById(MResource.getViewIdByName(this, "button_add_door")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exdevAdd(DoorType);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mcld_ctx_exdevs_get ctx = new mcld_ctx_exdevs_get();
		ctx.sn = mSerialNumber;
		ctx.handler = mAgentExdevsGetHandler;
		ctx.flag = 1;
		ctx.start = 0;
		// Only the first 100 accessories are asked for; any beyond that are not listed.
		ctx.counts = 100;
		agent().exdevs_get(ctx);
		setCurrentRequest(ctx);
		setRequestId(ctx.getId());
	}

	private mcld_agent agent() {
		// Fixed by the intent extra, so the list, the rows and the adds all use the same agent.
		return isLocalDevOperation ? mApp.mAgent_Local : mApp.mAgent;
	}

	/** The add waits on the device until the accessory is triggered; the add screen shows it meanwhile. */
	private void exdevAdd(int type) {
		mcld_ctx_exdev_add ctx = new mcld_ctx_exdev_add();
		ctx.sn = mSerialNumber;
		ctx.handler = mAgentExdevAddHandler;
		ctx.type = type;
		// At most one add stays live: tapping SOS and then door cancels the SOS add before sending
		// the door add.
		if (sExdevAdd != null) {
			sExdevAdd.isCancelled = true;
		}
		sExdevAdd = ctx;
		// The add is sent before the add screen opens, so that screen only waits for the EventBus
		// post.
		agent().exdev_add(ctx);
		Intent intent = createIntent(McldActivityExdevAdd.class);
		intent.putExtra("SerialNumber", mSerialNumber);
		intent.putExtra("isLocalDevOperation", isLocalDevOperation);
		intent.putExtra("type", type);
		startActivity(intent);
	}
}
