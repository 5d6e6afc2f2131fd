/*
 * Shows the signed-in user's home list of conversations and robot-nurse entries, fetched from the
 * server as JSON and flattened into row maps that HomeAdapter draws. Each onResume clears listData
 * and calls findHomeList, which fills the list and builds a new adapter when the server returns
 * rows. A swipe goes through removeItem, which drops the row on screen and stores its id and type
 * in fields that deleteHomeListItem then posts to the server. Taps open a chat or robot-nurse
 * screen chosen by the row's listItemType. onCreate also starts MainService when it isn't found
 * among running services, and DataReceiver is registered from onStart to onStop.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.activity.MainService;
import com.torvotro.medicineAssistant.entity.User;
import com.torvotro.medicineAssistant.monitor.PatientApplication;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.torvotro.medicineAssistant.util.FaceConversionUtil;
import com.torvotro.medicineAssistant.util.LoadingDialog;
import com.torvotro.medicineAssistant.util.RelativeDateFormat;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 首页列表 Activity
 *
 */
public class HomeActivity extends BaseActivity implements SlideCutListView.RemoveListener {
	/**
	 * Id and type of the row last swiped away. removeItem sets them just before deleteHomeListItem
	 * reads them, so they only mean something for that call.
	 */
	private Integer homeListItemId;
	private Integer listItemType;
	
	private PatientApplication pt;
	/**
	 * Created anew in each onStart and unregistered in onStop, so each registration is paired with
	 * one unregistration.
	 */
	private DataReceiver dataReceiver;
    private LoadingDialog dialog;
    /** 异步客户端请求引擎 **/
    private AsyncHttpClient httpClient;
    /**
     * Row maps with the keys homeListItemId, interlocutor, listItemType, listItemContentType,
     * avatar, name, messageDate, newMsgCount and messageContent. HomeAdapter keeps this same list
     * instance, so removals here show after notifyDataSetChanged.
     */
    private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    /**
     * Replaced on every fetch that returns rows; it stays null until the first such fetch.
     */
    private HomeAdapter adapter;
	@InjectView private TextView headerBack;
	@InjectView private TextView headerTitle;
	@InjectView private TextView headerOperate;
	@InjectView private SlideCutListView slideCutListView;
	@InjectView private LinearLayout noContentTip;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		Injector.injectInto(this);
		
		httpClient = AsyncHttpCilentUtil.getInstance();
		dialog = new LoadingDialog(this);
        // Shown only here, so fetches started by later onResume calls run without it, though their
        // handlers still call dismiss.
        dialog.show();
		pt = (PatientApplication) this.getApplication();
		
		// This is the root screen, so the back arrow is hidden and leaving goes through
		// onBackPressed.
		headerBack.setVisibility(View.GONE);
		
		Drawable logo = getResources().getDrawable(R.drawable.logo);
		// setCompoundDrawables draws nothing without bounds; they are set to the drawable's own
		// minimum size.
		logo.setBounds(0, 0, logo.getMinimumWidth(), logo.getMinimumHeight());
		headerTitle.setCompoundDrawables(logo, null, null, null);
		
		// Only activated users get the add icon. The headerOperate click handler is bound either
		// way.
		if(pt.getCurrentUser().getState().equals(User.State.ACTIVATED.getValue().shortValue())){
			Drawable homeAddBtn = getResources().getDrawable(R.drawable.home_add);
			homeAddBtn.setBounds(0, 0, homeAddBtn.getMinimumWidth(), homeAddBtn.getMinimumHeight());
			headerOperate.setCompoundDrawables(homeAddBtn, null, null, null);
		}

		slideCutListView.setRemoveListener(HomeActivity.this);
		
		slideCutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows without a listItemType or of another type open nothing; types 10 and 20 open
				// ChatActivity, 60 opens a robot nurse screen.
				Integer listItemType = (Integer) listData.get(position).get("listItemType");
				if(listItemType != null){
					Intent intent =  new Intent();
					if(listItemType.equals(10)){
						intent.putExtra("communityId", (Integer)listData.get(position).get("homeListItemId"));
						intent.putExtra("otherParty", (Integer)listData.get(position).get("interlocutor"));
						intent.setClass(HomeActivity.this, ChatActivity.class);
					}else if(listItemType.equals(20)){
						// For type 20, listItemContentType chooses the userType extra: 21 sends
						// patient, 22 sends doctor, and any other value sends none.
						Integer listItemContentType = (Integer) listData.get(position).get("listItemContentType");
						intent.putExtra("dialogueId", (Integer)listData.get(position).get("homeListItemId"));
						intent.putExtra("otherParty", (Integer)listData.get(position).get("interlocutor"));
						if(listItemContentType.equals(21)){
							intent.putExtra("userType", "patient");
						}else if(listItemContentType.equals(22)){
							intent.putExtra("userType", "doctor");
						}
						intent.setClass(HomeActivity.this, ChatActivity.class);
					}else if(listItemType.equals(60)){
						intent.putExtra("robotNurseId", (Integer)listData.get(position).get("homeListItemId"));
						// Activated users get the normal robot-nurse screen and everyone else gets
						// the guide screen.
						if(pt.getCurrentUser().getState().equals(User.State.ACTIVATED.getValue().shortValue())){
							intent.setClass(HomeActivity.this, RobotNurseNormalActivity.class);
						}else{
							intent.setClass(HomeActivity.this, RobotNurseGuideActivity.class);
						}
					}
					// An intent with no target class, which is the case for any other type, is not
					// started.
					if(intent.getComponent() != null){
						startActivity(intent);
					}
				}
			}
			
		});
	
	    // 开启消息服务
		ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		// Searches every running service, with Integer.MAX_VALUE as the limit, for MainService by
		// class name, so the service is started only when the search finds nothing.
		boolean ServiceIsRunning = false;
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
		if (serviceList.size() > 0) {
			for (int i = 0; i < serviceList.size(); i++) {
				if (serviceList.get(i).service.getClassName().equals(MainService.class.getName())) {
					ServiceIsRunning = true;
					break;
				}
			}
		}
		
		if(ServiceIsRunning == false) {  
		  Intent intent =  new Intent(this, MainService.class);
		  startService(intent);
		}  
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		dataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		// The action is this class's full name. DataReceiver hears broadcasts with this action
		// only while the activity is started.
		filter.addAction("com.torvotro.medicineAssistant.activity.community.HomeActivity");
		registerReceiver(dataReceiver, filter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clearing first makes findHomeList fill an empty list, so rows are not doubled each time
		// the screen returns.
		listData.clear();
		findHomeList();
	}
	
	@Override
	protected void onStop() {
		// Unregisters before super, matching the registration made in onStart.
		unregisterReceiver(dataReceiver);
		super.onStop();
	}
	
	@OnClick(id=R.id.headerOperate)
    void headerOperate(){
        Intent intent = new Intent(HomeActivity.this, AddCommunityActivity.class);
        startActivity(intent);
	}

	@Override
	public void removeItem(SlideCutListView.RemoveDirection direction, int position) {
		// The id and type are read before the row is removed, because deleteHomeListItem takes
		// them from these fields and not from parameters.
		homeListItemId = (Integer) listData.get(position).get("homeListItemId");
		listItemType = (Integer) listData.get(position).get("listItemType");
		
		// A row missing either key stays in the list, and nothing is sent to the server.
		if(homeListItemId!=null&&listItemType!=null){
			listData.remove(position);
		    adapter.notifyDataSetChanged();
		    // Removing the last row brings back the empty-state tip.
		    if(listData.size() == 0){
		    	noContentTip.setVisibility(View.VISIBLE);
		    }
		    // The row leaves the screen before the server answers. A failed delete only shows a
		    // toast and does not put the row back.
		    deleteHomeListItem();
		}
	}
	
	/**
	 * 获取首页列表
	 */
	private void findHomeList() {
		// A GET request with the user id in the query string.
		String strUrl = getServerBasePath()+"/ajaxFindHomeList.action?userId=" + pt.getCurrentUser().getUserId();
        httpClient.get(strUrl, new BaseJsonHttpResponseHandler<String>() {
        	@Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
            	// The raw body is parsed here because parseResponse returns null, which leaves the
            	// typed response empty.
            	JSONObject resultObj = JSON.parseObject(rawJsonResponse);
            	// Any result other than ok only dismisses the dialog, so the list cleared in
            	// onResume stays empty.
            	if(resultObj.getString("result").equals("ok")){
            		JSONArray homeListItemList = resultObj.getJSONArray("homeListItemList");
            		// A missing or empty array shows the empty-state tip and builds no adapter.
            		if(homeListItemList!=null&&homeListItemList.size()>0){
            			noContentTip.setVisibility(View.GONE);
            			
            			// A ParseException on one date leaves out that row; the rows after it are
            			// still shown.
            			for(int i=0;i<homeListItemList.size();i++){
            				try {
            					JSONObject homeListItem = homeListItemList.getJSONObject(i);
            				    Map<String, Object> item = new HashMap<String, Object>();
            				    item.put("homeListItemId", homeListItem.getInteger("homeListItemId"));
            				    
            				    JSONObject interlocutor = homeListItem.getJSONObject("interlocutor"); 
		                        if(interlocutor != null){
		                        	item.put("interlocutor", interlocutor.getInteger("userId"));
		                        }
            				    Integer listItemType = homeListItem.getInteger("listItemType");
            				    item.put("listItemType", listItemType);
            				    
            				    Integer listItemContentType = homeListItem.getInteger("listItemContentType");
            				    item.put("listItemContentType", listItemContentType);
            				    
            				    // With no avatar from the server, a default drawable is picked by
            				    // listItemType: 10, 20 and 60 each have their own, and other types
            				    // get no avatar key.
            				    String avatar = homeListItem.getString("avatar");
            				    if(avatar!=null){
            				    	item.put("avatar", "");
            				    }else{
            				    	if(listItemType != null){
            				    		if(listItemType.equals(10)){
            				    	    	item.put("avatar", R.drawable.home_community_avatar_default);
            				    		}else if(listItemType.equals(20)){
            				    			item.put("avatar", R.drawable.home_dialogue_avatar_default);
            				        	}else if(listItemType.equals(60)){
            				        		item.put("avatar", R.drawable.home_robotnurse_avatar_default);
            				        	}
            				    	}
            				    }
            				    item.put("name", homeListItem.getString("name"));
            				    
            				    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // The T is replaced so that an ISO-style value such as
                                // yyyy-MM-ddTHH:mm:ss fits the pattern's yyyy-MM-dd HH:mm:ss.
                                // RelativeDateFormat then turns the parsed Date into the text
                                // shown as messageDate.
                                Date date = formatter.parse(homeListItem.getString("date").replace("T", " ")); 
                                String strDate = RelativeDateFormat.format(date);
                                item.put("messageDate", strDate);
            				    
            				    item.put("newMsgCount", homeListItem.getInteger("newMsgCount"));
            				    
            				    JSONObject lastMessage = homeListItem.getJSONObject("lastMessage"); 
            				    if(lastMessage != null){
            				    	String messageFrom = "";
            				    	// Only community rows (type 10) get a sender prefix, and only
            				    	// when the sender isn't the current user: the nickname
            				    	// followed by a full-width colon.
            				    	if(listItemType != null && listItemType.equals(10)){
            				    		if(!lastMessage.getJSONObject("fromUser").getInteger("userId").equals(pt.getCurrentUser().getUserId())){
                				    	    messageFrom = lastMessage.getJSONObject("fromUser").getString("nickname")+"：";
            				    		}
            				    	}
            				    	String messageType = lastMessage.getString("messageType");
            				    	// Text messages (type 1) go through FaceConversionUtil so that
            				    	// emoji codes become image spans. Types 2, 3 and 4 show a
            				    	// bracketed placeholder in place of content, and unknown types
            				    	// show the raw content.
            				    	if("1".equals(messageType)){
            				    		String messageContent = lastMessage.getString("messageContent");
            				    		SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(HomeActivity.this, messageFrom + messageContent);
            				    		item.put("messageContent", spannableString);
            				    	}else if("2".equals(messageType)){
            				    		item.put("messageContent", messageFrom+"[图片]");
            				    	}else if("3".equals(messageType)){
            				    		item.put("messageContent", messageFrom+"[语音]");
            				    	}else if("4".equals(messageType)){
            				    		item.put("messageContent", messageFrom+"[视频]");
            				    	}else{
            				    	    item.put("messageContent", messageFrom+lastMessage.getString("messageContent"));
            				    	}
            				    }else{
            				    	// With no last message, the row previews its description.
            				    	item.put("messageContent", homeListItem.getString("description"));
            				    }
            				    
            				    listData.add(item);
        					} catch (ParseException e) {
        						e.printStackTrace();
        					}
            			}
            			
            			// A new adapter is built on every successful fetch, over the same listData
            			// instance.
            			adapter = new HomeAdapter(HomeActivity.this, listData);  
            			slideCutListView.setAdapter(adapter);
            			
            		}else{
            			noContentTip.setVisibility(View.VISIBLE);
            		}
            		dialog.dismiss();
            	}else{
            		dialog.dismiss();
            	}
            }
        	
        	@Override 
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) { 
        		// Network or HTTP failure dismisses the dialog and shows an error toast. Rows
        		// cleared in onResume stay cleared.
        		dialog.dismiss();
        		toast("系统异常");
            }
			@Override
			protected String parseResponse(String rawJsonData, boolean isFailure)
					throws Throwable { 
				// Returning null makes the typed response argument null, and both handlers read
				// the raw JSON instead.
				return null;
			}
        });
    }
	
	/**
	 * 删除HomeListItem
	 */
	private void deleteHomeListItem() {
		// Must run after removeItem has set homeListItemId and listItemType, because toString is
		// called on both.
		String strUrl = getServerBasePath()+"/ajaxDeleteHomeListItem.action";
		RequestParams rp = new RequestParams();
    	rp.add("userId", pt.getCurrentUser().getUserId().toString());
    	rp.add("homeListItemId", homeListItemId.toString());
    	rp.add("listItemType", listItemType.toString());
    	httpClient.post(strUrl, rp, new BaseJsonHttpResponseHandler<String>() {
        	@Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
        		// Only an explicit fail result shows a toast; any other result counts as success.
        		if(JSON.parseObject(rawJsonResponse).getString("result").equals("fail")){
        			toast("删除失败");
        		}
            }
        	
        	@Override 
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) { 
        		toast("系统异常");
            }
			@Override
			protected String parseResponse(String rawJsonData, boolean isFailure)
					throws Throwable { 
				return null;
			}
        });
	}
	
	/**
	 * Time of the last back press not yet followed by a second one; 0 means there has been none.
	 */
	private long firstExitTime = 0;  
    @Override  
    public void onBackPressed() {  
        long secondTime = System.currentTimeMillis();
        // Two presses within 2000 ms finish the activity. For example, a press at t=10000 stores
        // 10000. A second press at 11500 passes, since 10000 >= 9500. A press at 12500 fails, so
        // it shows the toast again and stores 12500.
        if (firstExitTime >= secondTime - 2000){
        	finish();  
        }else {  
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();  
            firstExitTime = secondTime;  
        }  
    }
    
    /**
     * Parses the strResult extra as JSON and reads its messageList. It only logs when that list
     * has entries and does not touch the screen's rows. A JSONException is caught and printed.
     */
    private class DataReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String strResult = intent.getStringExtra("strResult");
			
			try {
				JSONArray messageList = JSON.parseObject(strResult).getJSONArray("messageList");
				if(messageList.size() > 0){
					Log.e("", "go homeactivity");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	}
}
