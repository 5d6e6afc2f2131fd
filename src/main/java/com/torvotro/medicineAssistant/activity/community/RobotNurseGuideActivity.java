/*
 * Runs a guided chat with a virtual nurse. On start it asks the server to clear the previous guide
 * session, greets the user, walks them through filling in personal information and then offers a
 * community to join. User text, whether typed or recognised from speech, is shown locally and
 * uploaded on a worker thread. It is then sent to a cloud semantic-understanding service, whose
 * reply becomes a nurse message that the speech synthesizer reads aloud. Each network call runs as
 * a Runnable on its own thread and reports back through the handler with a numeric "what" code,
 * negative for failure, so list and view changes happen on the main thread. Progress through the
 * guide and the community offer is kept in two static request-code fields, which the click
 * handler, the handler cases and onActivityResult read and advance.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.activity.medicine.MyMedicineActivity;
import com.torvotro.medicineAssistant.activity.user.EvaluateActivity;
import com.torvotro.medicineAssistant.activity.user.PersonInfoSettingActivity;
import com.torvotro.medicineAssistant.entity.ChatMsg;
import com.torvotro.medicineAssistant.monitor.PatientApplication;
import com.torvotro.medicineAssistant.util.BaseProperties;
import com.torvotro.medicineAssistant.util.CustomHttpClient;
import com.torvotro.medicineAssistant.util.DateUtil;
import com.torvotro.medicineAssistant.util.FaceConversionUtil;
import com.torvotro.medicineAssistant.util.FileUtil;
import com.torvotro.medicineAssistant.util.JsonParser;
import com.torvotro.medicineAssistant.util.LoadingDialog;
import com.torvotro.medicineAssistant.util.RefreshListView;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.TextUnderstander;
import com.iflytek.cloud.TextUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.iflytek.sunflower.FlowerCollector;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Implements View.OnClickListener so one onClick serves the header buttons, the confirm button,
 * the voice button and the send button.
 */
public class RobotNurseGuideActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Shown at the start of onCreate and dismissed only by handler case 500 or -500, that is, once
	 * the session-clearing request has answered.
	 */
	private LoadingDialog dialog;
	
	private PatientApplication pt;
	/**
	 * Preferences file "robotNurseSetting". This class reads "nurse" for the voice name (default
	 * "xiaoqi") and "tts" to switch speech on or off (default on).
	 */
	private SharedPreferences sp;
	
	private TextView headerBack;
	private TextView headerTitle;
	private TextView headerOperate;
	
	//下方区域
	private LinearLayout mClickArea;
	/**
	 * Hidden while the guide is button-driven. It is shown when the personal information screen
	 * returns OK (request 11111) or when a community is added (case 700).
	 */
	private LinearLayout mInputArea;
	private TextView mConfirm;
	private ImageButton mInputAreaVoice;
	private EditText mInputAreaBox;
	private Button mInputAreaSend;
	//-----------------------------------------------------------------------------------
	//消息列表
	private RefreshListView messageListView;  
	//-----------------------------------------------------------------------------------
	//语音识别、语义理解、语音合成相关变量声明
	private RecognizerDialog mIatDialog;
	/**
	 * Recognised speech fragments keyed by their "sn" field. The LinkedHashMap keeps arrival
	 * order, so printResult joins them in the order they came, and a repeated sn replaces its
	 * earlier text instead of appending it.
	 */
	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
	private SpeechSynthesizer mTts;
    /**
     * Set to "cloud" here, which selects the cloud branch of setParamTts.
     */
    private String mEngineType = "cloud";
    private TextUnderstander mTextUnderstander; 
	//-----------------------------------------------------------------------------------
	
	//在线咨询相关变量声明-----------------------------------------------------------------
	private RobotNurseGuideAdapter mAdapter;
	/**
	 * Backing list for mAdapter. It is only changed on the main thread, and every add is followed
	 * by notifyDataSetChanged.
	 */
	private List<ChatMsg> mDataArrays = new ArrayList<ChatMsg>();
	
	/**
	 * Guide step, static and so shared by every instance in the process. It becomes 100 after the
	 * greeting and 200 after the confirm button shows the information prompt. It keeps its value
	 * when the screen is reopened until the next 500 reply sets it back to 100.
	 */
	public static int REQUEST_CODE_GUIDE = 0;
	/**
	 * Community offer state, also static. At 100, the next nurse-message upload reply (code 400)
	 * fetches a recommendation; 200 means an offer is shown and 201 means a community was added.
	 * onActivityResult also tests 301 and 302.
	 */
	public static int REQUEST_CODE_COMMUNITY_ADD = 0;
	
	/**
	 * Overwritten with each server message id as case 200 adds it, so after a batch it holds the
	 * id of the last one. findNewMessage sends it as lastMessageId.
	 */
	private Long lastMessageId = 0L; //最后一条消息的id，用来判断新消息
	
	/**
	 * Mirror of the input box kept current by the TextWatcher. Clearing the box resets it to "".
	 */
	private String messageContent; //输入框中的文本内容
	/**
	 * Text to upload, shared with the upload threads. It is written on the main thread by onClick,
	 * printResult and sendRobotNurseMsg, and read by sendMessage and sendMessageByRobotNurse when
	 * they run, not when they are started.
	 */
	private String messageTemp;
	/**
	 * Besides the listed values, sendRobotNurseMsg stores 5 for a posted url and 101 for a
	 * community offer.
	 */
	private Integer messageType; //1:文字 2:图片 3:语音 4:视频
	/**
	 * Public and static. sendRobotNurseMsg sets it from its detailId argument (null for plain
	 * messages), and sendMessageByRobotNurse and addCommunity send it to the server.
	 */
	public static Long operateItemId;
	//-----------------------------------------------------------------------------------
	
	private Integer robotNurseId;
	
	/**
	 * Cancelled in onDestroy, after which it accepts no further tasks.
	 */
	private final Timer newMessageTimer = new Timer();
	/**
	 * Set first in onDestroy and tested at the top of handleMessage.
	 */
	private boolean destroyed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_robotnurse);
		
		//Loading动画
		dialog = new LoadingDialog(this);
		// Stays up until the deleteMessage reply reaches case 500 or -500.
		dialog.show();
		
		pt = (PatientApplication)getApplication();
		sp = getSharedPreferences("robotNurseSetting", MODE_PRIVATE);
		
		//TextView
		headerBack = (TextView)findViewById(R.id.headerBack);
		headerBack.setOnClickListener(this);
		
		headerTitle = (TextView)findViewById(R.id.headerTitle);
		headerTitle.setText("虚拟护士");
		
		headerOperate = (TextView)findViewById(R.id.headerOperate);
		// Hidden until the personal information step returns OK in onActivityResult.
		headerOperate.setVisibility(View.GONE);
		headerOperate.setText("功能列表");
		headerOperate.setOnClickListener(this);
		
		//语音识别、语义理解、语音合成功能初始化
		mIatDialog = new RecognizerDialog(this, mInitListener);
		mTts = SpeechSynthesizer.createSynthesizer(this, mInitListener);
		// Needs sp for the voice name, so it must come after the getSharedPreferences call above.
		setParamTts();
		mTextUnderstander = TextUnderstander.createTextUnderstander(this,mInitListener);
		
		robotNurseId = getIntent().getIntExtra("robotNurseId", 0);
		
		// With no positive id, none of the chat views are looked up and no request is made, so
		// fields such as mAdapter, messageListView and mConfirm stay null.
		if (robotNurseId.intValue() > 0) {
			//在线咨询
			mClickArea = (LinearLayout)findViewById(R.id.clickArea);
			mInputArea = (LinearLayout)findViewById(R.id.inputArea);
			
			mConfirm = (TextView)findViewById(R.id.confirm);
			mConfirm.setOnClickListener(this);
			
			mInputAreaVoice = (ImageButton)findViewById(R.id.inputAreaVoice);
			mInputAreaVoice.setOnClickListener(this);
			
			mInputAreaBox = (EditText)findViewById(R.id.inputAreaBox);
			// Keeps messageContent in step with every edit, so the send button reads the text from
			// the field instead of the box.
			mInputAreaBox.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void afterTextChanged(Editable s) {
					messageContent = mInputAreaBox.getText().toString();
				}
			});
			mInputAreaSend = (Button)findViewById(R.id.inputAreaSend);
			mInputAreaSend.setOnClickListener(this);
			
			messageListView = (RefreshListView)findViewById(R.id.messageListView);
			// Pull to refresh only ends the refresh animation; no older messages are loaded.
			messageListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					messageListView.onRefreshFinish();
				}
			});
			messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
			});
			mAdapter = new RobotNurseGuideAdapter(this, mDataArrays);
			messageListView.setAdapter(mAdapter);
			
			//创建对话
			mClickArea.setVisibility(View.VISIBLE);
			mInputArea.setVisibility(View.GONE);
			// Clears the earlier guide session on the server. Its reply, 500 or -500, dismisses
			// the loading dialog and posts the greeting.
			new Thread(deleteMessage).start();
		}
	}
	
	@Override
    protected void onResume() {
    	//统计时长
		FlowerCollector.onResume(this);
		FlowerCollector.onPageStart(TAG);
		super.onResume();
	}
	
	@Override
    protected void onPause() {
    	//统计时长
		FlowerCollector.onPageEnd(TAG);
		FlowerCollector.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Pending callbacks are removed so nothing runs after the speech engines are destroyed.
		// Threads already started still post their results to the handler, which drops them.
		destroyed = true;
		newMessageTimer.cancel();
		handler.removeCallbacks(sendMessage);
		handler.removeCallbacks(sendMessageByRobotNurse);
		handler.removeCallbacks(deleteMessage);
		handler.removeCallbacks(recommendCommunity);
		handler.removeCallbacks(addCommunity);
		//退出合成
		mTts.stopSpeaking();
		mTts.destroy();
		//停止语义理解
		if (mTextUnderstander.isUnderstanding()) {
			mTextUnderstander.cancel(); 
		}
		//销毁实例
		mTextUnderstander.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// The confirm button advances the guide. At step 100 it posts the information prompt and
		// moves to 200. At 200 it opens the personal information screen with request code 11111,
		// whose OK result is handled in onActivityResult. At any other step it does nothing.
		case R.id.confirm:
			if (REQUEST_CODE_GUIDE == 100) {
				String content = "为了更好的了解您，我们需要补充您一些个人信息。\n请点击确定按钮，在新页面填写您的基本信息。";
				REQUEST_CODE_GUIDE = 200;
				sendRobotNurseMsg(1, content, null);
				mConfirm.setText("确定");
				startTts(content);
				//3.完善个人信息
			} else if(REQUEST_CODE_GUIDE == 200) {
				intent = new Intent(this,PersonInfoSettingActivity.class);
				startActivityForResult(intent, 11111);
			}
			break;
		case R.id.inputAreaVoice:
			// Earlier fragments are dropped so a new recognition session does not start with the
			// previous sentence's text.
			mIatResults.clear();
			// Ongoing speech is stopped before the recognizer dialog opens.
			mTts.stopSpeaking();
			mIatDialog.setListener(mRecognizerDialogListener);
			mIatDialog.show();
			break;
		case R.id.inputAreaSend:
			// Null, empty and whitespace-only text is ignored.
			if (messageContent != null && !"".equals(messageContent.trim())) {
				messageType = 1;
				// Copied before the box is cleared, because setText("") fires the TextWatcher and
				// resets messageContent to "".
				messageTemp = messageContent;
				mInputAreaBox.setText("");
				ChatMsg chatMsg = new ChatMsg();
				chatMsg.setUserId(pt.getCurrentUser().getUserId());
				// The user's avatar file "avatar/<name>.png" is used when a name is set; otherwise
				// the default patient avatar is used. printResult builds the same bubble for
				// spoken text.
				if (pt.getCurrentUser().getAvatar() != null && !"".equals(pt.getCurrentUser().getAvatar())) {
					Drawable avatar = FileUtil.getAvatarFile(this, "avatar/" + pt.getCurrentUser().getAvatar() + ".png");
					chatMsg.setAvatar(avatar);
				} else {
					chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_patient));
				}
				chatMsg.setUserName("我");
				//替换表情符号符值为表情图片
				SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(this, messageTemp);
				chatMsg.setMessageContent(spannableString);
				chatMsg.setMessageType(1);
				chatMsg.setCreateDate(DateUtil.format(new Date()));
				chatMsg.setSentMsg(true);
				mDataArrays.add(chatMsg);
				mAdapter.notifyDataSetChanged();
				// Scrolls the list to the newly added bottom row.
				messageListView.setSelection(messageListView.getCount() - 1);
				// Uploads messageTemp. On success, handler case 300 passes the same text to
				// semantic understanding.
				new Thread(sendMessage).start();
			}
			break;
		case R.id.headerBack:
			finish();
			break;
		case R.id.headerOperate:
			showFunctionList();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 初始化监听。
	 */
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			Log.d(TAG, "InitListener init() code = " + code);
			// Any code other than ErrorCode.SUCCESS is shown to the user in a toast; success is
			// only logged.
			if (code != ErrorCode.SUCCESS) {
        		toast("初始化失败，错误码：" + code);
        	}
		}
	};
	
	/**
	 * 语音识别监听
	 */
	private RecognizerDialogListener mRecognizerDialogListener = new RecognizerDialogListener() {
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Every partial result goes to printResult, which only sends once the fragment flagged
			// as last arrives. Recognition errors are ignored.
			printResult(results);
		}
		@Override
		public void onError(SpeechError error) {}
	};
	
	/**
	 * 语义理解监听
	 */
	private TextUnderstanderListener mTextUnderstanderListener = new TextUnderstanderListener() {
		@Override
		public void onResult(final UnderstanderResult result) {
			// Results carry an "rc" code: 0 is handled per "service", 1 to 4 each get a fixed
			// apology text, and any other code adds no message. content starts as the greeting
			// "您好！", which is what is spoken if a branch leaves it unchanged.
			if (null != result) {
				String text = result.getResultString();
				if (!TextUtils.isEmpty(text)) {
					Log.e("=========", text);
					// 显示
					String content = "您好！";
					JSONObject resultObj = JSON.parseObject(text);
					Integer rc = resultObj.getInteger("rc");
					// The rc 0 branches follow two patterns. Command-like services (app, cookbook,
					// map, music and similar) set "好的。" and post the webPage url as a type-5
					// message when webPage is present, otherwise a type-1 "cannot do this yet"
					// text; the short text is what is spoken. Answer services (baike, calc,
					// datetime, faq, openQA, chat) speak answer.text and post either the url or
					// that text. A service matching no branch posts and speaks nothing.
					if (rc.intValue() == 0) {
						//语音理解成功
						String webPage = resultObj.getString("webPage");
						String service = resultObj.getString("service");
						if (service.equals("app")) {
							//执行命令
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("baike")) {
							//百科类
							JSONObject answer = JSON.parseObject(resultObj.getString("answer"));
							content = answer.getString("text");
							if (webPage != null) {
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("calc")) {
							//计算
							JSONObject answer = JSON.parseObject(resultObj.getString("answer"));
							content = answer.getString("text");
							if (webPage != null) {
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("cookbook")) {
							//菜谱
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("datetime")) {
							//日期
							JSONObject answer = JSON.parseObject(resultObj.getString("answer"));
							content = answer.getString("text");
							if (webPage != null) {
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("faq")) {
							//faq类
							JSONObject answer = JSON.parseObject(resultObj.getString("answer"));
							content = answer.getString("text");
							if (webPage != null) {
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("flight")) {
							//飞机
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("hotel")) {
							//酒店
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("map")) {
							//地图
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("music")) {
							//音乐
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("radio")) {
							//电台
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("restaurant")) {
							//餐馆
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("schedule")) {
							//日程
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("stock")) {
							//股票
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("train")) {
							//列车
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("translation")) {
							//翻译
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("tv")) {
							//tv
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("video")) {
							//视频
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("weather")) {
							//天气
							JSONObject semantic = JSON.parseObject(resultObj.getString("semantic"));
							JSONObject slots = semantic.getJSONObject("slots");
							JSONObject location = slots.getJSONObject("location");
							String cityAddr = location.getString("cityAddr");
							String areaAddr = location.getString("areaAddr");
							String addr = cityAddr;
							if (cityAddr == null && areaAddr == null) {
								content = "请加上地点。比如您可以这样说：杭州明天的天气怎么样？";
								sendRobotNurseMsg(1, content, null);
								startTts(content);
								return;
							} else {
								if (addr == null) {
									// For example, with cityAddr null and areaAddr set, addr
									// becomes the area address.
									addr = areaAddr;
								}
								JSONObject datetime = slots.getJSONObject("datetime");
								String date = datetime.getString("date");
								String dateOrig = datetime.getString("dateOrig");
								// A query without a spoken date means today: dateOrig becomes "今天"
								// and date is today's date formatted by DateUtil.formateToDay, to
								// compare with each forecast's "date".
								if (dateOrig == null) {
									dateOrig = "今天";
									date = DateUtil.formateToDay(DateUtil.now());
								}
								
								JSONObject data = JSON.parseObject(resultObj.getString("data"));
								JSONArray results = data.getJSONArray("result");
								// The first forecast whose date equals the requested one is
								// composed into one sentence: place, spoken date, weather,
								// temperature range, air quality and wind. If none matches,
								// content keeps the default greeting.
								for (int i=0;i<results.size();i++) {
									JSONObject goalWeather = results.getJSONObject(i);
									String weatherDate = goalWeather.getString("date");
									if (weatherDate.equals(date)) {
										String weather = goalWeather.getString("weather");
										String tempRange = goalWeather.getString("tempRange");
										String airQuality = goalWeather.getString("airQuality");
										String wind = goalWeather.getString("wind");
										StringBuffer sb = new StringBuffer();
										sb.append(addr).append(dateOrig).append(weather).append("，").append("温度").append(tempRange).append("，空气质量").append(airQuality).append("，").append(wind);
										content = sb.toString();
										break;
									}
								}
								
								if (webPage != null) {
									JSONObject webPageContent = JSON.parseObject(webPage);
									String url = webPageContent.getString("url");
									sendRobotNurseMsg(5, url, null);
								} else {
									sendRobotNurseMsg(1, content, null);
								}
								startTts(content);
							}
						} else if (service.equals("websearch")) {
							//网络搜索
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("website")) {
							//网页
							content = "好的。";
							JSONObject semantic = JSON.parseObject(resultObj.getString("semantic"));
							JSONObject slots = semantic.getJSONObject("slots");
							String url = slots.getString("url");
							sendRobotNurseMsg(5, url, null);
							startTts(content);
						} else if (service.equals("weibo")) {
							//微博
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("openQA")) {
							//openQA
							JSONObject answer = JSON.parseObject(resultObj.getString("answer"));
							content = answer.getString("text");
							if (webPage != null) {
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("chat")) {
							//闲聊
							JSONObject answer = JSON.parseObject(resultObj.getString("answer"));
							content = answer.getString("text");
							if (webPage != null) {
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("telephone")) {
							//call
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("message")) {
							//短信
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("shortRent")) {
							//homestay
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("gift")) {
							//礼物
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						} else if (service.equals("flower")) {
							//flower
							if (webPage != null) {
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							} else {
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}
					} else if (rc.intValue() == 1) {
						content = "抱歉，好像机器出问题了。";
						sendRobotNurseMsg(1, content, null);
						startTts(content);
					} else if (rc.intValue() == 2) {
						content = "对不起，机器出问题了。";
						sendRobotNurseMsg(1, content, null);
						startTts(content);
					} else if (rc.intValue() == 3) {
						content = "对不起，好像系统出问题了。";
						sendRobotNurseMsg(1, content, null);
						startTts(content);
					} else if (rc.intValue() == 4) {
						content = "这个问题我还不能理解。";
						sendRobotNurseMsg(1, content, null);
						startTts(content);
					}
				}
			} else {
				// A null result only raises a toast; nothing is added to the chat.
				Log.d(TAG, "understander result:null");
				toast("识别结果不正确。");
			}
		}
		@Override
		public void onError(SpeechError error) {
			// Understanding errors are reported by their numeric code only.
			toast("onError Code："+ error.getErrorCode());
		}
	};
	
	/**
	 * 语音合成监听。
	 */
	private SynthesizerListener mTtsListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
		}

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
			// 合成进度
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			// 播放进度
		}

		@Override
		public void onCompleted(SpeechError error) {
			// Only failed syntheses are reported; a normal end does nothing.
			if (error != null) {
				toast(error.getPlainDescription(true));
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {}
	};
	
	/**
	 * Handle生成
	 */
	Handler handler = new Handler(){
		// Created while the activity is constructed on the main thread, so it uses that thread's
		// looper and every case runs on the UI thread. Worker threads only post a what code and an
		// optional obj. Codes without a case, such as 201, -200, -300, -400, -600 and -700, fall
		// to default and are ignored.
		@Override
		public void handleMessage(Message msg) {
			if (destroyed) return;
			String content;
			switch (msg.what) {
			// Case 200 carries a "messageList" array. Each entry becomes a ChatMsg. The avatar is
			// the sender's avatar file if one is named; otherwise it is a default chosen by user
			// type 1, 2 or 3, and any other type leaves the avatar unset. The sender is shown as
			// "我" with sent=true when it is the current user.
			case 200:
				JSONObject newMessage = (JSONObject) msg.obj;
				JSONArray newMessageList = newMessage.getJSONArray("messageList");
				if (newMessageList != null && newMessageList.size() > 0) {
					for (int i=0;i<newMessageList.size();i++) {
						JSONObject message = newMessageList.getJSONObject(i);
						JSONObject fromUser = message.getJSONObject("fromUser");
						ChatMsg chatMsg = new ChatMsg();
						chatMsg.setId(message.getLong("messageId"));
						chatMsg.setUserId(fromUser.getInteger("userId"));
						if (fromUser.getString("avatar") != null && !"".equals(fromUser.getString("avatar"))) {
							Drawable avatar = FileUtil.getAvatarFile(RobotNurseGuideActivity.this, "avatar/" + fromUser.getString("avatar") + ".png");
							chatMsg.setAvatar(avatar);
						} else if (fromUser.getInteger("type") == 1) {
							chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_patient));
						} else if (fromUser.getInteger("type") == 2) {
							chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_doctor));
						} else if (fromUser.getInteger("type") == 3) {
							chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_robotnurse));
						}
						if (pt.getCurrentUser().getUserId().equals(fromUser.getInteger("userId"))) {
							chatMsg.setUserName("我");
							chatMsg.setSentMsg(true);
						} else {
							chatMsg.setUserName(fromUser.getString("nickname"));
							chatMsg.setSentMsg(false);
						}
						Integer messageType = message.getInteger("messageType");
						// Content by message type: 1 is text with emoji codes replaced by images,
						// 2 is an image path prefixed with the picture base path, 3 and 4 become
						// placeholder labels, and other types are kept as raw text.
						if (messageType == 1) {
							//替换表情符号符值为表情图片
							SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(RobotNurseGuideActivity.this, message.getString("messageContent"));
							chatMsg.setMessageContent(spannableString);
						} else if (messageType == 2) {
							chatMsg.setMessageContent(new SpannableString(BaseProperties.getPicFilePath() + message.getString("messageContent")));
						} else if (messageType == 3) {
							chatMsg.setMessageContent(new SpannableString("[语音]"));
						} else if (messageType ==4) {
							chatMsg.setMessageContent(new SpannableString("[视频]"));
						} else {
							chatMsg.setMessageContent(new SpannableString(message.getString("messageContent")));
						}
						chatMsg.setMessageType(messageType);
						chatMsg.setMessageOperateItemId(message.getLong("detailId"));
						// Replacing "T" turns a date and time joined by T into the same text
						// joined by a space.
						chatMsg.setCreateDate(message.getString("createDate").replace("T", " "));
						mDataArrays.add(chatMsg);
						//语音播放最新消息
						if (i == newMessageList.size()-1) {
							startTts(message.getString("messageContent"));
						}
						lastMessageId = message.getLong("messageId");
					}
					mAdapter.notifyDataSetChanged();
					//更新消息状态
					new Thread(updateMessageProgressToRead).start();
				}
				break;
			case 300:
				//执行语义理解
				int ret = mTextUnderstander.understandText((String) msg.obj, mTextUnderstanderListener);
				if (ret != 0) {
					toast("语义理解失败,错误码:"+ ret);
				}
				break;
			case 400:
				//如果是第一次添加社区
				if (REQUEST_CODE_COMMUNITY_ADD == 100) {
					new Thread(recommendCommunity).start();
				}
				break;
			case -500:
			case 500:
				dialog.dismiss();
				JSONObject result = (JSONObject) msg.obj;
				// The server answers "deletedMsg" when an earlier guide session was cleared, so
				// the greeting changes to a "continue" wording instead of the full introduction.
				// A request that failed (-500) or got no answer has no result and gets the full
				// introduction.
				if (result != null && result.getString("result").equals("deletedMsg")) {
					content = "您上次中途离开了，让我们继续吧~\n请跟着我一步步操作，准备好了吗？请点击下方按钮。";
				} else {
					content = "您好，我是您的私人助理，乐医是一个让患者与医生方便沟通，为患者解决问题的手机软件。\n我虽然是个机器人，但我会的很多，我不仅能提醒您按时吃药，提醒您注意身体状况，还会唱歌背诗，还能知道天气情况，有问题尽管问我吧。\n接下来就让我们先熟悉一下这个应用~\n请跟着我一步步操作，准备好了吗？请点击下方按钮。";
				}
				
				// Puts the guide at its first step, so the next confirm tap shows the information
				// prompt.
				REQUEST_CODE_GUIDE = 100;
				sendRobotNurseMsg(1, content, null);
				mConfirm.setText("准备好了，开始！");
				startTts(content);
				break;
			//推荐社区
			case 600:
				JSONObject community = (JSONObject) msg.obj;
				String communityName = community.getString("name");
				String communityDescription = community.getString("description");
				// Set before sendRobotNurseMsg because that call uploads again and its 400 reply
				// tests this value; left at 100, it would fetch another recommendation and repeat
				// endlessly.
				REQUEST_CODE_COMMUNITY_ADD = 200;
				// Posted as type 101 with the community's detailId, so operateItemId holds that
				// community when addCommunity reads it.
				sendRobotNurseMsg(101, communityName + "\n" + communityDescription, community.getLong("detailId"));
				break;
			case 700:
				// Adding a community shows the input row and moves the offer state to 201.
				mInputArea.setVisibility(View.VISIBLE);
				content = "社区添加成功！当我发现有好的社区时，还会再提醒您的。";
				REQUEST_CODE_COMMUNITY_ADD = 201;
				sendRobotNurseMsg(1, content, null);
				startTts(content);
				break;
			default:
				break;
			}
		}
	};
	//-----------------------------------------------------------------------------------
	//在线咨询相关线程声明
	//-----------------------------------------------------------------------------------
	TimerTask findNewMessage = new TimerTask() {
		// Sends lastMessageId. On a "haveMessage" reply it hands the whole JSON to case 200; any
		// other reply or an exception becomes -200.
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("lastMessageId", lastMessageId.toString()));
			params.add(new BasicNameValuePair("robotNurseId", robotNurseId.toString()));
			String strUrl = new StringBuilder(getServerBasePath()).append("ajaxFindNewMessageForRobotNurse.action").toString();
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject result = JSON.parseObject(strResult);
				if (result.getString("result").equals("haveMessage")) {
					msg.what = 200;
					msg.obj = result;
				} else {
					msg.what = -200;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -200;
				handler.sendMessage(msg);
				Log.e("RobotNurseActivity", e.toString());
			}
		}
	};
	
	/**
	 * Tells the server the current user has read this nurse's messages. The reply codes 201 and
	 * -201 have no handler case.
	 */
	Runnable updateMessageProgressToRead = new Runnable() {
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("robotNurseId", robotNurseId.toString()));
			String strUrl = new StringBuilder(getServerBasePath()).append("ajaxUpdateMessageProgressToRead.action").toString();
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject result = JSON.parseObject(strResult);
				if (result.getString("result").equals("ok")) {
					msg.what = 201;
				} else {
					msg.what = -201;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -201;
				handler.sendMessage(msg);
				Log.e("RobotNurseActivity", e.toString());
			}
		}
	};
	
	/**
	 * Uploads the user's message, read from the shared messageTemp and messageType fields. The
	 * text is read once and handed on in msg.obj, so the reply code 300 starts semantic
	 * understanding of that same text even if messageTemp has changed meanwhile.
	 */
	Runnable sendMessage = new Runnable() {
		public void run() {
			Message msg = handler.obtainMessage();
			msg.obj = messageTemp;
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("toUserId", "999"));
			params.add(new BasicNameValuePair("messageContent", (String) msg.obj));
			params.add(new BasicNameValuePair("messageType", messageType.toString()));
			params.add(new BasicNameValuePair("robotNurseId", robotNurseId.toString()));
			String strUrl = new StringBuilder(getServerBasePath()).append("ajaxSendMessage.action").toString();
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject result = JSON.parseObject(strResult);
				if (result.getString("result").equals("ok")) {
					msg.what = 300;
				} else {
					msg.what = -300;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -300;
				handler.sendMessage(msg);
				Log.e("RobotNurseActivity", e.toString());
			}
		}
	};
	
	/**
	 * Uploads a nurse message using messageTemp, messageType and operateItemId as they are when
	 * the thread runs; detailId is sent only when operateItemId is set. Success answers 400, which
	 * may start the community recommendation.
	 */
	Runnable sendMessageByRobotNurse = new Runnable() {
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("messageContent", messageTemp));
			params.add(new BasicNameValuePair("messageType", messageType.toString()));
			if (operateItemId != null) {
				params.add(new BasicNameValuePair("detailId", operateItemId.toString()));
			}
			params.add(new BasicNameValuePair("robotNurseId", robotNurseId.toString()));
			String strUrl = new StringBuilder(getServerBasePath()).append("ajaxSendMessageByRobotNurse.action").toString();
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject result = JSON.parseObject(strResult);
				if (result.getString("result").equals("ok")) {
					msg.what = 400;
				} else {
					msg.what = -400;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -400;
				handler.sendMessage(msg);
				Log.e("RobotNurseActivity", e.toString());
			}
		}
	};
	
	/**
	 * Any reply that parses is passed on as case 500, whatever its "result" value, and so is no
	 * answer at all (null); only exceptions become -500, which starts the guide the same way.
	 */
	Runnable deleteMessage = new Runnable() {
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("robotNurseId", robotNurseId.toString()));
			String strUrl = new StringBuilder(getServerBasePath()).append("ajaxDeleteMessage.action").toString();
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject result = JSON.parseObject(strResult);
				msg.what = 500;
				msg.obj = result;
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -500;
				handler.sendMessage(msg);
				Log.e("RobotNurseActivity", e.toString());
			}
		}
	};
	
	/**
	 * Asks the server for a community for the user. On "ok", the whole reply goes to case 600,
	 * which reads name, description and detailId from it.
	 */
	Runnable recommendCommunity = new Runnable() {
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			String strUrl = new StringBuilder(getServerBasePath()).append("ajaxRecommendCommunity.action").toString();
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject result = JSON.parseObject(strResult);
				if (result.getString("result").equals("ok")) {
					msg.what = 600;
					msg.obj = result;
				} else {
					msg.what = -600;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -600;
				handler.sendMessage(msg);
				Log.e("RobotNurseActivity", e.toString());
			}
		}
	};
	
	/**
	 * Adds the community held in operateItemId, the detailId of the most recent nurse message.
	 * operateItemId must be non-null when this runs, since toString is called on it. Success (700)
	 * posts a confirmation in the chat.
	 */
	Runnable addCommunity = new Runnable() {
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("communityId", operateItemId.toString()));
			String strUrl = new StringBuilder(getServerBasePath()).append("ajaxAddCommunity.action").toString();
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject result = JSON.parseObject(strResult);
				if (result.getString("result").equals("ok")) {
					msg.what = 700;
				} else {
					msg.what = -700;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -700;
				handler.sendMessage(msg);
				Log.e("RobotNurseActivity", e.toString());
			}
		}
	};
	//-----------------------------------------------------------------------------------
	//自定义函数
	//-----------------------------------------------------------------------------------
	private void printResult(RecognizerResult results) {
		// parseIatResult gives the fragment's text; the raw string is parsed again below for its
		// sn and ls fields.
		String text = JsonParser.parseIatResult(results.getResultString());
		String sn = null;
		// 读取json结果中的sn字段
		Boolean ls = false;
		try {
			org.json.JSONObject resultJson = new org.json.JSONObject(results.getResultString());
			// optString and optBoolean return "" and false when a field is absent, so a fragment
			// without "ls" does not end the sentence.
			sn = resultJson.optString("sn");
			ls = resultJson.optBoolean("ls");
			mIatResults.put(sn, text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (ls) {
			StringBuffer resultBuffer = new StringBuffer();
			// Values are joined in insertion order. For example, sn 1 with "今天" followed by sn 2
			// with "天气" gives "今天天气".
			for (String key : mIatResults.keySet()) {
				resultBuffer.append(mIatResults.get(key));
			}
			messageTemp = resultBuffer.toString();
			// An empty or blank recognised sentence adds nothing to the chat and uploads nothing.
			if (messageTemp != null && !"".equals(messageTemp.trim())) {
				messageType = 1;
				ChatMsg chatMsg = new ChatMsg();
				chatMsg.setUserId(pt.getCurrentUser().getUserId());
				if (pt.getCurrentUser().getAvatar() != null && !"".equals(pt.getCurrentUser().getAvatar())) {
					Drawable avatar = FileUtil.getAvatarFile(this, "avatar/" + pt.getCurrentUser().getAvatar() + ".png");
					chatMsg.setAvatar(avatar);
				} else {
					chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_patient));
				}
				chatMsg.setUserName("我");
				//替换表情符号符值为表情图片
				SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(this, messageTemp);
				chatMsg.setMessageContent(spannableString);
				chatMsg.setMessageType(1);
				chatMsg.setCreateDate(DateUtil.format(new Date()));
				chatMsg.setSentMsg(true);
				mDataArrays.add(chatMsg);
				mAdapter.notifyDataSetChanged();
				messageListView.setSelection(messageListView.getCount() - 1);
				new Thread(sendMessage).start();
			}
		}
	}
	
	/**
	 * Clearing "params" first drops earlier settings before the engine type, voice and audio
	 * options are set. Synthesized audio is also saved as a wav file under "msc" on external
	 * storage.
	 */
	public void setParamTts( ){
		mTts.setParameter("params", null);
		if(mEngineType.equals("cloud")){
			mTts.setParameter("engine_type", "cloud");
			// The voice is read from preferences here and again in startTts, so a changed "nurse"
			// value applies to the next sentence spoken.
			mTts.setParameter("voice_name", sp.getString("nurse", "xiaoqi"));
		}else {
			mTts.setParameter("engine_type", "local");
			mTts.setParameter("voice_name","");
		}
		mTts.setParameter("speed", "50");
		mTts.setParameter("pitch", "50");
		mTts.setParameter("volume", "50");
		mTts.setParameter("stream_type", "3");
		mTts.setParameter("request_audio_focus", "true");
		mTts.setParameter("audio_format","wav");
		mTts.setParameter("tts_audio_path", Environment.getExternalStorageDirectory()+"/msc/tts.wav");
	}
	
	/**
	 * Shows a nurse message at once and uploads it on a new thread. The three fields are written
	 * first because the thread reads them rather than the arguments, so they must not change again
	 * before the thread has read them. A null detailId clears operateItemId.
	 */
	public void sendRobotNurseMsg(Integer type, String content, Long detailId) {
		operateItemId = detailId;
		messageType = type;
		messageTemp = content;
		
		ChatMsg chatMsg = new ChatMsg();
		chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_robotnurse));
		chatMsg.setUserName("虚拟护士");
		//替换表情符号符值为表情图片
		SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(this, messageTemp);
		chatMsg.setMessageContent(spannableString);
		chatMsg.setMessageOperateItemId(detailId);
		chatMsg.setMessageType(messageType);
		chatMsg.setCreateDate(DateUtil.format(new Date()));
		chatMsg.setSentMsg(false);
		mDataArrays.add(chatMsg);
		mAdapter.notifyDataSetChanged();
		messageListView.setSelection(messageListView.getCount() - 1);
		new Thread(sendMessageByRobotNurse).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; a cancelled screen leaves the guide and the offer
		// state unchanged.
		if (resultCode == RESULT_OK) {
			String content = "";
			switch (requestCode) {
			// Request 11111 ends the guide: the input row and the function-list button appear. The
			// offer state is set to 100 before the message is sent, so that upload's 400 reply
			// starts a community recommendation.
			case 11111:
				//1.进入在线咨询功能
				mClickArea.setVisibility(View.GONE);
				mInputArea.setVisibility(View.VISIBLE);
				headerOperate.setVisibility(View.VISIBLE);
				content = "太棒了，信息完善成功。\n右上角的“功能列表”列出了不少功能，您可以点击使用，也可以通过语音启动它们。\n我还为您找到了一个不错的社区，您可以点击“详细”查看，或直接点击“添加”加入社区。";
				REQUEST_CODE_COMMUNITY_ADD = 100;
				sendRobotNurseMsg(1, content, null);
				startTts(content);
				break;
			case 11112:
				content = "您的信息修改成功。";
				sendRobotNurseMsg(1, content, null);
				startTts(content);
				break;
			case 22222:
				// Picks the text from the offer state: 201 or 301 confirms an added community, and
				// 302 answers a declined one.
				if (REQUEST_CODE_COMMUNITY_ADD == 201 || REQUEST_CODE_COMMUNITY_ADD == 301) {
					content = "社区添加成功！当我发现有好的社区时，还会再提醒您的。";
					sendRobotNurseMsg(1, content, null);
				} else if (REQUEST_CODE_COMMUNITY_ADD == 302) {
					content = "对这个社区不满意吗？希望下次为您找到更合适的社区！";
					sendRobotNurseMsg(1, content, null);
				}
				startTts(content);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Item index 0 opens the add-community screen. Index 1 asks for a recommendation through the
	 * state-100 path. Indexes 2 to 4 and 6 open screens, and index 5 opens personal information
	 * for result 11112.
	 */
	public void showFunctionList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("功能列表").setItems(
				new String[] { "添加社区","社区推荐","疼痛评估","用药管理","诊疗流程","修改个人信息","虚拟护士设置"},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
						case 0:
							intent = new Intent(RobotNurseGuideActivity.this,AddCommunityActivity.class);
							startActivity(intent);
							dialog.dismiss();
							break;
						case 1:
							String content = "您好，为您找到了一个社区。";
							REQUEST_CODE_COMMUNITY_ADD = 100;
							sendRobotNurseMsg(1, content, null);
							startTts(content);
							break;
						case 2:
							intent = new Intent(RobotNurseGuideActivity.this,EvaluateActivity.class);
							startActivity(intent);
							break;
						case 3:
							intent = new Intent(RobotNurseGuideActivity.this, MyMedicineActivity.class);
							startActivity(intent);
							break;
						case 4:
							intent = new Intent(RobotNurseGuideActivity.this,MedicalProcessActivity.class);
							startActivity(intent);
							break;
						case 5:
							intent = new Intent(RobotNurseGuideActivity.this,PersonInfoSettingActivity.class);
							startActivityForResult(intent, 11112);
							break;
						case 6:
							intent = new Intent(RobotNurseGuideActivity.this,RobotNurseSetting.class);
							startActivity(intent);
							break;
						default:
							break;
						}
					}
				});
		// 显示对话框
		builder.show();
	}
	
	/**
	 * Speaks only when the "tts" preference is true, defaulting to true. The voice is set from
	 * "nurse" on each call, so a changed preference applies without rebuilding the synthesizer.
	 */
	public void startTts(String text) {
		Boolean ttsOpen = sp.getBoolean("tts", true);
		if (ttsOpen) {
			mTts.setParameter("voice_name", sp.getString("nurse", "xiaoqi"));
			mTts.startSpeaking(text, mTtsListener);
		}
	}
}
