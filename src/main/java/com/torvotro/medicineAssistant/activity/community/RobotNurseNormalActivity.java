/*
 * Runs the virtual-nurse chat screen, where worker-thread HTTP posts and speech-SDK callbacks all
 * report back through one Handler, which makes every list and UI change. History loads in pages:
 * startMsgId holds the id of the last element of the latest page and is sent on pull-to-refresh.
 * lastMessageId holds the newest known id and is what the 5-second poll sends. Outgoing messages
 * pass their text, type and detail id through the shared fields messageTemp, messageType and
 * operateItemId, so each sender sets them just before starting its thread. The static
 * REQUEST_CODE_COMMUNITY_ADD tracks the community-recommendation exchange from the menu, through
 * the reply, to onActivityResult.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.app.Activity;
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
import com.iflytek.cloud.SpeechConstant;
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
 * Chat screen with the virtual nurse. User text or dictated speech is shown at once, posted to the
 * server, then passed to the speech service for text understanding. The spoken reply is both
 * posted back and read aloud. A 5-second timer polls the server for new messages. Background
 * threads report back through handler using positive "what" codes for success and negative ones
 * for failure; only a failed history load (-100) is handled, other failures are silently ignored.
 */
public class RobotNurseNormalActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Shown in onCreate and dismissed by the first history result, either case 100 with refresh
	 * false or case -100.
	 */
	private LoadingDialog dialog;
	private PatientApplication pt;
	private SharedPreferences sp;
	private TextView headerBack;
	private TextView headerTitle;
	private TextView headerOperate;
	/**
	 * Read from the intent extra "robotNurseId" with default 0; only a positive id sets up the
	 * chat views and starts loading history, and the id is sent with most requests below.
	 */
	private Integer robotNurseId;
	private LinearLayout mInputArea;
	private ImageButton mInputAreaVoice;
	private EditText mInputAreaBox;
	private Button mInputAreaSend;
	private RecognizerDialog mIatDialog;
	/**
	 * Dictation pieces keyed by their "sn" value; a LinkedHashMap keeps arrival order for joining,
	 * and a repeated sn replaces its text in place. Cleared each time the voice button is pressed.
	 */
	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
	/**
	 * Mirror of the input box, kept current by the TextWatcher and read by the send button.
	 */
	private String messageContent;
	/**
	 * Text of the message being sent. sendMessage and sendMessageByRobotNurse read this shared
	 * field, so it must hold the right text before their thread starts; sendMessage hands the text
	 * it sent on to the understanding request (case 300).
	 */
	private String messageTemp;
	/**
	 * Type sent with the next upload: the user's own messages use 1, and sendRobotNurseMsg is
	 * called with 1, 5 or 101.
	 */
	private Integer messageType;
	private SpeechSynthesizer mTts;
	/**
	 * Holds "cloud", so setParamTts takes its cloud branch and uses the voice named in the
	 * preferences.
	 */
	private String mEngineType = "cloud";
	private TextUnderstander mTextUnderstander;
    private RefreshListView messageListView;
	private List<ChatMsg> mDataArrays = new ArrayList<ChatMsg>();
	private RobotNurseNormalAdapter mAdapter;
	/**
	 * Id of the last element of the most recent non-empty history page; null until such a page
	 * arrives, and then sent as startMsgId on pull-to-refresh.
	 */
	private Long startMsgId;
	/**
	 * Newest message id seen, starting at 0; set from the first element of the first history page
	 * and from each polled message, and sent by findNewMessage as lastMessageId.
	 */
	private Long lastMessageId = 0L;
	/**
	 * False for the first history load and true after a pull-to-refresh; findMessage uses it to
	 * choose startMsgId, and case 100 uses it to choose between starting the timer and finishing
	 * the refresh.
	 */
	private Boolean refresh;
	/**
	 * Static, so one value is shared by every instance and outlives the activity;
	 * sendRobotNurseMsg sets it and the upload thread sends it as detailId when it is not null.
	 */
	public static Long operateItemId;
	/**
	 * Static state for the recommendation exchange: showFunctionList sets 100, case 600 sets 200
	 * and case 700 sets 201; case 400 and onActivityResult branch on these values.
	 */
	public static int REQUEST_CODE_COMMUNITY_ADD = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_robotnurse);
		dialog = new LoadingDialog(RobotNurseNormalActivity.this);
		dialog.show();
		pt = (PatientApplication)this.getApplication();
		// The "nurse" and "tts" keys of these preferences are read by setParamTts and startTts.
		sp = this.getSharedPreferences("robotNurseSetting", Activity.MODE_PRIVATE);
		headerBack = (TextView)findViewById(R.id.headerBack);
		headerBack.setOnClickListener(this);
		headerTitle = (TextView)findViewById(R.id.headerTitle);
		headerTitle.setText("虚拟护士");
		headerOperate = (TextView)findViewById(R.id.headerOperate);
		headerOperate.setText("功能列表");
		headerOperate.setOnClickListener(this);
		// All three speech objects report their start-up through mInitListener, which only shows a
		// toast when the code is not SUCCESS.
		mIatDialog = new RecognizerDialog(this, mInitListener);
		mTts = SpeechSynthesizer.createSynthesizer(this, mInitListener);
        // Must follow createSynthesizer, because it configures mTts, and must follow the line that
        // sets sp, because it reads the "nurse" voice from it.
        setParamTts();
        mTextUnderstander = TextUnderstander.createTextUnderstander(this, mInitListener);
		robotNurseId = getIntent().getIntExtra("robotNurseId", 0);
		if(robotNurseId > 0){
			refresh = false;
			mInputArea = (LinearLayout)findViewById(R.id.inputArea);
			mInputAreaVoice = (ImageButton)findViewById(R.id.inputAreaVoice);
			mInputAreaVoice.setOnClickListener(this);
			mInputAreaBox = (EditText)findViewById(R.id.inputAreaBox);
			mInputAreaBox.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Also fires when the send button clears the box, which resets messageContent
					// to an empty string.
					messageContent = mInputAreaBox.getText().toString();
				}
				
			});
			mInputAreaSend = (Button)findViewById(R.id.inputAreaSend);
			mInputAreaSend.setOnClickListener(this);
	        messageListView = (RefreshListView)findViewById(R.id.messageListView);
	        messageListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
	            public void onRefresh() {
	            	// Set before the thread starts, so findMessage sends the stored startMsgId and
	            	// case 100 prepends the page instead of starting the timer.
	            	refresh = true;
	            	new Thread(findMessage).start();
	            }
	        });
	        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
				}
	        });
	        mAdapter = new RobotNurseNormalAdapter(this,mDataArrays);
	        messageListView.setAdapter(mAdapter);
			// First load: refresh is false, so findMessage sends Long.MAX_VALUE as startMsgId.
			new Thread(findMessage).start();
		}
	}
	@Override
	protected void onResume(){
		// Reports the page start and end to the speech SDK's FlowerCollector, paired with onPause.
		FlowerCollector.onResume(RobotNurseNormalActivity.this);
		FlowerCollector.onPageStart(TAG);
		super.onResume();
	}
	@Override
	protected void onPause(){
		FlowerCollector.onPageEnd(TAG);
		FlowerCollector.onPause(RobotNurseNormalActivity.this);
		super.onPause();
	}
	@Override
	protected void onDestroy(){
		// Stops polling; results of threads still running are dropped by the handler.
		destroyed = true;
		newMessageTimer.cancel();
		handler.removeCallbacks(findMessage);
		handler.removeCallbacks(sendMessage);
		handler.removeCallbacks(sendMessageByRobotNurse);
		handler.removeCallbacks(recommendCommunity);
		handler.removeCallbacks(addCommunity);
		mTts.stopSpeaking();
		mTts.destroy();
		if(mTextUnderstander.isUnderstanding()){
			mTextUnderstander.cancel();
		}
		mTextUnderstander.destroy();
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.inputAreaVoice:
			// Drops pieces from any earlier dictation and stops speech in progress before the
			// dialog opens.
			mIatResults.clear();
			mTts.stopSpeaking();
			mIatDialog.setListener(mRecognizerDialogListener);
			mIatDialog.show();
			break;
		case R.id.inputAreaSend:
			// A null, empty or whitespace-only box sends nothing.
			if(messageContent != null && !"".equals(messageContent.trim())){
				messageType = 1;
				// Copied before the box is cleared, because setText("") runs afterTextChanged and
				// empties messageContent.
				messageTemp = messageContent;
				mInputAreaBox.setText("");
	    		ChatMsg chatMsg = new ChatMsg();
	    		chatMsg.setUserId(pt.getCurrentUser().getUserId());
	    		// A non-empty avatar name loads "avatar/<name>.png" through FileUtil; otherwise
	    		// the default patient drawable is used.
	    		if(pt.getCurrentUser().getAvatar() != null && !"".equals(pt.getCurrentUser().getAvatar())){
	    			Drawable avatar = FileUtil.getAvatarFile(this, "avatar/"+pt.getCurrentUser().getAvatar()+".png");
	    			chatMsg.setAvatar(avatar);
				} else {
					chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_patient));
				}
	    		chatMsg.setUserName("我");
	    		SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(this, messageTemp);
	    		chatMsg.setMessageContent(spannableString);
	    		chatMsg.setMessageType(1);
	    		chatMsg.setCreateDate(DateUtil.format(new Date()));
	    		chatMsg.setSentMsg(true);
	    		// The message appears in the list before the upload; a failed upload (-300) leaves
	    		// it shown and gets no reply.
	    		mDataArrays.add(chatMsg);
	    		mAdapter.notifyDataSetChanged();
	    		messageListView.setSelection(messageListView.getCount() - 1);
				// On a result of "ok" the handler's case 300 asks for understanding of this text.
				new Thread(sendMessage).start();
			}
			break;
		case R.id.headerBack:
			finish();
			break;
		case R.id.headerOperate:
			showFunctionList();
			break;
		}
	}
	private InitListener mInitListener = new InitListener(){

		@Override
		public void onInit(int code) {
			Log.d(TAG, "InitListener init() code = " + code);
			if (code != ErrorCode.SUCCESS) {
	    		toast("初始化失败，错误码："+code);
	    	}
		}
	};
	private RecognizerDialogListener mRecognizerDialogListener = new RecognizerDialogListener() {
		// Called once per dictation piece; the isLast argument is not used, and printResult reads
		// the "ls" flag from the result JSON instead.
		public void onResult(RecognizerResult results, boolean isLast) {
			printResult(results);
		}
		public void onError(SpeechError error) {
			
		}
	};
	private void printResult(RecognizerResult results) {
		// Stores each piece under its "sn" and, when "ls" is true, joins the pieces in arrival
		// order. For example, pieces with sn "1" and "2" holding "today" and " weather", with ls
		// true on the second, give messageTemp "today weather".
		String text = JsonParser.parseIatResult(results.getResultString());
		Boolean ls = false;
		try {
			org.json.JSONObject resultJson = new org.json.JSONObject(results.getResultString());
			String sn = resultJson.optString("sn");
			ls = resultJson.optBoolean("ls");
			mIatResults.put(sn, text);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(ls){
			StringBuffer resultBuffer = new StringBuffer();
			for (String key : mIatResults.keySet()) {
				resultBuffer.append(mIatResults.get(key));
			}
			messageTemp = resultBuffer.toString();
			// From here the joined text follows the same path as typed text: shown at once, then
			// uploaded by sendMessage.
			if(messageTemp != null && !"".equals(messageTemp.trim())){
				messageType = 1;
	    		ChatMsg chatMsg = new ChatMsg();
	    		chatMsg.setUserId(pt.getCurrentUser().getUserId());
	    		if(pt.getCurrentUser().getAvatar() != null && !"".equals(pt.getCurrentUser().getAvatar())){
	    			Drawable avatar = FileUtil.getAvatarFile(this, "avatar/"+pt.getCurrentUser().getAvatar()+".png");
	    			chatMsg.setAvatar(avatar);
				} else {
					chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_patient));
				}
	    		chatMsg.setUserName("我");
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
     * Only onCompleted acts: it shows the error description when speaking ends with an error.
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener(){
		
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
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
			
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			
		}

		@Override
		public void onCompleted(SpeechError error) {
			if(error != null){
				toast(error.getPlainDescription(true));
			}	
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			
		}
    };
    /**
     * Applies the synthesizer settings once from onCreate; startTts applies the voice name again
     * before each utterance.
     */
    public void setParamTts(){
    	mTts.setParameter(SpeechConstant.PARAMS, null);
		if(mEngineType.equals(SpeechConstant.TYPE_CLOUD)){
	        mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
	        // Voice comes from the "nurse" preference, with "xiaoqi" when it is unset.
	        mTts.setParameter(SpeechConstant.VOICE_NAME, sp.getString("nurse", "xiaoqi"));
		}else{
			mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_LOCAL);
	        mTts.setParameter(SpeechConstant.VOICE_NAME, "");
		}
        // Speed, pitch and volume are all set to 50.
        mTts.setParameter(SpeechConstant.SPEED, "50");					
        mTts.setParameter(SpeechConstant.PITCH, "50");
        mTts.setParameter(SpeechConstant.VOLUME, "50");
        mTts.setParameter(SpeechConstant.STREAM_TYPE, "3");
        mTts.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "true");
        mTts.setParameter(SpeechConstant.AUDIO_FORMAT,"wav");
        // The synthesized audio is also saved as wav to msc/tts.wav under external storage.
        mTts.setParameter(SpeechConstant.TTS_AUDIO_PATH, Environment.getExternalStorageDirectory()+"/msc/tts.wav");
    }
    /**
     * Turns the understanding result into a nurse reply. Every reply is posted through
     * sendRobotNurseMsg and then spoken by startTts. Text that is null or empty, a service not
     * listed below, or an rc outside 0 to 4 produces no reply.
     */
    private TextUnderstanderListener mTextUnderstanderListener = new TextUnderstanderListener(){

		@Override
		public void onResult(final UnderstanderResult result) {
			// A null result shows a toast instead of a reply.
			if (null != result) {
				String text = result.getResultString();
				if (!TextUtils.isEmpty(text)) {
					Log.e("=========", text);
					// Default reply text ("您好！"), which stays if a branch below sets nothing else,
					// such as a weather query with no matching date.
					String content = "您好！";
					JSONObject resultObj = JSON.parseObject(text);
					Integer rc = resultObj.getInteger("rc");
					// rc 0 means a service answered; the branch depends on its "service" name.
					if(rc == 0){
						String webPage = resultObj.getString("webPage");
						String service = resultObj.getString("service");
						// The pattern of most services: with a webPage, its url is posted as type
						// 5 and "好的。" is spoken; without one, "我暂时还不会。" is posted as type 1 and
						// spoken.
						if(service.equals("app")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("baike")){
							JSONObject answer = JSON.parseObject(resultObj.getString("answer"));
							content = answer.getString("text");
							if(webPage != null){
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("calc")){
							JSONObject answer = JSON.parseObject(resultObj.getString("answer"));
							content = answer.getString("text");
							if(webPage != null){
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("cookbook")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("datetime")){
							JSONObject answer = JSON.parseObject(resultObj.getString("answer"));
							content = answer.getString("text");
							if(webPage != null){
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("faq")){
							JSONObject answer = JSON.parseObject(resultObj.getString("answer"));
							content = answer.getString("text");
							if(webPage != null){
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("flight")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("hotel")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("map")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("music")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("radio")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("restaurant")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("schedule")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("stock")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("train")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("translation")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("tv")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("video")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("weather")){
							// Builds a spoken report from the location and datetime slots and the
							// matching day in data.result.
							JSONObject semantic = JSON.parseObject(resultObj.getString("semantic"));
							JSONObject slots = semantic.getJSONObject("slots");
							JSONObject location = slots.getJSONObject("location");
							String cityAddr = location.getString("cityAddr");
							String areaAddr = location.getString("areaAddr");
							// With neither cityAddr nor areaAddr, the nurse asks the user to add a
							// place and returns before reading the date or the forecast.
							if(cityAddr == null && areaAddr == null){
								content = "请加上地点。比如您可以这样说：杭州明天的天气怎么样？";
								sendRobotNurseMsg(1, content, null);
								startTts(content);
								return;
							}
							// cityAddr wins when both are present.
							String addr = cityAddr!=null?cityAddr:areaAddr;
							JSONObject datetime = slots.getJSONObject("datetime");
							String date = datetime.getString("date");
							String dateOrig = datetime.getString("dateOrig");
							// With no date phrase, "今天" is used as the spoken date and today's
							// date, formatted by DateUtil.formateToDay, is the date to match.
							if(dateOrig == null){
								dateOrig = "今天";
								date = DateUtil.formateToDay(DateUtil.now());
							}
							JSONObject data = JSON.parseObject(resultObj.getString("data"));
							JSONArray results = data.getJSONArray("result");
							// Takes the first entry whose date equals the date to match; if none
							// matches, the default greeting is posted and spoken instead.
							for(int i=0; i<results.size(); i++){
								JSONObject goalWeather = results.getJSONObject(i);
								String weatherDate = goalWeather.getString("date");
								if(weatherDate.equals(date)){
									String weather = goalWeather.getString("weather");
									String tempRange = goalWeather.getString("tempRange");
									String airQuality = goalWeather.getString("airQuality");
									String wind = goalWeather.getString("wind");
									StringBuffer sb = new StringBuffer();
									// For example addr "杭州", dateOrig "明天", weather "晴", tempRange
									// "10~20", airQuality "良" and wind "北风" give
									// "杭州明天晴，温度10~20，空气质量良，北风".
									sb.append(addr).append(dateOrig).append(weather).append("，")
									.append("温度").append(tempRange).append("，")
									.append("空气质量").append(airQuality).append("，")
									.append(wind);
									content = sb.toString();
									break;
								}
							}
							if(webPage != null){
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("websearch")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("website")){
							// The url comes from the semantic slots rather than webPage, and it is
							// always posted as type 5.
							content = "好的。";
							JSONObject semantic = JSON.parseObject(resultObj.getString("semantic"));
							JSONObject slots = semantic.getJSONObject("slots");
							String url = slots.getString("url");
							sendRobotNurseMsg(5, url, null);
							startTts(content);
						}else if(service.equals("weibo")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("openQA")){
							JSONObject answer = JSON.parseObject(resultObj.getString("answer"));
							content = answer.getString("text");
							if(webPage != null){
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("chat")){
							JSONObject answer = JSON.parseObject(resultObj.getString("answer"));
							content = answer.getString("text");
							if(webPage != null){
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("telephone")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("message")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("shortRent")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("gift")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}else if(service.equals("flower")){
							if(webPage != null){
								content = "好的。";
								JSONObject webPageContent = JSON.parseObject(webPage);
								String url = webPageContent.getString("url");
								sendRobotNurseMsg(5, url, null);
							}else{
								content = "我暂时还不会。";
								sendRobotNurseMsg(1, content, null);
							}
							startTts(content);
						}
					}else if(rc == 1){
						// rc 1 to 4 each post and speak a fixed message.
						content = "抱歉，好像机器出问题了。";
						sendRobotNurseMsg(1, content, null);
						startTts(content);
					}else if(rc == 2){
						content = "对不起，机器出问题了。";
						sendRobotNurseMsg(1, content, null);
						startTts(content);
					}else if(rc == 3){
						content = "对不起，好像系统出问题了。";
						sendRobotNurseMsg(1, content, null);
						startTts(content);
					}else if(rc == 4){
						content = "这个问题我还不能理解。";
						sendRobotNurseMsg(1, content, null);
						startTts(content);
					}
				}
				
			} else {
				Log.d(TAG, "understander result:null");
				toast("识别结果不正确。");
			}
		}

		@Override
		public void onError(SpeechError error) {
			// Shows the error code as a toast; no reply is posted.
			toast("onError Code："	+ error.getErrorCode());
		}
	};
	/**
	 * Speaks only when the "tts" preference is true, which is the default when it is unset.
	 */
	public void startTts(String text){
    	Boolean ttsOpen = sp.getBoolean("tts", true);
    	if(ttsOpen){
			// Re-applied each time, so a voice chosen later in the settings screen takes effect
			// without recreating the synthesizer.
			mTts.setParameter(SpeechConstant.VOICE_NAME, sp.getString("nurse", "xiaoqi"));
			mTts.startSpeaking(text, mTtsListener);
		}
	}
    /**
     * Handles results only when resultCode is RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
			String content = "";
            switch (requestCode) {
            // 11112 is the request code showFunctionList uses for PersonInfoSettingActivity.
            case 11112:
    			content = "您的信息修改成功。";
				sendRobotNurseMsg(1, content, null);
				startTts(content);
                break;
            case 22222:
            	// 201 and 301 give the success message and 302 the regret message; for other
            	// values nothing is posted and content stays empty.
            	if(REQUEST_CODE_COMMUNITY_ADD == 201 || REQUEST_CODE_COMMUNITY_ADD == 301){
					content = "社区添加成功！当我发现有好的社区时，还会再提醒您的。";
					sendRobotNurseMsg(1, content, null);
            	}else if(REQUEST_CODE_COMMUNITY_ADD == 302){
            		content = "对这个社区不满意吗？希望下次为您找到更合适的社区！";
					sendRobotNurseMsg(1, content, null);
            	}
            	startTts(content);
            	break;
            }
        }
    }
	/**
	 * Menu items map by index: 0 add community, 1 recommendation, 2 evaluation, 3 medicines, 4
	 * medical process, 5 personal info (with result), 6 nurse settings.
	 */
	public void showFunctionList(){
		new AlertDialog.Builder(this).setTitle("功能列表").setItems(new String[]{"添加社区","社区推荐","疼痛评估","用药管理","诊疗流程","修改个人信息","虚拟护士设置"}, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					Intent intent = new Intent(RobotNurseNormalActivity.this, AddCommunityActivity.class);
					startActivity(intent);
					dialog.dismiss();
					break;
				case 1:
					String content = "您好，为您找到了一个社区。";
					// Set before the message is posted; once its upload succeeds, case 400 sees
					// 100 and starts recommendCommunity. Case 600 then changes the value to 200,
					// so the upload of the recommendation itself does not start another one.
					REQUEST_CODE_COMMUNITY_ADD = 100;
					sendRobotNurseMsg(1, content, null);
					startTts(content);
					break;
				case 2:
					Intent intent2 = new Intent(RobotNurseNormalActivity.this, EvaluateActivity.class);
					startActivity(intent2);
					break;
				case 3:
					Intent intent3 = new Intent(RobotNurseNormalActivity.this, MyMedicineActivity.class);
					startActivity(intent3);
					break;
				case 4:
					Intent intent4 = new Intent(RobotNurseNormalActivity.this, MedicalProcessActivity.class);
					startActivity(intent4);
					break;
				case 5:
					Intent intent5 = new Intent(RobotNurseNormalActivity.this, PersonInfoSettingActivity.class);
					startActivityForResult(intent5, 11112);
					break;
				case 6:
					Intent intent6 = new Intent(RobotNurseNormalActivity.this, RobotNurseSetting.class);
					startActivity(intent6);
					break;
				}
			}
		}).show();
	}
	/**
	 * One Timer thread runs findNewMessage; it is scheduled in case 100 and cancelled in
	 * onDestroy.
	 */
	private final Timer newMessageTimer = new Timer();
	/**
	 * Set in onDestroy so that messages arriving afterwards are ignored.
	 */
	private boolean destroyed;
	/**
	 * Created in a field initializer during construction, so it is bound to the thread that builds
	 * the activity. All view and list changes below run here rather than on the worker threads.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(destroyed) return;
			switch (msg.what) {
			case 100:
				/**
				 * 查询消息记录
				 */
				JSONObject resultObj = (JSONObject)msg.obj;
				// A missing or empty list still runs the dialog, timer and refresh steps below.
				JSONArray messageList = resultObj.getJSONArray("messageList");
				if(messageList != null && messageList.size() > 0){
					for(int i=0; i<messageList.size(); i++){
						JSONObject message = messageList.getJSONObject(i);
						JSONObject fromUser = message.getJSONObject("fromUser");
						// The last element's id becomes startMsgId, the id sent on the next
						// pull-to-refresh.
						if(i == messageList.size() - 1){
							startMsgId = message.getLong("messageId");
						}
						ChatMsg chatMsg = new ChatMsg();
						chatMsg.setId(message.getLong("messageId"));
						chatMsg.setUserId(fromUser.getInteger("userId"));
						// A non-empty avatar name wins; otherwise the sender's type 1, 2 or 3
						// selects the patient, doctor or nurse default, and any other type leaves
						// the avatar unset.
						if(fromUser.getString("avatar") != null && !"".equals(fromUser.getString("avatar"))){
							Drawable avatar = FileUtil.getAvatarFile(RobotNurseNormalActivity.this, "avatar/"+fromUser.getString("avatar")+".png");
							chatMsg.setAvatar(avatar);
						} else if(fromUser.getInteger("type") == 1){
							chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_patient));
						} else if(fromUser.getInteger("type") == 2){
							chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_doctor));
						} else if(fromUser.getInteger("type") == 3){
							chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_robotnurse));
						}
						// Messages from the current user are shown as sent and named "我"; all
						// others use the sender's nickname.
						if(pt.getCurrentUser().getUserId().equals(fromUser.getInteger("userId"))){
							chatMsg.setUserName("我");
							chatMsg.setSentMsg(true);
						}else{
							chatMsg.setUserName(fromUser.getString("nickname"));
							chatMsg.setSentMsg(false);
						}
						// Type 1 text gets emoticon images, type 2 becomes a picture path under
						// BaseProperties.getPicFilePath(), types 3 and 4 show placeholders, and
						// any other type shows the raw content.
						Integer messageType = message.getInteger("messageType");
						if(messageType == 1){
				    		SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(RobotNurseNormalActivity.this, message.getString("messageContent"));
				    		chatMsg.setMessageContent(spannableString);
						} else if(messageType == 2){
				    		chatMsg.setMessageContent(new SpannableString(BaseProperties.getPicFilePath() + message.getString("messageContent")));
						} else if(messageType == 3){
							chatMsg.setMessageContent(new SpannableString("[语音]"));
						} else if(messageType == 4){
							chatMsg.setMessageContent(new SpannableString("[视频]"));
						} else {
							chatMsg.setMessageContent(new SpannableString(message.getString("messageContent")));
						}
						chatMsg.setMessageType(messageType);
						chatMsg.setMessageOperateItemId(message.getLong("detailId"));
						// The "T" between date and time in the server timestamp is replaced by a
						// space.
						chatMsg.setCreateDate(message.getString("createDate").replace("T", " "));
						// Each item is inserted at the front, so the page ends up in reverse
						// order. For example, ids 30, 29, 28 leave 28, 29, 30 at the front of
						// mDataArrays.
						mDataArrays.add(0, chatMsg);
						// Only the first load records the newest id, here the first element, 30 in
						// that example.
						if(!refresh && i == 0){
							lastMessageId = message.getLong("messageId");
						}
					}
				}
				if(!refresh){
					mAdapter.notifyDataSetChanged();
					messageListView.setSelection(mAdapter.getCount() - 1);
					dialog.dismiss();
					// The first poll runs 5000 ms after the first history load, and later polls
					// follow every 5000 ms.
					newMessageTimer.schedule(findNewMessage, 5000, 5000);
				}else{
					mAdapter.notifyDataSetChanged();
					messageListView.onRefreshFinish();
					// Selects the index equal to the number of items just prepended, which is
					// where the first item shown before the refresh now sits.
					messageListView.setSelection(messageList == null ? 0 : messageList.size());
				}
				break;
			case -100:
				// A failed load still closes the loading dialog or ends the pull-to-refresh.
				dialog.dismiss();
				messageListView.onRefreshFinish();
				break;
			case 200:
				/**
				 * 发现新消息
				 */
				JSONObject resultObj2 = (JSONObject)msg.obj;
				JSONArray newMessageList = resultObj2.getJSONArray("messageList");
				// Each polled message is built like a history item but appended at the end.
				if(newMessageList != null && newMessageList.size() > 0){
					for(int i=0; i<newMessageList.size(); i++){
						JSONObject message = newMessageList.getJSONObject(i);
						JSONObject fromUser = message.getJSONObject("fromUser");
						ChatMsg chatMsg = new ChatMsg();
						chatMsg.setId(message.getLong("messageId"));
						chatMsg.setUserId(fromUser.getInteger("userId"));
						if(fromUser.getString("avatar") != null && !"".equals(fromUser.getString("avatar"))){
							Drawable avatar = FileUtil.getAvatarFile(RobotNurseNormalActivity.this, "avatar/"+fromUser.getString("avatar")+".png");
							chatMsg.setAvatar(avatar);
						} else if(fromUser.getInteger("type") == 1){
							chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_patient));
						} else if(fromUser.getInteger("type") == 2){
							chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_doctor));
						} else if(fromUser.getInteger("type") == 3){
							chatMsg.setAvatar(getResources().getDrawable(R.drawable.avatar_default_robotnurse));
						}
						if(pt.getCurrentUser().getUserId().equals(fromUser.getInteger("userId"))){
							chatMsg.setUserName("我");
							chatMsg.setSentMsg(true);
						}else{
							chatMsg.setUserName(fromUser.getString("nickname"));
							chatMsg.setSentMsg(false);
						}
						Integer messageType = message.getInteger("messageType");
						if(messageType == 1){
				    		SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(RobotNurseNormalActivity.this, message.getString("messageContent"));
				    		chatMsg.setMessageContent(spannableString);
						} else if(messageType == 2){
				    		chatMsg.setMessageContent(new SpannableString(BaseProperties.getPicFilePath() + message.getString("messageContent")));
						} else if(messageType == 3){
							chatMsg.setMessageContent(new SpannableString("[语音]"));
						} else if(messageType == 4){
							chatMsg.setMessageContent(new SpannableString("[视频]"));
						} else {
							chatMsg.setMessageContent(new SpannableString(message.getString("messageContent")));
						}
						chatMsg.setMessageType(messageType);
						chatMsg.setMessageOperateItemId(message.getLong("detailId"));
						chatMsg.setCreateDate(message.getString("createDate").replace("T", " "));
						mDataArrays.add(chatMsg);
						if(i == newMessageList.size() - 1){
							// Only the last new message is spoken, using its raw messageContent
							// whatever its type.
							startTts(message.getString("messageContent"));
						}
						// Ends as the id of the last item, so the next poll sends it.
						lastMessageId = message.getLong("messageId");
					}
					mAdapter.notifyDataSetChanged();
					// Marks the conversation read after new messages arrive.
					new Thread(updateMessageProgressToRead).start();
				}
				break;
			case 300:
				// Runs after the user's message is confirmed sent, and asks for understanding of
				// that same text, handed on in msg.obj. A non-zero return means the request was
				// not started, and no reply follows.
				int ret = mTextUnderstander.understandText((String)msg.obj, mTextUnderstanderListener);
				if(ret != 0){
					toast("语义理解失败,错误码:"+ ret);
				}
				break;
			case 400:
				// Only the upload that follows the menu's recommendation item starts a
				// recommendation.
				if(REQUEST_CODE_COMMUNITY_ADD == 100){
					new Thread(recommendCommunity).start();
				}
				break;
			case 600:
				JSONObject result = (JSONObject)msg.obj;
				String name = result.getString("name");
				String description = result.getString("description");
				REQUEST_CODE_COMMUNITY_ADD = 200;
				// Posts the community as type 101 with its detailId, which sendRobotNurseMsg
				// stores in operateItemId.
				sendRobotNurseMsg(101, name + "\n" + description, result.getLong("detailId"));
				break;
			case 700:
				// Shows the input area again and records 201 before posting the success message.
				mInputArea.setVisibility(View.VISIBLE);
				String content = "社区添加成功！当我发现有好的社区时，还会再提醒您的。";
				REQUEST_CODE_COMMUNITY_ADD = 201;
				sendRobotNurseMsg(1, content, null);
				startTts(content);
				break;
			}
		};
	};
	/**
	 * Loads one page of history; results go to case 100, and a failed result or any exception goes
	 * to case -100.
	 */
	Runnable findMessage = new Runnable(){
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("robotNurseId", robotNurseId.toString()));
			// Sends the stored id on a refresh; otherwise it sends Long.MAX_VALUE, the largest
			// value a Long can hold.
			if(refresh && startMsgId != null){
				params.add(new BasicNameValuePair("startMsgId", startMsgId.toString()));
			}else{
				params.add(new BasicNameValuePair("startMsgId", String.valueOf(Long.MAX_VALUE)));
			}
			String strUrl = getServerBasePath() + "ajaxFindMessageForRobotNurse.action";
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject resultObj = JSON.parseObject(strResult);
				// A "result" other than "ok" is reported as -100, like an exception.
				if(resultObj.getString("result").equals("ok")){
					msg.what = 100;
					msg.obj = resultObj;
				}else{
					msg.what = -100;
				}
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = -100;
				handler.sendMessage(msg);
				Log.e("RobotNurseActivity", e.toString());
			}
		}
	};
	/**
	 * Poll run by the timer; "haveMessage" leads to case 200, and any other result leads to -200,
	 * which has no case in the handler.
	 */
	TimerTask findNewMessage = new TimerTask(){
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("lastMessageId", lastMessageId.toString()));
			params.add(new BasicNameValuePair("robotNurseId", robotNurseId.toString()));
			String strUrl = getServerBasePath() + "ajaxFindNewMessageForRobotNurse.action";
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject resultObj = JSON.parseObject(strResult);
				if(resultObj.getString("result").equals("haveMessage")){
					msg.what = 200;
					msg.obj = resultObj;
				}else{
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
	 * Marks the conversation read on the server; neither 201 nor -201 has a case in the handler.
	 */
	Runnable updateMessageProgressToRead = new Runnable(){
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("robotNurseId", robotNurseId.toString()));
			String strUrl = getServerBasePath() + "ajaxUpdateMessageProgressToRead.action";
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject resultObj = JSON.parseObject(strResult);
				if(resultObj.getString("result").equals("ok")){
					msg.what = 201;
				}else{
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
	 * Uploads the user's own message; "ok" leads to case 300 and any other result to -300.
	 */
	Runnable sendMessage = new Runnable(){
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			// The text is read once, and case 300 asks for understanding of this same text.
			msg.obj = messageTemp;
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("toUserId", "999"));
			params.add(new BasicNameValuePair("messageContent", (String)msg.obj));
			params.add(new BasicNameValuePair("messageType", messageType.toString()));
			params.add(new BasicNameValuePair("robotNurseId", robotNurseId.toString()));
			String strUrl = getServerBasePath() + "ajaxSendMessage.action";
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject resultObj = JSON.parseObject(strResult);
				if(resultObj.getString("result").equals("ok")){
					msg.what = 300;
				}else{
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
	 * Uploads the nurse's message; detailId is sent only when operateItemId is not null. "ok"
	 * leads to case 400.
	 */
	Runnable sendMessageByRobotNurse = new Runnable(){
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("messageContent", messageTemp));
			params.add(new BasicNameValuePair("messageType", messageType.toString()));
			if(operateItemId != null){
				params.add(new BasicNameValuePair("detailId", operateItemId.toString()));
			}
			params.add(new BasicNameValuePair("robotNurseId", robotNurseId.toString()));
			String strUrl = getServerBasePath() + "ajaxSendMessageByRobotNurse.action";
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject resultObj = JSON.parseObject(strResult);
				if(resultObj.getString("result").equals("ok")){
					msg.what = 400;
				}else{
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
	 * Posts a robot-nurse message: shows it in the list at once, then uploads it on a worker
	 * thread through sendMessageByRobotNurse, which reads operateItemId, messageType and
	 * messageTemp.
	 */
	public void sendRobotNurseMsg(Integer type, String content, Long detailId) {
		// These three shared fields must be set before the thread starts, because the upload
		// thread reads them when it runs.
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
	/**
	 * Asks the server for a community for this user; "ok" leads to case 600 with the name,
	 * description and detailId.
	 */
	Runnable recommendCommunity = new Runnable(){
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			String strUrl = getServerBasePath() + "ajaxRecommendCommunity.action";
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject resultObj = JSON.parseObject(strResult);
				if(resultObj.getString("result").equals("ok")){
					msg.what = 600;
					msg.obj = resultObj;
				}else{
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
	 * Adds the community in operateItemId for this user; "ok" leads to case 700.
	 */
	Runnable addCommunity = new Runnable(){
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
			params.add(new BasicNameValuePair("communityId", operateItemId.toString()));
			String strUrl = getServerBasePath() + "ajaxAddCommunity.action";
			try {
				String strResult = CustomHttpClient.post(strUrl, params);
				JSONObject resultObj = JSON.parseObject(strResult);
				if(resultObj.getString("result").equals("ok")){
					msg.what = 700;
				}else{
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
}
