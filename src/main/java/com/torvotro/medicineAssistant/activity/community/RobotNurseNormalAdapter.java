/*
 * Renders the robot nurse chat list. Each ChatMsg becomes a left or right bubble depending on
 * whether it was sent, and its message type decides which parts of the bubble are shown. Plain
 * text, pictures and web pages fill the content area. Community, medical process and medicine
 * reminder cards also show a title bar and two action links that open other screens. Community
 * actions share a static request code and item id with RobotNurseNormalActivity, and the adapter
 * must be built with that activity as its context for these card clicks to work.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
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

import java.util.List;

public class RobotNurseNormalAdapter extends BaseAdapter{
	
	/** 默认的item样式个数 */  
    private static final int ITEMCOUNT = 2;
  
    private Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to the list appear after
     * notifyDataSetChanged.
     */
    private List<ChatMsg> msgList;
    private LayoutInflater mInflater;
    
    /**
     * One loader per adapter, used by loadImage for pictures that arrive as a path or URL instead
     * of a bitmap.
     */
    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	
	public RobotNurseNormalAdapter(Context context, List<ChatMsg> msgList) {
		this.context = context;
		this.msgList = msgList;
		mInflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return this.msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids are not stable across inserts or removals.
		return position;
	}
	
	@Override  
	public int getItemViewType(int position) {  
	    // 发送的信息与接收的信息使用不同的布局
	    return this.msgList.get(position).isSentMsg() ? IMsgViewType.IMVT_SENT_MSG : IMsgViewType.IMVT_RECEIVED_MSG;
	}
	
	 @Override  
	public int getViewTypeCount() {//总共几个类型  
	    return ITEMCOUNT;  
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The passed-in convertView is replaced by a freshly inflated layout on every call. Each
		// row therefore starts from the layout's default visibility with no listeners, and the
		// branches below change only the views they mention.
		ChatMsg chatMsg = this.msgList.get(position);
        
        // Sent messages use the right-hand layout and received ones the left. Both layouts must
        // contain every id looked up below, or findViewById returns null and the later calls fail.
        if (chatMsg.isSentMsg()) {
        	convertView = mInflater.inflate(R.layout.listview_item_robotnursemsg_right, null);
        } else {
        	convertView = mInflater.inflate(R.layout.listview_item_robotnursemsg_left, null);
        }
        
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
        viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
        
        viewHolder.rlMsgTitleArea = (RelativeLayout) convertView.findViewById(R.id.rl_chatTitleArea);
        viewHolder.tvMsgTitle = (TextView) convertView.findViewById(R.id.tv_chatTitle);
        
        viewHolder.tvMsgContent = (TextView) convertView.findViewById(R.id.tv_chatContent);
        
        viewHolder.rlMsgOperateArea = (RelativeLayout) convertView.findViewById(R.id.rl_chatOperateArea);
        viewHolder.tvMsgDetail = (TextView) convertView.findViewById(R.id.tv_chatDetail);
        viewHolder.tvMsgOperate = (TextView) convertView.findViewById(R.id.tv_chatOperate);

        viewHolder.ivMsgPicture = (ImageView) convertView.findViewById(R.id.iv_chatpicture);
        viewHolder.wvWebpage = (WebView) convertView.findViewById(R.id.wv_webpage);
        
        viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
        
        // Avatar and user name are set for every message type, before the type-specific branch.
        viewHolder.ivAvatar.setImageDrawable(chatMsg.getAvatar());
        viewHolder.tvUserName.setText(chatMsg.getUserName());
        
        //1为普通文本
    	if (chatMsg.getMessageType() == 1) {
    		viewHolder.rlMsgTitleArea.setVisibility(View.GONE);
    		viewHolder.rlMsgOperateArea.setVisibility(View.GONE);
    		viewHolder.ivMsgPicture.setVisibility(View.GONE);
    		viewHolder.wvWebpage.setVisibility(View.GONE);
        	viewHolder.tvMsgContent.setVisibility(View.VISIBLE);
        	viewHolder.tvMsgContent.setText(chatMsg.getMessageContent());
    	}
    	//2为图片
    	else if (chatMsg.getMessageType() == 2) {
    		viewHolder.rlMsgTitleArea.setVisibility(View.GONE);
    		viewHolder.rlMsgOperateArea.setVisibility(View.GONE);
    		viewHolder.tvMsgContent.setVisibility(View.GONE);
    		viewHolder.wvWebpage.setVisibility(View.GONE);
        	viewHolder.ivMsgPicture.setVisibility(View.VISIBLE);
        	// A bitmap already held by the message wins. Otherwise the message content is treated
        	// as the image location and loaded asynchronously.
        	if (chatMsg.getMessagePicture() != null) {
        		viewHolder.ivMsgPicture.setImageBitmap(chatMsg.getMessagePicture());
        	} else {
        		loadImage(chatMsg.getMessageContent().toString(), viewHolder.ivMsgPicture);
        	}
        }
    	//5为跳转链接
    	else if (chatMsg.getMessageType() == 5) {
    		viewHolder.rlMsgTitleArea.setVisibility(View.GONE);
    		viewHolder.rlMsgOperateArea.setVisibility(View.GONE);
    		viewHolder.tvMsgContent.setVisibility(View.GONE);
    		viewHolder.ivMsgPicture.setVisibility(View.GONE);
        	viewHolder.wvWebpage.setVisibility(View.VISIBLE);
        	// The page loads only when content is present. Setting a plain WebViewClient keeps
        	// link navigation inside this WebView instead of handing it to a browser.
        	if (chatMsg.getMessageContent() != null) {
        		WebSettings webSettings = viewHolder.wvWebpage.getSettings();
                //设置WebView属性，能够执行JavaScript脚本
                webSettings.setJavaScriptEnabled(true);
                // 在应用程序内进行加载
                viewHolder.wvWebpage.setWebViewClient(new WebViewClient());
                viewHolder.wvWebpage.loadUrl(chatMsg.getMessageContent().toString());
        	}
        }
        //101为社区
        else if (chatMsg.getMessageType() == 101) {
        	// Community card: the title and operate areas hidden by the plain branches are shown,
        	// and two links are wired, one to open details and one to add the community.
        	viewHolder.ivMsgPicture.setVisibility(View.GONE);
        	viewHolder.tvMsgContent.setVisibility(View.VISIBLE);
        	viewHolder.tvMsgTitle.setText("社区推荐");
        	viewHolder.tvMsgContent.setText(chatMsg.getMessageContent());
        	viewHolder.tvMsgDetail.setText("详细");
        	viewHolder.tvMsgOperate.setText("添加");
        	
        	viewHolder.rlMsgTitleArea.setVisibility(View.VISIBLE);
        	viewHolder.rlMsgOperateArea.setVisibility(View.VISIBLE);
        	
        	viewHolder.tvMsgDetail.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Opening details moves the shared request code from 200 to 300 and leaves any
					// other value untouched. For example, 200 becomes 300 while 302 stays 302.
					if (RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD == 200) {
						RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD = 300;
					}
					
					// The detail screen gets the operate item id and an origin tag. Request code
					// 22222 routes its result back to the hosting activity.
					Intent intent = new Intent(context, CommunityInfoActivity.class);
					intent.putExtra("whereFrom", "robotNurseNormal");
					intent.putExtra("detailId", chatMsg.getMessageOperateItemId());
        			((RobotNurseNormalActivity)context).startActivityForResult(intent, 22222);
				}
        	});
        	
        	viewHolder.tvMsgOperate.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Adding runs only when the shared code is 200, 300 or 302; any other value
					// makes the click do nothing. The item id is published in the activity's
					// static field before addCommunity starts on its own thread.
					if (RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD == 200 || 
							RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD == 300 || 
								RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD == 302) {
						RobotNurseNormalActivity.operateItemId = chatMsg.getMessageOperateItemId(); 
						new Thread(((RobotNurseNormalActivity)context).addCommunity).start();
					} 
				}
        	});
        }
        //201为诊疗流程
        else if (chatMsg.getMessageType() == 201) {
        	viewHolder.ivMsgPicture.setVisibility(View.GONE);
        	viewHolder.tvMsgContent.setVisibility(View.VISIBLE);
        	viewHolder.tvMsgTitle.setText("诊疗流程");
        	viewHolder.tvMsgContent.setText(chatMsg.getMessageContent());
        	viewHolder.tvMsgDetail.setText("详细");
        	viewHolder.tvMsgOperate.setText("查看");
        	
        	viewHolder.rlMsgTitleArea.setVisibility(View.VISIBLE);
        	viewHolder.rlMsgOperateArea.setVisibility(View.VISIBLE);
        	
        	viewHolder.tvMsgDetail.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MedicalProcessDetailActivity.class);
					// The operate item id must read as a decimal integer, or Integer.valueOf
					// throws NumberFormatException on click. Both links of this card open the same
					// screen with the same extra.
					intent.putExtra("medicalProcessRecordId", Integer.valueOf(chatMsg.getMessageOperateItemId().toString()));
					((RobotNurseNormalActivity)context).startActivity(intent);
				}
        	});
        	
        	viewHolder.tvMsgOperate.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MedicalProcessDetailActivity.class);
					intent.putExtra("medicalProcessRecordId", Integer.valueOf(chatMsg.getMessageOperateItemId().toString()));
					((RobotNurseNormalActivity)context).startActivity(intent);
				}
        	});
        }
        else if (chatMsg.getMessageType() == 301) {
        	
        }
        //401为服药提醒
        else if (chatMsg.getMessageType() == 401) {
        	viewHolder.ivMsgPicture.setVisibility(View.GONE);
        	viewHolder.tvMsgContent.setVisibility(View.VISIBLE);
        	viewHolder.tvMsgTitle.setText("服药提醒");
        	viewHolder.tvMsgContent.setText(chatMsg.getMessageContent());
        	viewHolder.tvMsgDetail.setText("详细");
        	viewHolder.tvMsgOperate.setText("查看");
        	
        	viewHolder.rlMsgTitleArea.setVisibility(View.VISIBLE);
        	viewHolder.rlMsgOperateArea.setVisibility(View.VISIBLE);
        	
        	viewHolder.tvMsgDetail.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Both links of the reminder card open the medicine reminder screen without
					// extras.
					Intent intent = new Intent(context, MedicineRemindActivity.class);
					((RobotNurseNormalActivity)context).startActivity(intent);
				}
        	});
        	
        	viewHolder.tvMsgOperate.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MedicineRemindActivity.class);
					((RobotNurseNormalActivity)context).startActivity(intent);
				}
        	});
        }
        
    	viewHolder.tvSendTime.setText(chatMsg.getCreateDate());
    	// The picture listener is attached for every message type. It hands PictureActivity the
    	// message's bitmap when there is one, or else its content string as a path, matching how
    	// type 2 loads the image.
    	viewHolder.ivMsgPicture.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PictureActivity.class);
				if (chatMsg.getMessagePicture() != null) {
					intent.putExtra("picBitmap", chatMsg.getMessagePicture());
        		} else {
        			intent.putExtra("picPath", chatMsg.getMessageContent().toString());
        		}
        		context.startActivity(intent);
			}
    	});
		
		return convertView;
	}
	
	/**
	 * Groups the views looked up from one row layout; getView fills a new holder for each row.
	 */
	static class ViewHolder {
        public ImageView ivAvatar;
        public TextView tvUserName;
        
        public RelativeLayout rlMsgTitleArea;
        public TextView tvMsgTitle;
        
        public TextView tvMsgContent;
        
        public RelativeLayout rlMsgOperateArea;
        public TextView tvMsgDetail;
        public TextView tvMsgOperate;
        
        public ImageView ivMsgPicture;
        public WebView wvWebpage;
        public TextView tvSendTime;
    }

    public interface IMsgViewType {
        int IMVT_SENT_MSG = 0; // 发送的信息
        int IMVT_RECEIVED_MSG = 1; // 接收的信息
    }
    
    /**
     * When loadDrawable returns a drawable at once, it is set on the view immediately and
     * returned. When it returns null, the view is left unchanged here, and only the imageLoaded
     * callback sets the picture when it is called. getView ignores the return value.
     */
    private Drawable loadImage(final String imageURL, final ImageView imageView) {
        Drawable cacheImage = asyncImageLoader.loadDrawable(imageURL,
                new AsyncImageLoader.ImageCallback() {
                    public void imageLoaded(Drawable imageDrawable) {
                        imageView.setImageDrawable(imageDrawable);
                    }

					@Override
					public Drawable returnImageLoaded(Drawable imageDrawable) {
						return imageDrawable;
					}
                });
        
        if (cacheImage != null) {
            imageView.setImageDrawable(cacheImage);
            
        }
        return cacheImage;
    }
}
