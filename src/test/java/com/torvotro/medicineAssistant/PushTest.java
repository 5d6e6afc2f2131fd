/*
 * Checks how MainService polls the test server for user 1001's new messages. In the background
 * each new message becomes a system notification whose tap opens the matching chat or nurse
 * screen; in the foreground Home gets a broadcast instead. Each delivered message is marked sent
 * for that user, so it is not delivered again. startService sets foreground or background through
 * the process list Robolectric reports, then runs the service Home starts. Polling runs on threads
 * of MainService's inner classes, which stopPolling ends after each test; the last two tests cover
 * the HTTP client and the alarm receiver.
 */
package com.torvotro.medicineAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.activity.MainService;
import com.torvotro.medicineAssistant.activity.community.ChatActivity;
import com.torvotro.medicineAssistant.activity.community.HomeActivity;
import com.torvotro.medicineAssistant.activity.community.RobotNurseNormalActivity;
import com.torvotro.medicineAssistant.activity.user.AlarmReceiver;
import com.torvotro.medicineAssistant.util.BaseProperties;
import com.torvotro.medicineAssistant.util.CustomHttpClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import server.Store;
import server.StubServer;

public class PushTest extends JobTestSupport {

	/** Stops the polling thread the way the app does (the stop command) and waits until it has left. */
	@After
	public void stopPolling() throws InterruptedException {
		// The same action and stop command the app sends to end polling.
		app().sendBroadcast(new Intent("com.torvotro.medicineAssistant.activity.community.MainService").putExtra("cmd", MainService.CMD_STOP_SERVICE));
		// Broadcasts are delivered on the main looper, so it runs before the wait.
		shadowOf(Looper.getMainLooper()).idle();
		pollsLeftAfter(15000);
	}

	/** Waits up to the given time for the service's polling threads to leave; returns how many still run. */
	private static long pollsLeftAfter(long millis) throws InterruptedException {
		// Polling threads are those with a stack frame from a class nested in MainService, found
		// by the "MainService$" name prefix; threads started after this snapshot are not counted.
		List<Thread> polls = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(MainService.class.getName() + "$"))).collect(Collectors.toList());
		// Each join waits up to millis, so several threads can take several times that long.
		for (Thread t : polls) t.join(millis);
		return polls.stream().filter(Thread::isAlive).count();
	}

	/** Sets whether the app's process is in the foreground, opens Home as user 1001 and runs the service it starts. */
	private ServiceController<MainService> startService(int importance) throws Exception {
		// Robolectric will report this single process, so its importance sets whether the app
		// counts as foreground.
		RunningAppProcessInfo process = new RunningAppProcessInfo(app().getPackageName(), 1, new String[] {app().getPackageName()});
		process.importance = importance;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		login("13800000001");
		HomeActivity home = launch(HomeActivity.class);
		Intent service = shadowOf(home).getNextStartedService();
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records the service Home starts, so it is built here from that intent
		// and run through create and one start command.
		return Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void waitSent(JSONObject... messages) {
		// Done once every given message is marked Store.SENT for user 1001.
		waitFor(() -> Arrays.stream(messages).allMatch(m -> Integer.valueOf(Store.SENT).equals(store.progress(m, 1001))));
	}

	private static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private Notification find(String title) {
		return notifications().getAllNotifications().stream().filter(n -> title(n).equals(title)).findFirst()
				.orElseThrow(() -> new AssertionError("no notification " + title));
	}

	private static Intent target(Notification n) {
		// The intent held by the notification's PendingIntent, that is, the screen a tap would
		// open.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void inTheBackgroundEachNewMessageIsNotifiedOnceAndMarkedSent() throws Exception {
		JSONObject community = store.addMessage(1003, 1, 1, 1, "今天好多了[微笑]", null);
		JSONObject dialogue = store.addMessage(1004, 2, 2, 2, "1_photo.jpg", null);
		JSONObject nurse = store.addMessage(Store.NURSE, 5, 1, 401, "该吃药了", 1L);
		JSONObject doctor = store.addMessage(1, 2, 1, 1, "下周三来复诊", null);
		// User 1001's own message must not be notified back to it.
		store.addMessage(1001, 2, 1, 1, "我自己发的", null);
		startService(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		waitSent(community, dialogue, nurse, doctor);

		assertEquals("community 1, dialogues 1 and 2 and nurse 1 each get one", 4, notifications().size());
		Notification n = find("社区");
		// Community notifications put the sender's name before the text.
		assertEquals("秀英：今天好多了[微笑]", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ChatActivity.class.getName(), target(n).getComponent().getClassName());
		assertEquals(1, target(n).getIntExtra("communityId", 0));
		assertEquals(1003, target(n).getIntExtra("otherParty", 0));
		n = find("阿伟");
		// A message whose content is a photo file shows as [图片].
		assertEquals("[图片]", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2, target(n).getIntExtra("dialogueId", 0));
		assertEquals("patient", target(n).getStringExtra("userType"));
		n = find("虚拟护士");
		assertEquals("该吃药了", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(RobotNurseNormalActivity.class.getName(), target(n).getComponent().getClassName());
		assertEquals(1, target(n).getIntExtra("robotNurseId", 0));
		n = find("王医生");
		assertEquals("下周三来复诊", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, target(n).getIntExtra("dialogueId", 0));
		assertEquals("doctor", target(n).getStringExtra("userType"));
		assertEquals("other members keep theirs unsent", Integer.valueOf(Store.UNSENT), store.progress(community, 1004));

		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		JSONObject next = store.addMessage(1004, 1, 1, 1, "记得复查血常规", null);
		waitFor(() -> notifications().size() > 0);
		waitSent(next);
		List<String> texts = notifications().getAllNotifications().stream().map(x -> x.extras.getCharSequence(Notification.EXTRA_TEXT).toString()).collect(Collectors.toList());
		// The four earlier messages are not notified again, since they were marked sent.
		assertEquals("the next poll brings only the new message", Collections.singletonList("阿伟：记得复查血常规"), texts);
	}

	@Test
	public void inTheForegroundHomeIsToldInstead() throws Exception {
		JSONObject message = store.addMessage(1004, 1, 1, 1, "记得复查血常规", null);
		startService(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		waitSent(message);
		// Lets the queued broadcast reach Home's receiver before looking for it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent told = shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> "com.torvotro.medicineAssistant.activity.community.HomeActivity".equals(i.getAction())).findFirst().orElse(null);
		assertNotNull(told);
		assertEquals("only this app hears it", app().getPackageName(), told.getPackage());
		assertTrue(told.getStringExtra("strResult").contains("记得复查血常规"));
		assertTrue("Home's receiver got it", ShadowLog.getLogs().stream().anyMatch(l -> "go homeactivity".equals(l.msg)));
		assertEquals(0, notifications().size());
	}

	@Test
	public void aFailedPollIsTriedAgainAndAStoppedServiceStopsPolling() throws Exception {
		ServiceController<MainService> service = startService(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		// The server stays down for a while so polls fail; a new server is then started and store
		// is pointed at it, so the helpers read the new one.
		server.stop();
		Thread.sleep(6000);
		server = StubServer.start();
		store = server.store();
		JSONObject message = store.addMessage(1004, 1, 1, 1, "记得复查血常规", null);
		// Reaching SENT shows that polling went on after the failures.
		waitSent(message);
		assertEquals(1, notifications().size());
		service.destroy();
		// Destroying the service, without the stop broadcast, ends every polling thread.
		assertEquals(0, pollsLeftAfter(15000));
	}

	@Test
	public void refusedRequestsGiveTheirConnectionBack() throws Exception {
		// Twelve refused requests each give null; the real request after them succeeds only if
		// each refused one gave its connection back.
		for (int i = 0; i < 12; i++) assertNull(CustomHttpClient.get(BaseProperties.getServerBasePath() + "missing"));
		assertNotNull(CustomHttpClient.get(BaseProperties.getServerBasePath() + "ajaxFindPushMessage.action?userId=1001"));
	}

	@Test
	public void alarmShowsItsToast() {
		app().sendBroadcast(new Intent(app(), AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("闹铃响了, 可以做点事情了~~", ShadowToast.getTextOfLatestToast());
	}
}
