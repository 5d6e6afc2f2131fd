/*
 * Covers the community screens: the full list with its sort menu, and keyword search with saved
 * history. It also covers the error paths that must close the loading dialog, a community's
 * profile with its join button and two tappable charts, and a member's profile that leads to a new
 * private chat. Expected texts are whole screens flattened by texts, so any added or reordered
 * label changes them. Ages and illness lengths are computed from today's date, so the expectations
 * hold in any year.
 */
package com.torvotro.medicineAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.activity.community.AddCommunityActivity;
import com.torvotro.medicineAssistant.activity.community.AppointedChartActivity;
import com.torvotro.medicineAssistant.activity.community.ChatActivity;
import com.torvotro.medicineAssistant.activity.community.CommunityInfoActivity;
import com.torvotro.medicineAssistant.activity.community.MemberInfoActivity;
import com.torvotro.medicineAssistant.activity.community.RobotNurseGuideActivity;
import com.torvotro.medicineAssistant.activity.community.SearchCommunityActivity;
import com.torvotro.medicineAssistant.entity.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class CommunityTest extends JobTestSupport {
	/**
	 * The current year, used for the ages computed from stored birth years, such as 1975 below.
	 */
	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

	@Test
	public void browseAllCommunitiesSortAndOpenOne() throws Exception {
		login("13800000001");
		AddCommunityActivity a = launch(AddCommunityActivity.class);
		AdapterView<?> list = a.findViewById(R.id.communityListView);
		waitFor(() -> list.getAdapter() != null);
		// Three communities in store order, each shown as its name and then its description.
		assertEquals("类风湿关节炎互助社区\n类风湿关节炎患者交流用药与康复经验\n骨关节炎康复社区\n骨关节炎患者的康复训练与疼痛管理\n癌痛关爱社区\n癌性疼痛患者与家属的互助交流\n", texts(list));

		TextView sort = a.findViewById(R.id.communitySortord);
		AdapterView<?> sorts = a.findViewById(R.id.sortordListView);
		sort.performClick();
		assertEquals(View.VISIBLE, sorts.getVisibility());
		// The sort list is filled after a main-looper pass, so the looper is idled before reading
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("默认排序\n", texts(sorts));
		sort.performClick();
		assertEquals(View.GONE, sorts.getVisibility());
		sort.performClick();
		// Picking an option hides the list and copies the option into the label.
		shadowOf(sorts).performItemClick(0);
		assertEquals(View.GONE, sorts.getVisibility());
		assertEquals("默认排序", sort.getText().toString());

		// A community the user is in opens with the join button locked.
		shadowOf(list).performItemClick(0);
		CommunityInfoActivity info = follow(a);
		Button join = info.findViewById(R.id.addCommunityBtn);
		// The join button stays hidden until the server tells whether the user is a member.
		waitFor(() -> join.getVisibility() == View.VISIBLE);
		assertEquals("类风湿关节炎互助社区", ((TextView) info.findViewById(R.id.headerTitle)).getText().toString());
		assertEquals("√已添加", join.getText().toString());
		assertFalse(join.isEnabled());

		a.findViewById(R.id.headerOperate).performClick();
		assertEquals(SearchCommunityActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchCommunitiesWithHistory() throws Exception {
		login("13800000001");
		SearchCommunityActivity s = launch(SearchCommunityActivity.class);
		TextView box = s.findViewById(R.id.autoCompleteTextView);
		AdapterView<?> results = s.findViewById(R.id.communitySearchResult);
		View tip = s.findViewById(R.id.noSearchResultTip), clear = s.findViewById(R.id.headerOperate);
		// An empty history shows one placeholder row and hides the clear action.
		assertEquals("暂无历史搜索记录\n", texts(s.findViewById(R.id.historyList)));
		assertEquals(View.GONE, clear.getVisibility());

		box.setText("骨关节");
		s.findViewById(R.id.searchBtn).performClick();
		waitFor(() -> results.getVisibility() == View.VISIBLE);
		assertEquals("骨关节炎康复社区\n骨关节炎患者的康复训练与疼痛管理\n", texts(results));
		shadowOf(results).performItemClick(0);
		// Community 2 is 骨关节炎康复社区, the only match for 骨关节.
		assertEquals(2, shadowOf(s).getNextStartedActivity().getIntExtra("communityId", 0));

		box.setText("糖尿病");
		s.findViewById(R.id.searchBtn).performClick();
		waitFor(() -> tip.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, results.getVisibility());
		// A keyword that ends an earlier one is an entry of its own; a repeated or empty one is not saved.
		for (String k : new String[] {"关节", "糖尿病", ""}) {
			box.setText(k);
			s.findViewById(R.id.searchBtn).performClick();
		}
		waitFor(() -> results.getVisibility() == View.VISIBLE);
		// New keywords go to the front and each ends with a comma; the repeated 糖尿病 keeps its
		// place behind 关节.
		assertEquals("关节,糖尿病,骨关节,", s.getSharedPreferences("searchKeyWords", Context.MODE_PRIVATE).getString("history", null));

		// Opened again, the screen lists the history; a row searches that keyword again.
		SearchCommunityActivity again = launch(SearchCommunityActivity.class);
		AdapterView<?> history = again.findViewById(R.id.historyList);
		// The saved string becomes three rows in the same order.
		assertEquals("关节\n糖尿病\n骨关节\n", texts(history));
		// Row 2 is 骨关节; clicking it fills the box and searches again.
		shadowOf(history).performItemClick(2);
		AdapterView<?> results2 = again.findViewById(R.id.communitySearchResult);
		waitFor(() -> results2.getVisibility() == View.VISIBLE);
		assertEquals("骨关节", ((TextView) again.findViewById(R.id.autoCompleteTextView)).getText().toString());
		assertEquals("骨关节炎康复社区\n骨关节炎患者的康复训练与疼痛管理\n", texts(results2));

		// "清除历史" empties it; the placeholder row then searches nothing.
		SearchCommunityActivity third = launch(SearchCommunityActivity.class);
		View clear3 = third.findViewById(R.id.headerOperate), layout = third.findViewById(R.id.historyLayout);
		AdapterView<?> history3 = third.findViewById(R.id.historyList);
		assertEquals(View.VISIBLE, clear3.getVisibility());
		clear3.performClick();
		assertEquals("", third.getSharedPreferences("searchKeyWords", Context.MODE_PRIVATE).getString("history", ""));
		assertEquals(View.GONE, clear3.getVisibility());
		// The history list redraws after a looper pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("暂无历史搜索记录\n", texts(history3));
		shadowOf(history3).performItemClick(0);
		assertEquals(View.VISIBLE, layout.getVisibility());
		assertEquals("", ((TextView) third.findViewById(R.id.autoCompleteTextView)).getText().toString());
	}

	@Test
	public void refusedOrFailedCommunityListsCloseTheLoadingDialog() throws Exception {
		login("13800000001");
		store.communities.add(null); // the server answers with an error result
		launch(AddCommunityActivity.class);
		// Each failure must both close the loading dialog and show 系统异常.
		waitForLatestDialogToClose();
		assertEquals("系统异常", ShadowToast.getTextOfLatestToast());

		SearchCommunityActivity s = launch(SearchCommunityActivity.class);
		// Reset so the next assertion sees the search's toast, not the one left by the list
		// screen.
		ShadowToast.reset();
		((TextView) s.findViewById(R.id.autoCompleteTextView)).setText("骨关节");
		s.findViewById(R.id.searchBtn).performClick();
		waitForLatestDialogToClose();
		assertEquals("系统异常", ShadowToast.getTextOfLatestToast());

		// With the server stopped the request fails outright, and the loading dialog must still
		// close.
		server.stop();
		launch(AddCommunityActivity.class);
		waitForLatestDialogToClose();
	}

	@Test
	public void communityInfoChartsAndJoin() throws Exception {
		// Adding member 1004 gives community 2 the three members that 共 3 人 shows.
		store.community(2).getJSONArray("members").add(1004);
		User me = login("13800000001");
		CommunityInfoActivity a = launch(new Intent(app(), CommunityInfoActivity.class).putExtra("communityId", 2));
		Button join = a.findViewById(R.id.addCommunityBtn);
		waitFor(() -> join.getVisibility() == View.VISIBLE);
		// The age is the current year minus the doctor's birth year, 1975.
		assertEquals("返回\n骨关节炎康复社区\n共 3 人\n加入社区\n创建医生\n姓名\n李芳\n年龄\n" + (YEAR - 1975) + "岁\n"
				+ "医院\n市第一人民医院\n科室\n骨科\n职务\n副主任\n职称\n副主任医师\n来源\n擅长\n骨关节炎、关节置换术后康复\n荣誉\n市青年岗位能手\n疾病分布\n用药分布\n", texts(a.findViewById(android.R.id.content)));

		// Opened without the guide nurse, joining leaves the guide's card (left earlier, 302) alone and stays open.
		RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD = 302;
		join.performClick();
		waitFor(() -> "√已添加".equals(join.getText().toString()));
		assertFalse(join.isEnabled());
		assertTrue(store.membersOf(2).contains(me.getUserId()));
		assertFalse(a.isFinishing());
		// The guide's static request code is reset afterwards, so later tests start from 0.
		assertEquals(302, RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD);
		RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD = 0;

		// The pie: slices clockwise from 3 o'clock in the screen's order, sized by the members' shares.
		View pie = chart(a, R.id.diseaseChart);
		// The test rebuilds the same HashSet of the members' diseases to learn which slice comes
		// first.
		List<String> diseases = new ArrayList<>(new HashSet<>(List.of("骨关节炎", "骨关节炎", "类风湿关节炎")));
		// Two of the three members have 骨关节炎 and one has 类风湿关节炎, so the first slice is 2/3 or 1/3
		// of the circle.
		double first = diseases.get(0).equals("骨关节炎") ? 2 / 3.0 : 1 / 3.0;
		// A tap near the corner misses the pie and only shows the hint toast.
		tap(pie, 10, 10);
		assertEquals("可点击饼状图显示具体信息", ShadowToast.getTextOfLatestToast());
		// Aims at 30% of the smaller side from the centre, in the middle of the second slice. With
		// a first share of 2/3 the angle is 2π × 5/6, which is 300 degrees clockwise from 3
		// o'clock, since screen y grows downward.
		double r = Math.min(pie.getWidth(), pie.getHeight()) * 0.3, angle = Math.PI * 2 * (first + (1 - first) / 2);
		tap(pie, pie.getWidth() / 2f + (float) (r * Math.cos(angle)), pie.getHeight() / 2f + (float) (r * Math.sin(angle)));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(diseases.get(1), next.getStringExtra("diseaseName"));
		assertEquals(2, next.getIntExtra("communityId", 0));
		AppointedChartActivity byDisease = launch(new Intent(app(), AppointedChartActivity.class).putExtra("communityId", 2).putExtra("diseaseName", "骨关节炎"));
		AdapterView<?> grid = byDisease.findViewById(R.id.appointedChartGridView);
		waitFor(() -> grid.getAdapter() != null);
		// Two members have 骨关节炎, and the grid lists their names.
		assertEquals("返回\n骨关节炎患者\n共 2 人\n丽丽\n老周\n", texts(byDisease.findViewById(android.R.id.content)));
		shadowOf(grid).performItemClick(1);
		assertEquals(1006, shadowOf(byDisease).getNextStartedActivity().getIntExtra("memberId", 0));

		// The bars: one per medicine side by side around the middle, 80 px wide, height by the number of takers.
		View bars = chart(a, R.id.medicineChart);
		tap(bars, 5, 5);
		assertEquals("可点击柱状图显示具体信息", ShadowToast.getTextOfLatestToast());
		// Same HashSet approach for the medicines; s is the bar index of 塞来昔布胶囊.
		List<String> medicines = new ArrayList<>(new HashSet<>(List.of("硫酸氨基葡萄糖胶囊", "洛索洛芬钠颗粒", "塞来昔布胶囊", "双氯芬酸钠缓释片")));
		int s = medicines.indexOf("塞来昔布胶囊");
		// The plot area starts 30 px from the left and its baseline sits 20 px above the bottom
		// edge.
		float left = 30, right = bars.getWidth(), bottom = bars.getHeight() - 20;
		// The four 80 px bars are centred on the middle, so bar s has its centre at (s − 1.5) × 80
		// from it. With s = 0 that is 120 px left of the middle. A tap 5 px above the baseline
		// lands inside the bar.
		tap(bars, left + (right - left) / 2 + (s - 1.5f) * 80, bottom - 5);
		next = shadowOf(a).getNextStartedActivity();
		assertEquals("塞来昔布胶囊", next.getStringExtra("medicineName"));
		AppointedChartActivity byMedicine = launch(next);
		waitFor(() -> ((AdapterView<?>) byMedicine.findViewById(R.id.appointedChartGridView)).getAdapter() != null);
		assertEquals("返回\n塞来昔布胶囊服用者\n共 2 人\n阿伟\n小明\n", texts(byMedicine.findViewById(android.R.id.content)));
		// Above a bar is off the chart.
		tap(bars, left + (right - left) / 2 + (s - 1.5f) * 80, 35);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void memberInfoAndPrivateChat() throws Exception {
		login("13800000001");
		MemberInfoActivity a = launch(new Intent(app(), MemberInfoActivity.class).putExtra("memberId", 1004));
		waitFor(() -> a.findViewById(R.id.memberInfo).getVisibility() == View.VISIBLE);
		// Illness length in whole years, counted by Period from the stored onset date, so the
		// expected text stays right as time passes.
		assertEquals("返回\n阿伟\n交谈\n性别\n男\n年龄\n" + (YEAR - 1970) + "岁\n籍贯\n安徽合肥\n患病时长\n" + Period.between(LocalDate.of(2014, 9, 10), LocalDate.now()).getYears() + "年\n是否手术\n是\n术后情况\n恢复良好\n用药\n塞来昔布胶囊，双氯芬酸钠缓释片\n",
				texts(a.findViewById(android.R.id.content)));

		// Ill since the last day of last year: under a year shows as months or days.
		store.user(1005).put("illDate", (YEAR - 1) + "-12-31T00:00:00");
		Period ill = Period.between(LocalDate.of(YEAR - 1, 12, 31), LocalDate.now());
		// "交谈" with a member the user never talked to: the server makes the dialogue, and a message goes into it.
		MemberInfoActivity b = launch(new Intent(app(), MemberInfoActivity.class).putExtra("memberId", 1005));
		waitFor(() -> b.findViewById(R.id.memberInfo).getVisibility() == View.VISIBLE);
		// Mirrors the screen's rule: 12 or more months shows 1年, fewer shows whole months, and
		// under a month shows days; for example, two and a half months shows 2个月.
		assertEquals(ill.toTotalMonths() >= 12 ? "1年" : ill.toTotalMonths() > 0 ? ill.toTotalMonths() + "个月" : ill.getDays() + "天",
				((TextView) b.findViewById(R.id.illness)).getText().toString());
		b.findViewById(R.id.headerOperate).performClick();
		ChatActivity chat = follow(b);
		TextView title = chat.findViewById(R.id.headerTitle);
		// Waits for the member's name in the title before typing into the chat.
		waitFor(() -> "丽丽".equals(title.getText().toString()));
		assertEquals("个人资料", ((TextView) chat.findViewById(R.id.headerOperate)).getText().toString());
		TextView input = chat.findViewById(R.id.inputAreaBox);
		input.setText("你好");
		chat.findViewById(R.id.inputAreaSend).performClick();
		waitFor(() -> "你好".equals(lastMessage().getString("messageContent")));
		JSONObject sent = lastMessage();
		assertEquals(2, sent.getIntValue("belong"));
		synchronized (store) {
			// The message's itemId must belong to a dialogue founded by user 1001 with recipient
			// 1005.
			assertTrue(store.dialogues.stream().anyMatch(d -> d.getIntValue("dialogueId") == sent.getIntValue("itemId") && d.getIntValue("founderId") == 1001 && d.getIntValue("recipientId") == 1005));
		}
	}

	private JSONObject lastMessage() {
		// Locked because the server adds messages while the test runs.
		synchronized (store) {
			return store.messages.get(store.messages.size() - 1);
		}
	}

	/** The chart view inside the container (Robolectric lays it out at the container's size). */
	private static View chart(CommunityInfoActivity a, int container) {
		return ((ViewGroup) a.findViewById(container)).getChildAt(0);
	}

	/**
	 * Sends a down and an up at the same point 50 ms apart, then idles so posted work, such as a
	 * started activity or a toast, runs before the caller checks.
	 */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
