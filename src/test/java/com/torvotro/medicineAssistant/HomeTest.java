/*
 * Tests the home list of conversations: a community chat, patient and doctor chats, and a nurse
 * row. openHome signs in, launches HomeActivity and waits until the list shows the expected number
 * of row views. The other helpers find a row by the "name" value of its adapter item rather than
 * by its position, so only the assertions that check order depend on it. tap clicks a row and
 * returns the intent the screen started. drag sends a horizontal touch gesture across a row. home
 * and list are replaced on every openHome call, so the helpers always act on the screen opened
 * last.
 */
package com.torvotro.medicineAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvotro.medicineAssistant.activity.community.BadgeView;
import com.torvotro.medicineAssistant.activity.community.ChatActivity;
import com.torvotro.medicineAssistant.activity.community.HomeActivity;
import com.torvotro.medicineAssistant.activity.community.RobotNurseGuideActivity;
import com.torvotro.medicineAssistant.activity.community.RobotNurseNormalActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class HomeTest extends JobTestSupport {
	/**
	 * The community row's name. The first test also asserts that this row comes first.
	 */
	private static final String COMMUNITY = "类风湿关节炎互助社区";

	/**
	 * Set by openHome and replaced on each call.
	 */
	private HomeActivity home;
	private ListView list;

	private void openHome(String loginCode, int rows) throws Exception {
		login(loginCode);
		home = launch(HomeActivity.class);
		list = home.findViewById(R.id.slideCutListView);
		// Waits on child views, not on the adapter count, so the rows are laid out before row()
		// looks them up.
		waitFor(() -> list.getChildCount() == rows);
	}

	private int position(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a Map, and its "name" entry identifies the row; a name with no
			// match throws, so a misspelt name fails loudly.
			if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) return i;
		}
		throw new AssertionError("no row " + name);
	}

	private View row(String name) {
		// getChildAt counts only rows on screen, so the adapter position is shifted by the first
		// visible position; a row scrolled out of view yields null.
		return list.getChildAt(position(name) - list.getFirstVisiblePosition());
	}

	private String text(String name, int id) {
		return ((TextView) row(name).findViewById(id)).getText().toString();
	}

	/** The visible unread badge of a row, or null. */
	private static String badge(View v) {
		// Depth-first search. A hidden badge returns null, so the loop keeps looking in the later
		// children.
		if (v instanceof BadgeView) return v.getVisibility() == View.VISIBLE ? ((BadgeView) v).getText().toString() : null;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String b = badge(((ViewGroup) v).getChildAt(i));
				if (b != null) return b;
			}
		}
		return null;
	}

	private Intent tap(String name) {
		int p = position(name);
		// The position is passed as both position and id.
		list.performItemClick(row(name), p, p);
		// getNextStartedActivity removes the intent it returns, so each tap sees only what it
		// started itself, or null if it started nothing.
		return shadowOf(home).getNextStartedActivity();
	}

	private void drag(View row, float toX, long millis) {
		// Vertical middle of the row. It stays fixed, so the gesture is purely horizontal.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 1; i <= 4; i++) {
			// Four moves at equal steps of distance and time; for a target of 400 over 1000 ms,
			// the first is at x 10 + 390/4 = 107.5 after 250 ms.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 4, MotionEvent.ACTION_MOVE, 10 + (toX - 10) * i / 4, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, toX, y, 0));
		// Runs the work posted by the gesture, such as removing the row, before the caller checks
		// the list.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsConversationsWithLastMessagesAndUnreadBadges() throws Exception {
		// A message added now should become the community row's last message, with the sender's
		// name in front and a date of just now.
		store.addMessage(1003, 1, 1, 1, "早上好[微笑]，今天不疼了[得意]", null);
		openHome("13800000001", 4);

		assertEquals(COMMUNITY, ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
		TextView last = row(COMMUNITY).findViewById(R.id.messageContent);
		String shown = "秀英：早上好[微笑]，今天不疼了[得意]";
		assertEquals(shown, last.getText().toString());
		// Each bracketed emoji code is rendered as an ImageSpan over the code's own characters;
		// two codes give two spans.
		ImageSpan[] emoji = ((Spanned) last.getText()).getSpans(0, shown.length(), ImageSpan.class);
		assertEquals("each emoji code is drawn as an image", 2, emoji.length);
		for (ImageSpan span : emoji) {
			// Each span must cover exactly one whole code.
			String code = shown.substring(((Spanned) last.getText()).getSpanStart(span), ((Spanned) last.getText()).getSpanEnd(span));
			assertTrue(code, code.equals("[微笑]") || code.equals("[得意]"));
		}
		assertEquals("刚刚", text(COMMUNITY, R.id.messageDate));
		assertEquals("2", badge(row(COMMUNITY)));

		assertEquals("你好，我也在吃塞来昔布，效果怎么样？", text("阿伟", R.id.messageContent));
		// An older message shows its full date instead of a relative one.
		assertEquals("2015-05-05", text("阿伟", R.id.messageDate));
		assertEquals("1", badge(row("阿伟")));
		assertEquals("比上周好一些，早上还是有点僵。", text("王医生", R.id.messageContent));
		assertNull(badge(row("王医生")));
		assertEquals("您的诊疗流程有更新：手术", text("虚拟护士", R.id.messageContent));
		assertNull(badge(row("虚拟护士")));
		assertEquals(View.GONE, home.findViewById(R.id.noContentTip).getVisibility());
		// Index 0 of getCompoundDrawables is the left drawable, where the add icon sits.
		assertNotNull("activated users get the add icon", ((TextView) home.findViewById(R.id.headerOperate)).getCompoundDrawables()[0]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void tapOpensChatOrTheNurseScreenByActivation() throws Exception {
		openHome("13800000001", 4);
		// The community row opens ChatActivity with the community id, and the community's creator
		// as the other party.
		Intent community = tap(COMMUNITY);
		assertEquals(ChatActivity.class.getName(), community.getComponent().getClassName());
		assertEquals(1, community.getIntExtra("communityId", 0));
		assertEquals("the community's creator", 1, community.getIntExtra("otherParty", 0));

		// Patient and doctor rows pass a dialogue id, the other party and a userType that tells
		// them apart.
		Intent patient = tap("阿伟");
		assertEquals(ChatActivity.class.getName(), patient.getComponent().getClassName());
		assertEquals(2, patient.getIntExtra("dialogueId", 0));
		assertEquals(1004, patient.getIntExtra("otherParty", 0));
		assertEquals("patient", patient.getStringExtra("userType"));
		Intent doctor = tap("王医生");
		assertEquals(1, doctor.getIntExtra("dialogueId", 0));
		assertEquals(1, doctor.getIntExtra("otherParty", 0));
		assertEquals("doctor", doctor.getStringExtra("userType"));

		Intent nurse = tap("虚拟护士");
		assertEquals(RobotNurseNormalActivity.class.getName(), nurse.getComponent().getClassName());
		assertEquals(1, nurse.getIntExtra("robotNurseId", 0));

		// The second user's list has only the nurse row, and its nurse row opens the guide screen
		// instead of the normal one.
		openHome("13800000002", 1);
		assertNull("no add icon before activation", ((TextView) home.findViewById(R.id.headerOperate)).getCompoundDrawables()[0]);
		Intent guide = tap("虚拟护士");
		assertEquals(RobotNurseGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(2, guide.getIntExtra("robotNurseId", 0));

		// A row of a type the screen doesn't know opens nothing.
		shadowOf(app()).checkActivities(true);
		((Map<String, Object>) list.getItemAtPosition(0)).put("listItemType", 30);
		// Position 0 is the nurse row, since this user's list has one row; its type is changed to
		// one the screen doesn't handle.
		assertNull(tap("虚拟护士"));
	}

	@Test
	public void aRefusedOrFailedLoadClosesTheLoadingDialog() throws Exception {
		login("13800000001");
		// The first launch checks an error answer from the server. The second, after server.stop,
		// checks a failed connection, and only that one shows a toast.
		store.communities.add(null); // the server answers with an error result
		launch(HomeActivity.class);
		waitForLatestDialogToClose();
		server.stop();
		launch(HomeActivity.class);
		waitForLatestDialogToClose();
		assertEquals("系统异常", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void swipeRemovesTheRowOnScreenAndOnTheServer() throws Exception {
		openHome("13800000001", 4);
		// A drag to a fifth of the width over a full second is too short and too slow to remove a
		// row.
		drag(row("阿伟"), list.getWidth() / 5f, 1000);
		assertEquals("a short slow drag keeps the row", 4, list.getAdapter().getCount());
		assertNull(shadowOf(home).getNextStartedActivity());

		// Eighty percent of the width in 300 ms removes the row.
		drag(row("虚拟护士"), list.getWidth() * 0.8f, 300);
		// The adapter count drops at once, while the row views catch up after layout.
		assertEquals(3, list.getAdapter().getCount());
		waitFor(() -> list.getChildCount() == 3);
		assertFalse(texts(list).contains("虚拟护士"));
		assertTrue(texts(list).contains("阿伟"));
		// The removal reaches the server asynchronously, so the store's home items are polled.
		waitFor(() -> store.homeItems(1001).size() == 3);
		assertTrue(store.hiddenHomeItems.contains("1001/5/1"));
		assertNull("a swipe opens nothing", shadowOf(home).getNextStartedActivity());

		// Reopening the screen loads the list from the server again, which shows the removal was
		// saved there.
		openHome("13800000001", 3);
		assertFalse("the row stays gone after a reload", texts(list).contains("虚拟护士"));
	}
}
