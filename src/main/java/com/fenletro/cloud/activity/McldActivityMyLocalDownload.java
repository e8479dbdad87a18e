/*
 * Lists each device serial that has downloaded videos, with its count, and opens the per-device
 * screen for a tapped row. onResume rereads every info file through readVideos, counts the videos
 * by serialNumber, and rebuilds both the row texts and mSerials, which the click listener indexes
 * by position. McldActivityMyLocalDownloadSimpleDev also loads through readVideos, passing a
 * serial to filter on.
 */
package com.fenletro.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenletro.cloud.AgentUtils;
import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.McldLocalVideo;
import com.fenletro.cloud.utils.FileUtils;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The devices that have downloaded videos, with how many; a row opens that device's videos.
 * Each video has an info file in LOCAL_VIDEO_INFO holding a McldLocalVideo as JSON.
 */
public class McldActivityMyLocalDownload extends McldActivity {
	private ListView mListView;
	/**
	 * Holds the serial of each row in row order, so mSerials.get(i) and row i always name the same
	 * device, because both are filled in the same loop.
	 */
	private final List<String> mSerials = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_local_download"));
		setActivityTitle(MResource.getStringValueByName(this, "mcs_my_download"));
		setActivityBackEvent();
		mListView = (ListView) findViewById(MResource.getViewIdByName(this, "list_download"));
		mListView.setEmptyView(findViewById(MResource.getViewIdByName(this, "text_empty")));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = createIntent(McldActivityMyLocalDownloadSimpleDev.class);
				intent.putExtra("SerialNumber", mSerials.get(position));
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		List<McldLocalVideo> videos = new ArrayList<McldLocalVideo>();
		readVideos(mApp, null, videos, new ArrayList<File>());
		// LinkedHashMap keeps serials in first-seen order. Since the files are sorted, the rows
		// come out in a stable order: infos for A, B, A give the rows "A (2)" and "B (1)".
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (McldLocalVideo video : videos) {
			Integer count = counts.get(video.serialNumber);
			counts.put(video.serialNumber, count == null ? 1 : count + 1);
		}
		// Cleared on every resume so that positions match the adapter that is about to be built.
		mSerials.clear();
		List<String> rows = new ArrayList<String>();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			mSerials.add(entry.getKey());
			rows.add(entry.getKey() + " (" + entry.getValue() + ")");
		}
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	/**
	 * Adds the downloaded videos of device sn (of all devices when null) to videos, and their info
	 * files to infoFiles.
	 */
	static void readVideos(McldApp app, String sn, List<McldLocalVideo> videos, List<File> infoFiles) {
		File[] files = new File(FileUtils.getInstance(app, app.getFilesDir().getPath())
				.getStorageDirectory(app.LOCAL_VIDEO_INFO)).listFiles();
		if (files == null) {
			return;
		}
		// listFiles returns files in no set order, so sorting makes the order of videos, and with
		// it rows and positions, repeatable.
		Arrays.sort(files);
		for (File file : files) {
			try {
				Scanner scanner = new Scanner(file, "UTF-8");
				// The \\A delimiter makes next() return the whole file as one token.
				McldLocalVideo video = AgentUtils.fromJson(new JSONObject(scanner.useDelimiter("\\A").next()),
						new McldLocalVideo());
				scanner.close();
				// Infos with no serialNumber are skipped. videos and infoFiles grow together, so
				// the same index names a video and its info file.
				if (video.serialNumber != null && (sn == null || sn.equals(video.serialNumber))) {
					videos.add(video);
					infoFiles.add(file);
				}
			} catch (Exception e) {
				MLog.e("download", "unreadable video info " + file);
			}
		}
	}
}
