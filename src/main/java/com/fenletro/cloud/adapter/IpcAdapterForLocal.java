/*
 * Binds each local device in a list to a grid cell that shows its snapshot, name, lock, alarm
 * count, alarm icon and status badge. It takes a per-device snapshot from a PNG cache file when
 * one exists, and otherwise shows a type-based placeholder. For IPC devices with no prior request,
 * it asks the shared agent for a picture. The picture result comes back on the main thread through
 * `mAgentPicloadHandler`, which finds the cell's image view by its sn tag. A layout listener
 * measures the first grid child and feeds its width and derived height back into later `getView`
 * calls, which redraw at the new size.
 */
package com.fenletro.cloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.bean.McldAlarmMsg;
import com.fenletro.cloud.bean.mcld.mcld_ctx_pic_get;
import com.fenletro.cloud.bean.mcld.mcld_dev;
import com.fenletro.cloud.bean.mcld.mcld_ret_pic_get;
import com.fenletro.util.MResource;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class IpcAdapterForLocal extends BaseAdapter { 
	
	private LayoutInflater layoutInflater;  
	public List<mcld_dev> mmcld_dev; //ipc数组
	private String mFolderName;  
	private Context context;  
	private McldApp mapp = null;
	/**
	 * Serial numbers whose picture has already been requested; an sn is appended after each
	 * `pic_get` call, so each device is requested at most once while it stays in this list.
	 */
	private List<String> mSnList;
	private GridView mGridView;  
	/**
	 * Both style flags are fixed in the constructor and decide which views each row binds and
	 * updates.
	 */
	private Boolean mStyleLux = false;
	private Boolean mStyleVimtag = false;
    private HashMap<Integer,McldAlarmMsg> messageMap;
	/**
	 * Zero until the first global layout reports a non-zero child width; while zero, snapshots
	 * keep the size from the inflated layout.
	 */
	private int mColumnWidth = 0;
	private int mImageHeight = 0;
  
	public static class ViewHolder {   
		public ImageView mImageViewSnap;
		public ImageView mImageViewStatus;
		public ImageView mImageViewStatusVt;
		public ImageView mImageViewLock;
		public ImageView mAlarm;
		public TextView mTextViewNick;
		public TextView mTextViewAlarmNum;
	    public RelativeLayout relativeAll;
        public RelativeLayout relativeLayout1;
	} 

	public IpcAdapterForLocal(Context context,  //构造函数 
			List<mcld_dev> mArrayListIpc, 
			HashMap<Integer,McldAlarmMsg> messageMap,
		    GridView mGridView, 
		    DisplayMetrics dm, 
		    McldApp mapp, 
		    List<String> snList){ 
		layoutInflater = LayoutInflater.from(context);  
		this.context = context;  
		this.mmcld_dev = mArrayListIpc;
		this.mGridView = mGridView;
		this.mapp = mapp;
		mFolderName = mapp.CACHE_PATH;
		this.mSnList = snList;
		this.messageMap = messageMap;
		// Only the exact string "true" turns a style on; a missing resource falls back to "false".
		if(MResource.getStringValueByName(context,"mcs_style_luxcam","false").equals("true")){
			mStyleLux = true;
		}
		if(MResource.getStringValueByName(context,"mcs_style_vimtag","false").equals("true")){
			mStyleVimtag = true;
		}
	} 
	
	/**
	 * A non-empty list replaces the held reference, but an empty one clears the currently held
	 * list in place instead of swapping it.
	 */
	public void refresh(List<mcld_dev> mArrayListIpc){ //刷新设备列表
		if(mArrayListIpc.size()>0)
			this.mmcld_dev = mArrayListIpc;	
		else
			this.mmcld_dev.clear();
		notifyDataSetChanged();              
	}

	public void refreshNum(HashMap<Integer, McldAlarmMsg> mMessagesMap) {
		this.messageMap = mMessagesMap;
		notifyDataSetChanged();
	}
	
	@Override  
	public int getCount() {  //list个数
		return mmcld_dev==null ? 0 : mmcld_dev.size();  
	}  
 
	@Override  
	public Object getItem(int position) {
		return mmcld_dev==null ? null : mmcld_dev.get(position);
	}  
  
	@Override  
	public long getItemId(int position) {  
		return position;  
	}  
	 
	@Override  
	public View getView(final int location, View convertView, ViewGroup parent) {  
		ViewHolder viewHolder = null;  //创建一个viewholder用于对视觉界面的控件赋值  
		if (convertView == null) {
			convertView = layoutInflater.inflate(MResource.getLayoutIdByName(context, "gridview_item_dev"),null);  //绑定布局  
			viewHolder = new ViewHolder();   
			viewHolder.relativeAll = (RelativeLayout)convertView.findViewById(MResource.getViewIdByName(context, "relativeAll"));
			viewHolder.relativeLayout1 = (RelativeLayout)convertView.findViewById(MResource.getViewIdByName(context, "relativeLayout1"));
			viewHolder.mImageViewSnap = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "imageview_snap"));   
			viewHolder.mImageViewStatus = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "imageview_status"));
			viewHolder.mImageViewLock = (ImageView)convertView.findViewById(MResource.getViewIdByName(context, "imageview_lock"));
			viewHolder.mTextViewNick = (TextView)convertView.findViewById(MResource.getViewIdByName(context, "textview_info"));   
			// In the Vimtag style `mTextViewAlarmNum` stays null, so every later use of it is
			// guarded by `!mStyleVimtag`.
			if(!mStyleVimtag)
			viewHolder.mTextViewAlarmNum=(TextView)convertView.findViewById(MResource.getViewIdByName(context, "alarm_number"));
			viewHolder.mAlarm = (ImageView)convertView.findViewById(MResource.getViewIdByName(context,"alarm1"));
			// Luxcam swaps the caption block from `relativeLayout1` to `relativeLayout2` and
			// rebinds the status and nick fields to their lux views, so later bindings write into
			// the lux layout.
			if(mStyleLux){//luxcam显示样式
				viewHolder.relativeLayout1.setVisibility(View.GONE);
				viewHolder.relativeAll.setBackgroundResource(MResource.getColorIdByNamecolor(context, "white"));
				viewHolder.relativeLayout1 = (RelativeLayout)convertView.findViewById(MResource.getViewIdByName(context, "relativeLayout2"));
				viewHolder.relativeLayout1.setVisibility(View.VISIBLE);
				viewHolder.mImageViewStatus = (ImageView) convertView.findViewById(MResource.getViewIdByName(context, "imageview_statuslux"));
				viewHolder.mTextViewNick = (TextView) convertView.findViewById(MResource.getViewIdByName(context, "textview_infolux"));
			}
		
			if(mStyleVimtag)
				   viewHolder.mImageViewStatusVt = (ImageView) convertView.findViewById(MResource.getViewIdByName(context,	"imageview_status_vt"));
			convertView.setTag(viewHolder);   //tag list模板
			
			//布局完成后取第一个子项的宽度作为列宽，图片高度按16:9计算
			ViewTreeObserver vto = convertView.getViewTreeObserver();
			// One listener is added per inflated row, and all of them read the same first grid
			// child. The inequality check recomputes and calls `notifyDataSetChanged` only when
			// the width actually changes, which keeps the relayout from looping. For example, a
			// width of 320 gives an image height of 320*9/16 = 180.
			vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
			   @Override     
			   public void onGlobalLayout() {    
				   if(mGridView.getChildCount() > 0){
			        	   View iConvertView =	mGridView.getChildAt(0);
					       int iNewColumnWidth = iConvertView.getWidth();
					       if(iNewColumnWidth!=0){
						   if((iNewColumnWidth!=mColumnWidth)){
							   mColumnWidth = iNewColumnWidth;
							   mImageHeight = mColumnWidth*9/16;
							   notifyDataSetChanged();
						   }
					       }
					}    
			   }    
			});
		}else{
			viewHolder = (ViewHolder)convertView.getTag();  
			// A recycled row's alarm count text is cleared before rebinding.
			if(!mStyleVimtag)
				viewHolder.mTextViewAlarmNum.setText("");
		}

		// 请求数据
		if(mmcld_dev.size()>location){
			mcld_dev dev = mmcld_dev.get(location);
			if(mColumnWidth!=0)
				viewHolder.mImageViewSnap.setLayoutParams(
				  new RelativeLayout.LayoutParams(
				    mColumnWidth, 
				    mImageHeight));   	
			
			// The sn is shown when the name is null or empty.
			if(dev.name!=null&&!dev.name.toString().equals(""))
				viewHolder.mTextViewNick.setText(mmcld_dev.get(location).name.toString());
			else 
				viewHolder.mTextViewNick.setText(mmcld_dev.get(location).sn);

			// This tag is the key `mAgentPicloadHandler` uses to find this image view when a
			// picture arrives.
			viewHolder.mImageViewSnap.setTag(dev.sn);
			
			Bitmap bitmap = getImgFromCache(dev.sn);
			if(bitmap!=null){
				viewHolder.mImageViewSnap.setImageBitmap(bitmap);
				viewHolder.mImageViewSnap.setScaleType(ImageView.ScaleType.FIT_XY);
				// The lock badge is hidden only when the agent's `mLocalDevEncryptPasswd` has an
				// entry for this sn. The cached-image and placeholder branches handle the lock the
				// same way.
				if(FragmentManageActivity.mAgent.mLocalDevEncryptPasswd.containsKey(dev.sn)){
					viewHolder.mImageViewLock.setVisibility(View.GONE);
				}else{
					viewHolder.mImageViewLock.setVisibility(View.VISIBLE);
					viewHolder.mImageViewLock.setImageResource(MResource.getDrawableIdByName(context,	"key_not_valid"));
					viewHolder.mImageViewLock.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
			}else{	
				// "box" is matched case-insensitively; any other type gets the camera placeholder.
				if(dev.type.toLowerCase().equals("box"))
					viewHolder.mImageViewSnap.setImageResource(MResource.getDrawableIdByName(context, "img_box"));
				else
					viewHolder.mImageViewSnap.setImageResource(MResource.getDrawableIdByName(context, "camera_logo"));
				viewHolder.mImageViewSnap.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				if(FragmentManageActivity.mAgent.mLocalDevEncryptPasswd.containsKey(dev.sn)){
					viewHolder.mImageViewLock.setVisibility(View.GONE);
				}else{
					viewHolder.mImageViewLock.setVisibility(View.VISIBLE);
					viewHolder.mImageViewLock.setImageResource(MResource.getDrawableIdByName(context,	"key_not_valid"));
					viewHolder.mImageViewLock.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
			}
			
			// Counts the messages in the whole map whose sn matches this device, ignoring case.
			// Counts below 10 get two spaces of padding on each side and larger counts get one,
			// e.g. 3 becomes "  3  " and 12 becomes " 12 ".
			if(!mStyleVimtag){
				List<McldAlarmMsg> subMsgList = new ArrayList<McldAlarmMsg>();
				Iterator iter=messageMap.keySet().iterator();
				while(iter.hasNext()){
			    	 int key=(Integer) iter.next();
			    	 McldAlarmMsg msg=messageMap.get(key);
					 if(msg.getSn().equalsIgnoreCase(dev.sn)){
						 subMsgList.add(msg);
					}	
				}
				if(subMsgList.size()!=0)
				{
					viewHolder.mTextViewAlarmNum.setVisibility(View.VISIBLE);
					if(subMsgList.size()<10)
					{
						viewHolder.mTextViewAlarmNum.setText("  "+subMsgList.size()+"  ");
					}else{
						viewHolder.mTextViewAlarmNum.setText(" "+subMsgList.size()+" ");
					}
				}else
					{
					   viewHolder.mTextViewAlarmNum.setVisibility(View.GONE);		
					}
			}
			  //告警图标显示
			  if(dev.alert != null){
		    		// The alarm icon shows only when alert is "start" and the version string
		    		// contains "v3".
		    		if(dev.alert.equals("start")&&dev.ver.contains("v3")){
		    			viewHolder.mAlarm.setVisibility(View.VISIBLE);
			    	}else{
			    		viewHolder.mAlarm.setVisibility(View.INVISIBLE);
			    	}
			  }else{
			    	viewHolder.mAlarm.setVisibility(View.INVISIBLE);
			  }
			// This check comes after the alarm check because InvalidAuth and Offline hide the
			// alarm icon again. A status matching none of the three branches leaves the status
			// views as the previous binding left them.
			if(dev.status.equalsIgnoreCase("online")){//luxcam 显示 在线
				if(!mStyleVimtag)
					viewHolder.mImageViewStatus.setImageResource(MResource.getDrawableIdByName(context,	"status_green"));
				else
					viewHolder.mImageViewStatusVt.setVisibility(View.GONE);
		    }else if(dev.status.equalsIgnoreCase("InvalidAuth")){//设备密码错误
		    	if(!mStyleVimtag)
		    		viewHolder.mImageViewStatus.setImageResource(MResource.getDrawableIdByName(context,	"status_yellow"));
		    	else{
			    	viewHolder.mImageViewStatusVt.setVisibility(View.VISIBLE);
			    	viewHolder.mImageViewStatusVt.setImageResource(MResource.getDrawableIdByName(context,	"key_not_valid"));
		    	}
	    		viewHolder.mAlarm.setVisibility(View.INVISIBLE);//无alarm
		    }else if(dev.status.equalsIgnoreCase("Offline")){//离线
		    	if(!mStyleVimtag)
		    		viewHolder.mImageViewStatus.setImageResource(MResource.getDrawableIdByName(context,	"status_red"));//luxcam 显示 离线
		    	else{
			    	viewHolder.mImageViewStatusVt.setVisibility(View.VISIBLE);
			    	viewHolder.mImageViewStatusVt.setImageResource(MResource.getDrawableIdByName(context,	"vimtag_offline"));
		    	}
	    		viewHolder.mAlarm.setVisibility(View.INVISIBLE);//无alarm
		    } 
			//只为未请求过的ipc设备请求图片
			if(dev.sn.equals("")||dev.sn.length()==0||!dev.type.equalsIgnoreCase("ipc"))
				return convertView;
			else
				for(int i=0;i<mSnList.size();i++){
					if(mSnList.get(i).equals(dev.sn)){
						return convertView;
					}
				}
			mcld_ctx_pic_get ctx_pic_get = new mcld_ctx_pic_get();
			ctx_pic_get.sn = dev.sn;
			ctx_pic_get.localDevIp = dev.localDevIp;
			// The agent reports the result through this handler, which runs on the main looper.
			ctx_pic_get.handler = mAgentPicloadHandler;	
			ctx_pic_get.token = "p2_xxxxxxxxxx";
			// The local-device flag is set on the shared agent just before `pic_get` is called
			// with the cache folder.
			FragmentManageActivity.mAgent.mIsLocalDev = true;
			FragmentManageActivity.mAgent.pic_get(ctx_pic_get,mapp.CACHE_PATH);
			// Recording the sn after the request stops later rebinds from issuing it again.
			mSnList.add(dev.sn);
		}
			
		return convertView;  
	} 
	
	Handler mAgentPicloadHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// If no cell currently carries the returned sn as its tag (for example, because the
			// view was recycled for another device), the image is dropped.
			if(msg.obj!=null){
				mcld_ret_pic_get ret_pic_get = (mcld_ret_pic_get)msg.obj;
				ImageView mImageView = (ImageView)mGridView.findViewWithTag(ret_pic_get.sn);
				if(ret_pic_get.img!=null&&mImageView!=null){
					mImageView.setImageBitmap((Bitmap)ret_pic_get.img);
					mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
		}
	};
	
	/**   
	 *根据图片的文件名,从SDcard缓存中获取图片   
	 */   
	Bitmap getImgFromCache(String fileName){   
		// Returns null when external storage is not mounted, the `<sn>.PNG` file is missing or
		// empty, or decoding fails; decoding exceptions are printed rather than thrown.
		Bitmap bitmap = null;
		//判断SDcard是否已挂载   
		String storageState = Environment.getExternalStorageState();   
		if(storageState.equals(Environment.MEDIA_MOUNTED)) {   
			String path1=getCachePath()+File.separator+fileName+".PNG";  
			File file = new File(path1);
			if(file.exists()&&file.length()>0){
				try { 
					FileInputStream in = new FileInputStream(file);  
					bitmap = BitmapFactory.decodeStream(in); 
					in.close();
				} catch (Exception e) {   
					e.printStackTrace();   
				} 
			}
		}
		return bitmap; 
	}   
	
	/**
	 * Uses `<external storage>/<mFolderName>` when mounted, and the app cache directory otherwise.
	 * `getImgFromCache` checks the mount state first, so its lookups only use the external branch.
	 */
	private String getCachePath(){
		String cachePath = null;
		String state = Environment.getExternalStorageState();   
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			cachePath = Environment.getExternalStorageDirectory().getPath()+File.separator+mFolderName;
		}else{ 
			cachePath = context.getCacheDir().getPath()+File.separator+mFolderName;
		}
		return cachePath;
	}
}
