/*
 * Shows the add-success screen with an underlined link that opens McldActivitySceneSet, carrying
 * over the SerialNumber extra this screen received.
 */
package com.fenletro.cloud.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenletro.cloud.base.McldActivity;
import com.fenletro.util.MResource;

public class McldActivityExdevAddComplete   extends McldActivity {
    private TextView textView;
	private Context mContext;
	private String   mSerialNumber;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_add_complete"));
		mContext =this;
		setActivityTitle(getString(MResource.getStringIdByName(this, "mcs_add_successfully")));
		mSerialNumber =getIntent().getStringExtra("SerialNumber");
        textView=(TextView) findViewById(MResource.getViewIdByName(this, "txt_tip2"));
		//设置下划线
		textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		// Starts the scene screen without finishing this one, so going back returns here.
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=createIntent(McldActivitySceneSet.class);
				intent.putExtra("SerialNumber", mSerialNumber);
				startActivity(intent);
			}
		});
		
		setActivityBackEvent();
	}
	
	
}
