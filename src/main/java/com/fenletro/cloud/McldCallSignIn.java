/*
 * Runs one sign-in attempt, started from the constructor. It throttles repeated attempts, records
 * server addresses, checks the credentials, and runs a McldCallCacsDh exchange before login()
 * sends cacs_login_req. The reply goes to mHandlerCacsLoginAck, which sets the agent's mSid and
 * mSeq and stores or caches the password. For a non-local sign-in it then reports the result; for
 * a local one it sends CcmGetDeviceRequest, whose reply in mHandlerCcmGetDeviceAck picks the
 * protocol version in mAgent.mMcldCallSendMsg.mSpv. Every path reports at most once, through
 * sendRet, which posts a mcld_ret_sign_in to mCtx.handler with a null result on success.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenletro.cloud.bean.mcld.mcld_ctx_send_msg;
import com.fenletro.cloud.bean.mcld.mcld_ctx_sign_in;
import com.fenletro.cloud.bean.mcld.mcld_ret_send_msg;
import com.fenletro.cloud.bean.mcld.mcld_ret_sign_in;
import com.fenletro.util.MLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class McldCallSignIn {

    /**
     * Time of the first attempt in the current throttle window, in milliseconds. Being static, it
     * is shared by every instance in the process, and it is reset to 0 together with signinCount.
     */
    public static long signTime = 0;
    /**
     * Attempts counted in the current window; once it passes 5 within 3000 ms of signTime, further
     * attempts are refused.
     */
    public static int signinCount = 0;

    mcld_agent mAgent = null;
    mcld_ctx_sign_in mCtx = null;

    public McldCallSignIn(mcld_agent _mAgent, mcld_ctx_sign_in ctx){
        mAgent = _mAgent;
        mCtx = ctx;
        // mContext and mLocalDevServer are declared further down, but their initializers run
        // before this body. So mLocalDevServer is "" here and stays so unless ctx.srv has the
        // prefix tested below.
        mContext = _mAgent.mApp;

        // refuse sign-in when called too often within 3 seconds
        long signingTime = System.currentTimeMillis();
        // The first attempt stamps signTime; attempts two to six only raise the count, unless more
        // than 3000 ms have passed, which resets the window and lets that attempt through. For
        // example, with six calls in the first 2 s, a seventh at 2.5 s fails with accounts.system,
        // and an eighth at 3.5 s resets the window and proceeds.
        if (signinCount <= 5){
            signinCount++;
            if (signinCount > 1){
                if ((signingTime - signTime) > 3000){
                    signTime = 0;
                    signinCount = 0;
                }
            }else{
                signTime = signingTime;
            }
        }else{
            if ((signingTime - signTime) > 3000){
                signTime = 0;
                signinCount = 0;
            }else{
                MLog.e("signinCount", "result:" + signinCount + " + " + signTime);
                sendRet("accounts.system");
                return;
            }
        }
        // The cached signal server is copied into PARAM_KEY_SERVER first, so it stays in effect
        // unless ctx.srv supplies a URL without the prefix tested below.
        String strCache = (String) SharedPrefsUtils.getParam(mContext, SharedPrefsUtils.PARAM_KEY_SIGNAL_SERVER_CACHE);
        SharedPrefsUtils.setParam(mContext, SharedPrefsUtils.PARAM_KEY_SERVER, strCache);
        // A URL with the tested prefix goes only to mLocalDevServer and PARAM_KEY_SERVER_LOCAL;
        // any other non-empty URL replaces PARAM_KEY_SERVER. These writes happen even when the
        // credential check below then fails.
        if (ctx.srv != null && !ctx.srv.equals("")) {
            if(!ctx.srv.startsWith("http://192.168")) {
                SharedPrefsUtils.setParam(mContext, SharedPrefsUtils.PARAM_KEY_SERVER, ctx.srv);
            }
            if(ctx.srv.startsWith("http://192.168")) {
                mLocalDevServer = ctx.srv;
                SharedPrefsUtils.setParam(mContext, SharedPrefsUtils.PARAM_KEY_SERVER_LOCAL, ctx.srv);
            }
        }

        // A missing user or password ends the attempt with accounts.pass.invalid before any
        // message is sent; by then the throttle count has already been raised.
        if(ctx.user == null || ctx.user.length()==0 || ctx.passwd==null || ctx.passwd.length()==0){
            MLog.e("User name and Pass can not be null");
            sendRet("accounts.pass.invalid");
            return;
        }
        // login() runs only from this callback, after the exchange reports null; a non-null result
        // goes straight to sendRet as the error.
        McldCallCacsDh cacsDh = new McldCallCacsDh(_mAgent);
        cacsDh.setOnDhCompletedListener(new McldCallCacsDh.OnDhCompletedListener() {
            @Override
            public void onDhCompleted(String result) {
                if(result != null){
                    sendRet(result);
                }else{
                    login();
                }
            }
        });
        cacsDh.start(mLocalDevServer);

    }

    /**
     * Holds the raw ISO-8859-1 bytes of mCtx.passwd, replaced by their md5_ex_encrypt result when
     * the password was not yet encrypted; the login ack handler reads them again.
     */
    private byte[] passMd5Byte = null;
    private String encryptPasswdString = null;
    /**
     * ISO-8859-1 maps each char to one byte, and the reverse conversion turns the digest back into
     * a String byte for byte. That lets mCtx.passwd hold the digest and be marked is_encrypted =
     * 1, so a later sign-in with this context skips hashing. The bytes then go with mShareKey's
     * bytes to mdes_enc_hex, and that string becomes the pass field.
     */
    private void login(){
        try {
            passMd5Byte = mCtx.passwd.getBytes("ISO-8859-1");//ISO-8859-1
            MLog.e("login encrypt pwd",passMd5Byte.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(mCtx.is_encrypted == 0) {
            passMd5Byte = mAgent.mMEncrypt.md5_ex_encrypt(passMd5Byte);
            try {
                mCtx.passwd = new String(passMd5Byte, "ISO-8859-1");
                mCtx.is_encrypted = 1;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        MLog.e("mAgent.mLid--->", "" + mAgent.mLid);
        String passwd = mAgent.mMEncrypt.mdes_enc_hex(passMd5Byte, mAgent.mShareKey.getBytes());
        MLog.e("login start");
        // Only user goes through JSONObject.quote, which adds double quotes and escapes; lid, nid,
        // pass and the package name are placed inside single quotes as they are.
        sendMsg("cacs_login_req",
                "{lid:'" + mAgent.mLid + "', nid:'" + mAgent.getNidBaseLid() + "', user:" + JSONObject.quote(mCtx.user)
                        + " , pass:'" + passwd
                        + "', session_req:1, param:[{name:'spv',value:'v1'},{name:'appid',value:'"+mAgent.mApp.getPackageName()+"'}]}",
                mHandlerCacsLoginAck);
    }
    private Context mContext = null;
    private String mLocalDevServer = "";

    /**
     * Handler() binds to the Looper of the thread that constructs this object, so the constructor
     * must run on a thread with a Looper, and replies are handled there.
     */
    Handler mHandlerCacsLoginAck = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String error;

            mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;
            // A transport failure or server error raises the login-failure counter and ends the
            // attempt; past this point error is null.
            error = getError(ret_send_msg);
            if(error != null){
                SharedPrefsUtils.setParamAddOne(mAgent.mApp, SharedPrefsUtils.PARAM_KEY_LOGIN_FAIL_TIMES);
                sendRet(error);
                return;
            }

            JSONObject obj = (JSONObject)ret_send_msg.obj;
            if(obj == null) {
                return;
            }

            SharedPrefsUtils.setParamAddOne(mAgent.mApp, SharedPrefsUtils.PARAM_KEY_LOGIN_SUCC_TIMES);
            // The first two characters of sid are dropped and the rest is parsed as hex, so "0x1f"
            // gives mSid = 31. A missing sid yields "" from optString and leaves mSid unchanged.
            String str_sid = obj.optString("sid");
            if(str_sid != null && str_sid.length() > 1){
                mAgent.mSid = Long.parseLong(str_sid.substring(2), 16);
            }

            mAgent.mSeq = obj.optInt("seq");
            // For users whose lowercased name starts with the tested prefix, the password bytes
            // are kept in memory in mLocalDevEncryptPasswd, keyed by user. For other sign-ins that
            // are neither local nor trial, the user, the password and the encrypted flag are
            // written to preferences; mCtx.passwd is the digest string when login() hashed it.
            if(mCtx.user.toLowerCase().startsWith("1jfie")){
                try {
                    encryptPasswdString = new String(passMd5Byte, "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mAgent.mLocalDevEncryptPasswd.put(mCtx.user, encryptPasswdString);
            }else if(!mCtx.isLocal && !mCtx.isTry){
                if(mCtx.user != (String)SharedPrefsUtils.getParam(mContext, SharedPrefsUtils.PARAM_KEY_USER))
                    SharedPrefsUtils.setParam(mContext, SharedPrefsUtils.PARAM_KEY_USER, mCtx.user);
                if(mCtx.passwd != (String)SharedPrefsUtils.getParam(mContext, SharedPrefsUtils.PARAM_KEY_PASS))
                    SharedPrefsUtils.setParam(mContext, SharedPrefsUtils.PARAM_KEY_PASS, mCtx.passwd);
                if(mCtx.is_encrypted != (Integer)SharedPrefsUtils.getParam(mContext, SharedPrefsUtils.PARAM_KEY_ENCRYPTED))
                    SharedPrefsUtils.setParam(mContext, SharedPrefsUtils.PARAM_KEY_ENCRYPTED, mCtx.is_encrypted);
            }
            if (error != null) {
                SharedPrefsUtils.setParamAddOne(mAgent.mApp, SharedPrefsUtils.PARAM_KEY_DEVLIST_REFRESH_FAIL_TIME);
            } else {
                SharedPrefsUtils.setParamAddOne(mAgent.mApp, SharedPrefsUtils.PARAM_KEY_DEVLIST_REFRESH_SUCC_TIME);
            }
            // A non-local sign-in finishes here with spv forced to 1; a local one first requests
            // the device, and mHandlerCcmGetDeviceAck reports the outcome.
            if (!mCtx.isLocal) {
                mAgent.mMcldCallSendMsg.mSpv = 1;//change to v1
                sendRet(error);
            } else
                sendMsg("CcmGetDeviceRequest", "{Session:{Nid:'" + mAgent.getNidBaseSid() + "'}}",
                        mHandlerCcmGetDeviceAck);
        }
    };

    /**
     * An spv of "v1" in any case selects 1, and any other or missing value selects 0; with no
     * reply body, mSpv stays as it was. The outcome is reported either way, null on success.
     */
    Handler mHandlerCcmGetDeviceAck = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String error;

            mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;
            error = getError(ret_send_msg);
            if (error != null) {
                SharedPrefsUtils.setParamAddOne(mAgent.mApp, SharedPrefsUtils.PARAM_KEY_DEVLIST_REFRESH_FAIL_TIME);
            } else {
                SharedPrefsUtils.setParamAddOne(mAgent.mApp, SharedPrefsUtils.PARAM_KEY_DEVLIST_REFRESH_SUCC_TIME);
            }
            JSONObject obj = ret_send_msg == null ? null : (JSONObject)ret_send_msg.obj;
            if(obj != null){
                String mSpv = obj.optString("spv");
                if (mSpv != null && mSpv.equalsIgnoreCase("v1")) {
                    mAgent.mMcldCallSendMsg.mSpv = 1;//change to v1
                } else {
                    mAgent.mMcldCallSendMsg.mSpv = 0;//change to v0
                }
            }
            sendRet(error);
        }
    };

    /**
     * Posts the outcome with mCtx's id to mCtx.handler, where a null result means success; once
     * the context is cancelled, nothing is posted.
     */
    private void sendRet(String error){
        if(mCtx.isCancelled){
            return;
        }
        mcld_ret_sign_in ret_sign_in = new mcld_ret_sign_in();
        ret_sign_in.result = error;
        ret_sign_in.ctx_id = mCtx.getId();

        Message msg = mCtx.handler.obtainMessage();
        msg.obj = ret_sign_in;
        mCtx.handler.sendMessage(msg);
    }

    /**
     * A null reply or a reply with no body gives err.system, and a transport result is passed
     * through as is. Otherwise the body's result field decides: empty or absent means success
     * (null), and anything else goes through AgentUtils.err_adjust.
     */
    private String getError(mcld_ret_send_msg ret_send_msg){
        String error = null;

        if(ret_send_msg == null) {
            MLog.e("ret_send_msg is null");
            error = "err.system";
        } else if(ret_send_msg.result != null) {
            MLog.e("ret_send_msg return " + ret_send_msg.result);
            error = ret_send_msg.result;
        } else {
            JSONObject obj = (JSONObject)ret_send_msg.obj;
            String result = obj == null ? "err.system" : obj.optString("result");
            if(result.length() > 0){
                error = AgentUtils.err_adjust(result);
            }
        }
        return error;
    }

    /**
     * The reply arrives on handler as a Message whose obj is a mcld_ret_send_msg, as the handlers
     * above cast it.
     */
    private void sendMsg(String msg_type, String msg_json, Handler handler){
        mcld_ctx_send_msg ctx_send_msg = new mcld_ctx_send_msg();
        ctx_send_msg.msg_type = msg_type;
        ctx_send_msg.msg_json = msg_json;
        ctx_send_msg.handler = handler;
        mAgent.send_msg(ctx_send_msg);
    }
}
