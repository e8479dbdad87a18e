package com.fenletro.cloud.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.fenletro.cloud.AgentUtils;
import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.mcld.mcld_ctx_send_msg;
import com.fenletro.cloud.bean.mcld.mcld_ret_send_msg;
import com.fenletro.cloud.utils.ErrorUtils;
import com.fenletro.util.MResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's feedback as one message (ticket_add) with its text.
 */
public class McldActivityUserFeedback extends McldActivity {
	private EditText mText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_feedback"));
		setActivityTitle(MResource.getStringValueByName(this, "mcs_feedback"));
		setActivityBackEvent();
		mText = (EditText) findViewById(MResource.getViewIdByName(this, "edit_feedback"));
		findViewById(MResource.getViewIdByName(this, "button_send")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		String text = mText.getText().toString().trim();
		if (text.length() == 0) {
			showToast(MResource.getStringValueByName(this, "mcs_feedback_empty"));
			return;
		}
		mcld_ctx_send_msg ctx = new mcld_ctx_send_msg();
		ctx.msg_type = "ticket_add";
		try {
			ctx.msg_json = new JSONObject().put("text", text)
					.put("sess", new JSONObject().put("nid", mApp.mAgent.getNidBaseSid())).toString();
		} catch (JSONException e) {
			return;
		}
		ctx.handler = mFeedbackHandler;
		setCurrentRequest(ctx);
		displayProgressDialog();
		mApp.mAgent.send_msg(ctx);
	}

	private final Handler mFeedbackHandler = new AgentHandler() {
		@Override
		public void handleMsg(Message msg) {
			dismissProgressDialog();
			String error = AgentUtils.getError((mcld_ret_send_msg) msg.obj);
			if (error != null) {
				showToast(false, ErrorUtils.getError(McldActivityUserFeedback.this, error));
				return;
			}
			showToast(true, MResource.getStringValueByName(McldActivityUserFeedback.this, "mcs_feedback_sent"));
			finish();
		}
	};
}
