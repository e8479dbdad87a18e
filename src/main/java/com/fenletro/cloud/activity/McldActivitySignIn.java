/*
 * Reads a user name and password, sends them through mApp.mAgent.sign_in with is_encrypted set to
 * 0, and waits for the reply on an AgentHandler. A null result means success: the app's isLogin
 * and userName are set and the screen finishes with RESULT_OK. Any other result hides the progress
 * dialog and shows its error text.
 */
package com.fenletro.cloud.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.mcld.mcld_ctx_sign_in;
import com.fenletro.cloud.bean.mcld.mcld_ret_sign_in;
import com.fenletro.cloud.utils.ErrorUtils;
import com.fenletro.util.MResource;

/**
 * Signs in to the cloud account: on success the app is signed in as that user and the screen
 * closes with RESULT_OK; an error is shown and the screen stays.
 */
public class McldActivitySignIn extends McldActivity {
	private EditText mUser;
	private EditText mPasswd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_sign_in"));
		setActivityTitle(MResource.getStringValueByName(this, "mcs_sign_in"));
		setActivityBackEvent();
		mUser = (EditText) findViewById(MResource.getViewIdByName(this, "edit_user"));
		mPasswd = (EditText) findViewById(MResource.getViewIdByName(this, "edit_passwd"));
		findViewById(MResource.getViewIdByName(this, "button_sign_in")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	private void signIn() {
		// The user name is trimmed but the password is taken as typed, so spaces in it count.
		final String user = mUser.getText().toString().trim();
		String passwd = mPasswd.getText().toString();
		if (user.length() == 0 || passwd.length() == 0) {
			showToast(MResource.getStringValueByName(this, "mcs_input_user_passwd"));
			return;
		}
		mcld_ctx_sign_in ctx = new mcld_ctx_sign_in();
		ctx.user = user;
		ctx.passwd = passwd;
		ctx.is_encrypted = 0;
		// AgentHandler drops the reply once the screen is destroyed, so finish and the toast never
		// run on a destroyed screen.
		ctx.handler = new AgentHandler() {
			@Override
			public void handleMsg(Message msg) {
				mcld_ret_sign_in ret = (mcld_ret_sign_in) msg.obj;
				if (ret.result == null) {
					mApp.isLogin = true;
					mApp.userName = user;
					setResult(RESULT_OK);
					finish();
				} else {
					dismissProgressDialog();
					showToast(ErrorUtils.getError(McldActivitySignIn.this, ret.result));
				}
			}
		};
		// Registered before sending so that leaving the screen marks this request as cancelled.
		setCurrentRequest(ctx);
		displayProgressDialog();
		mApp.mAgent.sign_in(ctx);
	}
}
