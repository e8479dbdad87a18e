/*
 * Shows and edits the Wi-Fi settings of the network whose token is "ra0" on a device, picked by
 * activity.mSerialNumber. getNetworkInfo sends a net_get request, and mAgentNetGetHandler rebuilds
 * seven backing lists, one per McldListView, then decides which lists, the error panel, the switch
 * and the Apply button are visible. Tapping a row opens a chooser activity whose result updates
 * the mode fields and the visibility. Apply, after a confirm dialog, sends one net_set request
 * built from those fields and from the maps the adapters hold. A success in enabled client mode
 * starts a 5-second poll that reloads everything once the link reports "ok". Requests go to
 * FragmentManageActivity.mAgent for a local device and to mApp.mAgent otherwise.
 */
package com.fenletro.cloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletro.cloud.adapter.WifiAdapter;
import com.fenletro.cloud.base.BaseFragment;
import com.fenletro.cloud.bean.McldWifiInfo;
import com.fenletro.cloud.bean.mcld.mcld_cls_dhcp_srv;
import com.fenletro.cloud.bean.mcld.mcld_cls_dns;
import com.fenletro.cloud.bean.mcld.mcld_cls_ip;
import com.fenletro.cloud.bean.mcld.mcld_cls_network;
import com.fenletro.cloud.bean.mcld.mcld_cls_wifi;
import com.fenletro.cloud.bean.mcld.mcld_ctx_net_get;
import com.fenletro.cloud.bean.mcld.mcld_ctx_net_set;
import com.fenletro.cloud.bean.mcld.mcld_ret_net_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_net_set;
import com.fenletro.cloud.custom.listener.OnConfirmDialogListener;
import com.fenletro.cloud.custom.view.McldListView;
import com.fenletro.cloud.custom.view.SwitcherButton;
import com.fenletro.cloud.utils.ErrorUtils;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment hosted by McldActivityNetworkTab. It also acts as the click listener for Apply and as
 * the listener for both confirm dialogs.
 */
public class McldActivityWifiInfo extends BaseFragment implements View.OnClickListener, OnConfirmDialogListener {
	private McldActivityNetworkTab activity;
	private View baseView;
	
	private McldListView wifiListView;
	private WifiAdapter wifiAdapter;
	/**
	 * Position of the current SSID in wifiList, sent to the Wi-Fi list screen. It is -1 when the
	 * device's SSID is not in the scan result, because it comes from indexOf.
	 */
	private int wifiIndex = 0;
	private TextView wifiName;
	
	private McldListView ipListView;
	private WifiAdapter ipAdapter;
	/**
	 * Index into changeList (0 = "dhcp", 1 = "static"), which apply turns back into the IP mode
	 * string.
	 */
	private int ipModeIndex = 0;
	private String ipMode;
	
	private McldListView dnsListView;
	private WifiAdapter dnsAdapter;
	private int dnsModeIndex = 0;
	private String dnsMode;
	
	private McldListView adhocListView;
	private WifiAdapter adhocAdapter;
	
	private McldListView staticIpListView;
	private WifiAdapter staticIpAdapter;
	
	private McldListView staticDnsListView;
	private WifiAdapter staticDnsAdapter;
	
	/**
	 * Top list holding the MAC address row and the tappable wificlient/adhoc mode row.
	 */
	private McldListView listView;
	private WifiAdapter adapter;
	private TextView modeName;
	/**
	 * Index into modeList (0 = "wificlient", 1 = "adhoc"). It is set from the device reply and
	 * from the mode chooser.
	 */
	private int modeIndex = 0;
	
	private RelativeLayout mRelativeLayout;
	private Button mButtonApply;
	private RelativeLayout mLayoutErrStatus;
	/**
	 * Copy of the device's enable flag. While it is 0, the switch listener only records the new
	 * state and leaves the visibility alone.
	 */
	private int mainEnabled;
	private SwitcherButton mSwitcherButtonEnable;

	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult. IP_MODE and
	 * DNS_MODE are each used by two lists, one for the dhcp view and one for the static view.
	 */
	private static final int IP_MODE = 3;
	private static final int DNS_MODE = 4;
	private static final int MODE_LIST = 1;
	private static final int WIFI_LIST = 2;

	HashMap<String,String> jsonDataMap = new HashMap<String, String>();
	List<McldWifiInfo> infoList = new ArrayList<McldWifiInfo>();
	List<McldWifiInfo> wifiInfoList = new ArrayList<McldWifiInfo>();
	List<McldWifiInfo> ipInfoList = new ArrayList<McldWifiInfo>();
	List<McldWifiInfo> dnsInfoList = new ArrayList<McldWifiInfo>();
	List<McldWifiInfo> adhocInfoList = new ArrayList<McldWifiInfo>();
	List<McldWifiInfo> staticIpList = new ArrayList<McldWifiInfo>();
	List<McldWifiInfo> staticDnsList = new ArrayList<McldWifiInfo>();
	
	/**
	 * Maps handed to the adapters and only read in this class, by integer key: wifiMap 1 =
	 * password; staticIpMap 1 = IP, 2 = gateway, 3 = mask; staticDnsMap 1 = primary, 2 = secondary
	 * DNS; dhcpMap 1 = start, 2 = end, 3 = gateway.
	 */
	HashMap<Integer, String> wifiMap = new HashMap<Integer, String>();
	HashMap<Integer, String> staticIpMap = new HashMap<Integer, String>();
	HashMap<Integer, String> staticDnsMap = new HashMap<Integer, String>();
	HashMap<Integer, String> dhcpMap = new HashMap<Integer, String>();
	
	/**
	 * SSIDs from the device's scan. A device reply refills it, and the Wi-Fi list screen replaces
	 * it with its own list.
	 */
	List<String> wifiList = new ArrayList<String>();
	/**
	 * Fixed option lists, refilled on each successful load. modeList holds the Wi-Fi modes and
	 * changeList holds "dhcp"/"static" for both IP and DNS.
	 */
	List<String> modeList = new ArrayList<String>();
	List<String> changeList = new ArrayList<String>();
	Timer mTimerStatusRefresh = new Timer();
	
	private Handler mAgentNetGetHandler;
	private Handler mAgentWifiGetHandler;
	private Handler mAgentNetSetHandler;
	/**
	 * Bound to the thread that runs initHandler, so timer ticks land on that thread before
	 * getWifiConnectInfo is called.
	 */
	private Handler mDelayedHandler;
	/**
	 * Poll timer started after a successful client-mode apply. It is null whenever no poll is
	 * running, and every stop path both cancels it and nulls it.
	 */
	private Timer timerCheckWifiConnection;
	
	private String wifiString = null;
	private String modeString = null;
	/**
	 * Whether the user wants the network enabled. It follows the switch and the device reply, and
	 * it picks both the confirm dialog and the payload apply sends.
	 */
	private Boolean isOpen = true;
	private String mWifiStatus;
	/**
	 * Number of polls already sent. The handler thread increments it and the timer thread reads
	 * it; the timer task stops itself at 10.
	 */
	private int mTimerCount = 0;
	/**
	 * Set to 1 by apply. The next net_get result shows "connecting" as the status once and then
	 * clears it.
	 */
	private int mIsApplyClicked = 0;
	
	private static final int DIALOG_ID_01 = 1;
	private static final int DIALOG_ID_02 = 2;

	/**
	 * Inflates the layout, wires each McldListView to its own adapter and backing list, and
	 * creates the handlers before returning. Views and resources are looked up by name through
	 * MResource.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		baseView = inflater.inflate(MResource.getLayoutIdByName(mActivity, "activity_wifi_info"), container, false);	
		mButtonApply = (Button)baseView.findViewById(MResource.getViewIdByName(mActivity, "button_apply"));
		mButtonApply.setOnClickListener(this);
		mRelativeLayout = (RelativeLayout)baseView.findViewById(MResource.getViewIdByName(mActivity, "include1"));
		mLayoutErrStatus = (RelativeLayout)baseView.findViewById(MResource.getViewIdByName(mActivity, "err_status"));
		
		mSwitcherButtonEnable = (SwitcherButton)baseView.findViewById(MResource.getViewIdByName(mActivity, "enable"));
		// The listener always stores the new state in isOpen. Visibility only changes when the
		// device reported the network as enabled.
		mSwitcherButtonEnable.setOnCheckChangeListener(new SwitcherButton.onCheckChangeListener() {
            @Override
            public void OnChanged(SwitcherButton v, boolean checkState) {
            	isOpen = checkState;
            	if(mainEnabled != 0){
            		// Switching off hides only the lists that belong to the current mode.
            		// Switching on lets adhocOrwificlientHide rebuild the visibility for that
            		// mode.
            		if(checkState == false){
            			if("wificlient".equalsIgnoreCase(modeString)){
            		    	listView.setVisibility(View.GONE);
            		    	wifiListView.setVisibility(View.GONE);
            		    	ipListView.setVisibility(View.GONE);
            		    	dnsListView.setVisibility(View.GONE);
            		    	staticIpListView.setVisibility(View.GONE);
            		    	staticDnsListView.setVisibility(View.GONE);
            			}
            			if("adhoc".equalsIgnoreCase(modeString)){
    	    				listView.setVisibility(View.GONE);
    	    				adhocListView.setVisibility(View.GONE);
    	    			}
            		}
            		else{
            			adhocOrwificlientHide();
            		}
            	}
            }
        });
		
        listView = (McldListView)baseView.findViewById(MResource.getViewIdByName(mActivity, "wifi_listview"));
	    adapter = new WifiAdapter(mActivity, infoList);
	    listView.setAdapter(adapter);
	    // Only the row with click code 5 (the mode row) reacts to a tap. Other rows, such as the
	    // MAC address with code 6, do nothing.
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				McldWifiInfo info = infoList.get(position);
				switch(info.getIsClick()){
				case 5:
					// The row's value TextView is kept so the MODE_LIST result can write the
					// chosen mode name into it. The result handler relies on this tap having
					// happened first.
					modeName = (TextView) view.findViewById(MResource.getViewIdByName(mActivity, "value"));
					Intent intent1 = new Intent();
					intent1.putExtra("index", modeIndex);
					intent1.putStringArrayListExtra("changeList", (ArrayList<String>)modeList);
					intent1.setClass(mActivity, McldActivitySettingChange.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent1, MODE_LIST);
					break;
				}
			}
		});
	    wifiListView = (McldListView)baseView.findViewById(MResource.getViewIdByName(mActivity, "wifi_check"));
		// Code 3 marks the SSID row. This adapter also gets wifiMap, which apply reads the
		// password from.
		wifiAdapter = new WifiAdapter(mActivity, wifiInfoList, wifiMap);
		wifiListView.setAdapter(wifiAdapter);
		wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				McldWifiInfo wifiInfo = wifiInfoList.get(position);
				switch(wifiInfo.getIsClick()){
				case 3:
					wifiName = (TextView) view.findViewById(MResource.getViewIdByName(mActivity, "value"));
					Intent intent1 = new Intent();
					intent1.putExtra("index", wifiIndex);
					intent1.putStringArrayListExtra("wifiList", (ArrayList<String>)wifiList);
					// The list screen receives the device serial and the local/remote flag,
					// presumably so it can query the device itself. It returns the chosen SSID and
					// its own list.
					intent1.putExtra("SerialNumber",activity.mSerialNumber);
					intent1.putExtra("isLocalDevOperation",activity.isLocalDevOperation);
					intent1.setClass(mActivity, McldActivitySettingWifiList.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent1, WIFI_LIST);
					break;
				}
			}
		});
	    ipListView = (McldListView)baseView.findViewById(MResource.getViewIdByName(mActivity, "wifi_ip"));
		ipAdapter = new WifiAdapter(mActivity, ipInfoList);
		ipListView.setAdapter(ipAdapter);
		// The dhcp IP view (code 1) and the static IP view both open the same chooser over
		// changeList. The preselected index (0 here, 1 in the static view) matches the view being
		// shown.
		ipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				McldWifiInfo ipInfo = ipInfoList.get(position);
				switch(ipInfo.getIsClick()){
				case 1:
					Intent intent = new Intent();
					intent.putExtra("index", 0);
					intent.putStringArrayListExtra("changeList", (ArrayList<String>)changeList);
					intent.setClass(mActivity, McldActivitySettingChange.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, IP_MODE);
					break;
				}
			}
		});
	    staticIpListView = (McldListView)baseView.findViewById(MResource.getViewIdByName(mActivity, "static_ip"));
		staticIpAdapter = new WifiAdapter(mActivity, staticIpList, staticIpMap);
		staticIpListView.setAdapter(staticIpAdapter);
		staticIpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				McldWifiInfo ipInfo = staticIpList.get(position);
				switch(ipInfo.getIsClick()){
				case 1:
					Intent intent = new Intent();
					intent.putExtra("index", 1);
					intent.putStringArrayListExtra("changeList", (ArrayList<String>)changeList);
					intent.setClass(mActivity, McldActivitySettingChange.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, IP_MODE);
					break;
				}
			}
		});
		dnsListView = (McldListView)baseView.findViewById(MResource.getViewIdByName(mActivity, "wifi_dns"));
		dnsAdapter = new WifiAdapter(mActivity, dnsInfoList);
		dnsListView.setAdapter(dnsAdapter);
		// Same pattern for DNS with click code 2. This view preselects index 0 ("dhcp") and the
		// static view preselects 1.
		dnsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				McldWifiInfo dnsInfo = dnsInfoList.get(position);
				switch(dnsInfo.getIsClick()){
				case 2:
					Intent intent = new Intent();
					intent.putExtra("index", 0);
					intent.putStringArrayListExtra("changeList", (ArrayList<String>)changeList);
					intent.setClass(mActivity, McldActivitySettingChange.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, DNS_MODE);
					break;
				}
			}
		});
		staticDnsListView = (McldListView)baseView.findViewById(MResource.getViewIdByName(mActivity, "static_dns"));
		staticDnsAdapter = new WifiAdapter(mActivity, staticDnsList, staticDnsMap);
		staticDnsListView.setAdapter(staticDnsAdapter);
		staticDnsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				McldWifiInfo staicDnsInfo = staticDnsList.get(position);
				switch(staicDnsInfo.getIsClick()){
				case 2:
					Intent intent = new Intent();
					intent.putExtra("index", 1);
					intent.putStringArrayListExtra("changeList", (ArrayList<String>)changeList);
					intent.setClass(mActivity, McldActivitySettingChange.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, DNS_MODE);
					break;
				}
			}
		});
		// The DHCP-server list for adhoc mode has no click listener. Its editable values reach
		// apply through dhcpMap.
		adhocListView = (McldListView)baseView.findViewById(MResource.getViewIdByName(mActivity, "wifi_adhoc"));
		adhocAdapter = new WifiAdapter(mActivity, adhocInfoList, dhcpMap);
		adhocListView.setAdapter(adhocAdapter);
		// Handlers must exist before any request is sent, since each request carries one. The tab
		// activity is stored last and is only used later, from clicks and requests.
		initHandler();
		activity = (McldActivityNetworkTab) mActivity;
		return baseView;
		
	}
	
	/**
	 * Lightweight status poll used by the retry timer. It sends the same net_get as getNetworkInfo
	 * but routes the reply to mAgentWifiGetHandler, with no progress dialog and no list rebuild.
	 */
	private void getWifiConnectInfo()
	{
		mcld_ctx_net_get ctx = new mcld_ctx_net_get();
		ctx.sn = activity.mSerialNumber;
		ctx.handler = mAgentWifiGetHandler;
		if(activity.isLocalDevOperation){
			FragmentManageActivity.mAgent.mIsLocalDev = true;
			FragmentManageActivity.mAgent.net_get(ctx);
		}else{
			mApp.mAgent.net_get(ctx);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == mButtonApply) {
			// When the switch is on, the static addresses are checked before the "modify network"
			// confirm dialog is shown. When it is off, the "disable" confirm dialog is shown with
			// no check. Both end in apply through positive.
			if(isOpen){
				if(checkIpAddress()){
					createConfirmDialog(DIALOG_ID_01, getString(MResource.getStringIdByName(mActivity, "mcs_modify_network_prompt")), this);
				}else{
					showToast(getString(MResource.getStringIdByName(mActivity, "mcs_ip_format_incorrect")));
				}
			}
			else{
				createConfirmDialog(DIALOG_ID_02, getString(MResource.getStringIdByName(mActivity, "mcs_wifi_disable_prompt")), this);
			}
		}
	}
	
	/**
	 * Returns true unless a static mode is chosen and an entered address fails. When either IP or
	 * DNS is static, all five values from both maps are checked, whichever one is static.
	 */
	public boolean checkIpAddress(){
		if("static".equalsIgnoreCase(ipMode)||"static".equalsIgnoreCase(dnsMode)){
			String ipAddress = staticIpMap.get(1);
			String gateway = staticIpMap.get(2);
			String mask = staticIpMap.get(3);
			String dns = staticDnsMap.get(1);
			String dns2 = staticDnsMap.get(2);
			String[] ipAddr = new String[5];
			ipAddr[0] = ipAddress;
			ipAddr[1] = gateway;
			ipAddr[2] = mask;
			ipAddr[3] = dns;
			ipAddr[4] = dns2;
			String regex =    "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." 
	                + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
	                + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
	                + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
			for (String ipAdd : ipAddr) {
				// A missing map entry (null) is skipped and does not count as an error. An empty
				// string is rejected.
				if(ipAdd != null){
					if(ipAdd.equals("")){
						return false;
					}
					boolean isIp = ipAdd.matches(regex);
					if(isIp == false){
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Results with any code other than RESULT_OK are ignored, so backing out of a chooser changes
	 * nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case MODE_LIST:
			if (resultCode == Activity.RESULT_OK) {
				// The chooser returns the mode string and its index. Visibility is rebuilt from
				// the string before the remembered row label is rewritten.
				modeString = data.getStringExtra("checkMode");
				modeIndex = data.getIntExtra("index", 0);
				adhocOrwificlientHide();
				if("adhoc".equalsIgnoreCase(modeString)){
					modeName.setText(getString(MResource.getStringIdByName(mActivity, "mcs_adhoc_mode")));
				}
				if("wificlient".equalsIgnoreCase(modeString)){
					modeName.setText(getString(MResource.getStringIdByName(mActivity, "mcs_client_mode")));
				}
			}
			break;
		case WIFI_LIST:
			if (resultCode == Activity.RESULT_OK) {
				wifiString = data.getStringExtra("checkWifi");
				// The list screen's SSID list replaces this fragment's list, so the next Wi-Fi
				// pick starts from what that screen last showed.
				wifiList = data.getStringArrayListExtra("wifiList");
				wifiIndex = data.getIntExtra("index", 0);
				if(wifiString != null){
					wifiName.setText(wifiString);
				}
			}
			break;
		case IP_MODE:
			if(resultCode == Activity.RESULT_OK){
				ipMode = data.getStringExtra("checkMode");
				ipModeIndex = data.getIntExtra("index", 0);
				ipListViewIsHide();
			}
			break;
		case DNS_MODE:
			if(resultCode == Activity.RESULT_OK){
				dnsMode = data.getStringExtra("checkMode");
				dnsModeIndex = data.getIntExtra("index", 0);
				dnsListViewIsHide();
			}
			break;
		}
	}
	
	/**
	 * Swaps the dhcp IP view and the static IP view. Any ipMode other than "static" or "dhcp",
	 * including null, leaves both views as they are.
	 */
	private void ipListViewIsHide(){
		if("static".equalsIgnoreCase(ipMode)){
			ipListView.setVisibility(View.GONE);
			staticIpListView.setVisibility(View.VISIBLE);
		}
		if("dhcp".equalsIgnoreCase(ipMode)){
			ipListView.setVisibility(View.VISIBLE);
			staticIpListView.setVisibility(View.GONE);
		}
	}
	private void dnsListViewIsHide(){
		if("static".equalsIgnoreCase(dnsMode)){
			dnsListView.setVisibility(View.GONE);
			staticDnsListView.setVisibility(View.VISIBLE);
		}
		if("dhcp".equalsIgnoreCase(dnsMode)){
			dnsListView.setVisibility(View.VISIBLE);
			staticDnsListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets visibility from modeString. wificlient shows the client lists and defers IP/DNS to
	 * their own helpers; adhoc shows only the DHCP-server list; "" hides everything, including
	 * Apply. Any other value, such as "monitor" or null, changes nothing here.
	 */
	private void adhocOrwificlientHide(){
		if("wificlient".equalsIgnoreCase(modeString)){
	    	listView.setVisibility(View.VISIBLE);
	    	wifiListView.setVisibility(View.VISIBLE);
	    	adhocListView.setVisibility(View.GONE);
	    	ipListViewIsHide();
	    	dnsListViewIsHide();
		}
		if("adhoc".equalsIgnoreCase(modeString)){
			listView.setVisibility(View.VISIBLE);
			adhocListView.setVisibility(View.VISIBLE);
			wifiListView.setVisibility(View.GONE);
			ipListView.setVisibility(View.GONE);
			dnsListView.setVisibility(View.GONE);
			staticIpListView.setVisibility(View.GONE);
			staticDnsListView.setVisibility(View.GONE);
		}
		if("".equalsIgnoreCase(modeString)){
			listView.setVisibility(View.GONE);
			adhocListView.setVisibility(View.GONE);
			wifiListView.setVisibility(View.GONE);
			ipListView.setVisibility(View.GONE);
			dnsListView.setVisibility(View.GONE);
			staticIpListView.setVisibility(View.GONE);
			staticDnsListView.setVisibility(View.GONE);
			mButtonApply.setVisibility(View.GONE);
		}
	}
	private void setAllListViewBackground(){
		listView.setBackgroundResource(MResource.getDrawableIdByName(mActivity, "listview_round"));
		wifiListView.setBackgroundResource(MResource.getDrawableIdByName(mActivity, "listview_round"));
		ipListView.setBackgroundResource(MResource.getDrawableIdByName(mActivity, "listview_round"));
		dnsListView.setBackgroundResource(MResource.getDrawableIdByName(mActivity, "listview_round"));
		adhocListView.setBackgroundResource(MResource.getDrawableIdByName(mActivity, "listview_round"));
		staticIpListView.setBackgroundResource(MResource.getDrawableIdByName(mActivity, "listview_round"));
		staticDnsListView.setBackgroundResource(MResource.getDrawableIdByName(mActivity, "listview_round"));
	}
	/**
	 * Pushes each backing list back into its adapter after the handler has refilled the lists in
	 * place.
	 */
	private void refreshAllAdapter(){
		adapter.refreshList(infoList);
		wifiAdapter.refreshList(wifiInfoList);
		ipAdapter.refreshList(ipInfoList);
		dnsAdapter.refreshList(dnsInfoList);
		adhocAdapter.refreshList(adhocInfoList);
		staticIpAdapter.refreshList(staticIpList);
		staticDnsAdapter.refreshList(staticDnsList);
	}
	/**
	 * Each McldListView is resized to fit all its rows through the base class helper, presumably
	 * so several lists can stack inside one scrolling page.
	 */
	private void setAllListViewHeight(){
		setListViewHeightBasedOnChildren(listView);
		setListViewHeightBasedOnChildren(wifiListView);
		setListViewHeightBasedOnChildren(ipListView);
		setListViewHeightBasedOnChildren(dnsListView);
		setListViewHeightBasedOnChildren(adhocListView);
		setListViewHeightBasedOnChildren(staticIpListView);
		setListViewHeightBasedOnChildren(staticDnsListView);
	}
	
	/**
	 * Full reload. It shows the progress dialog and sends net_get, whose reply mAgentNetGetHandler
	 * uses to rebuild all lists and visibility.
	 */
	public void getNetworkInfo() {				
		displayProgressDialog();
		mcld_ctx_net_get ctx = new mcld_ctx_net_get();
		ctx.sn = activity.mSerialNumber;
		ctx.handler = mAgentNetGetHandler;
		if(activity.isLocalDevOperation){
			FragmentManageActivity.mAgent.mIsLocalDev = true;
			FragmentManageActivity.mAgent.net_get(ctx);
		}else{
			mApp.mAgent.net_get(ctx);
		}
	}   
		
	private void clearListView(){
		infoList.clear();
		wifiInfoList.clear();
		ipInfoList.clear();
		dnsInfoList.clear();
		staticIpList.clear();
		staticDnsList.clear();
		adhocInfoList.clear();
	}
	
	/**
	 * Builds a net_set with a single "ra0" network. When enabled it carries mode, SSID, password,
	 * IP, DNS and DHCP-server settings; when disabled it carries only enable = 0.
	 */
	private void apply(){
		// Marks that the next net_get result should show "connecting" instead of the reported
		// status.
		mIsApplyClicked = 1;
		mcld_ctx_net_set ctx = new mcld_ctx_net_set();
		ctx.sn = activity.mSerialNumber;
		ctx.handler = mAgentNetSetHandler;
		mcld_cls_network network = new mcld_cls_network();
		network.token = "ra0";
		if(isOpen){
			network.enable = 1;
			// modeList is empty until a net_get reply arrives, and in that case the mode field is
			// left unset.
			if(modeList.size() != 0){
				network.use_wifi_mode = modeList.get(modeIndex);
			}
			network.use_wifi_ssid = wifiString;
			// The SSID comes from the last Wi-Fi list pick or from jsonDataMap, not from the list
			// row. The password comes from the adapter-held wifiMap, key 1.
			network.use_wifi_passwd = wifiMap.get(1);
			mcld_cls_dns dns = new mcld_cls_dns();
			// Mode indices map through changeList, for example dnsModeIndex 1 sends "static" and
			// ipModeIndex 0 sends "dhcp". The static address fields are sent whichever mode is
			// chosen.
			dns.mode = changeList.get(dnsModeIndex);
			dns.dns = staticDnsMap.get(1);
			dns.secondary_dns = staticDnsMap.get(2);
			mcld_cls_ip ip = new mcld_cls_ip();
			ip.mode = changeList.get(ipModeIndex);
			ip.ip = staticIpMap.get(1);
			ip.gateway = staticIpMap.get(2);
			ip.mask = staticIpMap.get(3);
			mcld_cls_dhcp_srv dhcp = new mcld_cls_dhcp_srv();
			dhcp.start_ip = dhcpMap.get(1);
			dhcp.end_ip = dhcpMap.get(2);
			dhcp.gateway = dhcpMap.get(3);
			network.dhcp_srv_obj = dhcp;
			network.ip_obj = ip;
			ctx.dns = dns;
		}else{
			network.enable = 0;
		}
		ctx.networks = new mcld_cls_network[1];
		ctx.networks[0] = network;
		if(activity.isLocalDevOperation){
			FragmentManageActivity.mAgent.mIsLocalDev = true;
			FragmentManageActivity.mAgent.net_set(ctx);
		}else{
			mApp.mAgent.net_set(ctx);
		}
		setCurrentRequest(ctx);
		setRequestId(ctx.getId());
		// A poll still running from an earlier apply is stopped and its count reset before the new
		// request's reply can start a fresh one.
		if(timerCheckWifiConnection != null){
			mTimerCount = 0;
			timerCheckWifiConnection.cancel();
			timerCheckWifiConnection = null;
		}
	}

	/**
	 * Both dialogs end in the same apply. The payload differs only through isOpen, which picked
	 * the dialog.
	 */
	@Override
	public void positive(int id) {
		switch (id) {
		case DIALOG_ID_01:
			displayProgressDialog();
			apply();
			break;
		case DIALOG_ID_02:
			displayProgressDialog();
			apply();
			break;
		}
	}

	@Override
	public void negative(int id) {
		
	}
	
	/**
	 * Both timers are cancelled so no poll tick reaches the handlers after the fragment is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mTimerStatusRefresh.cancel();
		if(timerCheckWifiConnection != null){
			mTimerCount = 0;
			timerCheckWifiConnection.cancel();
			timerCheckWifiConnection = null;
		}
	};

	/**
	 * Creates the four handlers that carry replies and timer ticks. Each request's reply goes to
	 * the handler placed in its ctx.
	 */
	private void initHandler(){
		mAgentNetGetHandler = new Handler() {
			public void handleMessage(Message msg) {
				dismissProgressDialog();
				// Every list is emptied first, even when the reply turns out to be an error. An
				// error therefore leaves the backing lists empty until the next successful load.
				wifiList.clear();
				modeList.clear();
				changeList.clear();
				infoList.clear();
				wifiInfoList.clear();
				ipInfoList.clear();
				dnsInfoList.clear();
				adhocInfoList.clear();
				staticIpList.clear();
				staticDnsList.clear();

				mcld_ret_net_get get = (mcld_ret_net_get)msg.obj;
				if(get.result != null)
				{
					showToast(ErrorUtils.getError(mActivity, get.result));
					return;
				}
				mcld_cls_network useNetwork = null;
				// If several networks carry the "ra0" token, the last one wins. Without any,
				// nothing is rebuilt.
				for(int i=0;i<get.networks.length;i++)
				{
					if(get.networks[i].token.equals("ra0"))
					{
						useNetwork = get.networks[i];
					}
				}
				if(useNetwork != null)
				{
					if(useNetwork.wifi != null)
					{
						for(mcld_cls_wifi wifiInfo : useNetwork.wifi)
						{
							wifiList.add(wifiInfo.ssid);
						}
					}
					// Fixed order that the index fields depend on: modeList 0 = wificlient, 1 =
					// adhoc; changeList 0 = dhcp, 1 = static.
					modeList.add("wificlient");
					modeList.add("adhoc");
					changeList.add("dhcp");
					changeList.add("static");
					// indexOf gives -1 when the SSID or the mode is not in the list, for example a
					// "monitor" mode.
					wifiIndex = wifiList.indexOf(useNetwork.use_wifi_ssid);
					modeIndex = modeList.indexOf(useNetwork.net_info.mode);
					// wifiString is replaced only when jsonDataMap holds "client_ssid". Otherwise
					// it keeps its previous value.
					if(jsonDataMap.get("client_ssid") != null){
						wifiString = jsonDataMap.get("client_ssid");
					}
					
					//add net_info info
					McldWifiInfo wifiInfo = new McldWifiInfo();
					// Each row is a McldWifiInfo with a key label, a value, a type code for the
					// adapter and a click code. Click codes 1/2/3/5 open choosers, 6 is read-only,
					// and 4 marks the DHCP-server header.
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_mac_address")));
					wifiInfo.setValue(useNetwork.net_info.mac);
					wifiInfo.setType(1);
					wifiInfo.setIsClick(6);
					infoList.add(wifiInfo);
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_wifi_mode")));
					if("wificlient".equalsIgnoreCase(useNetwork.net_info.mode)){
						wifiInfo.setValue(activity.getString(MResource.getStringIdByName(mActivity, "mcs_client_mode")));
					}
					if("adhoc".equalsIgnoreCase(useNetwork.net_info.mode)){
						wifiInfo.setValue(activity.getString(MResource.getStringIdByName(mActivity, "mcs_adhoc_mode")));
					}
					wifiInfo.setIsClick(5);
					wifiInfo.setType(4);
					infoList.add(wifiInfo);
					
					//add WIFI NAME info
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_wifi_list")));
					wifiInfo.setValue(useNetwork.use_wifi_ssid);
					// The device sends the literal text "null" when no SSID is set, and that row
					// shows the "not selected" label instead.
					if(useNetwork.use_wifi_ssid.equalsIgnoreCase("null"))
					{
						wifiInfo.setValue(activity.getString(MResource.getStringIdByName(mActivity, "mcs_not_select")));
					}
					else {
						wifiInfo.setValue(useNetwork.use_wifi_ssid);
					}
					wifiInfo.setType(4);
					wifiInfo.setIsClick(3);
					wifiInfoList.add(wifiInfo);
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_password")));
					wifiInfo.setValue(useNetwork.use_wifi_passwd);
					wifiInfo.setType(2);
					wifiInfo.setIsClick(6);
					wifiInfoList.add(wifiInfo);
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_network_status")));
					// The status row uses use_wifi_status: "err" shows failure, "ok" shows
					// success, and anything else (including null) shows "not connected".
					if("err".equalsIgnoreCase(useNetwork.use_wifi_status)){
						wifiInfo.setValue(activity.getString(MResource.getStringIdByName(mActivity, "mcs_connect_fail")));
					}
					else if("ok".equalsIgnoreCase(useNetwork.use_wifi_status)){
						wifiInfo.setValue(activity.getString(MResource.getStringIdByName(mActivity, "mcs_connection_successfully")));
					}
					else{
						wifiInfo.setValue(activity.getString(MResource.getStringIdByName(mActivity, "mcs_not_connected")));
					}
					
					// The first reload after an apply shows "connecting" whatever the device
					// reports. The later poll replies go to mAgentWifiGetHandler and do not touch
					// this row.
					if(mIsApplyClicked == 1)
					{
						mIsApplyClicked = 0;
						wifiInfo.setValue(activity.getString(MResource.getStringIdByName(mActivity, "mcs_connecting")));
					}

					wifiInfo.setType(1);
					wifiInfo.setIsClick(6);
					wifiInfoList.add(wifiInfo);
					
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_ip")));
					wifiInfo.setType(4);
					wifiInfo.setValue(activity.getString(MResource.getStringIdByName(mActivity, "mcs_dhcp_ip")));
					wifiInfo.setIsClick(1);
					ipInfoList.add(wifiInfo);
					
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_ip_address")));
					wifiInfo.setValue(useNetwork.ip_obj.ip);
					wifiInfo.setType(1);
					wifiInfo.setIsClick(6);
					ipInfoList.add(wifiInfo);
					
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_gateway")));
					wifiInfo.setValue(useNetwork.ip_obj.gateway);
					wifiInfo.setType(1);
					wifiInfo.setIsClick(6);
					ipInfoList.add(wifiInfo);
					
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_network_mask")));
					wifiInfo.setValue(useNetwork.ip_obj.mask);
					wifiInfo.setType(1);
					wifiInfo.setIsClick(6);
					ipInfoList.add(wifiInfo);
					
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_dns")));
					wifiInfo.setType(4);
					wifiInfo.setValue(activity.getString(MResource.getStringIdByName(mActivity, "mcs_dhcp_dns")));
					wifiInfo.setIsClick(2);
					dnsInfoList.add(wifiInfo);
					
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_dns_prim")));
					wifiInfo.setValue(get.dns.dns);
					wifiInfo.setType(1);
					wifiInfo.setIsClick(6);
					dnsInfoList.add(wifiInfo);
					
					
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_secondary_dns")));
					wifiInfo.setValue(get.dns.secondary_dns);
					wifiInfo.setType(1);
					wifiInfo.setIsClick(6);
					dnsInfoList.add(wifiInfo);
					
					wifiInfo = new McldWifiInfo();
					// Header row with an empty value that starts the adhoc DHCP-server list.
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_dhcp_server")));
					wifiInfo.setType(1);
					wifiInfo.setValue("");
					wifiInfo.setIsClick(4);
					adhocInfoList.add(wifiInfo);
					
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_start_address")));
					wifiInfo.setValue(useNetwork.dhcp_srv_obj.start_ip);
					wifiInfo.setType(5);
					wifiInfo.setIsClick(6);
					adhocInfoList.add(wifiInfo);
					
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_end_address")));
					wifiInfo.setValue(useNetwork.dhcp_srv_obj.end_ip);
					wifiInfo.setType(5);
					wifiInfo.setIsClick(6);
					adhocInfoList.add(wifiInfo);
					
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_gateway")));
					wifiInfo.setValue(useNetwork.dhcp_srv_obj.gateway);
					wifiInfo.setType(5);
					wifiInfo.setIsClick(6);
					adhocInfoList.add(wifiInfo);
					
					wifiInfo = new McldWifiInfo();
					// The static views repeat the dhcp views' fields with a different type code.
					// Their first row (click code 1 or 2) reopens the same chooser with "static"
					// preselected.
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_ip_address")));
					wifiInfo.setType(4);
					wifiInfo.setValue(activity.getString(MResource.getStringIdByName(mActivity, "mcs_manually_set")));
					wifiInfo.setIsClick(1);
					staticIpList.add(wifiInfo);
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_ip_address")));
					wifiInfo.setValue(useNetwork.ip_obj.ip);
					wifiInfo.setType(5);
					wifiInfo.setIsClick(6);
					staticIpList.add(wifiInfo);
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_gateway")));
					wifiInfo.setValue(useNetwork.ip_obj.gateway);
					wifiInfo.setType(5);
					wifiInfo.setIsClick(6);
					staticIpList.add(wifiInfo);
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_network_mask")));
					wifiInfo.setValue(useNetwork.ip_obj.mask);
					wifiInfo.setType(5);
					wifiInfo.setIsClick(6);
					staticIpList.add(wifiInfo);
					
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_dns")));
					wifiInfo.setType(4);
					wifiInfo.setValue(activity.getString(MResource.getStringIdByName(mActivity, "mcs_manually_set")));
					wifiInfo.setIsClick(2);
					staticDnsList.add(wifiInfo);
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_dns_prim")));
					wifiInfo.setValue(get.dns.dns);
					wifiInfo.setType(5);
					wifiInfo.setIsClick(6);
					staticDnsList.add(wifiInfo);
					wifiInfo = new McldWifiInfo();
					wifiInfo.setKey(activity.getString(MResource.getStringIdByName(mActivity, "mcs_secondary_dns")));
					wifiInfo.setValue(get.dns.secondary_dns);
					wifiInfo.setType(5);
					wifiInfo.setIsClick(6);
					staticDnsList.add(wifiInfo);
					
					// Mode state is taken from the reply. The index fields mirror changeList
					// order: for example ipMode "STATIC" gives ipModeIndex 1, and "dhcp" or null
					// gives 0.
					modeString = useNetwork.net_info.mode;
					ipMode = useNetwork.ip_obj.mode;
					dnsMode = get.dns.mode;
					ipModeIndex = "static".equalsIgnoreCase(ipMode) ? 1 : 0;
					dnsModeIndex = "static".equalsIgnoreCase(dnsMode) ? 1 : 0;
					mWifiStatus= useNetwork.net_info.status;
					adhocOrwificlientHide();	

					mainEnabled = useNetwork.enable;
					// The error check uses net_info.status, unlike the status row. "err" hides
					// every list, shows the error panel and turns isOpen off without touching the
					// switch.
					if(mWifiStatus != null && mWifiStatus.equalsIgnoreCase("err")){
						isOpen = false;
						listView.setVisibility(View.GONE);
			    		adhocListView.setVisibility(View.GONE);
			    		wifiListView.setVisibility(View.GONE);
			    		ipListView.setVisibility(View.GONE);
			    		dnsListView.setVisibility(View.GONE);
						staticIpListView.setVisibility(View.GONE);
						staticDnsListView.setVisibility(View.GONE);
						mLayoutErrStatus.setVisibility(View.VISIBLE);
					}
					else{
						// A status that is no longer "err" shows the network again. Monitor mode
						// and a disabled network both start with the switch off. Only monitor mode
						// and an empty mode also keep Apply hidden.
						isOpen = true;
						mLayoutErrStatus.setVisibility(View.GONE);
						if("monitor".equalsIgnoreCase(modeString)||mainEnabled == 0){
							isOpen = false;
				    		listView.setVisibility(View.GONE);
				    		adhocListView.setVisibility(View.GONE);
				    		wifiListView.setVisibility(View.GONE);
				    		ipListView.setVisibility(View.GONE);
				    		dnsListView.setVisibility(View.GONE);
							staticIpListView.setVisibility(View.GONE);
							staticDnsListView.setVisibility(View.GONE);
						}
						mSwitcherButtonEnable.setChecked(isOpen);
						// Apply and the include layout only become visible for a known non-monitor
						// mode. A null modeString also passes this test.
						if(!"monitor".equalsIgnoreCase(modeString) && !"".equals(modeString)){
							mButtonApply.setVisibility(View.VISIBLE);
							mRelativeLayout.setVisibility(View.VISIBLE);
						}
						refreshAllAdapter();
						setAllListViewHeight();
						setAllListViewBackground();						
					}
					
				}
			}
		};
		// Reply to the status poll. Only a successful reply with an "ra0" network is used: the
		// scan list is refreshed, and when use_wifi_status is "ok" the poll stops and a full
		// reload runs.
		mAgentWifiGetHandler = new Handler() {
			public void handleMessage(Message msg) {
				mcld_ret_net_get get = (mcld_ret_net_get)msg.obj;
				if(get.result == null)
				{
					mcld_cls_network network = null;
					for(int i=0;i<get.networks.length;i++)
					{
						if(get.networks[i].token.equals("ra0"))
						{
							network = get.networks[i];
						}
					}
					if(network != null)
					{
						wifiList.clear();
						if(network.wifi != null)
						{
							for(mcld_cls_wifi wifiInfo : network.wifi)
							{
								wifiList.add(wifiInfo.ssid);
							}
						}
						mWifiStatus = network.use_wifi_status;
						if("ok".equalsIgnoreCase(mWifiStatus)){
							mTimerCount = 0;
							if(timerCheckWifiConnection != null){
								timerCheckWifiConnection.cancel();
								timerCheckWifiConnection = null;
							}
							clearListView();
							getNetworkInfo();
						}
					}
				}
			};
		};
		// Runs on the handler's thread for each timer tick, sends one poll, and counts it.
		mDelayedHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				getWifiConnectInfo();
				mTimerCount++;
			}
		};
		// Reply to net_set. An error only shows a toast. A success shows "connecting" for an
		// enabled client network and "set successfully" otherwise, then reloads everything.
		mAgentNetSetHandler = new AgentHandler() {
				public void handleMsg(Message msg) {
					dismissProgressDialog();
					mcld_ret_net_set set = (mcld_ret_net_set)msg.obj;
					if(set.result != null)
					{
						showToast(ErrorUtils.getError(mActivity, set.result));
						return;
					}
					else
					{
						if(isOpen && "wificlient".equalsIgnoreCase(modeString)){
							showToast(MResource.getStringValueByName(mActivity, "mcs_connecting"));
						}else{
							showToast(true, MResource.getStringValueByName(mActivity, "mcs_set_successfully"));
						}
						clearListView();
						getNetworkInfo();
						if(isOpen && "wificlient".equals(modeString)){
							// Daemon timer: first tick 5 s after the reply, then every 5 s. Ticks
							// at 5 s through 50 s post 10 polls, and the tick at 55 s finds
							// mTimerCount at 10 and stops the timer, unless an "ok" reply stopped
							// it earlier.
							timerCheckWifiConnection = new Timer(true);
							timerCheckWifiConnection.schedule(new TimerTask() {
								@Override
								public void run() {
									// The task only reads the count and posts a message. The poll
									// itself and the increment happen on the handler's thread.
									if (mTimerCount >= 10) {
										mTimerCount = 0;
										if(timerCheckWifiConnection != null) {
											timerCheckWifiConnection.cancel();
											timerCheckWifiConnection = null;
											MLog.e(" timer end!");
										}
									} else {
										MLog.e(" timer run!");
										Message msgUpdateUI = Message.obtain();
										mDelayedHandler.sendMessage(msgUpdateUI);
									}
								}
							}, 5 * 1000, 5 * 1000);
						}
					}
				};
			};
	}
}
