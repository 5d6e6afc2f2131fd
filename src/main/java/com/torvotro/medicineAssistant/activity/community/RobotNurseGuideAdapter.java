/*
 * Renders a chat-style list of ChatMsg items for RobotNurseGuideActivity. getView picks a left or
 * right row layout by whether the message was sent, then shows or hides the text, picture, web and
 * title/operate areas by the message type code. Card-style types wire their buttons to open detail
 * screens or, for community adds, set a static id on RobotNurseGuideActivity and run its
 * addCommunity runnable on a new thread. The click handlers cast the context to
 * RobotNurseGuideActivity, so the adapter must be built with that activity. Pictures come from a
 * bitmap on the message or are fetched through an AsyncImageLoader shared by all rows.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.medicine.MedicineRemindActivity;
import com.torvotro.medicineAssistant.entity.ChatMsg;
import com.torvotro.medicineAssistant.util.AsyncImageLoader;
import com.torvotro.medicineAssistant.util.AsyncImageLoader.ImageCallback;

import java.util.List;

public class RobotNurseGuideAdapter  extends BaseAdapter{
	
	/**
	 * getItemViewType returns these values, and they must stay within 0 to getViewTypeCount() - 1
	 * for ListView.
	 */
	public interface IMsgViewType {  
		int IMVT_SENT_MSG = 0;
		int IMVT_RECEIVED_MSG = 1;
	}
	
	/**
	 * Matches the two IMsgViewType values, sent and received.
	 */
	private static final int ITEMCOUNT = 2;
	/**
	 * One loader serves every row, so any caching it does is shared across the list.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	
	private Context context;
	/**
	 * The adapter keeps the caller's list and reads it on every call. Count and items follow
	 * whatever that list holds at the time.
	 */
	private List<ChatMsg> coll;
	private LayoutInflater mInflater;  
	
	public RobotNurseGuideAdapter(Context context,List<ChatMsg> coll) {
		this.context = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}
	
	@Override  
	public int getCount() {  
	    return coll.size();  
	}  
	  
	@Override  
	public Object getItem(int position) {  
	    return coll.get(position);  
	}  
	  
	@Override  
	public long getItemId(int position) {  
	    // The position doubles as the id, so ids are not stable when messages are inserted or
	    // removed.
	    return position;  
	}
	
	@Override  
	public int getItemViewType(int position) {  
	    ChatMsg entity = coll.get(position);  
	    return entity.isSentMsg()?IMsgViewType.IMVT_SENT_MSG:IMsgViewType.IMVT_RECEIVED_MSG;  
	}
	  
	@Override  
	public int getViewTypeCount() {  
	    return ITEMCOUNT;  
	} 
	
	/**
	 * Holds one row's child views. Here it is filled fresh on each getView call and never attached
	 * to the view as a tag.
	 */
	static class ViewHolder {
		public ImageView ivAvatar;
		public ImageView ivMsgPicture;
		public TextView tvUserName,tvMsgTitle,tvMsgContent,tvMsgDetail,tvMsgOperate,tvSendTime;
		public RelativeLayout rlMsgTitleArea,rlMsgOperateArea;
		public WebView wvWebpage;
	}
	
	@Override  
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Final so the click listeners created below capture this row's message.
		final ChatMsg chatMsg = coll.get(position);  
	    int layoutId = -1;  
	    //每次都重新加载布局
	    if (chatMsg.isSentMsg()) {  
	    	// convertView is never reused: a new row is inflated on every call, with a null
	    	// parent, so the layout's root parameters are not applied.
	    	layoutId = R.layout.listview_item_robotnursemsg_right;  
	    } else {  
	    	layoutId = R.layout.listview_item_robotnursemsg_left;  
	    }
	    // Because each row is new, the listeners and visibility set below cannot carry over from
	    // another message.
	    View view = mInflater.inflate(layoutId, null);
		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
		viewHolder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
		viewHolder.rlMsgTitleArea = (RelativeLayout) view.findViewById(R.id.rl_chatTitleArea);
		viewHolder.tvMsgTitle = (TextView) view.findViewById(R.id.tv_chatTitle);
		viewHolder.tvMsgContent = (TextView) view.findViewById(R.id.tv_chatContent);
		viewHolder.rlMsgOperateArea = (RelativeLayout) view.findViewById(R.id.rl_chatOperateArea);
		viewHolder.tvMsgDetail = (TextView) view.findViewById(R.id.tv_chatDetail);
		viewHolder.tvMsgOperate = (TextView) view.findViewById(R.id.tv_chatOperate);
		viewHolder.ivMsgPicture = (ImageView) view.findViewById(R.id.iv_chatpicture);
		viewHolder.wvWebpage = (WebView) view.findViewById(R.id.wv_webpage);
		viewHolder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
		
		viewHolder.ivAvatar.setImageDrawable(chatMsg.getAvatar());
		viewHolder.tvUserName.setText(chatMsg.getUserName());
		/*---------1.纯文本消息----------*/
		if(chatMsg.getMessageType()==1){
			// Each type branch hides the areas it doesn't use and shows its own. A type code that
			// matches no branch keeps the visibility set in the inflated layout.
			viewHolder.rlMsgTitleArea.setVisibility(View.GONE);
			viewHolder.rlMsgOperateArea.setVisibility(View.GONE);
			viewHolder.ivMsgPicture.setVisibility(View.GONE);
			viewHolder.wvWebpage.setVisibility(View.GONE);
			
			viewHolder.tvMsgContent.setVisibility(View.VISIBLE);
			viewHolder.tvMsgContent.setText(chatMsg.getMessageContent());
		}
		/*---------2.图片消息----------*/
		else if (chatMsg.getMessageType()==2) {
			viewHolder.rlMsgTitleArea.setVisibility(View.GONE);
			viewHolder.rlMsgOperateArea.setVisibility(View.GONE);
			viewHolder.tvMsgContent.setVisibility(View.GONE);
			viewHolder.wvWebpage.setVisibility(View.GONE);
			
			viewHolder.ivMsgPicture.setVisibility(View.VISIBLE);
			// A bitmap already on the message wins. Otherwise the content text is treated as an
			// image URL and loaded asynchronously.
			if(chatMsg.getMessagePicture()!=null){
				viewHolder.ivMsgPicture.setImageBitmap(chatMsg.getMessagePicture());
			}else{
				loadImage(chatMsg.getMessageContent().toString(), viewHolder.ivMsgPicture);
			}
		}
		/*---------5.HTML5网页----------*/
		else if (chatMsg.getMessageType()==5) {
			viewHolder.rlMsgTitleArea.setVisibility(View.GONE);
			viewHolder.rlMsgOperateArea.setVisibility(View.GONE);
			viewHolder.tvMsgContent.setVisibility(View.GONE);
			viewHolder.ivMsgPicture.setVisibility(View.GONE);
			viewHolder.wvWebpage.setVisibility(View.VISIBLE);
			// JavaScript is enabled and a plain WebViewClient is set so pages load inside the
			// row's WebView. The content text is passed to loadUrl.
			if(chatMsg.getMessageContent()!=null){
				WebSettings webSettings = viewHolder.wvWebpage.getSettings();
				webSettings.setJavaScriptEnabled(true);
				viewHolder.wvWebpage.setWebViewClient(new WebViewClient());
				viewHolder.wvWebpage.loadUrl(chatMsg.getMessageContent().toString());
			}
		}
		
		/*---------101.社区推荐----------*/
		else if(chatMsg.getMessageType()==101){
			// The community card shows the title and operate areas, labels them, and wires "详细"
			// and "添加".
			viewHolder.ivMsgPicture.setVisibility(View.GONE);
					
			viewHolder.tvMsgContent.setVisibility(View.VISIBLE);
			viewHolder.tvMsgTitle.setText("社区推荐");
			viewHolder.tvMsgContent.setText(chatMsg.getMessageContent());
			viewHolder.tvMsgDetail.setText("详细");
			viewHolder.tvMsgOperate.setText("添加");
					
			viewHolder.rlMsgTitleArea.setVisibility(View.VISIBLE);
			viewHolder.rlMsgOperateArea.setVisibility(View.VISIBLE);
		
			//点击“详细”
			viewHolder.tvMsgDetail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening details moves the shared static flag from 200 to 300 and leaves
					// other values alone. The activity is then started for a result with request
					// code 22222 through the activity cast.
					if(RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD==200){
						RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD = 300;
					}
					Intent intent = new Intent(context,CommunityInfoActivity.class);
					intent.putExtra("whereFrom", "robotNurseGuide");
					intent.putExtra("detailId", chatMsg.getMessageOperateItemId());
					((RobotNurseGuideActivity) context).startActivityForResult(intent, 22222);
				}
			});
			//点击“添加”
			viewHolder.tvMsgOperate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The add runs only when the flag is 200, 300 or 302.
					if (RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD == 200
							|| RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD == 300
							|| RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD == 302) {
						// The item id is handed over through a static field before the runnable
						// starts, so addCommunity reads it from there rather than from an
						// argument.
						RobotNurseGuideActivity.operateItemId = chatMsg.getMessageOperateItemId();
						new Thread(
								((RobotNurseGuideActivity) context).addCommunity)
								.start();
					}
				}
			});
		}
		/*---------201.诊疗流程----------*/
		else if(chatMsg.getMessageType()==201){
			// Both buttons of the process card open the same detail screen.
			viewHolder.ivMsgPicture.setVisibility(View.GONE);
				
			viewHolder.tvMsgContent.setVisibility(View.VISIBLE);
			viewHolder.tvMsgTitle.setText("诊疗流程");
			viewHolder.tvMsgContent.setText(chatMsg.getMessageContent());
			viewHolder.tvMsgDetail.setText("详细");
			viewHolder.tvMsgOperate.setText("查看");
				
			viewHolder.rlMsgTitleArea.setVisibility(View.VISIBLE);
			viewHolder.rlMsgOperateArea.setVisibility(View.VISIBLE);
				
			//点击“详细”或“查看”
			viewHolder.tvMsgDetail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,MedicalProcessDetailActivity.class);
					// The operate item id is turned into text and then into an Integer, so it must
					// hold digits or valueOf throws NumberFormatException.
					intent.putExtra("medicalProcessRecordId", Integer.valueOf(chatMsg.getMessageOperateItemId().toString()));
					((RobotNurseGuideActivity) context).startActivity(intent);
				}
			});
			viewHolder.tvMsgOperate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,MedicalProcessDetailActivity.class);
					intent.putExtra("medicalProcessRecordId", Integer.valueOf(chatMsg.getMessageOperateItemId().toString()));
					((RobotNurseGuideActivity) context).startActivity(intent);
				}
			});
		}
		/*---------301.定制论坛----------*/
		else if(chatMsg.getMessageType()==301){
					
		}
		/*---------401.服药提醒----------*/
		else if(chatMsg.getMessageType()==401){
			// Both buttons of the reminder card open MedicineRemindActivity with no extras.
			viewHolder.ivMsgPicture.setVisibility(View.GONE);
				
			viewHolder.tvMsgContent.setVisibility(View.VISIBLE);
			viewHolder.tvMsgTitle.setText("服药提醒");
			viewHolder.tvMsgContent.setText(chatMsg.getMessageContent());
			viewHolder.tvMsgDetail.setText("详细");
			viewHolder.tvMsgOperate.setText("查看");
				
			viewHolder.rlMsgTitleArea.setVisibility(View.VISIBLE);
			viewHolder.rlMsgOperateArea.setVisibility(View.VISIBLE);
			
			//点击“详细”或“查看”
			viewHolder.tvMsgDetail.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,MedicineRemindActivity.class);
					((RobotNurseGuideActivity) context).startActivity(intent);
				}
			});
			viewHolder.tvMsgOperate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,MedicineRemindActivity.class);
					((RobotNurseGuideActivity) context).startActivity(intent);
				}
			});
		}
		//设置消息发送时间
		viewHolder.tvSendTime.setText(chatMsg.getCreateDate());
		
		//图片消息展示大图
		viewHolder.ivMsgPicture.setOnClickListener(new OnClickListener() {	
			// This full-size picture handler is attached on every row, whatever the message type.
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,PictureActivity.class);
				// Uses the same order as the display: the message's bitmap is sent as "picBitmap"
				// when present, otherwise the content text as "picPath".
				if(chatMsg.getMessagePicture()!=null){
					intent.putExtra("picBitmap", chatMsg.getMessagePicture());
				}else{
					intent.putExtra("picPath", chatMsg.getMessageContent().toString());
				}
				context.startActivity(intent);
			}
		});
			
		return view; 
	}
	
	/**
	 * Asks the loader for the drawable. A callback sets it on the ImageView when an asynchronous
	 * load finishes. The return value is the cached drawable or null, and getView ignores it.
	 */
	private Drawable loadImage(final String imageUrl, final ImageView imageView){
		//如果实现异步加载，返回null
		Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl,new ImageCallback(){
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				imageView.setImageDrawable(imageDrawable);
			}

			@Override
			public Drawable returnImageLoaded(Drawable imageDrawable) {
				return imageDrawable;
			}
		});
		//已有缓存图片时直接显示
		if(cachedImage != null){
			// A drawable returned right away is shown at once, without waiting for the callback.
			imageView.setImageDrawable(cachedImage);
		}
		return cachedImage;
	}

}
