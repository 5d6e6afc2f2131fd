/*
 * Tests MedicalProcessActivity, whose RefreshListView loads older records on a pull, and
 * MedicalProcessDetailActivity. The row helper joins four fields of an adapter item so a whole row
 * compares as one string. The pull helper fakes a finger drag measured in dp, so the same pull
 * distance holds on any screen density. A pull adds a header view while it loads and removes it
 * when the load ends, so the header count shows whether a load started and whether it finished.
 */
package com.torvotro.medicineAssistant;

import static com.torvotro.medicineAssistant.MedicineBoxTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.activity.community.MedicalProcessActivity;
import com.torvotro.medicineAssistant.activity.community.MedicalProcessDetailActivity;
import com.torvotro.medicineAssistant.util.RefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import server.StubServer;

/** The medical process records, older ones on pull, and a record's detail. */
public class MedicalProcessTest extends JobTestSupport {

	private static String row(ListView l, int position) {
		Map<?, ?> m = (Map<?, ?>) l.getItemAtPosition(position);
		// The fields are joined by "|" in order: send time, title, perform date and content.
		return m.get("sendTime") + "|" + m.get("mprTitle") + "|" + m.get("mprPerformDate") + "|" + m.get("mprContent");
	}

	/** A finger goes down at the top of the list and moves {@code dp} lower before it comes up. */
	private static void pull(RefreshListView l, float dp) {
		// dp times density gives pixels; at density 1.5, a 70 dp pull moves from y 20 to y 125.
		float from = 20, to = from + dp * l.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		// Three events at a fixed x, 100 ms apart: down, a single move, then up.
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, to, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, to, 0));
	}

	private MedicalProcessDetailActivity detail(int recordId) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), MedicalProcessDetailActivity.class);
		return launch(in.putExtra("medicalProcessRecordId", recordId));
	}

	@Test
	public void recordsListWithOlderOnesOnPull() throws Exception {
		login("13800000001");
		// Ten records, ids 4 to 13. Each is created on the day of the month equal to its id and
		// performed the next day, and its process is id % 6.
		for (int id = 4; id <= 13; id++) {
			store.medicalProcessRecords.add(new JSONObject().fluentPut("medicalProcessRecordId", id).fluentPut("patientId", 1001).fluentPut("creatorId", 1)
					.fluentPut("process", id % 6).fluentPut("createDate", String.format("2015-06-%02dT08:00:00", id)).fluentPut("performDate", String.format("2015-06-%02dT09:30:00", id + 1)));
		}
		MedicalProcessActivity a = launch(MedicalProcessActivity.class);
		RefreshListView l = a.findViewById(R.id.mprListView);
		waitFor(() -> l.getAdapter() != null);
		idle();
		// The first load shows these ten, oldest first; the three records already in the store
		// arrive only after a pull.
		assertEquals(10, l.getCount());
		// Id 4 has process 4 % 6 = 4 and id 13 has 13 % 6 = 1; the titles show how each process is
		// rendered.
		assertEquals("2015-06-04 08:00:00|出院|2015-06-05 09:30:00|您已可以在2015-06-05 09:30:00出院", row(l, 0));
		assertEquals("2015-06-13 08:00:00|预约|2015-06-14 09:30:00|您已被安排在2015-06-14 09:30:00预约入院", row(l, 9));
		assertEquals(9, l.getLastVisiblePosition());
		// This is record 12: process 12 % 6 = 0, performed on day 13.
		assertTrue(texts(l).contains("取消\n2015-06-13 09:30:00\n您之前的诊疗流程已被取消"));
		// While the list is scrolled to its end, a pull starts no load.
		pull(l, 70);
		assertEquals(0, l.getHeaderViewsCount());
		l.setSelection(0);
		idle();
		// A 50 dp pull adds no header, while the 70 dp pull after it does, so the refresh
		// threshold lies between them.
		pull(l, 50);
		assertEquals(0, l.getHeaderViewsCount());
		pull(l, 70);
		assertEquals(1, l.getHeaderViewsCount());
		// The three older records are put in front of the ten, giving 13.
		waitFor(() -> l.getCount() == 13);
		assertEquals(0, l.getHeaderViewsCount());
		assertEquals("2015-05-02 10:00:00|预约|2015-05-10 09:00:00|您已被安排在2015-05-10 09:00:00预约入院", row(l, 0));
		assertEquals("2015-05-10 09:30:00|住院|2015-05-10 10:00:00|您已被安排在2015-05-10 10:00:00住院", row(l, 1));
		assertEquals("2015-05-18 09:00:00|手术|2015-05-20 08:30:00|您已被安排在2015-05-20 08:30:00进行手术", row(l, 2));
		assertTrue(row(l, 3).startsWith("2015-06-04 08:00:00|出院"));
		idle();
		// The first row is now record 1, and its id goes to the detail screen.
		l.performItemClick(l.getChildAt(0), 0, 0);
		assertEquals(1, follow(a).getIntent().getIntExtra("medicalProcessRecordId", 0));
	}

	@Test
	public void aFailedOrRefusedLoadOrPullLeavesNoSpinner() throws Exception {
		login("13800000001");
		// The first load fails, and the loading dialog must still close.
		server.stop();
		MedicalProcessActivity a = launch(MedicalProcessActivity.class);
		waitForLatestDialogToClose();
		// With the server back, a pull loads the records as the first load would.
		server = StubServer.start();
		store = server.store();
		RefreshListView l = a.findViewById(R.id.mprListView);
		pull(l, 70);
		// With no records loaded yet, the pull brings the same three records a first load would.
		waitFor(() -> l.getCount() == 3);
		assertEquals(0, l.getHeaderViewsCount());
		store.medicalProcessRecords.add(null); // the server answers with an error result
		l.setSelection(0);
		idle();
		pull(l, 70);
		// The header appears for the refused answer and goes away once it arrives.
		assertEquals(1, l.getHeaderViewsCount());
		waitFor(() -> l.getHeaderViewsCount() == 0);
		server.stop();
		// A failed connection also removes the header, and the three rows stay.
		pull(l, 70);
		assertEquals(1, l.getHeaderViewsCount());
		waitFor(() -> l.getHeaderViewsCount() == 0);
		assertEquals(3, l.getCount());
	}

	@Test
	public void recordDetailWithHealthKnowledgeOrNoDataTip() throws Exception {
		login("13800000001");
		MedicalProcessDetailActivity d = detail(1);
		ListView knowledge = d.findViewById(R.id.healthKnowledgeListView);
		waitFor(() -> knowledge.getAdapter() != null);
		idle();
		// endsWith, because the decor view also holds the screen's header texts ahead of these.
		assertTrue(texts(d.getWindow().getDecorView()).endsWith("流程\n预约入院\n时间\n2015-05-10 09:00:00\n疾病\n类风湿关节炎\n科室\n风湿免疫科\n医院\n市第一人民医院\n健康知识\n"
				+ "类风湿关节炎的日常护理\n注意关节保暖，避免受凉受潮；适度活动，保持关节功能。\n入院前准备\n请携带身份证、医保卡及既往检查资料，入院前一天清淡饮食。\n"));
		// Record 4, with process 5 and creator 3; its detail has no health knowledge, so the
		// no-data tip is shown.
		store.medicalProcessRecords.add(new JSONObject().fluentPut("medicalProcessRecordId", 4).fluentPut("patientId", 1001).fluentPut("creatorId", 3)
				.fluentPut("process", 5).fluentPut("createDate", "2015-06-01T08:00:00").fluentPut("performDate", "2015-06-20T09:00:00"));
		MedicalProcessDetailActivity none = detail(4);
		waitFor(() -> none.findViewById(R.id.healthKnowledgeNoData).getVisibility() == View.VISIBLE);
		assertEquals("复诊", ((TextView) none.findViewById(R.id.process)).getText().toString());
		assertEquals("市中心医院", ((TextView) none.findViewById(R.id.hospital)).getText().toString());
	}
}
