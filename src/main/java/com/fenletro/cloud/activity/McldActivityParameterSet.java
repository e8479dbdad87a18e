/*
 * Edits one external device attached to a device serial number, using the sn, id, type, rtime,
 * nick and isLocalDevOperation intent extras. Apply builds an exdev set request with the edited
 * nickname and record time, and delete builds an exdev delete request. Each request goes to the
 * local agent or the regular agent, depending on isLocalDevOperation. The replies reach two
 * Handlers, which close the progress dialog and show the error or finish. Type 5 hides the
 * record-time row and sets the SOS title, and type 6 sets the magnetic title.
 */
package com.fenletro.cloud.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.mcld.mcld_ctx_exdev_del;
import com.fenletro.cloud.bean.mcld.mcld_ctx_exdev_set;
import com.fenletro.cloud.bean.mcld.mcld_ret_exdev_del;
import com.fenletro.cloud.bean.mcld.mcld_ret_exdev_set;
import com.fenletro.cloud.utils.ErrorUtils;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

public class McldActivityParameterSet extends McldActivity {
	/**
	 * Declares its own mApp, assigned in onCreate from the application context; it hides the mApp
	 * field that McldActivity subclasses otherwise use.
	 */
	public McldApp mApp=null;
	private RelativeLayout relativelayout32;
	private Button button_delete;
	private Context mContext;
	private Button button_apply;
	private String id;
	private String mSerialNumber;
	private EditText editText,editText1;
	private String name;
	private int type,recordtime;
	private TextView textview5;
	/**
	 * When true, both requests go through mAgent_Local instead of mAgent.
	 */
	private Boolean isLocalDevOperation;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(
				MResource.getLayoutIdByName(this,
						"parameterset"));
		
		mContext=this;
		mApp= (McldApp) mContext.getApplicationContext();
		
		relativelayout32=(RelativeLayout)findViewById(MResource.getViewIdByName(this, "relativelayout32"));
		
		button_delete=(Button)findViewById(MResource.getViewIdByName(this, "button_delete"));
		
		textview5=(TextView)findViewById(MResource.getViewIdByName(this, "textView5"));
		
		button_apply=(Button)findViewById(MResource.getViewIdByName(this, "button_apply"));

		
		button_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exdevDelete();
				
			}
		});
		
		button_apply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				exdevSet();
			}
		});
		
		editText=(EditText)findViewById(MResource.getViewIdByName(this,"edit_nick"));
		
		editText1=(EditText)findViewById(MResource.getViewIdByName(this,"edit_video_time"));
		
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// Missing int extras default to 0, so an unknown type keeps the default title and shows
		// the record-time row.
		mSerialNumber = getIntent().getStringExtra("SerialNumber");
		
		id=getIntent().getStringExtra("id");
		
		type=getIntent().getIntExtra("type", 0);
		
		recordtime=getIntent().getIntExtra("rtime", 0);
		
		isLocalDevOperation=getIntent().getBooleanExtra("isLocalDevOperation",false);
		
		MLog.e("tester", "id is "+id);
		MLog.e("tester", "type is "+type);
		MLog.e("tester", "record is "+recordtime);
		
		if(type==5){
			
			relativelayout32.setVisibility(View.GONE);
			
			textview5.setVisibility(View.GONE);
			
			setActivityTitle(getString(MResource.getStringIdByName(mContext, "mcs_sos")));
		}
		if(type==6){
			setActivityTitle(getString(MResource.getStringIdByName(mContext, "mcs_magnetic")));
		}
		
		name=getIntent().getStringExtra("nick");
		
		editText.setText(name);
		
		// A missing "rtime" extra shows "0" in the record-time field.
		editText1.setText(String.valueOf(recordtime));
		
		setActivityBackEvent();
		
	}
	Handler mAgentExdevSetHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// msg.obj is expected to be the set reply; a null result means success, and the screen
			// stays open after the toast.
			mcld_ret_exdev_set ret_exdev_set=(mcld_ret_exdev_set)msg.obj;
			
			dismissProgressDialog();
			if(ret_exdev_set.result!=null){
				showToast(ErrorUtils.getError(mContext, ret_exdev_set.result));
			}else{
				showToast(true, MResource.getStringValueByName(mContext, "mcs_set_successfully"));
			}
		}

	};
	Handler mAgentExdevDeleteHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// On a null result the external device is gone, so the screen closes; on error it
			// stays open with the message shown.
			mcld_ret_exdev_del ret_exdev_del=(mcld_ret_exdev_del)msg.obj;
			
			dismissProgressDialog();
			if(ret_exdev_del.result!=null){
				showToast(ErrorUtils.getError(mContext, ret_exdev_del.result));
			}else{
				finish();
			}
		}

	};
	private void exdevDelete() {
		
		// The progress dialog opens before the request is sent and is closed only by
		// mAgentExdevDeleteHandler.
		displayProgressDialog();
		mcld_ctx_exdev_del ctx_exdev_del=new mcld_ctx_exdev_del();
		ctx_exdev_del.sn=mSerialNumber;
		
		MLog.e("tester", "sn is"+mSerialNumber);
		
		ctx_exdev_del.handler=mAgentExdevDeleteHandler;
		ctx_exdev_del.id=id;
		
		if(isLocalDevOperation)
			mApp.mAgent_Local.exdev_del(ctx_exdev_del);
		else
			mApp.mAgent.exdev_del(ctx_exdev_del);
		// Registers the request and its id with the base activity after it has been handed to the
		// agent.
		setCurrentRequest(ctx_exdev_del);
		setRequestId(ctx_exdev_del.getId());
		
	}
	
	private void exdevSet() {
		// The progress dialog stays up until mAgentExdevSetHandler handles the reply.
		displayProgressDialog();
		mcld_ctx_exdev_set ctx_exdev_set=new mcld_ctx_exdev_set();
		ctx_exdev_set.sn=mSerialNumber;
		ctx_exdev_set.handler=mAgentExdevSetHandler;
		ctx_exdev_set.id=id;
		// The nickname and the record time are sent; a record time that is not a number stays 0,
		// which leaves the device's one as it was.
		ctx_exdev_set.name=editText.getText().toString();
		try {
			ctx_exdev_set.recordtime=Integer.parseInt(editText1.getText().toString());
		} catch (NumberFormatException e) {
		}
		MLog.e("exdev", "name "+editText.getText().toString());
		// The same agent choice as exdevDelete, so both operations reach the same device path.
		if(isLocalDevOperation)
			mApp.mAgent_Local.exdev_set(ctx_exdev_set);
		else
			mApp.mAgent.exdev_set(ctx_exdev_set);
		setCurrentRequest(ctx_exdev_set);
		setRequestId(ctx_exdev_set.getId());
		
	}
	
}
