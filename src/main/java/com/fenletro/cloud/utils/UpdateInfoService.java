/*
 * Checks a server for a newer app version, offers it in a custom dialog, downloads the package and
 * starts the system installer. getUpdateInfo sends a request carrying the installed versionName
 * through mApp.mAgent. The reply returns to mAgentUpdateHandler, which opens the dialog when the
 * server version differs. The download button starts downloadTask, a background thread that spawns
 * DownloadThread workers and polls their byte counts once a second, posting totals to UpdateTxt.
 * At 100 percent, UpdateTxt records a preference, closes the dialog and launches the install
 * intent; the shared isfinish flag and threads array connect the buttons to the running download.
 */
package com.fenletro.cloud.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenletro.cloud.AgentUtils;
import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.SharedPrefsUtils;
import com.fenletro.cloud.bean.mcld.mcld_ctx_update_info_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_send_msg;
import com.fenletro.cloud.bean.mcld.mcld_ret_update_info_get;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class UpdateInfoService {

	/**
	 * Static, so every constructor call reassigns it and all instances share it. getUpdateInfo
	 * reads its isshow flag and showDialog clears it.
	 */
	private static McldApp mApp = null;

	private Context mContext = null;

	/**
	 * Holds the size from the server reply, then is overwritten with the connection's content
	 * length once the download starts.
	 */
	private int fileSize;
	private Thread thread;
	/**
	 * Assigned by downloadTask.run on its worker thread, so it stays null until the download
	 * begins. The close button checks for null for that reason.
	 */
	private DownloadThread threads[];
	private TextView tv,txtversion;
	private ProgressBar bar;

	private Dialog myDialog;
	private Button update,cancle;

	private int startPosition = 0;

	/**
	 * Ends the polling loop in downloadTask when set to true. The loop sets it itself once every
	 * worker reports completion, and the cancel branch of the download button also sets it.
	 */
	private Boolean isfinish = false;
	/**
	 * States of the download button. UPDATE starts a download and moves to CANCLE, CANCLE
	 * interrupts the workers and moves to CONTINUE, and INSTALL opens the installer.
	 */
	private int UPDATE = 1,INSTALL = 2,CANCLE = 3, CONTINUE = 4;
	private int state = UPDATE;
	private int curPosition = 0;
	private String version;
	private String text;
	private String url;
	private Button button_close;
	private Button load;
	private TextView updatetxt;


	public UpdateInfoService(Context context) {

		mApp = (McldApp) context.getApplicationContext();

		mContext = context;
	}

	/**
	 * Fills a request with a fixed type string and the installed versionName, and attaches the
	 * handler that will receive the reply.
	 */
	private void sendMsg(Handler handler) {
		mcld_ctx_update_info_get ctx = new mcld_ctx_update_info_get();
		ctx.type = "android_vimtag";
		ctx.version = getVersion();
		MLog.e("update", "version is " + getVersion());
		ctx.handler = handler;
		mApp.mAgent.getUpdateInfo(ctx);
	}

	Handler mAgentUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A null result is the only case that reads the reply fields; any other result is
			// logged and ignored. The dialog opens whenever the two versions differ as strings, so
			// a lower server version also triggers it.
			mcld_ret_update_info_get get = (mcld_ret_update_info_get)msg.obj;
			MLog.e("ccvs","result is " + get.result);
			if(get.result == null )
			{
				text = get.text;
				version = get.version;
				String localversion = getVersion();
				url = get.url;
				fileSize = get.fileSize;
				MLog.e("ccvs", "version is " + version);
				MLog.e("ccvs", "localversion is " + localversion);
				MLog.e("ccvs", "text is " + text);
				MLog.e("ccvs", "size is " + fileSize);
				if(!version.equals(localversion))
				{
					showDialog();
				}
			}
		};
	};
	public void getUpdateInfo(){
		// Sends the request only while mApp.isshow is true. showDialog sets it false, so once the
		// dialog has appeared, later calls send nothing unless isshow is set true again.
		if(mApp.isshow)
		{
			sendMsg(mAgentUpdateHandler);
		}
	}

	private void showDialog()
	{
		// Inflates the update layout by resource name, fills in the version and release text and
		// wires both buttons. The dialog is then shown as non-cancelable, so only the buttons can
		// close it.
		LayoutInflater factory = LayoutInflater.from(mContext);
		final View viewDialog = factory.inflate(MResource.getLayoutIdByName(mContext, "dialog_update"), null);
		final LinearLayout progress = (LinearLayout)viewDialog.findViewById(MResource.getViewIdByName(mContext, "progress_dialog"));
		tv = (TextView)viewDialog.findViewById(MResource.getViewIdByName(mContext, "dwn_progress"));
		updatetxt = (TextView)viewDialog.findViewById(MResource.getViewIdByName(mContext, "update_msg"));
		bar = (ProgressBar)viewDialog.findViewById(MResource.getViewIdByName(mContext, "progressBar"));
		update = (Button)viewDialog.findViewById(MResource.getViewIdByName(mContext, "download_btn"));
		button_close = (Button)viewDialog.findViewById(MResource.getViewIdByName(mContext, "cancle_btn"));
		txtversion = (TextView)viewDialog.findViewById(MResource.getViewIdByName(mContext, "version"));
		txtversion.setText(version);
		updatetxt.setText(text);
		update.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(state == UPDATE) {
					// Shows the progress area and grays out and disables the button before
					// starting the download.
					progress.setVisibility(View.VISIBLE);
					update.setEnabled(false);
					update.setBackgroundColor(mContext.getResources().getColor(MResource.getColorIdByNamecolor(mContext, "gray_font")));
					state = CANCLE;
					downFile(url);
				}else if(state == INSTALL) {
					update();
				}else if(state == CANCLE) {
					state = CONTINUE;
					isfinish = true;
					for (int loop = 0; loop < threads.length; loop++) {
						threads[loop].interrupt();
					}
					myDialog.dismiss();
				}
			}

		});
		button_close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Marks each worker completed through setsCompleted and interrupts it. The null
				// check covers a close before any download has started.
				if (threads != null && threads.length>0) {
					for (int loop = 0; loop < threads.length; loop++) {
						threads[loop].setsCompleted(true);
						threads[loop].interrupt();
					}
				}
				myDialog.dismiss();
			}

		});

		myDialog = new Dialog(mContext, MResource.getStyleIdByName(mContext, "dialog"));
		myDialog.setContentView(viewDialog);
		myDialog.setCancelable(false);
		myDialog.show();
		mApp.isshow = false;
	}

	/**
	 * Returns rtn.result when present. Otherwise it reads the result field of the JSON payload,
	 * passes a non-empty value through AgentUtils.err_adjust, and gives null when the field is
	 * empty.
	 */
	private String getError(mcld_ret_send_msg rtn) {
		String error = null;

		if(rtn.result != null) {
			MLog.e("ret_send_msg return " + rtn.result);
			error = rtn.result;
		} else {
			JSONObject obj = (JSONObject)rtn.obj;

			String err = obj.optString("result");
			if(err.length() > 0) {
				error = AgentUtils.err_adjust(err);
			}
		}

		return error;
	}

	void downFile(String url) {

		// Resets the bar, recreates the download directory on external storage and starts one
		// downloadTask. The task writes a file whose name includes the server version, which is
		// the same path update() later opens.
		bar.setProgress(0);
		String sdPath = Environment.getExternalStorageDirectory() + "/Vimtag_Download/"; 
		File dir = new File(sdPath);
		if(dir.exists()){
			dir.delete();
		}
		dir.mkdir();
		String name = "vimtag." + version + ".apk";
		String path = sdPath + name;  
		downloadTask task = new downloadTask(url,1,path);
		task.start();
	}

	/**
	 * Runs off the main thread, so the blocking connection, the worker startup and the
	 * once-a-second polling all happen here.
	 */
	class downloadTask extends Thread{
		private String downloadUrl;
		private int threadNum;
		private String filePath;
		private int blockSize;

		public downloadTask(String downloadUrl,int threadNum,String fileptah){
			this.downloadUrl = downloadUrl;
			this.threadNum = threadNum;
			this.filePath = fileptah;
		}

		@Override
		public void run() {
			threads = new DownloadThread[threadNum];
			try {
				URL url = new URL(downloadUrl);
				URLConnection conn = url.openConnection();
				fileSize = conn.getContentLength();
				MLog.e("ccvs","filesize is " + fileSize);
				// An unknown content length (reported as -1) or zero skips the download entirely,
				// leaving the dialog open with the bar at zero.
				if (fileSize>0) {
					bar.setMax(fileSize);
					// Rounds up so the blocks cover the whole file. A size of 10 over 3 threads
					// gives blocks of 4, and with the single thread downFile asks for, one block
					// equals the file size.
					blockSize = fileSize % threadNum ==0? fileSize/threadNum : fileSize/threadNum+1;
					File file = new File(filePath);
					for (int i = 0; i < threads.length; i++) {
						threads[i] = new DownloadThread(url,file,blockSize,(i+1));
						threads[i].setName("Thread:"+i);
						threads[i].start();
					}
					// Each pass assumes completion and clears isfinish if any worker is still
					// running. It then sums the workers' byte counts and sends the total to
					// UpdateTxt, so the bar advances in one-second steps.
					while (!isfinish) {
						isfinish = true;
						int downloadedAllSize = 0;
						for (int i = 0; i < threads.length; i++) {
							downloadedAllSize += threads[i].getDownloadLength();
							if (!threads[i].isCompleted()) {
								isfinish = false;
							}
						}
						Message msg = new Message();
						msg.getData().putInt("size", downloadedAllSize);
						UpdateTxt.sendMessage(msg);
						Thread.sleep(1000);
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}



		}
		
	};
	/**
	 * Bound to the thread that built this service, so progress from the worker is applied on that
	 * thread. The percentage truncates: 1023 of 1024 bytes shows 99, so the install starts only
	 * once the reported size reaches the bar's maximum.
	 */
	Handler UpdateTxt = new Handler() {  
		public void handleMessage(Message msg) {   
			MLog.e("ccvs","txt is " + msg.getData().getInt("size"));
			bar.setProgress(msg.getData().getInt("size"));
			float temp = (float)bar.getProgress()/bar.getMax();
			int progress = (int)(temp*100);
			tv.setText(progress+"%");
			if((int)(temp * 100)==100)
			{
				SharedPrefsUtils.setParam(mContext, "download", true);
				myDialog.dismiss();
				update();
			}
		}   
	};
	/**
	 * Opens the downloaded package with the package-archive MIME type. It rebuilds the path
	 * downFile used from the current version field.
	 */
	void update(){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/Vimtag_Download/",  "vimtag."+version+".apk")), 
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}


	/**
	 * Returns the installed versionName, or null if the lookup throws.
	 */
	private String getVersion()
	{
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
