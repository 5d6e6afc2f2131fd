/*
 * Exercises the chat screen for a community and for a doctor dialogue. It covers the first page of
 * history, loading an older page by pulling down, sending with an emoji, and receiving polled
 * messages that the server then marks read for this user. Messages are seeded into the shared
 * store. Rows are compared as the texts of each adapter view: time, sender name and content, one
 * per line.
 */
package com.torvotro.medicineAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.activity.community.ChatActivity;
import com.torvotro.medicineAssistant.activity.community.MemberInfoActivity;

import org.junit.Test;

import java.time.Duration;

import server.Store;

public class ChatTest extends JobTestSupport {
	/**
	 * Matches the yyyy-MM-dd HH:mm:ss time shown on rows for messages created during the test.
	 */
	private static final String TIME = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";

	@Test
	public void communityChatHistoryOlderSendAndPoll() throws Exception {
		// Twelve new messages from member 1003 are added to the store's three older ones; the
		// first page holds the last ten, 消息3 to 消息12.
		for (int i = 1; i <= 12; i++) store.addMessage(1003, 1, 1, 1, "消息" + i, null);
		login("13800000001");
		ChatActivity a = launch(new Intent(app(), ChatActivity.class).putExtra("communityId", 1).putExtra("otherParty", 1));
		ListView list = a.findViewById(R.id.messageListView);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("类风湿关节炎互助社区", ((TextView) a.findViewById(R.id.headerTitle)).getText().toString());
		assertEquals(10, list.getAdapter().getCount());
		for (int i = 0; i < 10; i++) assertTrue(row(list, i).matches(TIME + "\n秀英\n消息" + (i + 3) + "\n"));
		// A patient's avatar opens the member's profile.
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_avatar).performClick();
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(MemberInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(1003, profile.getIntExtra("memberId", 0));
		// After the doctor chat was opened over it and closed, a long press on an avatar still
		// writes into this screen's own box.
		launch(new Intent(app(), ChatActivity.class).putExtra("dialogueId", 1).putExtra("otherParty", 1).putExtra("userType", "doctor")).finish();
		EditText box = a.findViewById(R.id.inputAreaBox);
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_avatar).performLongClick();
		assertEquals("@秀英，", box.getText().toString());
		// Text selected from right to left is replaced the same way.
		box.setText("你好");
		// Start 2 and end 0 is a backward selection that covers the whole text 你好.
		box.setSelection(2, 0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_avatar).performLongClick();
		assertEquals("@秀英，", box.getText().toString());

		// Pulling down at the top loads the older page above.
		list.setSelection(0);
		// Lets the list settle at its first row before the simulated pull.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		float d = a.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		// The press is at y 20 and the release 80 dp lower; scaling by density keeps the distance
		// the same on any screen.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 20 + 80 * d, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 20 + 80 * d, 0));
		// Ten shown plus five older ones: the store's three seeded messages, then 消息1 and 消息2.
		waitFor(() -> list.getAdapter().getCount() == 15);
		assertEquals("2015-05-01 09:00:00\n王医生\n欢迎大家加入类风湿关节炎互助社区，有问题随时交流。\n", row(list, 0));
		assertEquals("2015-05-03 08:10:00\n秀英\n最近天气转凉，早上关节僵硬得厉害。\n", row(list, 1));
		assertEquals("2015-05-21 19:30:00\n阿伟\n大家记得按时吃药，别等疼了才吃。\n", row(list, 2));
		assertTrue(row(list, 3).endsWith("消息1\n") && row(list, 4).endsWith("消息2\n") && row(list, 5).endsWith("消息3\n"));

		// Sending shows the text at once, the emoji code as its image, and the server stores it.
		box.setText("早上好[微笑]");
		a.findViewById(R.id.inputAreaSend).performClick();
		// The box is cleared and the row added before the server answers; the stored copy is
		// checked afterwards by waiting.
		assertEquals("", box.getText().toString());
		assertEquals(16, list.getAdapter().getCount());
		assertTrue(row(list, 15).matches(TIME + "\n我\n早上好\\[微笑]\n"));
		Spanned content = (Spanned) ((TextView) list.getAdapter().getView(15, null, list).findViewById(R.id.tv_chatcontent)).getText();
		ImageSpan[] emoji = content.getSpans(0, content.length(), ImageSpan.class);
		assertEquals(1, emoji.length);
		// The span covers [微笑] from index 3 to 7, after the three characters 早上好, so the code is
		// drawn as a single image.
		assertEquals(3, content.getSpanStart(emoji[0]));
		assertEquals(7, content.getSpanEnd(emoji[0]));
		waitFor(() -> last(store).getString("messageContent").equals("早上好[微笑]"));
		assertEquals(1001, last(store).getIntValue("fromUserId"));
		assertEquals(1, last(store).getIntValue("itemId"));
		assertEquals(1, last(store).getIntValue("messageType"));

		// Another member's message arrives through the poll and is marked read.
		JSONObject m = store.addMessage(1004, 1, 1, 1, "收到", null);
		waitFor(() -> list.getAdapter().getCount() == 17);
		assertTrue(row(list, 16).matches(TIME + "\n阿伟\n收到\n"));
		waitFor(() -> store.progress(m, 1001) == Store.READ);
		// Only the viewing user's copy changes; member 1003's copy stays UNSENT.
		assertEquals(Store.UNSENT, (int) store.progress(m, 1003));
	}

	@Test
	public void doctorChatHistoryAndPoll() throws Exception {
		login("13800000001");
		ChatActivity a = launch(new Intent(app(), ChatActivity.class).putExtra("dialogueId", 1).putExtra("otherParty", 1).putExtra("userType", "doctor"));
		ListView list = a.findViewById(R.id.messageListView);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("王医生", ((TextView) a.findViewById(R.id.headerTitle)).getText().toString());
		// The doctor chat shows no header action, unlike the private chat's 个人资料.
		assertEquals("", ((TextView) a.findViewById(R.id.headerOperate)).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2015-05-04 10:00:00\n王医生\n您好，最近关节疼痛的情况怎么样？\n", row(list, 0));
		assertEquals("2015-05-04 10:05:00\n我\n比上周好一些，早上还是有点僵。\n", row(list, 1));

		JSONObject m = store.addMessage(1, 2, 1, 1, "记得按时服药[微笑]", null);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertTrue(row(list, 2).matches(TIME + "\n王医生\n记得按时服药\\[微笑]\n"));
		waitFor(() -> store.progress(m, 1001) == Store.READ);
	}

	@Test
	public void leavingBeforeTheFirstPageArrives() throws Exception {
		login("13800000001");
		leaveBeforeTheFirstAnswer(ChatActivity.class, new Intent(app(), ChatActivity.class).putExtra("communityId", 1).putExtra("otherParty", 1));
	}

	private static String row(ListView list, int i) {
		// Texts of a freshly created row view, one per line.
		return texts(list.getAdapter().getView(i, null, list));
	}

	private static JSONObject last(Store store) {
		// Locks the store, as the other reads do, because the server adds messages while the test
		// runs.
		synchronized (store) {
			return store.messages.get(store.messages.size() - 1);
		}
	}
}
