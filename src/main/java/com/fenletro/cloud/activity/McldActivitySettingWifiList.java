/*
 * Reuses the single-choice screen for network names. Only the title, the list extra and the result
 * differ, and the result also carries the whole list back.
 */
package com.fenletro.cloud.activity;

import android.content.Intent;

/**
 * One network out of the intent's "wifiList", the one at "index" checked. A tap returns RESULT_OK
 * with the network ("checkWifi"), the list ("wifiList") and its "index".
 */
public class McldActivitySettingWifiList extends McldActivitySettingChange {

	@Override
	protected String getTitleName() {
		return "mcs_wifi_list";
	}

	@Override
	protected String getListName() {
		return "wifiList";
	}

	@Override
	protected void putResult(Intent data, int position) {
		data.putExtra("checkWifi", mList.get(position));
		data.putStringArrayListExtra("wifiList", mList);
	}
}
