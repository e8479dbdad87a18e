/*
 * Shows one device's downloaded videos and lets the user delete some of them. load rereads the
 * infos for mSerialNumber into mVideos and mInfoFiles, clears the static isSelect, and hands the
 * list and the manager TextView to LocalDownloadSimpleAdapter. Each press of the manager button
 * flips its text between mcs_edit and mcs_delete, runs deleteSelected first when leaving delete
 * mode, and then reloads.
 */
package com.fenletro.cloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletro.cloud.adapter.LocalDownloadSimpleAdapter;
import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.McldLocalVideo;
import com.fenletro.cloud.utils.FileUtils;
import com.fenletro.util.MResource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloaded videos of one device (extra SerialNumber). The manager button switches to delete
 * mode (its text then mcs_delete, so the adapter shows checkboxes); pressed again it deletes the
 * ticked videos with their pictures and info files.
 */
public class McldActivityMyLocalDownloadSimpleDev extends McldActivity {
	/** positions of the ticked videos */
	public static Map<Integer, Boolean> isSelect = new HashMap<Integer, Boolean>();

	private String mSerialNumber;
	private TextView mManager;
	private ListView mListView;
	/**
	 * Filled together with mInfoFiles by one readVideos call, so index i in both names the same
	 * video, and the positions in isSelect index both lists.
	 */
	private final List<McldLocalVideo> mVideos = new ArrayList<McldLocalVideo>();
	private final List<File> mInfoFiles = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_local_download"));
		mSerialNumber = getIntent().getStringExtra("SerialNumber");
		setActivityTitle(mSerialNumber);
		setActivityBackEvent();
		mListView = (ListView) findViewById(MResource.getViewIdByName(this, "list_download"));
		mListView.setEmptyView(findViewById(MResource.getViewIdByName(this, "text_empty")));
		mManager = (TextView) findViewById(MResource.getViewIdByName(this, "text_manager"));
		mManager.setVisibility(View.VISIBLE);
		mManager.setText(MResource.getStringValueByName(this, "mcs_edit"));
		mManager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String delete = MResource.getStringValueByName(McldActivityMyLocalDownloadSimpleDev.this, "mcs_delete");
				// The button's text is the mode: a press deletes only when the text already reads
				// mcs_delete.
				if (mManager.getText().toString().equals(delete)) {
					deleteSelected();
					mManager.setText(MResource.getStringValueByName(McldActivityMyLocalDownloadSimpleDev.this, "mcs_edit"));
				} else {
					mManager.setText(delete);
				}
				// Reloads in both branches, so the adapter is rebuilt with the new button text and
				// an empty selection.
				load();
			}
		});
		load();
	}

	private void load() {
		// isSelect is static, so it must be cleared before each list is built; otherwise old
		// positions would point into the new list.
		isSelect.clear();
		mVideos.clear();
		mInfoFiles.clear();
		McldActivityMyLocalDownload.readVideos(mApp, mSerialNumber, mVideos, mInfoFiles);
		mListView.setAdapter(new LocalDownloadSimpleAdapter(this, mApp, mVideos, mManager));
	}

	private void deleteSelected() {
		FileUtils fileUtils = FileUtils.getInstance(mApp, mApp.getFilesDir().getPath());
		for (Integer position : isSelect.keySet()) {
			McldLocalVideo video = mVideos.get(position);
			// A null isBoxVideo counts as false, which picks LOCAL_VIDEO.
			String folder = fileUtils.getStorageDirectory(
					video.isBoxVideo != null && video.isBoxVideo ? mApp.LOCAL_BOX_VIDEO : mApp.LOCAL_VIDEO);
			// The video file's name joins videoAddress, picAddress and ".mp4"; the picture, named
			// picAddress alone, sits in the same folder.
			new File(folder, video.videoAddress + video.picAddress + ".mp4").delete();
			new File(folder, video.picAddress).delete();
			mInfoFiles.get(position).delete();
		}
	}
}
