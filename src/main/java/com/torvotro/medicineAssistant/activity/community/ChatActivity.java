/*
 * Runs one chat screen for a community, an existing dialogue or a member-to-member chat: it loads
 * history, polls for new messages and sends text and pictures. onCreate reads the mode from the
 * intent and starts findMessage on a worker thread. That result reaches the main-thread handler,
 * which builds ChatMsg rows into mDataArrays, binds the adapter and then schedules findNewMessage
 * every five seconds. Pull-to-refresh runs findMessage again with refresh set, to put older rows
 * in front. The Runnables report back only through handler, and they share fields such as
 * dialogueId, lastMessageId, messageType and photo with the UI thread.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.entity.ChatMsg;
import com.torvotro.medicineAssistant.monitor.PatientApplication;
import com.torvotro.medicineAssistant.util.BaseProperties;
import com.torvotro.medicineAssistant.util.CustomHttpClient;
import com.torvotro.medicineAssistant.util.DateUtil;
import com.torvotro.medicineAssistant.util.FaceConversionUtil;
import com.torvotro.medicineAssistant.util.FileUtil;
import com.torvotro.medicineAssistant.util.LoadingDialog;
import com.torvotro.medicineAssistant.util.PicFormatUtil;
import com.torvotro.medicineAssistant.util.RefreshListView;
import com.torvotro.medicineAssistant.util.RefreshListView.OnRefreshListener;
import com.torvotro.medicineAssistant.util.UploadFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChatActivity extends BaseActivity implements OnClickListener {
	private PatientApplication pt;
	private LoadingDialog dialog;
	
	private TextView headerBack;
	private TextView headerTitle;
	private TextView headerOperate;
	
	/**
	 * Conversation mode, read from the intent with 0 or false as "absent". Every request checks
	 * these in the same order, communityId before dialogueId before memberChat, so a positive
	 * communityId wins when several are set.
	 */
	private Integer communityId;
	/**
	 * Starts as the intent value, but in memberChat mode it is replaced by the id the server
	 * returns in case 100. Later polling, send and read requests pass only communityId or
	 * dialogueId, so they rely on that value.
	 */
	private Integer dialogueId;
	private Boolean memberChat;
	/**
	 * Selects how findMessage and case 100 behave: false for the first load, which binds the
	 * adapter and starts polling, and true for a pull-to-refresh page that is put in front of the
	 * existing rows.
	 */
	private Boolean refresh;
	/**
	 * Id of the oldest loaded message, taken from the last element of each history response and
	 * sent back as the starting point of the next older page.
	 */
	private Long startMsgId;
	private Integer otherParty;
	private String userType;
	/**
	 * Set on the UI thread just before a send thread starts, because sendMessage and sendPicture
	 * read it from the worker thread; 1 is text and 2 is a picture.
	 */
	private Integer messageType;
	/**
	 * Live copy of the input box, kept current by the TextWatcher.
	 */
	private String messageContent;
	/**
	 * Snapshot of messageContent taken at send time, because clearing the box fires
	 * afterTextChanged and resets messageContent to an empty string before sendMessage runs.
	 */
	private String messageTemp;
	/**
	 * Camera bitmap shared by onActivityResult, which stores it, sendPicture, which uploads it,
	 * and handler case 400, which shows it.
	 */
	private Bitmap photo;
	
	private ImageButton mInputAreaEmoji;
	public EditText mInputAreaBox;
	private ImageButton mInputAreaOtherContent;
	private Button mLocalPic;
	private Button mTakePhoto;
	private Button mInputAreaSend;
	
	private RelativeLayout mFaceChooseArea;
	private RelativeLayout mOtherContentArea;
	
	private RefreshListView messageListView;
	private ChatMsgViewAdapter mAdapter;
	/**
	 * Backing list given to ChatMsgViewAdapter; the handler and click code change it in place and
	 * then call notifyDataSetChanged, so the adapter must keep this same instance.
	 */
	private List<ChatMsg> mDataArrays = new ArrayList<ChatMsg>();
	
	/**
	 * Id of the newest message shown, sent as the lower bound in each poll; it starts at 0 until
	 * the first load or a poll sets it.
	 */
	private Long lastMessageId = 0L;
	private Timer newMessageTimer = new Timer();
	/**
	 * Set in onDestroy so that the handler ignores results that worker threads deliver after the
	 * activity is gone.
	 */
	private boolean destroyed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_chat);
		
		dialog = new LoadingDialog(ChatActivity.this);
		dialog.show();
		
		pt = (PatientApplication) this.getApplication();
		headerBack = (TextView) this.findViewById(R.id.headerBack);
		headerBack.setOnClickListener(this);
		headerTitle = (TextView) this.findViewById(R.id.headerTitle);
		headerOperate = (TextView) this.findViewById(R.id.headerOperate);
		Intent intent = this.getIntent();
		// Missing extras default to 0 or false, which the guard below treats as absent.
		communityId = intent.getIntExtra("communityId", 0);
		dialogueId = intent.getIntExtra("dialogueId", 0);
		memberChat = intent.getBooleanExtra("memberChat", false);
		otherParty = intent.getIntExtra("otherParty", 0);
		userType = intent.getStringExtra("userType");
		// A mode and a positive otherParty are both required; otherwise no view past the header is
		// bound and no request starts, so the loading dialog stays up.
		if (((communityId > 0) || (dialogueId > 0) || memberChat) && (otherParty > 0)) {
			if (communityId > 0) {
				headerTitle.setOnClickListener(this);
				headerOperate.setText("社区资料");
				headerOperate.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ChatActivity.this, CommunityInfoActivity.class);
						intent.putExtra("communityId", communityId);
						startActivity(intent);
					}
				});
			} else if (dialogueId > 0){
				// userType is read only in these two branches, so a dialogue or member chat
				// started without the "userType" extra fails at equals here.
				if (userType.equals("patient")) {
					headerOperate.setText("个人资料");
					headerOperate.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ChatActivity.this, MemberInfoActivity.class);
							intent.putExtra("memberId", otherParty);
							startActivity(intent);
						}
					});
				} else if (userType.equals("doctor")) {
					
				}
			} else if (memberChat) {
				if (userType.equals("patient")) {
					headerOperate.setText("个人资料");
					headerOperate.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ChatActivity.this, MemberInfoActivity.class);
							intent.putExtra("memberId", otherParty);
							startActivity(intent);
						}
					});
				} else if (userType.equals("doctor")) {
					
				}
			}
			
			// Must be false before the first findMessage so that case 100 binds the adapter and
			// starts the timer instead of taking the refresh path.
			refresh = false;
			new Thread(findMessage).start();
			
			mInputAreaEmoji = (ImageButton)findViewById(R.id.inputAreaEmoji);
			mInputAreaEmoji.setOnClickListener(this);
			mInputAreaBox = (EditText)findViewById(R.id.inputAreaBox);
			// mInputAreaOtherContent and mInputAreaSend are assigned a few lines below, before the
			// user can type and trigger this watcher.
			mInputAreaBox.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					messageContent = mInputAreaBox.getText().toString();
					// Swaps the "other content" button for the send button while the box holds any
					// character, whitespace included; the send click then trims the text.
					if(messageContent.length() > 0){
						mInputAreaOtherContent.setVisibility(View.GONE);
						mInputAreaSend.setVisibility(View.VISIBLE);
					} else {
						mInputAreaOtherContent.setVisibility(View.VISIBLE);
						mInputAreaSend.setVisibility(View.GONE);
					}
				}
			});
			mInputAreaOtherContent = (ImageButton)findViewById(R.id.inputAreaOtherContent);
			mInputAreaOtherContent.setOnClickListener(this);
			mLocalPic = (Button)findViewById(R.id.localPic);
			mLocalPic.setOnClickListener(this);
			mTakePhoto = (Button)findViewById(R.id.takePhoto);
			mTakePhoto.setOnClickListener(this);
			mInputAreaSend = (Button)findViewById(R.id.inputAreaSend);
			mInputAreaSend.setOnClickListener(this);
			
			mFaceChooseArea = (RelativeLayout)findViewById(R.id.rl_faceChooseArea);
			mOtherContentArea = (RelativeLayout)findViewById(R.id.rl_otherContentArea);
			
			messageListView = (RefreshListView) this.findViewById(R.id.messageListView);
			// Each pull starts a new findMessage thread that asks for messages older than
			// startMsgId.
			messageListView.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					refresh = true;
					new Thread(findMessage).start();
				}
			});
		}
	}
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread. The worker Runnables post result codes here, and codes that have no case, such as
	 * 201, 300 and every negative code, fall to default and are dropped.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (destroyed) return;
			switch (msg.what) {
			case 100:
				// The header title is set only on the first load; refresh pages carry no new
				// header data.
				if (!refresh) {
					if (communityId > 0) {
						JSONObject community = ((JSONObject)msg.obj).getJSONObject("community");
						if (community != null) headerTitle.setText(community.getString("name"));
					} else if ((dialogueId > 0) || memberChat){
						JSONObject dialogue = ((JSONObject)msg.obj).getJSONObject("dialogue");
						if (dialogue != null) {
							// In memberChat mode the server resolves the dialogue, and its id is
							// kept so that later polls and sends address that dialogue.
							dialogueId = dialogue.getInteger("dialogueId");
							// The title shows whichever party, founder or recipient, is not the
							// current user.
							if (!dialogue.getJSONObject("founder").getInteger("userId").equals(pt.getCurrentUser().getUserId())) {
								headerTitle.setText(dialogue.getJSONObject("founder").getString("nickname"));
							} else {
								headerTitle.setText(dialogue.getJSONObject("recipient").getString("nickname"));
							}
						}
					}
				}
				
				JSONArray messageList = ((JSONObject)msg.obj).getJSONArray("messageList");
				if((messageList != null) && (messageList.size() > 0)) {
					// Each element goes to index 0, so the response order is reversed on screen.
					// For example, a response with ids 50, 49, 48 in that order gives rows 48, 49,
					// 50; startMsgId becomes 48 and, on a first load, lastMessageId becomes 50.
					for (int i = 0; i < messageList.size(); i++) {
						JSONObject message = messageList.getJSONObject(i);
						JSONObject fromUser = message.getJSONObject("fromUser");
						if (i == (messageList.size() - 1)) {
							startMsgId = message.getLong("messageId");
						}
						ChatMsg chatMsg = new ChatMsg();
						chatMsg.setId(message.getLong("messageId"));
						chatMsg.setUserId(fromUser.getInteger("userId"));
						if (fromUser.getString("avatar") != null && !"".equals(fromUser.getString("avatar"))) {
							Drawable avatar = FileUtil.getAvatarFile(ChatActivity.this, "avatar/" + fromUser.getString("avatar") + ".png");
							chatMsg.setAvatar(avatar);
						} else {
							// A sender with no avatar gets a default picked by type, 1 or 2; any
							// other type leaves the avatar unset.
							if (fromUser.getInteger("type") == 1) {
								chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_patient));
							} else if (fromUser.getInteger("type") == 2) {
								chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_doctor));
							}
						}
						// Rows from the current user are labelled as sent so that the adapter can
						// lay them out on the sender's side.
						if (pt.getCurrentUser().getUserId().equals(fromUser.getInteger("userId"))) {
							chatMsg.setUserName("我");
							chatMsg.setSentMsg(true);
						} else {
							chatMsg.setUserName(fromUser.getString("nickname"));
							chatMsg.setSentMsg(false);
						}
						chatMsg.setUserType(fromUser.getInteger("type"));
						Integer messageType = message.getInteger("messageType");
						// Type 1 text is turned into a SpannableString with expression images;
						// type 2 becomes the picture base path plus the stored name; types 3 and 4
						// get fixed placeholder labels; anything else is empty.
						if (messageType == 1) {
							SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(ChatActivity.this, message.getString("messageContent"));
							chatMsg.setMessageContent(spannableString);
						} else if (messageType == 2) {
							chatMsg.setMessageContent(new SpannableString(BaseProperties.getPicFilePath()+message.getString("messageContent")));
						} else if (messageType == 3) {
							chatMsg.setMessageContent(new SpannableString("[语音]"));
						} else if (messageType == 4) {
							chatMsg.setMessageContent(new SpannableString("[视频]"));
						} else {
							chatMsg.setMessageContent(new SpannableString(""));
						}
						chatMsg.setMessageType(messageType);
						// Replaces the 'T' separator of an ISO-style timestamp with a space for
						// display.
						chatMsg.setCreateDate(message.getString("createDate").replace("T", " "));
						mDataArrays.add(0,chatMsg);
						// Only the first element of a first-load response sets lastMessageId;
						// refresh pages are older, so they never move the polling bound.
						if (!refresh && i==0) {
							lastMessageId = message.getLong("messageId");
						}
					}
				}
				
				// A TimerTask can be scheduled only once, so polling starts only on this
				// non-refresh path, after the adapter exists for case 200 to notify.
				if (!refresh) {
					mAdapter = new ChatMsgViewAdapter(ChatActivity.this, mDataArrays);
					messageListView.setAdapter(mAdapter);
					messageListView.setSelection(mAdapter.getCount() - 1);
					dialog.dismiss();
					newMessageTimer.schedule(findNewMessage, 5000, 5000);
				} else {
					mAdapter.notifyDataSetChanged();
					messageListView.onRefreshFinish();
					// Keeps the view near the row that was on top before the pull: with 20 older
					// rows put in front, selection 20 is the former first row.
					messageListView.setSelection(messageList.size());
				}
				break;
			case 200:
				// Poll results are appended in response order, and lastMessageId follows each row,
				// so it ends on the id of the last element, which bounds the next poll.
				JSONArray newMessageList = ((JSONObject)msg.obj).getJSONArray("messageList");
				if((newMessageList != null) && (newMessageList.size() > 0)) {
					for (int i = 0; i < newMessageList.size(); i++) {
						JSONObject message = newMessageList.getJSONObject(i);
						JSONObject fromUser = message.getJSONObject("fromUser");
						ChatMsg chatMsg = new ChatMsg();
						chatMsg.setId(message.getLong("messageId"));
						chatMsg.setUserId(fromUser.getInteger("userId"));
						if (fromUser.getString("avatar") != null && !"".equals(fromUser.getString("avatar"))) {
							Drawable avatar = FileUtil.getAvatarFile(ChatActivity.this, "avatar/" + fromUser.getString("avatar") + ".png");
							chatMsg.setAvatar(avatar);
						} else {
							if (fromUser.getInteger("type") == 1) {
								chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_patient));
							} else if (fromUser.getInteger("type") == 2) {
								chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_doctor));
							}
						}
						if (pt.getCurrentUser().getUserId().equals(fromUser.getInteger("userId"))) {
							chatMsg.setUserName("我");
							chatMsg.setSentMsg(true);
						} else {
							chatMsg.setUserName(fromUser.getString("nickname"));
							chatMsg.setSentMsg(false);
						}
						chatMsg.setUserType(fromUser.getInteger("type"));
						Integer messageType = message.getInteger("messageType");
						if (messageType == 1) {
							SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(ChatActivity.this, message.getString("messageContent"));
							chatMsg.setMessageContent(spannableString);
						} else if (messageType == 2) {
							chatMsg.setMessageContent(new SpannableString(BaseProperties.getPicFilePath()+message.getString("messageContent")));
						} else if (messageType == 3) {
							chatMsg.setMessageContent(new SpannableString("[语音]"));
						} else if (messageType == 4) {
							chatMsg.setMessageContent(new SpannableString("[视频]"));
						} else {
							chatMsg.setMessageContent(new SpannableString(""));
						}
						chatMsg.setMessageType(messageType);
						chatMsg.setCreateDate(message.getString("createDate").replace("T", " "));
						mDataArrays.add(chatMsg);
						lastMessageId = message.getLong("messageId");
					}
					mAdapter.notifyDataSetChanged();
					// Each batch of new messages is followed by a request that marks the
					// conversation as read on the server.
					new Thread(updateMessageProgressToRead).start();
				}
				break;
			case 400:
				// Runs only after the server accepts the camera upload; it shows the same bitmap
				// locally rather than reloading it from the server.
				ChatMsg chatMsgPhoto = new ChatMsg();
				chatMsgPhoto.setUserId(pt.getCurrentUser().getUserId());
				if (pt.getCurrentUser().getAvatar() != null && !"".equals(pt.getCurrentUser().getAvatar())) {
					Drawable avatar = FileUtil.getAvatarFile(ChatActivity.this, "avatar/" + pt.getCurrentUser().getAvatar() + ".png");
					chatMsgPhoto.setAvatar(avatar);
				} else {
					// The current user's fallback avatar is always the patient default here,
					// whatever their type.
					chatMsgPhoto.setAvatar(getResources().getDrawable(R.drawable.avatar_default_patient));
				}
				chatMsgPhoto.setUserName("我");
				chatMsgPhoto.setUserType(pt.getCurrentUser().getType());
				chatMsgPhoto.setMessagePicture(photo);
				chatMsgPhoto.setMessageType(messageType);
				chatMsgPhoto.setCreateDate(DateUtil.format(new Date()));
				chatMsgPhoto.setSentMsg(true);
				
				mDataArrays.add(chatMsgPhoto);
				mAdapter.notifyDataSetChanged();
				messageListView.setSelection(messageListView.getCount() - 1);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Loads one page of history. Without refresh, or before any page has set startMsgId, it sends
	 * Long.MAX_VALUE as the upper bound, so the server starts from the newest messages. The
	 * server's result of "ok" becomes code 100 with the parsed object; any other result or
	 * exception becomes code -100, which the handler ignores, leaving the loading dialog shown.
	 */
	Runnable findMessage = new Runnable() {
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			if (communityId > 0) {
				params.add(new BasicNameValuePair("communityId", communityId.toString()));
			} else if (dialogueId > 0) {
				params.add(new BasicNameValuePair("dialogueId", dialogueId.toString()));
			} else if (memberChat) {
				params.add(new BasicNameValuePair("otherParty", otherParty.toString()));
			}
			if (refresh && startMsgId != null) {
				params.add(new BasicNameValuePair("startMsgId", startMsgId.toString()));
			} else {
				params.add(new BasicNameValuePair("startMsgId", String.valueOf(Long.MAX_VALUE)));
			}
			// getServerBasePath comes from BaseActivity; the action name is appended directly,
			// with no separator.
			String strUrl = getServerBasePath() + "ajaxFindMessage.action";
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject resultObj = JSON.parseObject(strResult);
				if(resultObj.getString("result").equals("ok")) {
					msg.what = 100;
					msg.obj = resultObj;
				} else {
					msg.what = -100;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -100;
				handler.sendMessage(msg);
				Log.e("ChatActivity", e.toString());
			}
		}
	};
	
	/**
	 * Runs on the Timer thread every five seconds after the first load and asks for messages newer
	 * than lastMessageId. Only a result of "haveMessage" produces code 200; "no new messages",
	 * errors and exceptions all become -200.
	 */
	TimerTask findNewMessage = new TimerTask() {
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("lastMessageId", lastMessageId.toString()));
			// There is no memberChat branch because by now case 100 has replaced dialogueId with
			// the resolved dialogue's id.
			if (communityId > 0) {
				params.add(new BasicNameValuePair("communityId", communityId.toString()));
			} else if (dialogueId > 0) {
				params.add(new BasicNameValuePair("dialogueId", dialogueId.toString()));
			}
			String strUrl = getServerBasePath() + "ajaxFindNewMessage.action";
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject resultObj = JSON.parseObject(strResult);
				if(resultObj.getString("result").equals("haveMessage")) {
					msg.what = 200;
					msg.obj = resultObj;
				} else {
					msg.what = -200;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -200;
				handler.sendMessage(msg);
				Log.e("ChatActivity", e.toString());
			}
		}
	};
	
	/**
	 * Tells the server that this user has read the conversation. lastMessageId is sent only for
	 * communities; a dialogue is identified by dialogueId alone. The 201 or -201 result is not
	 * handled on the UI side.
	 */
	Runnable updateMessageProgressToRead = new Runnable() {
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			if (communityId > 0) {
				params.add(new BasicNameValuePair("communityId", communityId.toString()));
				params.add(new BasicNameValuePair("lastMessageId", lastMessageId.toString()));
			} else if (dialogueId > 0) {
				params.add(new BasicNameValuePair("dialogueId", dialogueId.toString()));
			}
			String strUrl = getServerBasePath() + "ajaxUpdateMessageProgressToRead.action";
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject resultObj = JSON.parseObject(strResult);
				if(resultObj.getString("result").equals("ok")) {
					msg.what = 201;
				} else {
					msg.what = -201;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -201;
				handler.sendMessage(msg);
				Log.e("ChatActivity", e.toString());
			}
		}
	};
	
	/**
	 * Sends messageTemp, not messageContent, because the input box has already been cleared. The
	 * row was added locally before this thread started, so the 300 or -300 outcome changes nothing
	 * on screen.
	 */
	Runnable sendMessage = new Runnable() {
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("toUserId", otherParty.toString()));
			params.add(new BasicNameValuePair("messageContent", messageTemp));
			params.add(new BasicNameValuePair("messageType", messageType.toString()));
			if (communityId > 0) {
				params.add(new BasicNameValuePair("communityId", communityId.toString()));
			} else if (dialogueId > 0) {
				params.add(new BasicNameValuePair("dialogueId", dialogueId.toString()));
			}
			String strUrl = getServerBasePath() + "ajaxSendMessage.action";
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject resultObj = JSON.parseObject(strResult);
				if(resultObj.getString("result").equals("ok")) {
					msg.what = 300;
				} else {
					msg.what = -300;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -300;
				handler.sendMessage(msg);
				Log.e("ChatActivity", e.toString());
			}
		}
	};
	
	/**
	 * Uploads photo as a multipart file under the field "picFiles" with the key "photo". Only on
	 * "ok" does case 400 add the local row, so a failed upload leaves nothing on screen.
	 */
	Runnable sendPicture = new Runnable() {
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("toUserId", otherParty.toString()));
			params.add(new BasicNameValuePair("messageType", messageType.toString()));
			if (communityId > 0) {
				params.add(new BasicNameValuePair("communityId", communityId.toString()));
			} else if (dialogueId > 0) {
				params.add(new BasicNameValuePair("dialogueId", dialogueId.toString()));
			}
			Map<String, InputStream> files = new HashMap<String, InputStream>();
			files.put("photo", PicFormatUtil.getInstance().Bitmap2InputStream(photo));
			String strUrl = getServerBasePath() + "/ajaxSendPicture.action";
			try {
				String strResult = UploadFile.post(strUrl, params, "picFiles", files);
				JSONObject resultObj = JSON.parseObject(strResult);
				if(resultObj.getString("result").equals("ok")) {
					msg.what = 400;
				} else {
					msg.what = -400;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -400;
				handler.sendMessage(msg);
				Log.e("ChatActivity", e.toString());
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Cancelling the timer stops the polling. Threads that are already running may still post
		// results to the handler after this point; the handler drops them.
		destroyed = true;
		// Cancelling the Timer also discards findNewMessage; a Timer cannot be scheduled again
		// after cancel.
		newMessageTimer.cancel();
		handler.removeCallbacks(findMessage);
		handler.removeCallbacks(sendMessage);
		handler.removeCallbacks(sendPicture);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headerBack:
			ChatActivity.this.finish();
			break;
		// Only wired when communityId > 0: it opens a new ChatActivity in member mode with the
		// same otherParty and the user type "doctor".
		case R.id.headerTitle:
			Intent intent = new Intent();
			intent.putExtra("memberChat", true);
			intent.putExtra("otherParty", otherParty);
			intent.putExtra("userType", "doctor");
			intent.setClass(ChatActivity.this, ChatActivity.class);
			startActivity(intent);
			break;
		case R.id.inputAreaEmoji:
			//开关切换
			if (mFaceChooseArea.getVisibility() == View.GONE) {
				mFaceChooseArea.setVisibility(View.VISIBLE);
				mOtherContentArea.setVisibility(View.GONE);
				//关闭软键盘
				InputMethodManager inputMethodManager = (InputMethodManager)ChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(mInputAreaBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				mFaceChooseArea.setVisibility(View.GONE);
			}
			break;
		case R.id.inputAreaBox:
			mFaceChooseArea.setVisibility(View.GONE);
			mOtherContentArea.setVisibility(View.GONE);
			break;
		case R.id.inputAreaOtherContent:
			//开关切换
			if (mOtherContentArea.getVisibility() == View.GONE) {
				mOtherContentArea.setVisibility(View.VISIBLE);
				mFaceChooseArea.setVisibility(View.GONE);
				//关闭软键盘
				InputMethodManager inputMethodManager = (InputMethodManager)ChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(mInputAreaBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				mOtherContentArea.setVisibility(View.GONE);
			}
			break;
		// The picture picker receives the conversation ids, and its result is handled under
		// request code 11111 in onActivityResult.
		case R.id.localPic:
			Intent intent1 = new Intent();
			intent1.putExtra("userId", otherParty);
			if (communityId > 0) {
				intent1.putExtra("communityId", communityId);
			} else if (dialogueId > 0) {
				intent1.putExtra("dialogueId", dialogueId);
			}
			intent1.setClass(ChatActivity.this, LocalPicActivity.class);
			startActivityForResult(intent1, 11111);
			break;
		case R.id.takePhoto:
			Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
			startActivityForResult(intent2, 22222);
			break;
		case R.id.inputAreaSend:
			// Text that is empty after trimming is ignored; otherwise the message is shown at once
			// and sent on a worker thread.
			if(messageContent != null && !"".equals(messageContent.trim())) {
				messageType = 1;
				// Copied before setText("") because clearing the box fires afterTextChanged, which
				// resets messageContent.
				messageTemp = messageContent;
				mInputAreaBox.setText("");
				
				ChatMsg chatMsg = new ChatMsg();
				chatMsg.setUserId(pt.getCurrentUser().getUserId());
				if (pt.getCurrentUser().getAvatar() != null && !"".equals(pt.getCurrentUser().getAvatar())) {
					Drawable avatar = FileUtil.getAvatarFile(ChatActivity.this, "avatar/" + pt.getCurrentUser().getAvatar() + ".png");
					chatMsg.setAvatar(avatar);
				} else {
					chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_patient));
				}
				chatMsg.setUserName("我");
				chatMsg.setUserType(pt.getCurrentUser().getType());
				SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(ChatActivity.this, messageTemp);
				chatMsg.setMessageContent(spannableString);
				chatMsg.setMessageType(messageType);
				chatMsg.setCreateDate(DateUtil.format(new Date()));
				chatMsg.setSentMsg(true);
				
				mDataArrays.add(chatMsg);
				mAdapter.notifyDataSetChanged();
				messageListView.setSelection(messageListView.getCount() - 1);
				
				new Thread(sendMessage).start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
			case 11111:
				messageType = 2;
				
				// Adds one local row for each bitmap in Bimp.bmp after the picker returns; this
				// branch starts no upload.
				for (int i = 0; i < Bimp.bmp.size(); i++) {
					ChatMsg chatMsg = new ChatMsg();
					chatMsg.setUserId(pt.getCurrentUser().getUserId());
					if (pt.getCurrentUser().getAvatar() != null && !"".equals(pt.getCurrentUser().getAvatar())) {
						Drawable avatar = FileUtil.getAvatarFile(ChatActivity.this, "avatar/" + pt.getCurrentUser().getAvatar() + ".png");
						chatMsg.setAvatar(avatar);
					} else {
						chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_patient));
					}
					chatMsg.setUserName("我");
					chatMsg.setUserType(pt.getCurrentUser().getType());
					chatMsg.setMessagePicture(Bimp.bmp.get(i));
					chatMsg.setMessageType(messageType);
					chatMsg.setCreateDate(DateUtil.format(new Date()));
					chatMsg.setSentMsg(true);
					
					mDataArrays.add(chatMsg);
					mAdapter.notifyDataSetChanged();
					messageListView.setSelection(messageListView.getCount() - 1);
				}
				break;
			case 22222:
				// The camera returns its image as the "data" extra bitmap; that same bitmap is
				// saved to disk and then uploaded.
				photo = (Bitmap) data.getExtras().get("data");
				
				// The file name is the current time to the second, so two shots in the same second
				// share one path.
				String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
				String fileNmae = FileUtil.SDPATH + name + ".jpg";
				File myCaptureFile = new File(fileNmae);
				try {
					// 先判断手机是否有sdcard
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						// 判断指定文件夹是否存在
						if (!myCaptureFile.getParentFile().exists())
							myCaptureFile.getParentFile().mkdirs();
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
						try {
							// The saved copy is a JPEG at quality 80; the upload uses the bitmap
							// itself, not this file.
							photo.compress(Bitmap.CompressFormat.JPEG, 80, bos);// 压缩保存到本地
							bos.flush();
						} finally {
							bos.close();
						}
					} else {
						Toast toast = Toast.makeText(ChatActivity.this, "保存失败，SD卡无效", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Set before the thread starts because sendPicture reads messageType; the upload
				// runs even when saving to storage failed.
				messageType = 2;
				new Thread(sendPicture).start();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Back closes an open emoji panel first, then an open "other content" panel, and leaves the
	 * screen only when neither is visible.
	 */
	@Override
	public void onBackPressed() {
		if (mFaceChooseArea.getVisibility() == View.VISIBLE) {
			mFaceChooseArea.setVisibility(View.GONE);
		} else {
			if (mOtherContentArea.getVisibility() == View.VISIBLE) {
				mOtherContentArea.setVisibility(View.GONE);
			} else {
				ChatActivity.this.finish();
			}
		}
	}

}
