package com.torvotro.medicineAssistant.entity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;

/**
 * 聊天消息
 */
public class ChatMsg {

	/**
	 * Boxed types let unset values stay null.
	 */
	private Long id;
	/** 发送者id */
	private Integer userId;
	/**
	 * Already-loaded image, not a name or address.
	 */
	private Drawable avatar;
	private String userName;
	/** 1:患者 2:医生 3:护士 */
	private Integer userType;
	/** 1:文字 2:图片 3:语音 4:视频 5:链接 101:社区 201:诊疗流程 301:论坛 401:服药提醒 */
	private Integer messageType;
	/**
	 * A SpannableString so emoji ImageSpans can be embedded in the text.
	 */
	private SpannableString messageContent;
	/** 本地图片，优先于图片地址 */
	private Bitmap messagePicture;
	/** yyyy-MM-dd HH:mm:ss */
	private String createDate;
	/** true:自己发出的消息 */
	private boolean sentMsg;
	/** 社区id或诊疗记录id */
	private Long messageOperateItemId;

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Drawable getAvatar() {
		return avatar;
	}

	public void setAvatar(Drawable avatar) {
		this.avatar = avatar;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getUserType() {
		return userType;
	}

	public void setUserType(Integer userType) {
		this.userType = userType;
	}

	public Integer getMessageType() {
		return messageType;
	}

	public void setMessageType(Integer messageType) {
		this.messageType = messageType;
	}

	public SpannableString getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(SpannableString messageContent) {
		this.messageContent = messageContent;
	}

	public Bitmap getMessagePicture() {
		return messagePicture;
	}

	public void setMessagePicture(Bitmap messagePicture) {
		this.messagePicture = messagePicture;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public boolean isSentMsg() {
		return sentMsg;
	}

	public void setSentMsg(boolean sentMsg) {
		this.sentMsg = sentMsg;
	}

	/**
	 * Its meaning depends on messageType.
	 */
	public Long getMessageOperateItemId() {
		return messageOperateItemId;
	}

	public void setMessageOperateItemId(Long messageOperateItemId) {
		this.messageOperateItemId = messageOperateItemId;
	}
}
