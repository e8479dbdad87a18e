/*
 * One password field, compared exactly, case included, with a string resource. A match opens the
 * developer options and finishes this screen so Back skips it; a mismatch shows an error toast.
 */
package com.fenletro.cloud.activity;

import android.os.Bundle;

import com.fenletro.util.MResource;

/**
 * The developer options' password: a match opens them, anything else is refused.
 */
public class McldActivityDevelopOptionPwdValidate extends McldActivityForm {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setForm("mcs_option", "mcs_password");
	}

	@Override
	protected void onSubmit() {
		if (text(0).equals(MResource.getStringValueByName(this, "mcs_develop_option_password"))) {
			startActivity(createIntent(McldActivityDevelopOption.class));
			finish();
		} else {
			showToast(false, MResource.getStringValueByName(this, "mcs_password_error"));
		}
	}
}
