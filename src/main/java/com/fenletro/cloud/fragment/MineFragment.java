/*
 * Builds the account menu page: user name and icon, login row, and rows that open other screens.
 * onCreateView inflates the layout, findView looks up the rows and hides the feedback and
 * troubleshooting rows unless server flags allow them, init attaches click listeners that start
 * activities, and the fragment registers on the EventBus. onResume switches the page between
 * logged-in and logged-out looks from mApp.isLogin. Logout goes through a confirm dialog that
 * posts an "exitLoginRecycle" event; the "exit_handle" subscriber then resets the page and tells
 * the host activity. The host activity must implement OnHeadlineSelectedListener, checked in
 * onAttach.
 */
package com.fenletro.cloud.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.McldCallGetServer;
import com.fenletro.cloud.SharedPrefsUtils;
import com.fenletro.cloud.activity.LocalDevlistActivity;
import com.fenletro.cloud.activity.McldActivityFaq;
import com.fenletro.cloud.activity.McldActivityMyLocalDownload;
import com.fenletro.cloud.activity.McldActivityOption;
import com.fenletro.cloud.activity.McldActivitySignIn;
import com.fenletro.cloud.activity.McldActivityTroubleShooting;
import com.fenletro.cloud.activity.McldActivityUserFeedback;
import com.fenletro.cloud.bean.SubEvent;
import com.fenletro.cloud.custom.view.dialog.SweetAlertDialog;
import com.fenletro.cloud.utils.DialogUtil;
import com.fenletro.util.MResource;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class MineFragment extends DialogFragment {
    private View mBaseView;
    private Context mContext;
    /**
     * Application object set in onCreateView; supplies the login flag and the user name shown and
     * passed on.
     */
    public McldApp mApp = null;
    private boolean isLogin = false;
    private TextView mWizardLogin;
    private RelativeLayout mLayoutLogin;
    private RelativeLayout mRelativeLayoutLogin;
    private RelativeLayout mLayoutLocalDevice;
    private RelativeLayout mLayoutFaq;
    private RelativeLayout mLayoutExit;
    private RelativeLayout mLayoutFeedback;
    private RelativeLayout mLayoutTroubleShooting;

    /**
     * Request code for the sign-in activity.
     */
    private static final int SIGIN_REQ_CODE = 9;

    private TextView mUserName;
    private ImageView mVimtagIcon;

    private String mSn;
    private String mMine;

    /**
     * Host activity, cast in onAttach and called by exit_handle after logout.
     */
    OnHeadlineSelectedListener mCallback;

    private RelativeLayout mLayoutSetting;

    private RelativeLayout mLocalDownload;

    private DialogUtil dialogUtil;

    /**
     * Implemented by the host activity; exit_handle calls onArticleSelected with 0 once the page
     * has been reset to logged out.
     */
    public interface OnHeadlineSelectedListener {
        void onArticleSelected(int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        // The cast requires the application class to be McldApp, otherwise a ClassCastException is
        // thrown.
        mApp = (McldApp) mContext.getApplicationContext();
        // A new layout is inflated on every call, so findView and init bind to fresh views each
        // time.
        mBaseView = inflater.inflate(MResource.getLayoutIdByName(mContext, "fragment_mine"), null);

        findView();
        init();
        // Registration lets exit_handle receive events tagged "exit_handle"; onDestroy undoes it.
        EventBus.getDefault().register(this);
        return mBaseView;
    }

    private void init() {
        mLayoutLocalDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LocalDevlistActivity.class);
                intent.putExtra("mine", true);
                startActivity(intent);
            }
        });

        mRelativeLayoutLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), McldActivitySignIn.class);
                intent.putExtra("mine", true);
                // Started for a result, but onActivityResult only forwards to super; the new login
                // state is applied when onResume runs on return.
                startActivityForResult(intent, SIGIN_REQ_CODE);
            }
        });

        mLayoutFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), McldActivityFaq.class);
                startActivity(intent);
            }
        });

        mLayoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), McldActivityOption.class);
                // Passes the current user name from McldApp under the key "username".
                intent.putExtra("username", mApp.userName);
                startActivity(intent);
            }
        });

        mLocalDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), McldActivityMyLocalDownload.class);
                startActivity(intent);
            }
        });

        mLayoutFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), McldActivityUserFeedback.class);
                startActivity(intent);
            }
        });

        mLayoutTroubleShooting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), McldActivityTroubleShooting.class);
                startActivity(intent);
            }
        });
    }

    private void findView() {
        // Both fields look up the same id "layout_login" and so point to one view; listeners and
        // clickable changes go through mRelativeLayoutLogin.
        mRelativeLayoutLogin = (RelativeLayout) mBaseView.findViewById(MResource.getViewIdByName(mContext, "layout_login"));
        mLayoutLogin = (RelativeLayout) mBaseView.findViewById(MResource.getViewIdByName(mContext, "layout_login"));

        mUserName = (TextView) mBaseView.findViewById(MResource.getViewIdByName(mContext, "txt_login"));
        mVimtagIcon = (ImageView) mBaseView.findViewById(MResource.getViewIdByName(mContext, "vimtag_icon"));
        mLayoutExit = (RelativeLayout) mBaseView.findViewById(MResource.getViewIdByName(mContext, "layout_exit"));
        mLayoutLocalDevice = (RelativeLayout) mBaseView.findViewById(MResource.getViewIdByName(mContext, "layout_local_device"));
        mLayoutFaq = (RelativeLayout) mBaseView.findViewById(MResource.getViewIdByName(mContext, "layout_help"));
        mLayoutSetting = (RelativeLayout) mBaseView.findViewById(MResource.getViewIdByName(mContext, "rl_setting"));
        mLocalDownload = (RelativeLayout) mBaseView.findViewById(MResource.getViewIdByName(mContext, "layout_local_download"));
        mLayoutFeedback = (RelativeLayout) mBaseView.findViewById(MResource.getViewIdByName(mContext, "layout_feedback"));
        // The feedback row stays only when the server flag f_ticket is exactly 1; any other value
        // hides it, and nothing here shows it again.
        if (McldCallGetServer.f_ticket != 1) {
            mLayoutFeedback.setVisibility(View.GONE);
        }
        mLayoutTroubleShooting = (RelativeLayout) mBaseView.findViewById(MResource.getViewIdByName(mContext, "layout_trouble_shooting"));
        // Same rule for the troubleshooting row, using the flag f_log.
        if (McldCallGetServer.f_log != 1) {
            mLayoutTroubleShooting.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged-in branch: the exit row gets its listener and is shown, the user name is
        // displayed and the login row is made non-clickable so it cannot start sign-in again.
        if (mApp.isLogin) {
            mLayoutExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showExitDialog();
                }
            });
            //如果用户已登录,并且用户勾选了常用问题按钮,则进行显示
            String faq = (String) SharedPrefsUtils.getParam(mContext, "pd_faq");
            // The FAQ row is revealed only when the stored "pd_faq" value is the string "true";
            // otherwise its current visibility is left unchanged.
            if (faq.equals("true")) {
                if (mLayoutFaq.getVisibility() == View.GONE) {
                    mLayoutFaq.setVisibility(View.VISIBLE);
                }
            }
            mLayoutExit.setVisibility(View.VISIBLE);
            mUserName.setText(mApp.userName);
            mVimtagIcon.setBackgroundResource(MResource.getDrawableIdByName(getActivity(), "vt_unlogin_icon"));
            mRelativeLayoutLogin.setClickable(false);
        } else {
            // Logged-out branch sets the same state that exit_handle sets after a logout, minus
            // the host callback.
            mLayoutExit.setVisibility(View.GONE);
            mUserName.setText(MResource.getStringValueByName(getActivity(), "mcs_click_login"));
            mVimtagIcon.setBackgroundResource(MResource.getDrawableIdByName(getActivity(), "vt_login_icon"));
            mRelativeLayoutLogin.setClickable(true);
            mLayoutFaq.setVisibility(View.GONE);//用户未登录时,不显示常用问题按钮
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast when the host activity does not implement the interface, rethrowing with
            // a message that names it.
            mCallback = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnHeadlineSelectedListener");
        }
    }

    public void showExitDialog() {
        // A new DialogUtil is built for each dialog and kept in a field so both button listeners
        // can dismiss it.
        dialogUtil = new DialogUtil(mContext);
        dialogUtil.displayWarningDialog(MResource.getStringValueByName(mContext, "mcs_prompt"),
                MResource.getStringValueByName(mContext, "mcs_prompt_exit"),
                MResource.getStringValueByName(mContext, "mcs_ok"),
                true, MResource.getStringValueByName(mContext, "mcs_cancel"),
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        dialogUtil.dismissDialog();
                    }
                },
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        exitLoginRecycle();
                        dialogUtil.dismissDialog();
                    }
                });
    }

    public void exitLoginRecycle() {
        // Posts an empty SubEvent tagged "exitLoginRecycle"; the logout work belongs to whichever
        // subscriber handles that tag, and this page is reset only when an "exit_handle" event
        // arrives.
        EventBus.getDefault().post(new SubEvent(), "exitLoginRecycle");
    }

    @Subscriber(tag = "exit_handle")
    public void exit_handle(SubEvent event) {
        mLayoutExit.setVisibility(View.GONE);
        mUserName.setText(MResource.getStringValueByName(getActivity(), "mcs_click_login"));
        mVimtagIcon.setBackgroundResource(MResource.getDrawableIdByName(getActivity(), "vt_login_icon"));
        mRelativeLayoutLogin.setClickable(true);
        mCallback.onArticleSelected(0);
        mLayoutFaq.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Unregisters so the bus stops delivering "exit_handle" events to a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
