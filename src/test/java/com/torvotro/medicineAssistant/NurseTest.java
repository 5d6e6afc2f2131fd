/*
 * Robolectric tests cover RobotNurseNormalActivity, the chat between an activated user and robot
 * nurse 1, whose messages the store keeps as messagesOf(5, 1). The before-method resets the static
 * flags of both nurse activities, because they persist across tests, and then logs in. openNurse
 * waits for the first two rows. The tests then send typed text, dictation or menu choices, and
 * check three places: the rows the adapter draws, the stored messages, and the speech log. The
 * helpers chain together: ask types the question, checks its echo and calls answered, while
 * recommend uses choose and returns the card row that details and the add button act on.
 */
package com.torvotro.medicineAssistant;

import static com.torvotro.medicineAssistant.NurseGuideTest.last;
import static com.torvotro.medicineAssistant.NurseGuideTest.rows;
import static com.torvotro.medicineAssistant.NurseGuideTest.spoken;
import static com.torvotro.medicineAssistant.NurseGuideTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.activity.community.AddCommunityActivity;
import com.torvotro.medicineAssistant.activity.community.CommunityInfoActivity;
import com.torvotro.medicineAssistant.activity.community.MedicalProcessActivity;
import com.torvotro.medicineAssistant.activity.community.RobotNurseGuideActivity;
import com.torvotro.medicineAssistant.activity.community.RobotNurseNormalActivity;
import com.torvotro.medicineAssistant.activity.community.RobotNurseSetting;
import com.torvotro.medicineAssistant.activity.medicine.MyMedicineActivity;
import com.torvotro.medicineAssistant.activity.user.EvaluateActivity;
import com.torvotro.medicineAssistant.activity.user.PersonInfoSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import server.Store;

/** The virtual nurse of an activated user (13800000001, user 1001, robot nurse 1). */
public class NurseTest extends JobTestSupport {

	@Before
	public void freshFlags() throws Exception {
		RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD = 0;
		RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD = 0;
		login("13800000001");
	}

	@Test
	public void typedQuestionIsShownStoredAnsweredAndSpoken() {
		RobotNurseNormalActivity n = openNurse();
		int before = store.messagesOf(5, 1).size();
		// Whitespace-only input is dropped: the list stays at its two opening rows and nothing is
		// stored.
		type(n, "   ");
		assertEquals(2, rows(n).size());
		ask(n, "我今天有点头疼");
		// The input box is emptied once a question is sent.
		assertEquals("", text(n, R.id.inputAreaBox));
		// only the question and its answer were stored: the blank input sent nothing
		assertEquals(before + 2, store.messagesOf(5, 1).size());
	}

	@Test
	public void dictatedQuestionGoesTheSameWay() {
		RobotNurseNormalActivity n = openNurse();
		n.findViewById(R.id.inputAreaVoice).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("明天会下雨吗");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Index 2 comes right after the two opening rows; a user row reads "我", a newline, then
		// the text.
		assertTrue(rows(n).get(2).contains("我\n明天会下雨吗"));
		answered(n, "明天会下雨吗");
	}

	@Test
	public void aQuestionSentBeforeTheLastIsConfirmedGetsItsOwnAnswer() throws Exception {
		RobotNurseNormalActivity n = openNurse();
		type(n, "我今天有点头疼");
		// stored polls the store with sleeps and never idles the main looper, so the second
		// question goes out before the screen has handled the first reply; each question must
		// still get its own answer.
		stored("我今天有点头疼");
		type(n, "明天会下雨吗");
		stored("明天会下雨吗");
		// Six rows are the two opening rows, then two questions and two answers.
		waitFor(() -> rows(n).size() == 6);
		String shown = String.join("", rows(n));
		assertTrue(shown.contains(answer("我今天有点头疼")));
		assertTrue(shown.contains(answer("明天会下雨吗")));
	}

	@Test
	public void olderMessagesLoadOnPullAndNewOnesArriveByPoll() {
		// Twelve messages, oldest first: odd i from the nurse, even i from user 1001.
		for (int i = 1; i <= 12; i++) store.addMessage(i % 2 == 0 ? 1001 : Store.NURSE, 5, 1, 1, "第" + i + "条", null);
		RobotNurseNormalActivity n = openNurse();
		List<String> page = rows(n);
		// The first page holds the ten newest messages, 第3条 through 第12条.
		assertEquals(10, page.size());
		assertTrue(page.get(0).contains("第3条"));
		assertTrue(page.get(9).contains("第12条"));

		pull(n);
		// After the pull there are 14 rows: the two opening rows, then the older 第1条 and 第2条, then
		// the ten already shown. That places 第1条 at index 2 and 第3条 at index 4.
		waitFor(() -> rows(n).size() == 14);
		assertTrue(rows(n).get(0).contains("您好，我是您的虚拟护士"));
		assertTrue(rows(n).get(2).contains("第1条"));
		assertTrue(rows(n).get(4).contains("第3条"));
		assertTrue(last(n).contains("第12条"));

		// This message is written straight into the store while the screen is open, so only the
		// screen's polling can bring it in.
		JSONObject m = store.addMessage(Store.NURSE, 5, 1, 1, "该量血压了", null);
		waitFor(() -> last(n).contains("该量血压了"));
		assertEquals(15, rows(n).size());
		assertEquals("xiaoqi: 该量血压了", spoken().get(spoken().size() - 1));
		// Once polled, the message must be marked READ for user 1001.
		waitFor(() -> store.progress(m, 1001) == Store.READ);
	}

	@Test
	public void failedHistoryLoadsCloseTheLoadingDialogAndEndThePull() {
		RobotNurseNormalActivity n = openNurse();
		// with the server gone a pull still ends, and a screen opened then closes its loading dialog
		server.stop();
		ListView list = pull(n);
		// The pull's header view is removed when loading ends, even after a failure, so a header
		// count of 0 shows that the pull finished.
		waitFor(() -> list.getHeaderViewsCount() == 0);
		launch(new Intent(RuntimeEnvironment.getApplication(), RobotNurseNormalActivity.class).putExtra("robotNurseId", 1));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void leavingBeforeTheHistoryArrives() throws Exception {
		leaveBeforeTheFirstAnswer(RobotNurseNormalActivity.class, new Intent(RuntimeEnvironment.getApplication(), RobotNurseNormalActivity.class).putExtra("robotNurseId", 1));
	}

	@Test
	public void functionListOpensEachScreenAndRecommendsACommunityToAdd() {
		RobotNurseNormalActivity n = openNurse();
		View card = recommend(n, "骨关节炎康复社区");
		card.findViewById(R.id.tv_chatOperate).performClick();
		waitFor(() -> last(n).contains("社区添加成功"));
		assertTrue(store.membersOf(2).contains(1001));
		waitFor(() -> store.messagesOf(5, 1).stream().anyMatch(m -> m.getString("messageContent").startsWith("社区添加成功")));
		assertTrue(spoken().get(spoken().size() - 1).startsWith("xiaoqi: 社区添加成功"));

		// Each array index matches a function-list item. Index 1, the recommendation, is covered
		// above through recommend, so it is left null and skipped.
		Class<?>[] screens = {AddCommunityActivity.class, null, EvaluateActivity.class, MyMedicineActivity.class,
				MedicalProcessActivity.class, PersonInfoSettingActivity.class, RobotNurseSetting.class};
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == null) continue;
			choose(n, i);
			ShadowActivity.IntentForResult next = shadowOf(n).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), next.intent.getComponent().getClassName());
			// Item 5 opens the profile screen with request code 11112, unlike the guide's 11111.
			// Feeding RESULT_OK back adds the success row.
			if (i == 5) {
				assertEquals(11112, next.requestCode);
				shadowOf(n).receiveResult(next.intent, Activity.RESULT_OK, new Intent());
				assertTrue(last(n).contains("您的信息修改成功。"));
			}
		}
	}

	@Test
	public void joiningFromTheCardsDetailsIsReportedAsJoined() {
		// an earlier guide session may have left its own flag waiting
		RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD = 300;
		RobotNurseNormalActivity n = openNurse();
		View card = recommend(n, "骨关节炎康复社区");
		// leaving the details without joining is answered as declined
		ShadowActivity.IntentForResult asked = details(card, n);
		// whereFrom tells the info screen which nurse screen opened it.
		assertEquals("robotNurseNormal", asked.intent.getStringExtra("whereFrom"));
		CommunityInfoActivity info = launch(asked.intent);
		waitFor(() -> text(info, R.id.addCommunityBtn).equals("加入社区"));
		info.onBackPressed();
		// The back press sets the info screen's result, which is handed to the nurse screen here
		// by hand.
		shadowOf(n).receiveResult(asked.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertTrue(last(n).contains("对这个社区不满意吗"));
		assertFalse(store.membersOf(2).contains(1001));

		// thought better of it: the same card's details, joined there
		asked = details(card, n);
		CommunityInfoActivity again = launch(asked.intent);
		waitFor(() -> text(again, R.id.addCommunityBtn).equals("加入社区"));
		again.findViewById(R.id.addCommunityBtn).performClick();
		waitFor(again::isFinishing);
		assertTrue(store.membersOf(2).contains(1001));
		shadowOf(n).receiveResult(asked.intent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		assertTrue(last(n).contains("社区添加成功！"));
	}

	@Test
	public void settingsTurnSpeechOffAndChooseTheVoice() {
		RobotNurseNormalActivity n = openNurse();
		choose(n, 6);
		RobotNurseSetting s = follow(n);
		// Turning speech off also hides the voice choice.
		s.findViewById(R.id.ttsBtn).performClick();
		assertEquals(View.INVISIBLE, s.findViewById(R.id.changeNurse).getVisibility());
		int said = spoken().size();
		ask(n, "你好");
		// With speech off, the answer adds no new entry to the speech log.
		assertEquals(said, spoken().size());

		s.findViewById(R.id.ttsBtn).performClick();
		s.findViewById(R.id.nurse).performClick();
		// Item 1 of the voice list is 小燕, whose log prefix is xiaoyan.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("小燕", text(s, R.id.nurse));
		ask(n, "再见");
		assertEquals("xiaoyan: " + answer("再见"), spoken().get(spoken().size() - 1));
	}

	private RobotNurseNormalActivity openNurse() {
		RobotNurseNormalActivity n = launch(new Intent(RuntimeEnvironment.getApplication(), RobotNurseNormalActivity.class).putExtra("robotNurseId", 1));
		// Two rows mean the opening content has loaded; later tests count from there.
		waitFor(() -> rows(n).size() >= 2);
		return n;
	}

	/** Pulls the list down at its top to load older messages. */
	private static ListView pull(Activity n) {
		ListView list = n.findViewById(R.id.messageListView);
		// The list is scrolled to its top and left to settle for 100 ms, so that the gesture is
		// read as a pull and not as a scroll.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// The pull covers 70 dp converted to pixels; at density 2 the finger travels 140 px, from
		// y 10 through 80 to 150.
		float pull = 70 * n.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 10 + pull / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 10 + pull, 0));
		return list;
	}

	/** Waits until the server has stored the text, without running the screen's handler. */
	private void stored(String text) throws InterruptedException {
		// Up to 1500 tries at 10 ms each, about 15 seconds; on timeout the loop returns without
		// failing and leaves it to later asserts.
		for (int i = 0; i < 1500 && store.messagesOf(5, 1).stream().noneMatch(m -> text.equals(m.getString("messageContent"))); i++) Thread.sleep(10);
	}

	private static void type(Activity n, String text) {
		((EditText) n.findViewById(R.id.inputAreaBox)).setText(text);
		n.findViewById(R.id.inputAreaSend).performClick();
	}

	private static String answer(String q) {
		// The test server answers every question with this template.
		return "您说的是“" + q + "”，我记下了，有需要随时叫我。";
	}

	/** Types and sends a question; it shows at once, and the answer shows, is stored and is spoken. */
	private void ask(Activity n, String q) {
		type(n, q);
		assertTrue(last(n).contains("我\n" + q));
		answered(n, q);
	}

	private void answered(Activity n, String q) {
		waitFor(() -> last(n).contains(answer(q)));
		waitFor(() -> store.messagesOf(5, 1).stream().anyMatch(m -> answer(q).equals(m.getString("messageContent"))));
		List<JSONObject> ms = store.messagesOf(5, 1);
		// The last two stored messages must be the question and then its reply.
		JSONObject question = ms.get(ms.size() - 2), reply = ms.get(ms.size() - 1);
		assertEquals(q, question.getString("messageContent"));
		assertEquals(1001, question.getIntValue("fromUserId"));
		assertEquals(Store.NURSE, reply.getIntValue("fromUserId"));
		assertEquals(answer(q), reply.getString("messageContent"));
		// The screen must report the reply as read by user 1001.
		assertEquals(Integer.valueOf(Store.READ), store.progress(reply, 1001));
		// Speech is only checked when the tts preference is on, true by default. Only the suffix
		// is compared, because the voice prefix depends on the chosen voice.
		if (n.getSharedPreferences("robotNurseSetting", Context.MODE_PRIVATE).getBoolean("tts", true)) {
			assertTrue(spoken().get(spoken().size() - 1).endsWith(": " + answer(q)));
		}
	}

	private static void choose(Activity n, int item) {
		n.findViewById(R.id.headerOperate).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Idling lets the chosen item's handler run before the caller checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** "社区推荐" from the function list; returns the card's row once it shows. */
	private View recommend(RobotNurseNormalActivity n, String community) {
		choose(n, 1);
		waitFor(() -> last(n).contains("社区推荐\n" + community));
		List<String> rows = rows(n);
		// The row before the card is the nurse's lead-in sentence.
		assertTrue(rows.get(rows.size() - 2).contains("您好，为您找到了一个社区。"));
		// The card counts as stored once a type-101 message whose text starts with the community
		// name appears.
		waitFor(() -> store.messagesOf(5, 1).stream().anyMatch(m -> m.getIntValue("messageType") == 101 && m.getString("messageContent").startsWith(community)));
		ListView list = n.findViewById(R.id.messageListView);
		// The view comes fresh from the adapter's last position, where the card has just been
		// drawn.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static ShadowActivity.IntentForResult details(View card, Activity n) {
		card.findViewById(R.id.tv_chatDetail).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(n).getNextStartedActivityForResult();
		assertEquals(CommunityInfoActivity.class.getName(), asked.intent.getComponent().getClassName());
		// 22222 is the request code the card uses to open community details.
		assertEquals(22222, asked.requestCode);
		return asked;
	}
}
