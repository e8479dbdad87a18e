/*
 * Builds a four-string form through setForm and, on submit, sends one cacs_passwd_set message
 * carrying old_pass and new_pass, only when confirmed(1, 2) holds; otherwise nothing is sent.
 */
package com.fenletro.cloud.activity;

import android.os.Bundle;

/**
 * Changes the signed-in account's password. The old one goes as the sign-in sends it (its MD5 in
 * DES with the session key), the new one in DES with that key.
 */
public class McldActivityModiyUserPwd extends McldActivityForm {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setForm("mcs_modify_password", "mcs_old_password", "mcs_new_password", "mcs_confirm_password");
	}

	@Override
	protected void onSubmit() {
		if (confirmed(1, 2)) {
			// old_pass goes through md5_ex_encrypt before des, while new_pass goes through des
			// alone.
			send("cacs_passwd_set", "old_pass", des(mApp.mAgent.mMEncrypt.md5_ex_encrypt(bytes(0))),
					"new_pass", des(bytes(1)));
		}
	}
}
