/*
 * Robolectric tests drive RobotNurseGuideActivity for a user whose profile is not yet filled in,
 * and check each step in two places: the rows the chat list draws, and the messages the test
 * server's store holds for conversation 5/2. Each test logs in as 13800000002, opens the guide for
 * robot nurse 2 through openGuide, and then uses waitFor on the background work before it asserts.
 * The guide's request-code flags are static and outlive any one activity, so they are reset before
 * each test. The row, text and speech helpers are static so that NurseTest can reuse them.
 */
package com.torvotro.medicineAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.activity.community.CommunityInfoActivity;
import com.torvotro.medicineAssistant.activity.community.RobotNurseGuideActivity;
import com.torvotro.medicineAssistant.activity.user.PersonInfoSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import server.Store;

/** The guided first steps of a user not yet activated (13800000002, robot nurse 2). */
public class NurseGuideTest extends JobTestSupport {
	/**
	 * Opening words of the first-visit greeting; the tests only check that the shown row contains
	 * them or the stored text starts with them.
	 */
	private static final String INTRO = "您好，我是您的私人助理";

	@Before
	public void freshFlags() {
		// A value left here by an earlier test would carry into this one, because these fields
		// belong to the class and not to a screen instance.
		RobotNurseGuideActivity.REQUEST_CODE_GUIDE = 0;
		RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD = 0;
	}

	@Test
	public void guideGreetsAsksForProfileThenChatsAndRecommends() throws Exception {
		login("13800000002");
		// A nurse message already in conversation 5/2 sets up an unfinished session, so the guide
		// is expected to show the "continue" greeting instead of INTRO.
		store.addMessage(Store.NURSE, 5, 2, 1, "上次没说完的话", null);
		RobotNurseGuideActivity guide = openGuide();
		// the earlier, unfinished session is cleared and the "continue" greeting is shown, stored and spoken
		waitFor(() -> rows(guide).size() == 1);
		assertTrue(rows(guide).get(0).contains("您上次中途离开了"));
		// Storing happens in the background, so the test waits for the count rather than asserting
		// at once.
		waitFor(() -> nurseTexts().size() == 1);
		assertTrue(nurseTexts().get(0).startsWith("您上次中途离开了"));
		// Speech is read back from the SpeechSynthesizer log, where each entry starts with the
		// voice name, here xiaoqi.
		assertTrue(spoken().get(0).startsWith("xiaoqi: 您上次中途离开了"));
		assertEquals("准备好了，开始！", text(guide, R.id.confirm));
		// Until the profile is saved, the input area and the header menu stay hidden and only the
		// confirm button moves the guide on.
		assertEquals(View.GONE, guide.findViewById(R.id.inputArea).getVisibility());
		assertEquals(View.GONE, guide.findViewById(R.id.headerOperate).getVisibility());

		guide.findViewById(R.id.confirm).performClick();
		assertTrue(last(guide).contains("补充您一些个人信息"));
		waitFor(() -> nurseTexts().size() == 2);
		assertEquals("确定", text(guide, R.id.confirm));
		// The first confirm press only advances the script; the profile screen opens on the second
		// press.
		assertNull(shadowOf(guide).getNextStartedActivity());
		guide.findViewById(R.id.confirm).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(guide).getNextStartedActivityForResult();
		assertEquals(PersonInfoSettingActivity.class.getName(), asked.intent.getComponent().getClassName());
		// 11111 is the request code the guide uses for the profile screen; the result is later
		// routed back with this same intent.
		assertEquals(11111, asked.requestCode);

		// the profile screen, filled as its pickers fill it, saves to the server
		PersonInfoSettingActivity person = launch(asked.intent);
		((EditText) person.findViewById(R.id.nicknameEditText)).setText("小李");
		// pickDate accepts whatever date the picker already shows.
		pickDate(person, R.id.birthdayTableRow);
		pickDate(person, R.id.illDateTableRow);
		person.setHospital(1, "市第一人民医院");
		person.setDoctor(1, "王建国");
		person.setDisease(1, "类风湿关节炎");
		person.findViewById(R.id.headerOperate).performClick();
		waitFor(person::isFinishing);
		// The user's state on the server turns to 1 once the profile is saved.
		assertEquals(1, store.user(1002).getIntValue("state"));
		assertEquals(Activity.RESULT_OK, shadowOf(person).getResultCode());
		// Robolectric does not deliver activity results by itself, so the profile screen's result
		// is handed to the guide here, which then switches to chat mode.
		shadowOf(guide).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(person).getResultIntent());

		// chat mode with the function list, and a recommended community as a card
		assertEquals(View.GONE, guide.findViewById(R.id.clickArea).getVisibility());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.inputArea).getVisibility());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.headerOperate).getVisibility());
		assertTrue(last(guide).contains("信息完善成功"));
		guide.findViewById(R.id.headerOperate).performClick();
		// In the header's function list, item 1 is the community recommendation.
		assertEquals("社区推荐", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
		waitFor(() -> last(guide).contains("社区推荐"));
		assertTrue(last(guide).contains("类风湿关节炎互助社区\n类风湿关节炎患者交流用药与康复经验\n详细\n添加"));
		// A stored message with messageType 101 is a community card; its detailId holds the
		// community id, 1 here.
		waitFor(() -> nurseMessages().stream().anyMatch(m -> m.getIntValue("messageType") == 101));
		JSONObject card = nurseMessages().get(nurseMessages().size() - 1);
		assertEquals(101, card.getIntValue("messageType"));
		assertEquals(1L, card.getLongValue("detailId"));

		// 详细 opens the community; joining there marks the card joined (301) and closes the screen.
		ListView list = guide.findViewById(R.id.messageListView);
		// The search walks back from the end past null adapter items to the last real row, the
		// card; for example, with a count of 6 and item 5 null, i stops at 4.
		int i = list.getAdapter().getCount() - 1;
		while (list.getAdapter().getItem(i) == null) i--;
		list.getAdapter().getView(i, null, list).findViewById(R.id.tv_chatDetail).performClick();
		CommunityInfoActivity info = follow(guide);
		waitFor(() -> info.findViewById(R.id.addCommunityBtn).getVisibility() == View.VISIBLE);
		info.findViewById(R.id.addCommunityBtn).performClick();
		waitFor(info::isFinishing);
		// The static flag is read directly because the info screen's result is never fed back to
		// the guide in this test.
		assertEquals(301, RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD);
		assertTrue(store.membersOf(1).contains(1002));
	}

	@Test
	public void firstVisitGetsTheFullIntroduction() throws Exception {
		login("13800000002");
		RobotNurseGuideActivity guide = openGuide();
		waitFor(() -> rows(guide).size() == 1);
		assertTrue(rows(guide).get(0).contains(INTRO));
		waitFor(() -> nurseTexts().size() == 1);
		assertTrue(nurseTexts().get(0).startsWith(INTRO));
	}

	@Test
	public void guideStartsWhenTheLastSessionCannotBeCleared() throws Exception {
		login("13800000002");
		// With the server stopped, clearing the last session fails; the guide must still show
		// INTRO and close its loading dialog.
		server.stop();
		RobotNurseGuideActivity guide = openGuide();
		waitFor(() -> rows(guide).size() == 1);
		assertTrue(rows(guide).get(0).contains(INTRO));
		assertEquals("准备好了，开始！", text(guide, R.id.confirm));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private RobotNurseGuideActivity openGuide() {
		// The store keeps this nurse's conversation as messagesOf(5, 2).
		return launch(new Intent(RuntimeEnvironment.getApplication(), RobotNurseGuideActivity.class).putExtra("robotNurseId", 2));
	}

	private void pickDate(Activity a, int row) {
		a.findViewById(row).performClick();
		// This confirms the dialog with its preset date, then idles the main looper so the row's
		// update lands before the next step.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<JSONObject> nurseMessages() {
		// The filter keeps only messages sent by the nurse, so the user's own messages in the same
		// conversation are left out.
		return store.messagesOf(5, 2).stream().filter(m -> m.getIntValue("fromUserId") == Store.NURSE).collect(Collectors.toList());
	}

	private List<String> nurseTexts() {
		return nurseMessages().stream().map(m -> m.getString("messageContent")).collect(Collectors.toList());
	}

	static List<String> spoken() {
		return ShadowLog.getLogsForTag("SpeechSynthesizer").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of each chat row as the list's adapter draws it. */
	static List<String> rows(Activity a) {
		// Each row's view comes from the adapter rather than from the list's children, so rows
		// scrolled out of view still count. Null items are skipped, so indexes into the result can
		// differ from adapter positions.
		ListView list = a.findViewById(R.id.messageListView);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) != null) rows.add(texts(adapter.getView(i, null, list)));
		}
		return rows;
	}

	static String last(Activity a) {
		List<String> rows = rows(a);
		// An empty list gives "" so that contains checks on it fail instead of throwing.
		return rows.isEmpty() ? "" : rows.get(rows.size() - 1);
	}
}
