/*
 * Builds a three-string form through setForm and, on submit, sends one cacs_guest_passwd_set
 * message whose pass field is des(bytes(0)), only when confirmed(0, 1) holds.
 */
package com.fenletro.cloud.activity;

import android.os.Bundle;

/**
 * Sets the guest password of the signed-in account (extra "TYPE" 0), sent in DES with the session
 * key.
 */
public class McldActivityGuestPwd extends McldActivityForm {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setForm("mcs_guest_password", "mcs_new_password", "mcs_confirm_password");
	}

	@Override
	protected void onSubmit() {
		if (confirmed(0, 1)) {
			send("cacs_guest_passwd_set", "pass", des(bytes(0)));
		}
	}
}
