/*
 * Builds chat list rows from the caller's list of ChatMsg objects, held directly rather than
 * copied. The sender side picks a right or left layout, the message type picks text or picture
 * display, and user type 2 gets a doctor bubble. A picture comes from the message's own bitmap
 * when it has one; otherwise the message content is used as an image path and loaded through a
 * shared AsyncImageLoader. Avatar taps open a member page, long presses write an @-mention into
 * the hosting chat screen's input box, and picture taps open a full view.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.entity.ChatMsg;
import com.torvotro.medicineAssistant.util.AsyncImageLoader;

import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {

	public static interface IMsgViewType {
		int IMVT_SENT_MSG = 0;// 充当右聊天布局（发送的消息）
		int IMVT_RECEIVED_MSG = 1;// 充当左聊天布局
	}

	private List<ChatMsg> coll;// 消息对象数组

	private Context context;

	private LayoutInflater mInflater;

	/**
	 * One loader serves every row, so a picture requested by one row may come back at once for a
	 * later row asking for the same path.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	private static final int ITEMCOUNT = 2;// 消息类型的数量

	public ChatMsgViewAdapter(Context context, List<ChatMsg> coll) {
		this.context = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The returned value picks a layout and must stay below getViewTypeCount, which is 2; only 0
	 * and 1 are returned.
	 */
	@Override
	public int getItemViewType(int position) {// 在重用View的时候显示的样式不同，必须对这个分开处理
		ChatMsg msg = coll.get(position);
		return msg.isSentMsg() ? IMsgViewType.IMVT_SENT_MSG : IMsgViewType.IMVT_RECEIVED_MSG;// 根据信息类型显示不同的样式
	}

	@Override
	public int getViewTypeCount() {// 聊天信息总类型
		return ITEMCOUNT;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final ChatMsg chatMsg = coll.get(position);// 取出某特殊序号的聊天消息对象
		int itemViewType = getItemViewType(position);// 取出该序号的类型，是左显示类型还是右显示类型

		// A new row is inflated on every call, so the doctor bubble or hidden controls set for an
		// earlier message cannot carry over to this one.
		if (itemViewType == IMsgViewType.IMVT_SENT_MSG) {
			convertView = mInflater.inflate(R.layout.listview_item_chatmsg_right, null);// 充当右聊天布局
		} else {
			convertView = mInflater.inflate(R.layout.listview_item_chatmsg_left, null);// 充当左聊天布局
		}

		viewHolder = new ViewHolder();
		viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
		viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
		viewHolder.tvMsgContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
		viewHolder.ivMsgPicture = (ImageView) convertView.findViewById(R.id.iv_chatpicture);
		viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);

		viewHolder.ivAvatar.setImageDrawable(chatMsg.getAvatar());
		viewHolder.tvUserName.setText(chatMsg.getUserName());
		// User type 2 is the doctor case; type 1 is the member case handled by the avatar click.
		if (chatMsg.getUserType() == 2) {
			viewHolder.tvMsgContent.setBackgroundResource(R.drawable.chatfrom_bg_normal_doctor);// 设置医生气泡图
		}

		// For any type other than 1 or 2, both the text and picture controls keep the visibility
		// the layout gives them.
		if (chatMsg.getMessageType() == 1) {// 文本消息
			viewHolder.ivMsgPicture.setVisibility(View.GONE);// 隐藏图片控件
			viewHolder.tvMsgContent.setVisibility(View.VISIBLE);// 显示文本控件
			viewHolder.tvMsgContent.setText(chatMsg.getMessageContent());
		} else if (chatMsg.getMessageType() == 2) {// 图片消息
			viewHolder.tvMsgContent.setVisibility(View.GONE);// 隐藏文本控件
			viewHolder.ivMsgPicture.setVisibility(View.VISIBLE);// 显示图片控件
			if (chatMsg.getMessagePicture() != null) {// 如果在本地发送或重发图片，直接读取本地图片
				viewHolder.ivMsgPicture.setImageBitmap(chatMsg.getMessagePicture());
			} else {// 否则根据图片路径读取网上图片
				// For a picture message without a bitmap, the content text holds the image path.
				loadImage(chatMsg.getMessageContent().toString(), viewHolder.ivMsgPicture);
			}
		}

		viewHolder.tvSendTime.setText(chatMsg.getCreateDate());

		viewHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only type 1 opens a page, passing the sender's id; type 2 taps do nothing.
				if (chatMsg.getUserType() == 1) {
					Intent intent = new Intent(context, MemberInfoActivity.class);
					intent.putExtra("memberId", chatMsg.getUserId());
					context.startActivity(intent);
				} else if (chatMsg.getUserType() == 2) {

				}
			}
		});

		viewHolder.ivAvatar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Selection start and end come from the input box of the chat screen that shows
				// this list. With no selection, start equals end and nothing is deleted before the insert.
				EditText inputAreaBox = ((ChatActivity) context).mInputAreaBox;
				// The context must be a ChatActivity, or the cast above throws. Start and end are
				// ordered because a selection can be made backwards: with start 7 and end 3,
				// iStart is 3, iEnd is 7, four characters go, and the mention is inserted at 3.
				int iStart = Math.min(inputAreaBox.getSelectionStart(), inputAreaBox.getSelectionEnd());
				int iEnd = Math.max(inputAreaBox.getSelectionStart(), inputAreaBox.getSelectionEnd());
				Editable edit = inputAreaBox.getText();
				edit.delete(iStart, iEnd);// 去点掉选中的文本
				edit.insert(iStart, "@" + chatMsg.getUserName() + "，");// 插入要@的名字
				// Returning true consumes the long press, so the tap listener does not also fire.
				return true;
			}
		});

		viewHolder.ivMsgPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PictureActivity.class);
				// A local bitmap is passed as is; otherwise the viewer gets the path and must load
				// the image itself.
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

	static class ViewHolder {// 聊天控制控件集合
		public ImageView ivAvatar;// 头像
		public TextView tvUserName;// 用户名
		public TextView tvMsgContent;// 信息内容
		public ImageView ivMsgPicture;// 信息图片
		public TextView tvSendTime;// 发送时间
	}

	/**
	 * Returns the drawable the loader gives at once, or null when the picture arrives later
	 * through imageLoaded.
	 */
	private Drawable loadImage(final String imageUrl, final ImageView imageView) {
		Drawable cacheImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {// 设置图片为下载好的图片
				imageView.setImageDrawable(imageDrawable);
			}

			@Override
			public Drawable returnImageLoaded(Drawable imageDrawable) {// 返回缓存图片
				return imageDrawable;
			}
		});
		// When nothing is returned now, the view keeps its layout image until the callback sets
		// the downloaded one.
		if (cacheImage != null) {// 如果缓存中存在此图片，直接设置为缓存图片
			imageView.setImageDrawable(cacheImage);
		}
		return cacheImage;
	}

}
