/*
 * Shows the device's image buckets in a grid. Tapping a bucket opens ImageGridActivity with that
 * bucket's images and the caller's user id, plus its community or dialogue id. When that screen
 * returns RESULT_OK, this screen also finishes with RESULT_OK, passing the result back to its own
 * caller.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;

import java.io.Serializable;
import java.util.List;

public class LocalPicActivity extends BaseActivity{
	private List<ImageBucket> dataList;
	private AlbumHelper helper;
	private ImageBucketAdapter adapter;
	/**
	 * Read from the starting intent with 0 as the default, so 0 means the extra was absent.
	 */
	private Integer userId,communityId,dialogueId;
	
	@InjectView
	private TextView headerTitle;
	@InjectView
	private GridView imgGridview;
	
    /**
     * Extra key under which a tapped bucket's image list is sent to ImageGridActivity.
     */
    public static final String EXTRA_IMAGE_LIST = "imagelist";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_bucket);
		Injector.injectInto(this);
		headerTitle.setText("图片目录");
		
		Intent intent = getIntent();
    	userId = intent.getIntExtra("userId", 0);
    	communityId = intent.getIntExtra("communityId", 0);
    	dialogueId = intent.getIntExtra("dialogueId", 0);
		
        helper = AlbumHelper.getHelper();
        // The helper is initialised with the application context before its bucket list is read.
        helper.init(getApplicationContext());
        dataList =helper.getImagesBucketList(false);
        
        adapter = new ImageBucketAdapter(this, dataList);
        imgGridview.setAdapter(adapter);
        
        imgGridview.setOnItemClickListener(
        		new AdapterView.OnItemClickListener() {
        			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        					Intent intent = new Intent(LocalPicActivity.this,ImageGridActivity.class);					
							intent.putExtra(EXTRA_IMAGE_LIST,(Serializable) dataList.get(position).imageList);
							intent.putExtra("userId", userId);
                            // Only one target id is forwarded, and a positive communityId wins
                            // over dialogueId; with neither, only userId goes along.
                            if(communityId > 0){
                                intent.putExtra("communityId", communityId);
                            }else if(dialogueId > 0){
                                intent.putExtra("dialogueId", dialogueId);
                            }
							startActivityForResult(intent,11111);
        			}
        });
	}
	
	@OnClick(id = R.id.headerBack)
	void headerBack() {
		finish();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The empty result intent only signals success to this activity's own caller, so both
    	// picker screens close in turn.
    	if(requestCode==11111&&resultCode==RESULT_OK){
    		Intent intent=new Intent();
        	setResult(RESULT_OK,intent);
        	finish();
    	}
    }
}
