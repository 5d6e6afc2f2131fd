/*
 * Drives the pain evaluation screen against the StubServer and checks which screen each score
 * leads to. The score helper launches EvaluateActivity, taps one score button, waits until the
 * screen finishes, and checks the newest pain record in the store. It then opens whatever screen
 * the evaluation started. The shares helper waits for the pie chart on that screen to get its data
 * and turns each slice into "label value" text, so a whole chart compares as one list. The
 * expected shares depend on the pain records the store already holds for user 1001.
 */
package com.torvotro.medicineAssistant;

import static com.torvotro.medicineAssistant.MedicineBoxTest.idle;
import static com.torvotro.medicineAssistant.MedicineBoxTest.tap;
import static com.torvotro.medicineAssistant.MedicineBoxTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.torvotro.medicineAssistant.activity.medicine.MedicineRemindActivity;
import com.torvotro.medicineAssistant.activity.medicine.UserSettingMedicineActivity;
import com.torvotro.medicineAssistant.activity.user.EvaluateActivity;
import com.torvotro.medicineAssistant.activity.user.EvaluateResultActivity;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/** Pain evaluation, its statistics chart and the medicine reminders. */
public class EvaluateTest extends JobTestSupport {

	/**
	 * Returns null until the chart has data, which lets callers tell a loaded chart from one that
	 * was never filled.
	 */
	private static PieData chart(Activity a) {
		return ((PieChart) a.findViewById(R.id.totalChart)).getData();
	}

	/** The chart's labels with their values, e.g. "重度 0.33". */
	private static List<String> shares(Activity a) {
		// The data comes from a server answer on another thread, so the main looper is pumped
		// until it is set; idle then lets the view settle before its visibility is read.
		waitFor(() -> chart(a) != null);
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.totalChart).getVisibility());
		PieData d = chart(a);
		// Each Y entry carries the index of its X label, and the value is printed with two
		// decimals, so a share of 1/3 becomes " 0.33" after the label.
		return d.getDataSet().getYVals().stream().map(e -> d.getXVals().get(e.getXIndex()) + String.format(" %.2f", e.getVal())).collect(Collectors.toList());
	}

	/** Taps a score and returns the screen the answer opens; the score is stored. */
	private <T extends Activity> T score(int userId, int button, int degree) {
		EvaluateActivity e = launch(EvaluateActivity.class);
		tap(e, button);
		// Finishing means the answer has arrived and the next screen has been requested; reading
		// the store before that could miss the new record.
		waitFor(e::isFinishing);
		List<JSONObject> records = store.painRecordsOf(userId);
		assertEquals(degree, records.get(records.size() - 1).getIntValue("painDegree"));
		// The caller's declared type picks T, so a different next screen fails with a
		// ClassCastException at the assignment.
		return follow(e);
	}

	/** A mild score opens the statistics; a medicine added from there is saved without the box screen. */
	@Test
	public void mildScoreOpensStatisticsOfSameDisease() throws Exception {
		login("13800000001");
		EvaluateResultActivity r = score(1001, R.id.evaluate2, 2);
		// The figures fit one earlier severe and one earlier mild record: adding a mild score
		// gives 1/3 = 0.33 severe and 2/3 = 0.67 mild, while the severe test below gives the
		// reverse.
		assertEquals(List.of("重度 0.33", "中度 0.00", "轻度 0.67"), shares(r));
		tap(r, R.id.headerOperate);
		UserSettingMedicineActivity add = follow(r);
		type(add, R.id.medicineNameET, "阿司匹林肠溶片");
		type(add, R.id.medicineTimeET, "24");
		type(add, R.id.medicineDosageET, "1");
		tap(add, R.id.headerOperate);
		waitFor(add::isFinishing);
		// Index 3 is the fourth box: the user already has three, and the new one comes after them.
		assertEquals("阿司匹林肠溶片", store.boxesOf(1001).get(3).getString("medicineName"));
	}

	/**
	 * A severe score, for a user with medicines due, opens the reminders instead of the
	 * statistics, and the same chart is shown there.
	 */
	@Test
	public void severeScoreWithRemindersOpensRemindersAndChart() throws Exception {
		login("13800000001");
		MedicineRemindActivity m = score(1001, R.id.evaluate7, 7);
		assertEquals(List.of("重度 0.67", "中度 0.00", "轻度 0.33"), shares(m));
		assertEquals(View.VISIBLE, m.findViewById(R.id.takeMedicineTips).getVisibility());
		ListView l = m.findViewById(R.id.medicineListView);
		// Each reminder row contributes three visible lines: the name, the schedule and the dose.
		assertEquals("布洛芬缓释胶囊\n每12小时服用一次\n每次1粒\n塞来昔布胶囊\n每天服用2次\n每次1粒\n", texts(l));
	}

	/** Without medicines to be reminded of, a severe score opens the statistics, and the reminders show their tips. */
	@Test
	public void withoutRemindersSevereScoreOpensStatisticsAndRemindersShowTips() throws Exception {
		login("13800000002");
		EvaluateActivity e = launch(EvaluateActivity.class);
		tap(e, R.id.evaluate9);
		waitFor(e::isFinishing);
		// Only the requested screen is checked here; it is not launched.
		assertEquals(EvaluateResultActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		assertEquals(9, store.painRecordsOf(1002).get(0).getIntValue("painDegree"));
		// Launched directly, not by follow, to check the reminders' empty state for a user with
		// nothing due.
		MedicineRemindActivity m = launch(MedicineRemindActivity.class);
		waitFor(() -> m.findViewById(R.id.noMedicineLayout).getVisibility() == View.VISIBLE);
		assertEquals("暂时没有需要服用的药品\n", texts(m.findViewById(R.id.noMedicineLayout)));
		assertEquals(View.GONE, m.findViewById(R.id.medicineListView).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.totalChart).getVisibility());
		// With nothing to remind, the chart is hidden and never gets data.
		assertTrue(chart(m) == null);
	}
}
