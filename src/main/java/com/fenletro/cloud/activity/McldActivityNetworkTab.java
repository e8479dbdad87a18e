package com.fenletro.cloud.activity;

import com.fenletro.cloud.base.McldActivity;

public class McldActivityNetworkTab extends McldActivity {
	public String mSerialNumber;
	public Boolean isLocalDevOperation = false;
}
