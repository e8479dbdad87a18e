/*
 * One e-mail field, trimmed on submit and sent as cacs_email_bind with the user from the intent;
 * McldActivityForm adds the session and handles the reply.
 */
package com.fenletro.cloud.activity;

import android.os.Bundle;
import android.text.InputType;

/**
 * Binds an e-mail address to the account named by the extra "SerialNumber" (the user name).
 */
public class McldActivityBindEmail extends McldActivityForm {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setForm("mcs_email", "mcs_email");
		field(0).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	@Override
	protected void onSubmit() {
		send("cacs_email_bind", "user", getIntent().getStringExtra("SerialNumber"), "email", text(0).trim());
	}
}
