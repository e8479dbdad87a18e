/*
 * Hosts one McldActivityWifiInfo fragment in fragment_container and starts its network fetch once.
 * The serial and isLocalDevOperation extras are kept in public fields. onCreate reuses a fragment
 * already in the container, so a recreated screen does not add a second one. onStart calls
 * getNetworkInfo the first time the fragment has a view.
 */
package com.fenletro.cloud.activity;

import android.os.Bundle;

import com.fenletro.cloud.base.McldActivity;
import com.fenletro.util.MResource;

/**
 * The device's network screen: hosts McldActivityWifiInfo for the device the intent names
 * ("SerialNumber", "isLocalDevOperation") and has it fetch the network once its view exists.
 */
public class McldActivityNetworkTab extends McldActivity {
	public String mSerialNumber;
	public Boolean isLocalDevOperation = false;
	private McldActivityWifiInfo mWifiInfo;
	/**
	 * Set once getNetworkInfo has been called, so later starts do not fetch again.
	 */
	private boolean mLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_network_tab"));
		setActivityTitle(MResource.getStringValueByName(this, "mcs_network_setup"));
		setActivityBackEvent();
		mSerialNumber = getIntent().getStringExtra("SerialNumber");
		isLocalDevOperation = getIntent().getBooleanExtra("isLocalDevOperation", false);
		int container = MResource.getViewIdByName(this, "fragment_container");
		mWifiInfo = (McldActivityWifiInfo) getSupportFragmentManager().findFragmentById(container);
		if (mWifiInfo == null) {
			mWifiInfo = new McldActivityWifiInfo();
			getSupportFragmentManager().beginTransaction().add(container, mWifiInfo).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fragment's view is made while the screen starts.
		if (!mLoaded && mWifiInfo.getView() != null) {
			mLoaded = true;
			mWifiInfo.getNetworkInfo();
		}
	}
}
