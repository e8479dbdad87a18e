/*
 * Shows each downloaded local video as a list row with its thumbnail, device ID, duration, date
 * and file size. Box videos and plain videos live in separate storage folders, and the
 * `isBoxVideo` flag picks which folder supplies both the thumbnail and the .mp4 whose size is
 * shown. The text of the manager button switches rows between browse mode (arrow shown) and delete
 * mode (checkbox shown). Checkbox states are written both to the static `selectState` map and to
 * the activity's `isSelect` map.
 */
package com.fenletro.cloud.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.activity.McldActivityMyLocalDownloadSimpleDev;
import com.fenletro.cloud.bean.McldLocalVideo;
import com.fenletro.cloud.utils.FileUtils;
import com.fenletro.cloud.utils.Utils;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalDownloadSimpleAdapter extends BaseAdapter{	
	
	private LayoutInflater layoutInflater;
	private Context context;	
	private McldApp mApp;
	private TextView mManagerButton;
	private List<McldLocalVideo> localVideo;
	private String filePathString;
	private FileUtils fileUtils;
	//管理视频的checkbox是否被选择
	public static Map<Integer, Boolean> selectState = new HashMap<Integer, Boolean>();
	public boolean mStyleVimtag = false;
	public static class ViewHolder {
		public ImageView imageSnap;
		public TextView deviceSn;
		public TextView size;
		public TextView duration;
		public TextView date;
		public ImageView buttonNext;
		public CheckBox checkbox;
	} 		
	
	public LocalDownloadSimpleAdapter(Context context, McldApp mApp, List<McldLocalVideo> localVideo, TextView mManagerButton){
		this.context = context;
		this.mApp = mApp;
		this.localVideo = localVideo;	
		if(MResource.getStringValueByName(context, "mcs_style_vimtag", "false").equals("true")){
			mStyleVimtag = true;
		}
		this.mManagerButton = mManagerButton;
		layoutInflater = LayoutInflater.from(context);
		filePathString = mApp.getFilesDir().getPath();
		// `fileUtils` is rooted at the app's files directory and resolves both the thumbnail and
		// video folders.
		fileUtils = FileUtils.getInstance(mApp,filePathString);
		init();		
	}
	
	/**
	 * 下载视频复选框初始化
	 */
	@SuppressLint("UseSparseArrays")
	private void init(){
		for(int i = 0; i < localVideo.size(); i++){
			selectState.put(i, false);
		}
	}
	
	@Override
	public int getCount() {
		return localVideo.size();
	}

	@Override
	public Object getItem(int position) {
		return localVideo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder viewHolder = null;
        final McldLocalVideo mLocalVideo = localVideo.get(position);
        
		if(convertView == null){
			convertView = layoutInflater.inflate(MResource.getLayoutIdByName(context, "local_download_listview_simple_dev_item"), null);
			viewHolder = new ViewHolder();
			viewHolder.imageSnap = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "image_snap"));
			viewHolder.deviceSn = (TextView)convertView.findViewById(MResource.getViewIdByName(context, "device_sn"));
			viewHolder.size = (TextView)convertView.findViewById(MResource.getViewIdByName(context, "size"));
			viewHolder.duration = (TextView)convertView.findViewById(MResource.getViewIdByName(context, "duration"));
			viewHolder.date = (TextView)convertView.findViewById(MResource.getViewIdByName(context, "date"));
			viewHolder.buttonNext = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "button_next"));
			viewHolder.checkbox = (CheckBox)convertView.findViewById(MResource.getViewIdByName(context, "checkbox"));
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// The listener is replaced on each bind before `setChecked` below, so a state change
		// caused by restoring a recycled checkbox is recorded under the current position.
		viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// `isSelect` holds only checked positions: checking adds the position and
				// unchecking removes it.
				selectState.put(position, isChecked);
				if(isChecked){
					McldActivityMyLocalDownloadSimpleDev.isSelect.put(position, true);
				}else{
					McldActivityMyLocalDownloadSimpleDev.isSelect.remove(Integer.valueOf(position));
				}	
			}			
		});
		
		// Delete mode is detected by comparing the button's current text with the `mcs_delete`
		// string, so the button label is what drives the row layout.
		if(mManagerButton.getText().toString().equals(MResource.getStringValueByName(context, "mcs_delete"))){
			viewHolder.buttonNext.setVisibility(View.GONE);
			viewHolder.checkbox.setVisibility(View.VISIBLE);
		}else{
			viewHolder.buttonNext.setVisibility(View.VISIBLE);
			viewHolder.checkbox.setVisibility(View.GONE);
		}
		
		Bitmap bitmap;
		//如果是云盒视频类型，则到相应目录下获取图片
        if(mLocalVideo.isBoxVideo != null && mLocalVideo.isBoxVideo){
        	if(mLocalVideo.isBoxVideo){
        		bitmap = fileUtils.getBitmap(mApp.LOCAL_BOX_VIDEO, mLocalVideo.picAddress);
        	}else{
        		bitmap = fileUtils.getBitmap(mApp.LOCAL_VIDEO, mLocalVideo.picAddress);
        	}
        }
        //otherwise, 到默认目录下获取图片
        else{
        	bitmap = fileUtils.getBitmap(mApp.LOCAL_VIDEO, mLocalVideo.picAddress);
        }
        //如果获取到的图片位图对象不为空，则直接为ImageView设置位图
        if(bitmap != null){
            viewHolder.imageSnap.setImageBitmap(bitmap);
            viewHolder.imageSnap.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        //otherwise, then set image resource for ImageView to default image
        else{
            viewHolder.imageSnap.setImageResource(MResource.getDrawableIdByName(context, "vt_cell_bg"));
            viewHolder.imageSnap.setScaleType(ImageView.ScaleType.FIT_XY);
        }
		
		// Restores the saved selection for this position onto a possibly recycled checkbox.
		viewHolder.checkbox.setChecked(selectState.get(position));
		
		// A missing serial number or duration shows the `mcs_unknown_error` text in its place.
		String id = mLocalVideo.serialNumber == null ? MResource.getStringValueByName(context, "mcs_unknown_error") : mLocalVideo.serialNumber;
		viewHolder.deviceSn.setText("ID:"+id);
		
		String duration;
		if(mLocalVideo.duration == null){
			duration = MResource.getStringValueByName(context, "mcs_unknown_error");
		}else{
			duration = Utils.getTimeLength(Long.parseLong(mLocalVideo.duration));
		}
		viewHolder.duration.setText(MResource.getStringValueByName(context, "mcs_video_duration") + ":" + duration);
		
		MLog.e("download", "adpter date is " + mLocalVideo.date);
		// `matches` requires the whole date string to be digits before it is parsed as a long;
		// "abc" or an empty string shows unknown instead.
		Pattern p = Pattern.compile("[0-9]+"); 
		Matcher m = p.matcher(mLocalVideo.date); 

		String date = null;
		if ( m.matches() ){
			date = Utils.paserTime(Long.parseLong(mLocalVideo.date));
		} else { 
			date = MResource.getStringValueByName(context, "mcs_unknown_error");
		} 
		viewHolder.date.setText(MResource.getStringValueByName(context, "mcs_time") + ":" + date);
		
		//for get file size		
		String path;
		if(mLocalVideo.isBoxVideo != null && mLocalVideo.isBoxVideo){
			path = fileUtils.getStorageDirectory(mApp.LOCAL_BOX_VIDEO);
		}else{
			path = fileUtils.getStorageDirectory(mApp.LOCAL_VIDEO);
		}
		// The video file name joins `videoAddress`, `picAddress` and ".mp4" inside the folder
		// chosen by `isBoxVideo`. A missing file leaves the size empty, which is then shown as
		// unknown.
		String fileNameString = path + File.separator + mLocalVideo.videoAddress + mLocalVideo.picAddress + ".mp4";
		File file = new File(fileNameString);
		String fileSizeFinal = "";
		if(file.exists()){	
			long fileSizeLong = file.length();	
			fileSizeFinal = getLengthWithUnit(fileSizeLong);
		}

		String sizeText = fileSizeFinal.equals("")? MResource.getStringValueByName(context, "mcs_unknown_error") : fileSizeFinal;
		viewHolder.size.setText(MResource.getStringValueByName(context,"mcs_video_size")+":"+sizeText);
		
		return convertView;
	}
	
	/**
	 * Divides by the largest power of 1024 that the size reaches and formats with "#.00", which
	 * always prints two decimals but no leading zero. For example, 1536 becomes "1.50K", 512
	 * becomes "512.00B" and 0 becomes ".00B". A size just under a threshold, such as 1048575,
	 * rounds to "1024.00K".
	 */
	private String getLengthWithUnit(long fileSize){
		String fileSizeString;
		DecimalFormat df = new DecimalFormat("#.00");
    	if (fileSize < 1024) {  
    		fileSizeString = df.format((double) fileSize) + "B";  
    	} else if (fileSize < 1048576) {  
    		fileSizeString = df.format((double) fileSize / 1024) + "K";  
    	} else if (fileSize < 1073741824) {  
    		fileSizeString = df.format((double) fileSize / 1048576) + "M";  
    	} else {  
    		fileSizeString = df.format((double) fileSize / 1073741824) + "G";  
    	}  
    	return fileSizeString;
	}
	
}
