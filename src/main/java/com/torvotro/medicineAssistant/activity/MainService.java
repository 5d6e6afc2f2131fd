/*
 * Polls the server every five seconds, on a background thread, for messages pushed to the
 * logged-in user. When the app's process is in the foreground, it rebroadcasts the raw JSON to
 * this package. Otherwise it posts one notification per message, and each notification opens the
 * matching chat or virtual nurse screen. In both cases it then posts the item ids back to the
 * server to mark them as sent. The loop shares the volatile flag with onDestroy and
 * CommandReceiver, either of which clears it to end polling. onStartCommand must set every field
 * before doJob starts the thread.
 */
package com.torvotro.medicineAssistant.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.community.ChatActivity;
import com.torvotro.medicineAssistant.activity.community.RobotNurseNormalActivity;
import com.torvotro.medicineAssistant.monitor.PatientApplication;
import com.torvotro.medicineAssistant.util.BaseProperties;
import com.torvotro.medicineAssistant.util.CustomHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 检测工具类，不断刷新消息记录，如果有新消息产生
 * ，则发出响声并在通知栏留下记录
 * 
 */
public class MainService extends Service {
	private static final String TAG = "MainService";
	/**
	 * Value of the int extra "cmd" that makes CommandReceiver end polling and stop the service.
	 */
	public static final int CMD_STOP_SERVICE = 0;
	/**
	 * isAppOnForeground uses these two to find this app's own process. Like the notification
	 * fields below, they are set only once a logged-in user is seen.
	 */
	private String packageName;
	private ActivityManager activityManager;

	private NotificationManager notificationManager;
	/**
	 * One builder is reused for every notification. Each message sets every field again before
	 * build, so nothing carries over from the previous message.
	 */
	private NotificationCompat.Builder builder;
	private Resources resources;
	private PendingIntent pendingIntent;
	private PatientApplication pt;
	/**
	 * Every poll and mark-sent path is appended to this base. It also records that setup has run,
	 * because it is non-null only after doJob was called.
	 */
	private String serverBasePath;
	/**
	 * Volatile so the polling thread sees a false written from the main thread by onDestroy or the
	 * receiver.
	 */
	private volatile boolean flag;
	private CommandReceiver cmdReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("", "onCreate");
		// The polling loop runs while this is true. It is cleared by a CMD_STOP_SERVICE broadcast
		// or when the service is destroyed.
		flag = true;
		// Created here but registered in onStartCommand and unregistered in onDestroy.
		cmdReceiver = new CommandReceiver();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.e("", "onBind");
		// A bound client casts the binder and calls getService to reach this instance directly.
		return new MainServiceBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IntentFilter filter = new IntentFilter();
		// Another component stops polling by broadcasting this action with cmd set to
		// CMD_STOP_SERVICE.
		filter.addAction("com.torvotro.medicineAssistant.activity.community.MainService");
		Log.e("", "onStartCommand");
		registerReceiver(cmdReceiver, filter);
		pt = (PatientApplication) getApplication();
		// Without a logged-in user, no polling thread is started and the fields below stay null.
		// Once they are set, a polling thread runs, so a later start does not add another.
		if (pt.getCurrentUser() != null && this.serverBasePath == null) {
			this.serverBasePath = BaseProperties.getServerBasePath();
			this.activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			this.packageName = getPackageName();
			notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
			builder = new NotificationCompat.Builder(this);
			resources = getResources();
			doJob();
		}
		// Returns whatever restart mode the base Service picks.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 所有需要做的工作在这里实现
	 */
	public void doJob() {
		// The sleep and both HTTP calls run on this thread, away from the main thread. Each call
		// to doJob starts its own thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				// The loop stops when flag is cleared. A failed request or bad response is
				// printed, and the next poll tries again.
				while (flag) {
					try {
						// Sleeping first means the first poll comes five seconds after start. An
						// interrupt lands in the catch below, and the loop goes on.
						Thread.sleep(5000);
						// For user 7 the URL is the base followed by
						// "ajaxFindPushMessage.action?userId=7". If the current user has become
						// null, this throws and the poll is skipped.
						String strUrl = new StringBuilder(String.valueOf(serverBasePath)).append("ajaxFindPushMessage.action?userId=").append(pt.getCurrentUser().getUserId()).toString();
						String strResult = CustomHttpClient.get(strUrl);
						JSONObject resultObj = JSON.parseObject(strResult);
						// Any other result value is ignored. A null result throws here and skips
						// this poll.
						if(resultObj.getString("result").equals("haveMessage")) {
							JSONArray messageList = resultObj.getJSONArray("messageList");
							// A missing or empty list posts nothing, and nothing is marked as
							// sent.
							if(messageList != null && messageList.size() > 0) {
								if(isAppOnForeground()) { // 程序正在前台运行
									Log.e(TAG, "程序正在前台运行");
									Intent intent = new Intent();
									intent.setAction("com.torvotro.medicineAssistant.activity.community.HomeActivity");
									// setPackage limits delivery to receivers in this app. The
									// receiver gets the whole raw response, not the parsed list.
									intent.setPackage(packageName);
									intent.putExtra("strResult", strResult);
									sendBroadcast(intent);
									// The messages are marked as sent as soon as the broadcast is
									// sent, whether or not a receiver handles it.
									strUrl = new StringBuilder(String.valueOf(serverBasePath)).append("ajaxUpdateMessageProgressToSent.action").toString();
									List<NameValuePair> params = new ArrayList<NameValuePair>();
									for(int i = 0; i < messageList.size(); i++) {
										// Pairs line up by index. For messages (3, "1") and (8,
										// "2") the body is itemIdList=3, belongList=1,
										// itemIdList=8, belongList=2, then userId.
										params.add(new BasicNameValuePair("itemIdList", messageList.getJSONObject(i).getString("itemId")));
										params.add(new BasicNameValuePair("belongList", messageList.getJSONObject(i).getString("belong")));
									}
									params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
									CustomHttpClient.post(strUrl, params);
								}
								else {
									Log.e(TAG, "程序正在后台运行");
									Intent intent = null;
									Integer itemId;
									JSONObject message;
									JSONObject fromUser;
									for(int i = 0; i < messageList.size(); i++) {
										intent = null;
										String title = "";
										String content = "";
										message = messageList.getJSONObject(i);
										String messageType = message.getString("messageType");
										String messageContent;
										// Text (1) and any unknown type show messageContent as is.
										// Picture, voice and video (2, 3, 4) show a bracketed
										// placeholder.
										if("1".equals(messageType)) {
											messageContent = message.getString("messageContent");
										}
										else if("2".equals(messageType)) {
											messageContent = "[图片]";
										}
										else if("3".equals(messageType)) {
											messageContent = "[语音]";
										}
										else if("4".equals(messageType)) {
											messageContent = "[视频]";
										}
										else {
											messageContent = message.getString("messageContent");
										}
										String belong = message.getString("belong");
										itemId = message.getInteger("itemId");
										// Read for belong 1 and 2 only. If it is missing there,
										// the call on it throws and the rest of the poll is
										// skipped.
										fromUser = message.getJSONObject("fromUser");
										// A belong value other than 1, 2 or 5 leaves intent null,
										// and the message gets no notification.
										if("1".equals(belong)) {
											title = "社区";
											content = fromUser.getString("nickname") + "："+ messageContent;
											intent = new Intent(MainService.this, ChatActivity.class);
											intent.putExtra("communityId", itemId);
											intent.putExtra("otherParty", fromUser.getInteger("userId"));
										}
										else if("2".equals(belong)) {
											title = fromUser.getString("nickname");
											content = messageContent;
											intent = new Intent(MainService.this, ChatActivity.class);
											intent.putExtra("dialogueId", itemId);
											intent.putExtra("otherParty", fromUser.getInteger("userId"));
											String userType = fromUser.getString("type");
											// Type 1 adds "patient" and type 2 adds "doctor". Any
											// other type adds no userType extra.
											if("1".equals(userType)) {
												intent.putExtra("userType","patient");
											}
											else if("2".equals(userType)) {
												intent.putExtra("userType","doctor");
											}
										}
										else if("5".equals(belong)) {
											title = "虚拟护士";
											content = messageContent;
											intent = new Intent(MainService.this, RobotNurseNormalActivity.class);
											intent.putExtra("robotNurseId", itemId);
										}
										if (intent == null) {
											continue;
										}
										
										// itemId and belong give both the PendingIntent request code
										// and the notification id. A later message of the same
										// conversation replaces the earlier notification and updates
										// its extras, and a missing itemId fails the unboxing.
										int id = itemId * 10 + Integer.parseInt(belong);
										pendingIntent=PendingIntent.getActivity(MainService.this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
									    
									    // Build notification
									    builder.setSmallIcon(R.drawable.ic_launcher)
									        .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher))
									        .setTicker(content)
									        .setWhen(System.currentTimeMillis())
									        .setAutoCancel(true)
									        .setContentTitle(title)
									        .setContentText(content)
									        .setDefaults(Notification.DEFAULT_SOUND)
											.setContentIntent(pendingIntent);
									    
									    notificationManager.notify(id, builder.build());
									}
									// Messages are marked as sent only after all notifications
									// have been posted. If any of them throws, none is reported
									// and the next poll brings them again.
									strUrl = new StringBuilder(String.valueOf(serverBasePath)).append("ajaxUpdateMessageProgressToSent.action").toString();
									List<NameValuePair> params = new ArrayList<NameValuePair>();
									for(int i = 0; i < messageList.size(); i++) {
										params.add(new BasicNameValuePair("itemIdList", messageList.getJSONObject(i).getString("itemId")));
										params.add(new BasicNameValuePair("belongList", messageList.getJSONObject(i).getString("belong")));
									}
									params.add(new BasicNameValuePair("userId", pt.getCurrentUser().getUserId().toString()));
									CustomHttpClient.post(strUrl, params);
								}
							} 
						} 
					} catch (Exception e) {
						// Any failure in this pass, including a thrown exception from a single
						// message, only prints. The loop sleeps and polls again.
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}

	@Override
	public void onDestroy() {
		Log.e("", "mainService onDestroy");
		// The thread sees this only after its current sleep and poll finish.
		flag = false;
		// Matches the registration in onStartCommand.
		unregisterReceiver(cmdReceiver);
		super.onDestroy();
	}

	public class MainServiceBinder extends Binder {
		/**
		 * 获得Service实例
		 * 
		 * @return
		 */
		public MainService getService() {
			return MainService.this;
		}
	}

	/**
	 * 程序是否在前台运行
	 * 
	 * @return
	 */
	private boolean isAppOnForeground() {
		// Returns true only when a process whose name equals the package exactly is at foreground
		// importance. A null process list or a process named with a suffix gives false.
		boolean result = false;
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses != null) {
			for (RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(packageName)
						&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 命令接收广播
	 * 
	 */
	private class CommandReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra reads -1 and is ignored.
			int cmd = intent.getIntExtra("cmd", -1);
			if (cmd == CMD_STOP_SERVICE) {
				flag = false;
				// stopSelf leads to onDestroy, which clears the flag again and unregisters this
				// receiver.
				stopSelf();
			}
		}

	}
}
