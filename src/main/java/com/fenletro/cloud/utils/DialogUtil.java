/*
 * Wraps one SweetAlertDialog. Every display method reconfigures that dialog in place and then
 * shows it if it is not already on screen, so moving from a progress spinner to an error or
 * success alert reuses the same window. While a progress dialog is open, a Handler ticks every 800
 * ms and steps colorStep through a fixed list of bar colors. dismissDialog and displaySuccessAlert
 * reset colorStep and drop pending ticks, which ends the cycle. A tick also stops rescheduling
 * itself once the dialog is no longer showing.
 */
package com.fenletro.cloud.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.fenletro.cloud.custom.view.dialog.SweetAlertDialog;
import com.fenletro.util.MResource;

public class DialogUtil {

	/**
	 * Exposes the shared dialog so callers can adjust it directly. Those changes persist into
	 * later display calls because every method reuses this instance.
	 */
	public SweetAlertDialog getAlertDialog() {
		return alertDialog;
	}

	/**
	 * Created once in the constructor and never replaced. Text, listeners and type set by one call
	 * therefore carry over unless the next call overwrites them.
	 */
	SweetAlertDialog alertDialog = null;
	Context context = null;

	/**
	 * Builds the dialog at once, so every display method may assume alertDialog is non-null.
	 */
	public DialogUtil(Context context) {
		this.context = context;
		initDialog();
	}

	private void initDialog(){
		if(alertDialog == null){
			alertDialog = new SweetAlertDialog(context);	
		}
	}

	/**
	 * Message code for the color tick. removeMessages uses the same value to cancel pending ticks.
	 */
	private  static  final int PROFRESS_HANDLER_MSG =0;
	/**
	 * Delay in milliseconds between bar color changes.
	 */
	private  static  final int PROFRESS_HANDLER_RUNTIME =800;

	/**
	 * Index of the current bar color. It starts at -1 so the first tick increments it to 0 and
	 * applies the first color.
	 */
	private int colorStep = -1;
	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs DialogUtil, and colors change on that thread. Constructing on a thread without a
	 * Looper fails.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			colorStep++;
			switch (colorStep) {
			case 0:
				alertDialog.getProgressHelper().setBarColor(context.getResources().getColor(MResource.getColorIdByNamecolor(context, "blue_btn_bg_color")));
				break;
			case 1:
				alertDialog.getProgressHelper().setBarColor(context.getResources().getColor(MResource.getColorIdByNamecolor(context, "material_deep_teal_50")));
				break;
			case 2:
				alertDialog.getProgressHelper().setBarColor(context.getResources().getColor(MResource.getColorIdByNamecolor(context, "success_stroke_color")));
				break;
			case 3:
				alertDialog.getProgressHelper().setBarColor(context.getResources().getColor(MResource.getColorIdByNamecolor(context, "material_deep_teal_20")));
				break;
			case 4:
				alertDialog.getProgressHelper().setBarColor(context.getResources().getColor(MResource.getColorIdByNamecolor(context, "material_blue_grey_80")));
				break;
			case 5:
				alertDialog.getProgressHelper().setBarColor(context.getResources().getColor(MResource.getColorIdByNamecolor(context, "warning_stroke_color")));
				break;
			case 6:
				// After the seventh color the index returns to -1, so the next tick increments it
				// to 0 and the cycle restarts. Ticks run 0, 1, … 6, 0, 1.
				colorStep=-1;
				alertDialog.getProgressHelper().setBarColor(context.getResources().getColor(MResource.getColorIdByNamecolor(context, "success_stroke_color")));
				break;
			default:
				break;
			}
			// Stops once the dialog is closed, however that happened.
			if (alertDialog.isShowing()) {
				handler.sendEmptyMessageDelayed(PROFRESS_HANDLER_MSG, PROFRESS_HANDLER_RUNTIME);
			}
		};
	};



	/**
	 * Switches the dialog to the progress type with no content text or cancel button. A null or
	 * empty label falls back to the localized loading string. The color tick is queued only when
	 * the dialog was closed, so calling this again while it is open changes the title without
	 * starting a second tick chain.
	 */
	public void displayProgressDialog(String Label){
		alertDialog.showContentText(false);
		alertDialog.showCancelButton(false);
		alertDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
		if (Label!=null && !Label.isEmpty()) {
			alertDialog.setTitleText(Label);
		} else {
			alertDialog.setTitleText(MResource.getStringValueByName(context, "mcs_loading"));
		}
		if (!alertDialog.isShowing()) {
			alertDialog.show();
			handler.sendEmptyMessageDelayed(PROFRESS_HANDLER_MSG, PROFRESS_HANDLER_RUNTIME);
		}
	}


	/**
	 * Both shortcuts pass a localized resource string as the progress label.
	 */
	public void displayLoaddingDialog(){
		displayProgressDialog(MResource.getStringValueByName(context, "mcs_loading"));
	}
	public void showRequestDialog(){
		displayProgressDialog(MResource.getStringValueByName(context, "mcs_request_send"));
	}


	/**
	 * Leaves the alert type as the last call set it, and a null title or message keeps the earlier
	 * text. Only the confirm text and its listener are always replaced, and the cancel button is
	 * always hidden.
	 */
	public void displayMessgeDialog(String title,String messges,String btnText,SweetAlertDialog.OnSweetClickListener onSweetClickListener){
		if (null != title) {
			alertDialog.setTitleText(title);
		}
		if (null !=messges) {
			alertDialog.setContentText(messges);
		}
		alertDialog.showCancelButton(false);
		alertDialog.setConfirmText(btnText);
		alertDialog.setConfirmClickListener(onSweetClickListener);
		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}
	/**
	 * Passing null listeners clears any click handlers that a previous warning or message dialog
	 * left on the shared instance.
	 */
	public void displayErrorAlert(String Title,String contentText){
		alertDialog.setTitleText(Title)
		.setContentText(contentText)
		.setConfirmText(MResource.getStringValueByName(context, "mcs_action_ok"))
		.showCancelButton(false)
		.setCancelClickListener(null)
		.setConfirmClickListener(null)
		.changeAlertType(SweetAlertDialog.ERROR_TYPE);
		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}
	/**
	 * Stops the color cycle before switching to the success type. Content text and click listeners
	 * stay as earlier calls set them.
	 */
	public void displaySuccessAlert(){
		colorStep=-1;
		handler.removeMessages(PROFRESS_HANDLER_MSG);
		alertDialog.setTitleText(MResource.getStringValueByName(context, "mcs_state_success"))
		.setConfirmText(MResource.getStringValueByName(context, "mcs_action_ok"))
		.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}
	public void displayWarningDialog(String title,String contentText,String confirmText,
			boolean showCancelBtn, String cancelText,
			SweetAlertDialog.OnSweetClickListener onCancelClickListener,SweetAlertDialog.OnSweetClickListener onConfirmClickListener){

		// When showCancelBtn is false, the cancel text is left untouched and the button is hidden.
		// A null cancelText or confirmText falls back to the localized cancel or OK string. Both
		// listeners are replaced on every call, so passing null removes an earlier handler.
		alertDialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
		alertDialog.setTitleText(title);
		if(null != contentText){
			alertDialog.setContentText(contentText);
		}
		if (showCancelBtn) {
			if (cancelText == null) {
				alertDialog.setCancelText(MResource.getStringValueByName(context, "mcs_action_cancel"));
			}else{
				alertDialog.setCancelText(cancelText);
			}
		}
		alertDialog.showCancelButton( showCancelBtn );
		if (confirmText == null) {
			alertDialog.setConfirmText(MResource.getStringValueByName(context, "mcs_action_ok"));
		}else{
			alertDialog.setConfirmText(confirmText);
		}
		alertDialog.setCancelClickListener(onCancelClickListener);
		alertDialog.setConfirmClickListener(onConfirmClickListener);
		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}

	}

	public void displayCustomViewDialog(String title,String contentText,View customView,String confirmText,
			boolean showCancelBtn, String cancelText,
			SweetAlertDialog.OnSweetClickListener onCancelClickListener,SweetAlertDialog.OnSweetClickListener onConfirmClickListener){

		alertDialog.changeAlertType(SweetAlertDialog.CUSTOM_VIEW_TYPE);
		// Clears any custom view from a previous call first, so a null customView leaves the
		// dialog with none.
		alertDialog.setTitleText(title).clearCustomView();
		if(null != contentText){
			alertDialog.setContentText(contentText);
		}
		if (null != customView) {
			alertDialog.setCustomView(customView);
		}
		if (showCancelBtn) {
			if (cancelText == null) {
				alertDialog.setCancelText(MResource.getStringValueByName(context, "mcs_action_cancel"));
			}else{
				alertDialog.setCancelText(cancelText);
			}
		}
		alertDialog.showCancelButton( showCancelBtn );
		if (confirmText == null) {
			alertDialog.setConfirmText(MResource.getStringValueByName(context, "mcs_action_ok"));
		}else{
			alertDialog.setConfirmText(confirmText);
		}
		alertDialog.setCancelClickListener(onCancelClickListener);
		alertDialog.setConfirmClickListener(onConfirmClickListener);
		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

	public void displayCustomListDialog(String title,String contentText,View customList){

		// Changes only the type, title, content and custom view; buttons and listeners keep
		// whatever a previous call set. A null title hides the title instead of keeping the old
		// one.
		alertDialog.changeAlertType(SweetAlertDialog.CUSTOM_LIST_TYPE);
		if (null == title) {
			alertDialog.hideTitleText();
		}else {
			alertDialog.setTitleText(title);
		}
		alertDialog.clearCustomView();
		if(null != contentText){
			alertDialog.setContentText(contentText);
		}
		if (null != customList) {
			alertDialog.setCustomView(customList);
		}

		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

	/**
	 * Does nothing if the dialog is already closed. Otherwise it stops the color cycle, so no tick
	 * runs against the dismissed dialog, and then dismisses it.
	 */
	public void dismissDialog(){
		if (alertDialog.isShowing()) {
			colorStep=-1;
			handler.removeMessages(PROFRESS_HANDLER_MSG);
			alertDialog.dismiss();
		}
	}




}
