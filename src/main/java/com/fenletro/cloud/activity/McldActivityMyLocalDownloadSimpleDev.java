package com.fenletro.cloud.activity;

import com.fenletro.cloud.base.McldActivity;

import java.util.HashMap;
import java.util.Map;

public class McldActivityMyLocalDownloadSimpleDev extends McldActivity {
	public static Map<Integer, Boolean> isSelect = new HashMap<Integer, Boolean>();
}
