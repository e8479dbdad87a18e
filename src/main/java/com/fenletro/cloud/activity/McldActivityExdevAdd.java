/*
 * Runs the add-accessory screen: a 90-second countdown bar with a moving seconds label, a hint
 * animation chosen by accessory type, and a status poll that decides between the success and
 * failure layouts. onCreate reads the intent extras and calls init, which wires the views and
 * starts the Timer; one second later the first exdevs_get query goes out, and its reply lands in
 * mAgentExdevGetHandler, which may schedule another query. The cancel and add-result EventBus
 * events, the end of the countdown and the poll reply can each end the wait. Each does so by
 * hiding the tip, animation and time rows and showing one result layout; onDestroy stops all three
 * sources.
 */
package com.fenletro.cloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.SubEvent;
import com.fenletro.cloud.bean.mcld.mcld_ctx_exdev_add;
import com.fenletro.cloud.bean.mcld.mcld_ctx_exdevs_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_exdev_add;
import com.fenletro.cloud.bean.mcld.mcld_ret_exdevs_get;
import com.fenletro.cloud.custom.view.WifiCfgSeekBar;
import com.fenletro.cloud.utils.ErrorUtils;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.util.Timer;
import java.util.TimerTask;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class McldActivityExdevAdd extends McldActivity {

	/**
	 * Serial number of the parent device, passed to each status query and to the accessory list
	 * screen.
	 */
	private String mSerialNumber;
	private Context mContext;
	public static final String action = "EXDEV_ADD";
	private WebView webview;
	private LinearLayout add_success_layout;
	/**
	 * True routes queries and count lookups through mAgent_Local and false through mAgent; it
	 * defaults to false when the extra is absent.
	 */
	private Boolean isLocalDevOperation;

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// 接收广播消息
		@Override
		public void onReceive(Context context, Intent intent) {
			MLog.e("exdev", "onrecieve");

		}
	};
	private mcld_ctx_exdev_add ctx_exdev_add;
	private TextView movetext;
	private Handler handler;
	/**
	 * Accessory id taken from the intent and sent as the id of every status query.
	 */
	private String exdevid;

	/**
	 * Rounds dp to pixels by adding 0.5 before truncating; for example, 110 dp at density 2.0
	 * gives 220.5, which becomes 220.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Seconds left in the countdown, starting at 90. The Timer thread writes it, and the event and
	 * poll handlers read it, treating a value above zero as still waiting.
	 */
	private int progress;
	/**
	 * Pixels per second for the label offset: the width left after a 110 dp margin, split into 90
	 * steps.
	 */
	private double mDensity;
	private WifiCfgSeekBar mRoundProgressBar;
	private LinearLayout tip_layout, time_layout, fail_layout1, fail_layout2;
	private RelativeLayout retry_layout1, retry_layout2, ok_layout;
	private int type;
	private TextView textViewtip;
	private Timer timer;
	private double screenwidth;
	private String id;
	private int model;
	// 更新倒计时进度
	private final static int NET_MESS_LOAD_YES = 0;
	// 倒计时结束，添加失败
	private final static int NET_MESS_LOAD_FAIL = 1;
	/**
	 * The TimerTask runs on the Timer's own thread, so it only sends message codes here, and the
	 * view changes happen on the thread that created this Handler.
	 */
	Handler mHandlerUpdateProgress = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case NET_MESS_LOAD_YES:
				mRoundProgressBar.setProgress(progress);
				break;
			// Reached on the tick after progress passes 0; it stops the Timer so no more ticks
			// arrive, then shows the second failure layout.
			case NET_MESS_LOAD_FAIL:
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
				tip_layout.setVisibility(View.GONE);
				webview.setVisibility(View.GONE);
				time_layout.setVisibility(View.GONE);
				fail_layout2.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}

		};
	};

	/**
	 * Values of the "type" extra that pick the hint text and animation in init.
	 */
	private static int Emergency_PushType = 5;
	private static int DoorType = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(MResource.getLayoutIdByName(this, "activity_add"));
		mContext = this;
		setActivityTitle(getString(MResource.getStringIdByName(mContext, "mcs_add_accessory")));
		setActivityBackEvent();

		mSerialNumber = getIntent().getStringExtra("SerialNumber");
		isLocalDevOperation=getIntent().getBooleanExtra("isLocalDevOperation", false);
		exdevid = getIntent().getStringExtra("exdevid");
		MLog.e("exdev", "exdevid is : " + exdevid);
		model = getIntent().getIntExtra("model", 0);
		id = getIntent().getStringExtra("id");
		init();
		handler = new Handler();
		// The first status query waits one second; later queries are scheduled only by the reply
		// handler.
		handler.postDelayed(exdevGetPoller, 1000);
	}

	/**
	 * Set by the cancel event; it blocks the error toast and any further poll.
	 */
	private Boolean isCancle = false;

	@Subscriber(tag = "ExdevAddCancle")
	private void ExdevAddCancle(SubEvent event) {
		// Shows the failure layout only while the countdown is still running; once progress is 0
		// or below, the flag is set but the screen is left as it is.
		isCancle = true;
		if (progress > 0) {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}

			tip_layout.setVisibility(View.GONE);
			webview.setVisibility(View.GONE);
			time_layout.setVisibility(View.GONE);
			fail_layout1.setVisibility(View.VISIBLE);
		}
	}

	@Subscriber(tag = "ExdevAddResult")
	private void ExdevAddReturn(SubEvent event) {
		// Results that arrive when progress is 0 or below are ignored, so the countdown's own
		// outcome stands.
		if (event.getObject() != null) {
			if (progress > 0) {
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}

				mcld_ret_exdev_add ret = (mcld_ret_exdev_add) event.getObject();

				// A non-null result is treated as an error code for ErrorUtils, and null means the
				// accessory was added.
				if (ret.result != null) {
					if (!isCancle) {
						tip_layout.setVisibility(View.GONE);
						webview.setVisibility(View.GONE);
						time_layout.setVisibility(View.GONE);
						fail_layout2.setVisibility(View.VISIBLE);
						showToast(ErrorUtils.getError(mContext, ret.result));
					}
				} else{
					tip_layout.setVisibility(View.GONE);
					webview.setVisibility(View.GONE);
					time_layout.setVisibility(View.GONE);
					add_success_layout.setVisibility(View.VISIBLE);
				}
			}
		}

	}
	private mcld_ctx_exdevs_get ctx_exdevs_get;
    /**
     * Handles each exdevs_get reply: a non-null result or zero accessories fails at once, and
     * exactly one accessory is judged by its status. With more than one accessory nothing changes
     * here, and the countdown decides.
     */
    Handler mAgentExdevGetHandler = new Handler() {
    	
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			mcld_ret_exdevs_get ret_exdevs_get = (mcld_ret_exdevs_get) msg.obj;
			
            if (ret_exdevs_get.result != null) {
            	tip_layout.setVisibility(View.GONE);
    			webview.setVisibility(View.GONE);
    			time_layout.setVisibility(View.GONE);
    			fail_layout2.setVisibility(View.VISIBLE);
            	MLog.e("exdev", "ret_exdevs_get.result" + ret_exdevs_get.result);
    		   
            } else {
            	mApp.mexdevslist.clear();
            	int counts;
            	if (isLocalDevOperation) {
            		counts = mApp.mAgent_Local.mExDevs.get_exdev_counts();
				}else {
					counts = mApp.mAgent.mExDevs.get_exdev_counts();
				}
            	
            	MLog.e("exdev", "counts is" + counts);
            	if (counts == 0) {
            		tip_layout.setVisibility(View.GONE);
        			webview.setVisibility(View.GONE);
        			time_layout.setVisibility(View.GONE);
        			fail_layout2.setVisibility(View.VISIBLE);
            	}else if(mApp != null && counts == 1) {
            		
            		if (isLocalDevOperation) {
            			// Status 1 means added, so the success layout is shown and the countdown
            			// is stopped so it cannot later switch to failure.
            			int status = mApp.mAgent_Local.mExDevs.get_dev_by_index(0).status;
            			if (status == 1) {
            				tip_layout.setVisibility(View.GONE);
            				webview.setVisibility(View.GONE);
            				time_layout.setVisibility(View.GONE);
            				add_success_layout.setVisibility(View.VISIBLE);
            				if (timer != null) {
            					timer.cancel();
            					timer.purge();
            					timer = null;
            				}
            			}else if (status == 2) {
            				// 仍在添加中，稍后重新查询
            				if (!isCancle && progress > 0) {
            					// Status 2 polls again in 3 s while the countdown runs. Any other
            					// status stops polling, and the countdown then ends in failure.
            					handler.postDelayed(exdevGetPoller, 3000);
            				}
            			}
            			
            		}else {
            			// Same decision as the local branch, but read from mAgent.
            			int status = mApp.mAgent.mExDevs.get_dev_by_index(0).status;
            			if (status == 1) {
            				tip_layout.setVisibility(View.GONE);
            				webview.setVisibility(View.GONE);
            				time_layout.setVisibility(View.GONE);
            				add_success_layout.setVisibility(View.VISIBLE);
            				if (timer != null) {
            					timer.cancel();
            					timer.purge();
            					timer = null;
            				}
            			}else if (status == 2) {
            				if (!isCancle && progress > 0) {
            					handler.postDelayed(exdevGetPoller, 3000);
            				}
            			}
            		}
				
            	
				}
            	
            }
           
		};
    };
    /**
     * Kept as one Runnable instance so it can be posted again after each reply and removed in
     * onDestroy.
     */
    Runnable exdevGetPoller = new Runnable() {

        @Override
        public void run() {
        	exdevGet();
        }

    };
    
    /**
     * Builds a fresh request each time with the reply handler attached and sends it to the chosen
     * agent; the request and its id are then recorded through the base activity.
     */
    private void exdevGet() {
    	ctx_exdevs_get = new mcld_ctx_exdevs_get();
		ctx_exdevs_get.sn = this.mSerialNumber;
		ctx_exdevs_get.handler = mAgentExdevGetHandler;
		ctx_exdevs_get.flag = 3;
		ctx_exdevs_get.id = exdevid;
		ctx_exdevs_get.counts = 10;
		ctx_exdevs_get.start = 0;
		if (isLocalDevOperation) {
			mApp.mAgent_Local.exdevs_get(ctx_exdevs_get);
		}else {
			mApp.mAgent.exdevs_get(ctx_exdevs_get);
		}
		setCurrentRequest(ctx_exdevs_get);
		setRequestId(ctx_exdevs_get.getId());
    }

	private void init() {
		// The default of -1 matches neither accessory type, so no hint animation is loaded.
		type = getIntent().getIntExtra("type", -1);
		isCancle = false;
		EventBus.getDefault().register(this);
		screenwidth = this.getResources().getDisplayMetrics().widthPixels;
		// For example, width 1080 px at density 3: 110 dp is 330 px, so (1080 − 330) / 90 ≈ 8.33
		// px per second, which puts the label at 750 px for 90 s.
		mDensity = (screenwidth - dip2px(this, 110)) / 90.0;
		webview = (WebView) findViewById(MResource.getViewIdByName(this, "gif"));
		textViewtip = (TextView) findViewById(MResource.getViewIdByName(this, "text_tip"));
		movetext = (TextView) findViewById(MResource.getViewIdByName(this,  "movetext"));
		time_layout = (LinearLayout) findViewById(MResource.getViewIdByName(this, "time_layout"));
		tip_layout = (LinearLayout) findViewById(MResource.getViewIdByName(this, "tip_layout"));
		fail_layout1 = (LinearLayout) findViewById(MResource.getViewIdByName(this, "add_fail_layout1"));
		fail_layout2 = (LinearLayout) findViewById(MResource.getViewIdByName(this, "add_fail_layout2"));
		retry_layout1 = (RelativeLayout) findViewById(MResource.getViewIdByName(this, "retry_layout1"));
		retry_layout2 = (RelativeLayout) findViewById(MResource.getViewIdByName(this, "retry_layout2"));
		ok_layout = (RelativeLayout) findViewById(MResource.getViewIdByName(this, "ok_layout"));
		add_success_layout = (LinearLayout) findViewById(MResource.getViewIdByName(this, "add_success_layout"));
		mRoundProgressBar = (WifiCfgSeekBar) findViewById(MResource.getViewIdByName(this, "horizontalProgressBar"));
		// The door type also replaces the tip text; the push type keeps the layout's text and only
		// loads its animation.
		if (type == DoorType) {
			textViewtip.setText(getString(MResource.getStringIdByName(mContext, "mcs_add_magnetic")));
			webview.loadDataWithBaseURL(null, "<center><img src='file:///android_asset/addchange_door.gif' width=\"330\" height=\"180\"></center>",
					"text/html", "utf-8", null);
		} else if (type == Emergency_PushType) {
			webview.loadDataWithBaseURL(null, "<center><img src='file:///android_asset/addchange_push.gif' width=\"330\" height=\"180\"></center>",
					"text/html", "utf-8", null);
		}
		
		// Confirming the success layout closes this screen and opens the accessory list with the
		// same serial number and local flag.
		ok_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
				Intent intent = createIntent(McldActivityAttachmentList.class);
				intent.putExtra("SerialNumber", mSerialNumber);
				intent.putExtra("isLocalDevOperation", isLocalDevOperation);
				startActivity(intent);
				
			}
		});
		// The retry buttons on both failure layouts only close this screen.
		retry_layout2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		retry_layout1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});

		

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Places the label at the 90 s mark before the first tick.
		params2.leftMargin = (int) ( 90 * mDensity);
		movetext.setLayoutParams(params2);
		movetext.setText("90" + "s");

		mRoundProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				movetext.setVisibility(View.VISIBLE);
				// This assigns the callback parameter, which shadows the field, so moving the bar
				// never changes the countdown value.
				progress = seekBar.getProgress();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = (int) (progress * mDensity);
				movetext.setLayoutParams(params);
				movetext.setText(progress + "s");

			}
		});

		progress = 90;
		mRoundProgressBar.setProgress(progress);
		timer = new Timer();
		// The first run is immediate, so progress drops from 90 to 89 at once; NET_MESS_LOAD_FAIL
		// is sent when progress reaches -1, about 90 s later, unless a result stops the Timer
		// first.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				progress--;
				if (progress >= 0) {
					mHandlerUpdateProgress.sendEmptyMessage(NET_MESS_LOAD_YES);
				} else {
					mHandlerUpdateProgress
							.sendEmptyMessage(NET_MESS_LOAD_FAIL);
				}

			}
		}, 0, 1000);

	}

	@Override
	public void onDestroy() {
		// Stops event delivery, polling and ticking before the views go away.
		EventBus.getDefault().unregister(this);
		handler.removeCallbacks(exdevGetPoller);
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		super.onDestroy();
	}

}
