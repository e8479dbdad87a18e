/*
 * Subclasses call setForm in onCreate. It loads the shared form layout, shows one field per hint
 * and hides the rest, and wires OK to onSubmit. A submit usually calls send, which builds JSON
 * from key/value pairs plus the session nid and sends it through the cloud agent. The single reply
 * handler then either finishes the form with successText or shows the mapped error. field, text
 * and bytes index the same three views, so they work only after setForm.
 */
package com.fenletro.cloud.activity;

import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.fenletro.cloud.AgentUtils;
import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.mcld.mcld_ctx_send_msg;
import com.fenletro.cloud.bean.mcld.mcld_ret_send_msg;
import com.fenletro.cloud.utils.ErrorUtils;
import com.fenletro.util.MResource;

import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * Base of the small forms (a password check, the account's passwords, its e-mail, feedback): up to
 * three fields and OK. A form's one message goes through the cloud agent with the signed-in session; a
 * good reply closes the form, an error shows its text.
 */
public abstract class McldActivityForm extends McldActivity {
	/**
	 * Always three views, with ids form_edit1 to form_edit3.
	 */
	private final EditText[] mFields = new EditText[3];

	/** Sets up the form: the title and one field per hint (names of strings). */
	protected void setForm(String title, String... hints) {
		setContentView(MResource.getLayoutIdByName(this, "activity_form"));
		setActivityTitle(getString(MResource.getStringIdByName(this, title)));
		setActivityBackEvent();
		for (int i = 0; i < mFields.length; i++) {
			mFields[i] = (EditText) findViewById(MResource.getViewIdByName(this, "form_edit" + (i + 1)));
			// For example, two hints show fields 0 and 1 and hide field 2.
			if (i < hints.length) {
				mFields[i].setHint(MResource.getStringIdByName(this, hints[i]));
			} else {
				mFields[i].setVisibility(View.GONE);
			}
		}
		findViewById(MResource.getViewIdByName(this, "form_ok")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
	}

	protected EditText field(int i) {
		return mFields[i];
	}

	protected String text(int i) {
		return mFields[i].getText().toString();
	}

	/** Field i's text in bytes, as the sign-in takes a password. */
	protected byte[] bytes(int i) {
		// ISO-8859-1 gives one byte per character; characters outside that set become '?'.
		return text(i).getBytes(Charset.forName("ISO-8859-1"));
	}

	/** Whether fields a and b hold the same text, not empty; else says so. */
	protected boolean confirmed(int a, int b) {
		// An empty first field fails even when both are empty.
		if (text(a).length() > 0 && text(a).equals(text(b))) {
			return true;
		}
		showToast(false, MResource.getStringValueByName(this, "mcs_passwords_differ"));
		return false;
	}

	protected abstract void onSubmit();

	/** The name of the string shown when the form's message went through. */
	protected String successText() {
		return "mcs_set_successfully";
	}

	/** The bytes in DES (hex) with the session's shared key, as the sign-in sends a password. */
	protected String des(byte[] data) {
		return mApp.mAgent.mMEncrypt.mdes_enc_hex(data, mApp.mAgent.mShareKey.getBytes());
	}

	/** Sends the message with the session and the given keys and values. */
	protected void send(String type, String... keysAndValues) {
		mcld_ctx_send_msg ctx = new mcld_ctx_send_msg();
		JSONObject json = new JSONObject();
		try {
			// Pairs are read two at a time. An odd count runs i + 1 past the end, and the catch
			// below turns that into a return with nothing sent.
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put(keysAndValues[i], keysAndValues[i + 1]);
			}
			// The session goes in as {"sess":{"nid":...}}, taken from the cloud agent.
			json.put("sess", new JSONObject().put("nid", mApp.mAgent.getNidBaseSid()));
		} catch (Exception e) {
			// Returns before any progress dialog is shown, so nothing is left waiting.
			return;
		}
		ctx.msg_type = type;
		ctx.msg_json = json.toString();
		ctx.handler = mAgentHandler;
		setCurrentRequest(ctx);
		displayProgressDialog();
		mApp.mAgent.send_msg(ctx);
	}

	private final AgentHandler mAgentHandler = new AgentHandler() {
		@Override
		public void handleMsg(Message msg) {
			dismissProgressDialog();
			String error = AgentUtils.getError((mcld_ret_send_msg) msg.obj);
			if (error == null) {
				// successText can be overridden, so a subclass can pick its own message before the
				// form finishes.
				showToast(true, MResource.getStringValueByName(McldActivityForm.this, successText()));
				finish();
			} else {
				showToast(false, ErrorUtils.getError(McldActivityForm.this, error));
			}
		}
	};
}
