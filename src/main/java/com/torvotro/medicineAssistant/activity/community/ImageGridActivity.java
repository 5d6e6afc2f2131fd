/*
 * Shows a grid of the images passed in the imagelist extra and uploads the selected ones to the
 * server as a picture message. ImageGridAdapter holds the selection in its map and reports the
 * count through TextCallback, which updates the header button. The adapter also receives the
 * handler, while sendPicture only sends it 100 or -100. Tapping the header button shows a loading
 * dialog and runs sendPicture on a new thread, which resizes each selected image through Bimp,
 * posts them with UploadFile and reports back to the handler on the main thread.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.alibaba.fastjson.JSON;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.monitor.PatientApplication;
import com.torvotro.medicineAssistant.util.LoadingDialog;
import com.torvotro.medicineAssistant.util.PicFormatUtil;
import com.torvotro.medicineAssistant.util.UploadFile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 选择相册
 * 
 *
 */
public class ImageGridActivity extends BaseActivity{
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	@InjectView private TextView headerTitle;
	@InjectView private TextView headerOperate;
	@InjectView private GridView imgGridview;
    private PatientApplication pt;
    
    /**
     * Sent as messageType. The value 2 is the code HomeActivity previews with a picture
     * placeholder.
     */
    private Integer messageType = 2;
    private Integer userId;
    private Integer communityId;
    private Integer dialogueId;
	
	private ImageGridAdapter adapter;
	private List<ImageItem> dataList;

	private LoadingDialog dialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);
		dialog = new LoadingDialog(this);
		Injector.injectInto(this);
	    pt = (PatientApplication) this.getApplication();
	    headerTitle.setText("选择图片");
	    headerOperate.setText("完成");
	    
	    Intent intent = getIntent();
		// Missing extras become 0. sendPicture sends communityId or dialogueId only when it is
		// above 0, and communityId wins when both are set.
		userId = intent.getIntExtra("userId", 0);
		communityId = intent.getIntExtra("communityId", 0);
		dialogueId = intent.getIntExtra("dialogueId", 0);

		// The adapter works on this deserialized ImageItem list directly.
		dataList = (List<ImageItem>) getIntent().getSerializableExtra(EXTRA_IMAGE_LIST);

		imgGridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(this, dataList,handler);

		imgGridview.setAdapter(adapter);
		// The header shows the running selection count; three picks, for example, make the button
		// read 完成 (3).
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			@Override
			public void onListen(int count) {
				headerOperate.setText("完成" + " (" + count + ")");
			}
		});

		imgGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap only asks the grid to redraw.
				adapter.notifyDataSetChanged();
			}

		});
		
	}
	
	@OnClick(id=R.id.headerBack)
    void headerBack(){
		this.finish();
	}
    
    @OnClick(id=R.id.headerOperate)
    void headerOperate(){
    	// The dialog is shown before the worker starts, and only handler cases 100 and -100
    	// dismiss it.
    	dialog.show();
		new Thread(sendPicture).start();
    }
    
	/**
	 * Created on the main thread, so messages sent to it from the upload thread run where the
	 * dialog and finish() may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast toast = Toast.makeText(ImageGridActivity.this,"最多选择9张图片",Toast.LENGTH_SHORT);
		  		  toast.setGravity(Gravity.CENTER, 0, 0);
		  		  toast.show();
				break;
			// Only a successful upload (100) closes the dialog and returns RESULT_OK; a failed one
			// (-100) closes the dialog and says so, and the screen stays open.
			case 100:
				dialog.dismiss();
				Intent intent = new Intent();
	    		setResult(RESULT_OK, intent);
				finish();
				break;
			case -100:
				dialog.dismiss();
				toast("发送失败");
				break;
			}
		}
	};
	
	Runnable sendPicture = new Runnable(){
    	@Override
    	public void run() {
    		Message msg = handler.obtainMessage();
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
    		params.add(new BasicNameValuePair("toUserId", userId.toString()));
    		params.add(new BasicNameValuePair("messageType", messageType.toString()));
    		// Only one conversation id is sent: communityId when it is positive, otherwise
    		// dialogueId when that is positive, otherwise neither.
    		if(communityId>0){
    			params.add(new BasicNameValuePair("communityId", communityId.toString()));
    		}else if(dialogueId>0){
    			params.add(new BasicNameValuePair("dialogueId", dialogueId.toString()));
    		}
    		
    		try {
    			Map<String, InputStream> files = new HashMap<String, InputStream>();
    			int count = 0;
	        	// Uploads every value in the adapter's map. Bimp.bmp is cleared first, so it ends
	        	// up holding only this upload's resized bitmaps. Files are keyed "0", "1", "2" and
	        	// so on in iteration order.
	        	Iterator<String> it = adapter.map.values().iterator();
	        	Bimp.bmp.clear();
		        while(it.hasNext()) {
		        	Bitmap bitmap = Bimp.revisionImageSize(it.next());
		        	Bimp.bmp.add(bitmap);
	        		files.put(count+"", PicFormatUtil.getInstance().Bitmap2InputStream(bitmap));
	        		count = count + 1;
	        	}
	        	// Blocks this worker thread until the reply comes back. The params are sent as
	        	// form fields and the files under picFiles.
	        	String strResult = UploadFile.post(getServerBasePath()+"/ajaxSendPicture.action", params, "picFiles", files);
	        	// Any result other than ok, and any exception while resizing, uploading or
	        	// parsing, ends as -100.
	        	if(JSON.parseObject(strResult).getString("result").equals("ok")){
	        		msg.what = 100;
	        	}else{
	        		msg.what = -100;
	        	}
	        	handler.sendMessage(msg);
    		} catch (Exception e) {
    			msg.what = -100;
	        	handler.sendMessage(msg);
	        	Log.e("ImageGridActivity", e.toString());
	        }
    	}
    };

}
