/*
 * Shows the developer settings kept by DevelopOptionSingleton, lets the user edit them, and saves
 * them back on Apply or whenever the screen stops, unless reset was chosen. When log input was
 * already saved as on, it also writes a download page, stylesheets, images and an HTTP config into
 * the log directory. A tap on the share icon while on Wi-Fi then starts a local HTTP server
 * through mApp.mAgent.mMEncrypt, plus a thread that polls it until runServer is cleared. The
 * server handle createHttpReturn and the flag runServer are shared by the UI thread, the poll
 * thread, the dialog's close icon and onDestroy. initView must run before initOptionDate, since
 * the latter fills the views the former looks up.
 */
package com.fenletro.cloud.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.DevelopOptionSingleton;
import com.fenletro.cloud.custom.view.SwitcherButton;
import com.fenletro.cloud.utils.FileUtils;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

/**
 * Acts as the click listener for the back, apply and reset buttons and the play-mode row; the
 * share icon gets its own listener in initOptionDate.
 */
public class McldActivityDevelopOption extends McldActivity implements View.OnClickListener {

    private TextView mTitle;
    private EditText mPortalServerAddress;
    private EditText mSignalServerAddress;
    private EditText mVoiceHighFreq;
    private EditText mVoiceLowFreq;
    private RelativeLayout mPlayModeLayout;
    private TextView mPlayMode;
    private Button mButtonApply;
    private Button mButtonCleanSet;
    private CheckBox mChexkBoxScene;
    private CheckBox mCheckBoxAccessory;
    private CheckBox mCheckBoxWifiCommonCfg;
    private CheckBox mCheckBoxWifiQrcodeCfg;
    private CheckBox mCheckBoxWifiVoiceCfg;
    private CheckBox mCheckBoxTransMode;
    private CheckBox mCheckBoxLogInput;
    private String[] mPlayModeArray;
    private McldApp mApp;

    /**
     * Set only by the reset button, so that onStop does not save the old view values back over the
     * values reset just restored.
     */
    boolean isClean=false;

    private ImageView mShare;
    private FileUtils fileUtils;
    /**
     * Directory that receives the page files and that the HTTP config maps to "/"; most file names
     * are appended to it directly, but putImageFromAssetsToLocal inserts a separator.
     */
    String storageDirectory = MLog.dirPath ;
    /**
     * Log file whose size the download page shows; an absent file leaves the size blank.
     */
    String localDirectPath = MLog.getFilePath();

    private SwitcherButton enable;

    private Button mBackButton;

    /**
     * Item preselected by the play-mode dialog: the one last picked on this screen, and the first
     * item until then.
     */
    private int mPlayModeIndex = 0;
    private MyShareThread serverThread;
    private String httpConfPath;

    /**
     * Filled by initWebElement and used in both the page and the dialog text, so it stays null
     * unless log input is on.
     */
    private String mPhoneIP = null;
    /**
     * 1 marks that no server is held; any other value is the result of http_create, later passed
     * to http_wait and http_destroy.
     */
    private int createHttpReturn = 1;
    /**
     * Read in a loop by MyShareThread on another thread; volatile makes the UI thread's writes
     * visible there, so the loop can end.
     */
    private volatile boolean runServer = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts, views and strings are looked up by name through MResource, not through
        // generated ids.
        setContentView(MResource.getLayoutIdByName(this, "activity_develop_option"));
        mApp = (McldApp) getApplicationContext();
        // Views must exist before initOptionDate writes the saved values into them.
        initView();
        initOptionDate();
    }

    /***
     * 描述：初始化控件
     */
    public void initView() {

        mTitle = (TextView) findViewById(MResource.getViewIdByName(this,
                "textview_title"));
        mTitle.setText(MResource.getStringIdByName(this, "mcs_option"));

        enable = (SwitcherButton) findViewById(MResource.getViewIdByName(this,"enable"));

        mPortalServerAddress = (EditText) findViewById(MResource
                .getViewIdByName(this, "textview_portal_address"));

        mSignalServerAddress = (EditText) findViewById(MResource
                .getViewIdByName(this, "textview_signal_server"));

        mVoiceHighFreq = (EditText) findViewById(MResource
                .getViewIdByName(this, "textview_voice_highfreq"));

        mVoiceLowFreq = (EditText) findViewById(MResource.getViewIdByName(this,
                "textview_voice_lowfreq"));

        mPlayModeLayout = (RelativeLayout) findViewById(MResource
                .getViewIdByName(this, "play_mode_layout"));
        mPlayModeLayout.setOnClickListener(this);

        mPlayMode = (TextView) findViewById(MResource.getViewIdByName(this,
                "textview_play_mode"));

        mChexkBoxScene = (CheckBox) findViewById(MResource.getViewIdByName(this, "scene_checkbox"));

        mCheckBoxAccessory = (CheckBox) findViewById(MResource
                .getViewIdByName(this, "date_enable"));

        mCheckBoxWifiCommonCfg = (CheckBox) findViewById(MResource
                .getViewIdByName(this, "wifi_common_checkbox"));

        mCheckBoxWifiQrcodeCfg = (CheckBox) findViewById(MResource
                .getViewIdByName(this, "wifi_qrcode_checkbox"));

        mCheckBoxWifiVoiceCfg = (CheckBox) findViewById(MResource
                .getViewIdByName(this, "wifi_voice_checkbox"));

        mCheckBoxTransMode = (CheckBox) findViewById(MResource
                .getViewIdByName(this, "trans_mode_checkbox"));

        mCheckBoxLogInput = (CheckBox) findViewById(MResource
                .getViewIdByName(this,"log_checkbox"));

        mShare = (ImageView) findViewById(MResource.getViewIdByName(this, "share"));

        mBackButton = (Button) findViewById(MResource.getViewIdByName(this,
                "button_back"));
        mBackButton.setOnClickListener(this);

        mButtonApply = (Button) findViewById(MResource.getViewIdByName(this,"button_apply"));
        // The button label is set in code and does not come from a string resource.
        mButtonApply.setText("Apply");
        mButtonApply.setOnClickListener(this);

        mButtonCleanSet = (Button) findViewById(MResource.getViewIdByName(this,"button_clean_set"));

        mButtonCleanSet.setOnClickListener(this);

        // Labels offered by the play-mode dialog; the chosen label is shown in mPlayMode and saved
        // as text.
        mPlayModeArray = getResources().getStringArray(MResource.getArrayIdByName(this,"play_mode"));
    }

    /***
     * 描述：初始化数据并显示
     */
    public void initOptionDate() {

        // Every view is filled from the saved value, with mApp passed as the context to read from.
        enable.setChecked(DevelopOptionSingleton.getInstance().getmAssignmentSign(mApp));

        mPortalServerAddress.setText(DevelopOptionSingleton.getInstance()
                .getmPortalServerAddress(mApp));

        mSignalServerAddress.setText(DevelopOptionSingleton.getInstance()
                .getmSignalServerAddress(mApp));

        mVoiceHighFreq.setText(String.valueOf(DevelopOptionSingleton
                .getInstance().getmVoiceHighFreq(mApp)));

        mVoiceLowFreq.setText(String.valueOf(DevelopOptionSingleton
                .getInstance().getmVoiceLowFreq(mApp)));

        mPlayMode.setText(DevelopOptionSingleton.getInstance()
                .getmPlayMode(mApp));

        mChexkBoxScene.setChecked(DevelopOptionSingleton.getInstance()
                .getmSceneSwitch(mApp));

        mCheckBoxAccessory.setChecked(DevelopOptionSingleton.getInstance()
                .getmAccessorySwitch(mApp));

        mCheckBoxWifiCommonCfg.setChecked(DevelopOptionSingleton.getInstance()
                .getmWifiCfgCommon(mApp));

        mCheckBoxWifiQrcodeCfg.setChecked(DevelopOptionSingleton.getInstance()
                .getmWifiCfgQrcode(mApp));

        mCheckBoxWifiVoiceCfg.setChecked(DevelopOptionSingleton.getInstance()
                .getmWifiCfgVoice(mApp));

        // Trans mode is stored as an int, and the box is checked only when the value is exactly 1.
        mCheckBoxTransMode.setChecked(DevelopOptionSingleton.getInstance()
                .getmTransMode(mApp) == 1);

        mCheckBoxLogInput.setChecked(DevelopOptionSingleton.getInstance()
                .getmLogInput(mApp));


        // Sharing is set up only if log input was already saved as on when the screen opened;
        // toggling the box takes effect on a later visit.
        if (mCheckBoxLogInput.isChecked()){
            fileUtils = FileUtils.getInstance(this,getFilesDir().getPath());
           // Writes the page files and sets mPhoneIP before the share icon can be tapped, since
           // the server config and the dialog text both depend on them.
           initWebElement();
            mShare.setVisibility(View.VISIBLE);
            mShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConnectivityManager connManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo=connManager.getActiveNetworkInfo();
                    // Only an active, connected Wi-Fi network passes; mobile data or no network
                    // shows the prompt instead.
                    if (networkInfo!=null&&networkInfo.isConnected()&&networkInfo.getType()==ConnectivityManager.TYPE_WIFI){
                        runServer=true;
                        httpConfPath = storageDirectory +"http_conf.xml";
                        // A server left by an earlier tap is torn down first: clearing runServer
                        // lets the old thread's loop end, and the handle goes back to 1.
                        if (createHttpReturn != 1){
                            runServer=false;
                            mApp.mAgent.mMEncrypt.http_destroy(createHttpReturn);
                            createHttpReturn = 1;
                        }
                        // Reads the config that initWebElement wrote; a nonzero result is taken as
                        // success and kept as the handle.
                        createHttpReturn = mApp.mAgent.mMEncrypt.http_create(httpConfPath);
                        if (createHttpReturn!=0){
                            // Set again because the teardown above may have cleared it, and the
                            // new thread exits at once while it is false.
                            runServer=true;
                            serverThread = new MyShareThread();
                            serverThread.start();
                            showCustomDialog();
                            MLog.e("LocalShareResult", "succeed");
                        }
                        else {
                            MLog.e("LocalShareResult", "failed");
                            showLongToast(MResource.getStringValueByName(mApp,"mcs_share")+
                                    MResource.getStringValueByName(mApp,"mcs_fail"));
                        }
                    }else{
                        MLog.e("LocalShareResult", "failed");
                        showLongToast(MResource.getStringValueByName(mApp,"mcs_share_video_prompt"));
                    }
                }
            });
        }
    }

    private void showCustomDialog() {
        // Not cancelable, so the close icon is the only way out, and that path also stops the
        // server.
        final Dialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View rootView = inflater.inflate(MResource.getLayoutIdByName(this, "share_dialog"), null);
        TextView content = (TextView) rootView.findViewById(MResource.getViewIdByName(this,"content"));
        ImageView close_share=(ImageView) rootView.findViewById(MResource.getViewIdByName(this,"close_share"));
        // The address shown is built from mPhoneIP and port 7080, the same port written into
        // http_conf.xml.
        String tipContent=MResource.getStringValueByName(this,"mcs_share_prompt_start")+
                "http://"+mPhoneIP+":7080 "+MResource.getStringValueByName(this,"mcs_download");
        content.setText(tipContent);
        close_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runServer=false;
                // The handle is reset to 1 only when destroy returns 0; otherwise it is kept, so a
                // later tap or onDestroy calls destroy on it again.
                if(mApp.mAgent.mMEncrypt.http_destroy(createHttpReturn)==0){
                    createHttpReturn=1;
                }
                // The loop itself ends on runServer; interrupting just wakes the thread if it is
                // blocked in a way that responds to interrupts.
                serverThread.interrupt();
                dialog.dismiss();
            }
        });
            // The window size and content are set after show, once the dialog's window is in use;
            // 244 by 270 dp are converted to pixels by dptopx.
            dialog.show();
            dialog.getWindow().setLayout(dptopx(this, 244), dptopx(this, 270));
            dialog.getWindow().setContentView(rootView);
    }

    /**
     * Calls http_wait with the held handle and 10 repeatedly while runServer is true; the flag is
     * checked only between calls, so stopping waits for the current call to return.
     */
    class MyShareThread extends Thread{
        @Override
        public void run() {
            super.run();
            while (runServer){
                mApp.mAgent.mMEncrypt.http_wait(createHttpReturn, 10);
            }
        }
    }

    public String getPhoneIp(Context con) {
        WifiManager wifiManager = (WifiManager) con
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        int ip = 0;
        if (wifiManager.isWifiEnabled()) {
            wifiInfo = wifiManager.getConnectionInfo();
            ip = wifiInfo.getIpAddress();
        }
        return int2ip(ip);
    }


    public String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }


    /**
     * Images and stylesheets are written only when missing, while index.htm and http_conf.xml are
     * rewritten on every call because they embed the current IP, log size and directory.
     */
    private void initWebElement(){
        putImageFromAssetsToLocal(this,"button_ico.png");
        putImageFromAssetsToLocal(this,"download.png");
        putImageFromAssetsToLocal(this,"vimtag_download.png");

        File mobileCss = new File(storageDirectory +"mobile.css");
        File pcCss = new File(storageDirectory +"pc.css");
        File vimtagMobileCss = new File(storageDirectory +"vimtag_mobile.css");
        File vimatgPcCss = new File(storageDirectory +"vimtag_pc.css");
        File htmFile = new File(storageDirectory +"index.htm");
        File httpConf = new File(storageDirectory +"http_conf.xml");

        String mobileCssContent = "*{\n\tmargin: 0;\n\tpadding:0;\n}\n#main{\n\twidth:95%;\n\tmargin: 0 auto;\n\tmargin-top:40%;\n" +
                "}\n#download_img{\n\twidth:6.5em;\n\tfloat:left;\n}\n#download_img img{\n\twidth:100%;\n}\n#download_info{\n\tfont-size: 1em;\n" +
                "\tcolor:#666;\n\tline-height: 1.7em;\n}\n#info_id{\n\tfont-size: 1.5em;\n\tcolor:#000;\n}\n#download_button{\n\twidth:100%;\n\tbackground: #939393;\n" +
                "\tborder-radius: 5px;\n\tfont-size: 1.5em;\n\tline-height: 2em;\n\tcolor:#fff;\n\tmargin-top:1em;\n\ttext-align: center;\n}";

        String pcCssContent = "*{\n\tmargin: 0;\n\tpadding:0;\n}\n#main{\n\twidth:1000px;\n\tmargin: 0 auto;\n\tmargin-top:20%;" +
                "\n\tborder: 1px solid #EFEFEF;\n  -webkit-box-shadow: #CFCDCD 4px 4px 10px;\n  -moz-box-shadow: #CFCDCD 4px 4px 10px;\n  " +
                "box-shadow: #CFCDCD 4px 4px 10px;\n}\n.div_border {\n  border: 1px solid #EFEFEF;\n  -webkit-box-shadow: #CFCDCD 4px 4px 10px;\n " +
                " -moz-box-shadow: #CFCDCD 4px 4px 10px;\n  box-shadow: #CFCDCD 4px 4px 10px;\n}\n#download_img{\n\twidth:110px;\n\tfloat:left;" +
                "\n\tmargin-top: 10px;\n}\n#download_img img{\n\twidth:100%;\n}\n#download_info{\n\tfont-size: 18px;\n\tcolor:#666;\n\tline-height: 30px;" +
                "\n\tmargin-top: 10px;\n\tmargin-bottom: 10px;\n}\n#info_time{\n\tfloat:right;\n\tmargin-right:110px;\n}" +
                "\n#info_id{\n\tfont-size: 30px;\n\tcolor:#000;\n}\n#info_date{\n\n}\n#info_size{\n\tmargin-top:20px;" +
                "\n}\n#download_button{\n\twidth:150px;\n\tline-height: 40px;\n\tfont-size: 20px;\n\tcolor:#fff;\n\ttext-align: center;\n\t" +
                "background: #939393;\n\tborder-radius: 5px;\n\tcursor:pointer;\n\tfloat:right;\n\tmargin-right:10px;\n\tmargin-top:-110px;\n\tzoom:1;" +
                "\n}\n#buttom_ico{\n\twidth:8%;\n\tmargin-top:2px;\n}";

        String vimtagMobileCssContent = "*{\n\tmargin: 0;\n\tpadding:0;\n}\n#main{\n\twidth:95%;\n\tmargin: 0 auto;\n\tmargin-top:40%;\n" +
                "}\n#download_img{\n\twidth:6.5em;\n\tfloat:left;\n}\n#download_img img{\n\twidth:100%;\n}\n#download_info{\n\tfont-size: 1em;\n" +
                "\tcolor:#666;\n\tline-height: 1.7em;\n}\n#info_id{\n\tfont-size: 1.5em;\n\tcolor:#000;\n}\n#download_button{\n\twidth:100%;\n\tbackground: #00A6BA;\n" +
                "\tborder-radius: 5px;\n\tfont-size: 1.5em;\n\tline-height: 2em;\n\tcolor:#fff;\n\tmargin-top:1em;\n\ttext-align: center;\n}";

        String vimatgPcCssContent = "*{\n\tmargin: 0;\n\tpadding:0;\n}\n#main{\n\twidth:1000px;\n\tmargin: 0 auto;\n\tmargin-top:20%;" +
                "\n\tborder: 1px solid #EFEFEF;\n  -webkit-box-shadow: #CFCDCD 4px 4px 10px;\n  -moz-box-shadow: #CFCDCD 4px 4px 10px;\n  " +
                "box-shadow: #CFCDCD 4px 4px 10px;\n}\n.div_border {\n  border: 1px solid #EFEFEF;\n  -webkit-box-shadow: #CFCDCD 4px 4px 10px;\n " +
                " -moz-box-shadow: #CFCDCD 4px 4px 10px;\n  box-shadow: #CFCDCD 4px 4px 10px;\n}\n#download_img{\n\twidth:110px;\n\tfloat:left;" +
                "\n\tmargin-top: 10px;\n}\n#download_img img{\n\twidth:100%;\n}\n#download_info{\n\tfont-size: 18px;\n\tcolor:#666;\n\tline-height: 30px;" +
                "\n\tmargin-top: 10px;\n\tmargin-bottom: 10px;\n}\n#info_time{\n\tfloat:right;\n\tmargin-right:110px;\n}" +
                "\n#info_id{\n\tfont-size: 30px;\n\tcolor:#000;\n}\n#info_date{\n\n}\n#info_size{\n\tmargin-top:20px;" +
                "\n}\n#download_button{\n\twidth:150px;\n\tline-height: 40px;\n\tfont-size: 20px;\n\tcolor:#fff;\n\ttext-align: center;\n\t" +
                "background: #00A6BA;\n\tborder-radius: 5px;\n\tcursor:pointer;\n\tfloat:right;\n\tmargin-right:10px;\n\tmargin-top:-110px;\n\tzoom:1;" +
                "\n}\n#buttom_ico{\n\twidth:8%;\n\tmargin-top:2px;\n}";
        // The size shown on the page is taken once here and is not refreshed while sharing.
        File file=new File(localDirectPath);
        String fileSizeFinal="";
        if (file.exists()){
            long fileSizeLong = file.length();
            fileSizeFinal = getLengthWithUnit(fileSizeLong);
        }
        mPhoneIP=getPhoneIp(this);
        // The page puts id, size, button text, URL and file name into a script object; start()
        // builds the markup, removes the desktop or mobile stylesheet based on the user agent, and
        // makes the button click a hidden anchor that carries a download attribute.
        String htmContent = "<!doctype html>" +
                "<html lang=\"en\">" +
                "<head>" +
                "<meta charset=\"UTF-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=2.0\" />" +
                "<title>download</title>" +
                "<link id=\"mobile_css\" rel=\"stylesheet\" href=\"mobile.css\">" +
                "<link id=\"pc_css\" rel=\"stylesheet\" href=\"pc.css\">" +
                "\t<script type=\"text/javascript\" >var data={\"info_id\":\""+
                MResource.getStringValueByName(this,"mcs_id")+"："+MLog.fileName+"\","+
                "\"info_size\":\""+MResource.getStringValueByName(this,"mcs_size")+"："+fileSizeFinal+"\","+
                "\"download_text\":\""+MResource.getStringValueByName(this,"mcs_download")+"\","+
                "\"download_url\":\"http://"+mPhoneIP+":7080/"+MLog.fileName+"\","+
                "\"download_name\":\""+MLog.fileName+"\" };" +
                "function start(){var m_userAgent = navigator.userAgent;document.getElementById(\"main\").innerHTML=\"<div " +
                "id='download_info'>\"+" +
                "\"\t<div id='info_id'>\"+data[\"info_id\"]+\"</div>\"+" +
                "\"\t<div id='info_size'>\"+data[\"info_size\"]+\"</div>\"+" +
                "\"\t<div id='info_time'>\"+data[\"info_time\"]+\"</div>\"+" +
                "\"\t<div"+" id='info_date'>\"+data[\"info_date\"]+\"</div>\"+" +
                "\"</div>\"+" +
                "\"<div id='download_button'>\"+" +
                "\"    <img id='buttom_ico' src='button_ico.png'>\"+" +
                "\"    <span id"+"='download_text'>\"+data[\"download_text\"]+\"</span>\"+" +
                "\"  </div>\"+" +
                "\"<a id='download_a' href='\"+data[\"download_url\"]+\"' download='\"+data[\"download_name\"]+\"' style="+"'visibility: hidden;'></a>\";" +
                "if (m_userAgent.indexOf('iPhone') > -1 || m_userAgent.indexOf('iPad') > -1 || m_userAgent.indexOf('Android') > -1){" +
                "document.getElementsByTagName"+"('head')[0].removeChild(document.getElementById(\"pc_css\"));}else{" +
                "document.getElementsByTagName('head')[0].removeChild(document.getElementById(\"mobile_css\"));}" +
                "document.getElementById(\"download_button\").onclick = function(){document.getElementById(\"download_a\").click();}}</script>" +
                "</head>" +
                "<body onload="+"\"start()\">" +
                "<div id=\"main\">" +
                "</div>" +
                "</body>" +
                "</html>";
        // Listens on all interfaces at port 7080 and maps the root path to storageDirectory, so
        // files written there are served by name.
        String httpConfContent = "<http_conf><addr><ip>0.0.0.0</ip><port>7080</port></addr><vhosts><mapping><vpath>/</vpath>" +
                "<local_path>"+storageDirectory +"</local_path><cid></cid><msg_type></msg_type>" +
                "</mapping></vhosts></http_conf>";
        // These keep any existing file, so changing the CSS text here reaches only devices that do
        // not have the file yet.
        createCssFile(mobileCss,mobileCssContent);
        createCssFile(pcCss,pcCssContent);
        createCssFile(vimtagMobileCss,vimtagMobileCssContent);
        createCssFile(vimatgPcCss,vimatgPcCssContent);


        // Always replaced, so the page and config match the current address and log size.
        createTxtFile(htmFile,htmContent);
        createTxtFile(httpConf,httpConfContent);

    }

    /**
     * Returns false if the existence check throws or any IO fails, and true if the file already
     * exists; the asset is decoded to a Bitmap and re-encoded as PNG at quality 100, not copied
     * byte for byte.
     */
    public boolean putImageFromAssetsToLocal(Context con,String iconName) {
        File file = new File(storageDirectory + File.separator + iconName);
        boolean exists;
        try {
            exists = file.exists();
        } catch (Exception e) {
            return false;
        }
        if (!exists) {
            AssetManager assetManager = con.getAssets();
            try {
                InputStream is = assetManager.open(iconName);
                Bitmap image = BitmapFactory.decodeStream(is);
                // 把图片保存至本地
                FileOutputStream out = new FileOutputStream(storageDirectory + File.separator + iconName);
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                is.close();
            } catch (IOException e) {
                return false;
            }
        }
        return true;

    }

    /**
     * Writes the content only into a file it creates; an existing file is left untouched and still
     * reported as true.
     */
    private boolean createCssFile(File file,String cssContent){
        boolean exists;
        try {
            exists = file.exists();
        } catch (Exception e) {
            return false;
        }
        if (!exists) {
            try {
                file.createNewFile();
                // Mode "rwd" makes each write reach storage synchronously; the seek goes to the
                // end of the just-created empty file, which is offset 0.
                RandomAccessFile htmFileRaf=new RandomAccessFile(file,"rwd");
                htmFileRaf.seek(file.length());
                // getBytes uses the platform default charset.
                htmFileRaf.write(cssContent.getBytes());
                htmFileRaf.close();
            } catch (FileNotFoundException e) {
                return false;
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }


    /**
     * Deleting and recreating first ensures no tail of an older, longer file remains; returns true
     * only once the write completes.
     */
    private boolean createTxtFile(File htmFile,String htmContent){
        boolean result=false;
        try {
            if (htmFile.exists())
                htmFile.delete();
            htmFile.createNewFile();
        } catch (IOException e) {
            return result;
        }
        try {
            RandomAccessFile htmFileRaf=new RandomAccessFile(htmFile,"rwd");
            htmFileRaf.seek(htmFile.length());
            htmFileRaf.write(htmContent.getBytes());
            htmFileRaf.close();
            result=true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Thresholds are 1024 bytes per K, 1048576 per M and 1073741824 per G; for example 1536 gives
     * "1.50K" and 5242880 gives "5.00M". The pattern "#.00" drops a zero integer part, so 0 gives
     * ".00B".
     */
    private String getLengthWithUnit(long fileSize){
        String fileSizeString;
        DecimalFormat df=new DecimalFormat("#.00");
        if(fileSize < 1024){
            fileSizeString=df.format((double) fileSize)+"B";
        }else if(fileSize< 1048576){
            fileSizeString=df.format((double) fileSize/1024)+"K";
        }else if(fileSize< 1073741824){
            fileSizeString=df.format((double) fileSize/1048576)+"M";
        }else {
            fileSizeString=df.format((double) fileSize/1073741824)+"G";
        }

        return fileSizeString;
    }

    /**
     * Rounds to the nearest pixel; at density 2.0, 244 dp gives 244 × 2 + 0.5 = 488.5, truncated
     * to 488.
     */
    private int dptopx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void onClick(View v) {
        // Also called directly from onStop with mButtonApply, so the apply branch runs on leaving
        // the screen as well as on a tap.
        if (v == mBackButton) {
            finish();
        } else if (v == mButtonApply) {
            String value;

            // Apply writes every field, whether or not it was changed.
            value = mPortalServerAddress.getText().toString();
            DevelopOptionSingleton.getInstance().setmPortalServerAddress(mApp,
                    value);

            value = mSignalServerAddress.getText().toString();
            DevelopOptionSingleton.getInstance().setmSignalServerAddress(mApp,
                    value);

            // The play mode is saved as the displayed label, not as an index.
            value = mPlayMode.getText().toString();
            DevelopOptionSingleton.getInstance().setmPlayMode(mApp, value);

            boolean checked = mChexkBoxScene.isChecked();
            DevelopOptionSingleton.getInstance().setmSceneSwitch(mApp, checked);

            checked = mCheckBoxAccessory.isChecked();
            DevelopOptionSingleton.getInstance().setmAccessorySwitch(mApp,
                    checked);

            checked = mCheckBoxWifiCommonCfg.isChecked();
            DevelopOptionSingleton.getInstance().setmWifiCfgCommon(mApp, checked);

            checked = mCheckBoxWifiQrcodeCfg.isChecked();
            DevelopOptionSingleton.getInstance().setmWifiCfgQrcode(mApp, checked);

            checked = mCheckBoxWifiVoiceCfg.isChecked();
            DevelopOptionSingleton.getInstance().setmWifiCfgVoice(mApp, checked);

            checked = mCheckBoxTransMode.isChecked();
            // Stored as 1 for checked and 0 otherwise, matching the == 1 test used when loading.
            DevelopOptionSingleton.getInstance().setmTransMode(mApp,
                    (checked ? 1 : 0));

            // A frequency that is not a number leaves the saved one as it was.
            try {
                int freq = Integer.parseInt(mVoiceHighFreq.getText().toString());
                DevelopOptionSingleton.getInstance().setmVoiceHighFreq(mApp, freq);
            } catch (NumberFormatException e) {
            }

            try {
                int freq = Integer.parseInt(mVoiceLowFreq.getText().toString());
                DevelopOptionSingleton.getInstance().setmVoiceLowFreq(mApp, freq);
            } catch (NumberFormatException e) {
            }

            checked = mCheckBoxLogInput.isChecked();
            DevelopOptionSingleton.getInstance().setmLogInput(mApp,
                    checked);

            // The switcher's state is saved through setmAssignmentSign.
            checked = enable.isChecked();
            DevelopOptionSingleton.getInstance().setmAssignmentSign(mApp,checked);

            // Also shown when onStop applies the settings.
            showToast(true, MResource.getStringValueByName(this, "mcs_set_successfully"));
        } else if (v == mButtonCleanSet) {
            isClean=true;
            // Restores the saved defaults, then leaves without saving, since isClean makes onStop
            // skip the apply branch.
            DevelopOptionSingleton.getInstance().reSetValue(mApp);
            finish();
        } else if (v == mPlayModeLayout) {
            // The chosen label is shown at once but saved only by Apply or onStop.
            new AlertDialog.Builder(this).setTitle(MResource.getStringValueByName(this, "mcs_option"))
                    .setSingleChoiceItems(mPlayModeArray, mPlayModeIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mPlayMode.setText(mPlayModeArray[which]);
                            mPlayModeIndex = which;
                            dialog.dismiss();
                        }
                    }).show();
        }

    }

    @Override
    public void onStop() {
        if(!isClean){
            // Leaving the screen by any route, including back, saves the current view values
            // unless reset was chosen.
            onClick(mButtonApply);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A log still shared is no longer served once the screen is gone.
        runServer=false;
        // A handle still held, from an open dialog or a failed destroy, is destroyed here; the
        // poll thread exits after its current wait returns.
        if (createHttpReturn != 1) {
            mApp.mAgent.mMEncrypt.http_destroy(createHttpReturn);
        }
        super.onDestroy();
    }
}
