/*
 * Tests the medicine box: the list in MyMedicineActivity, adding through
 * UserSettingMedicineActivity, catalogue search in MedicineSearchActivity, and editing or deleting
 * through a row's dialog. The package-private helpers idle, type, tap and pick are also imported
 * by other test classes. Each helper that can post work advances the looper afterwards, so the
 * result is in place before the next assertion. Saves are checked by reading the boxes back from
 * the store as JSON. A system property set for this class only makes spinners report selections on
 * layout.
 */
package com.torvotro.medicineAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.activity.medicine.MedicineRemindActivity;
import com.torvotro.medicineAssistant.activity.medicine.MedicineSearchActivity;
import com.torvotro.medicineAssistant.activity.medicine.MyMedicineActivity;
import com.torvotro.medicineAssistant.activity.medicine.UserSettingMedicineActivity;
import com.torvotro.medicineAssistant.activity.medicine.UserSettingMedicineModifyActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** My medicine box, adding, the catalogue, editing and deleting. */
public class MedicineBoxTest extends JobTestSupport {

	/** Spinners tell their listener on layout, as on a device, not at once on setSelection. */
	@BeforeClass
	public static void realSpinners() {
		// Set before any test of this class, so pick sees the selection listener fire during the
		// idle that follows setSelection.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void shadowSpinners() {
		// Cleared afterwards, so other test classes get the default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	static void idle() {
		// Runs the tasks due within the next 100 ms of looper time, which covers clicks, layout
		// and dialogs; server answers come on other threads and need waitFor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void tap(Activity a, int id) {
		// performClick runs the listener at once, and idle then runs what it posted.
		a.findViewById(id).performClick();
		idle();
	}

	static void pick(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
		idle();
	}

	static String error(Activity a, int id) {
		// String.valueOf turns a missing error into the text "null", so the comparison fails
		// instead of throwing.
		return String.valueOf(((TextView) a.findViewById(id)).getError());
	}

	private JSONObject box(int id) {
		// Searches every user's boxes; null when no box has the id, which the delete test relies
		// on.
		for (JSONObject b : store.boxes) if (b.getIntValue("medicineBoxId") == id) return b;
		return null;
	}

	private MyMedicineActivity openBox() {
		MyMedicineActivity a = launch(MyMedicineActivity.class);
		// The adapter is set only once the server's list arrives.
		waitFor(() -> ((ListView) a.findViewById(R.id.medicineListView)).getAdapter() != null);
		idle();
		return a;
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.medicineListView);
	}

	/** Sets the first dose in the time dialog of an add or edit screen; returns the time it then shows. */
	private static String pickFirstTime(Activity a, int hour, int minute) {
		tap(a, R.id.settingTimeBtn);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the first picker is set; in interval mode it holds the time of the first dose.
		TimePicker first = d.findViewById(R.id.timePicker1);
		first.setHour(hour);
		first.setMinute(minute);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The label shows the hour unpadded and the minute as two digits: 7 and 45 give "7:45", 9
		// and 5 give "9:05".
		return ((TextView) a.findViewById(R.id.medicineTimeTV)).getText().toString();
	}

	/** Taps a row of the box and then the item of its operation dialog. */
	private static void operate(MyMedicineActivity a, int row, int item) {
		ListView l = list(a);
		// The row number serves as both child index and position, which holds while the list
		// starts at its top.
		l.performItemClick(l.getChildAt(row), row, 0);
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 opens the edit screen and item 1 deletes the medicine.
		assertEquals(List.of("修改信息", "删除此药品"), List.of(shadowOf(d).getItems()).stream().map(String::valueOf).toList());
		shadowOf(d).clickOnItem(item);
		idle();
	}

	@Test
	public void boxShowsSchedulesAndDosesAndAddOpensAddScreen() throws Exception {
		login("13800000001");
		// The fixtures are changed before the box opens: box 1 gets a 6.5-hour interval, and box 3
		// gets twice every 3 days at 2.5 a dose.
		box(1).put("intervalTime", 6.5);
		box(3).fluentPut("repeatCycle", 3).fluentPut("dailyMedicationTimes", 2).put("everytimeMedicationDosage", 2.5);
		MyMedicineActivity a = openBox();
		// Interval rows read as every N hours and period rows as every d days, k times. Numbers
		// keep decimals only when they have them, so 6.5 stays and 12 shows no ".0".
		assertTrue(texts(list(a)).contains("布洛芬缓释胶囊\n每6.5小时服用一次\n每次1粒\n塞来昔布胶囊\n每天服用2次\n每次1粒\n甲氨蝶呤片\n每3天服用2次\n每次2.5片"));
		// Box 3's row gets the disable drawable behind its clock, while box 1's row gets the clock
		// drawable.
		assertEquals(R.drawable.disable, shadowOf(list(a).getChildAt(2).findViewById(R.id.clockTV).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.clock, shadowOf(list(a).getChildAt(0).findViewById(R.id.clockTV).getBackground()).getCreatedFromResId());
		tap(a, R.id.headerOperate);
		assertEquals(UserSettingMedicineActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addByIntervalWithOtherUnitIsAppendedToEmptyBox() throws Exception {
		login("13800000002");
		MyMedicineActivity a = openBox();
		// User 1002 starts with an empty box.
		assertEquals(View.VISIBLE, a.findViewById(R.id.noMedicineLayout).getVisibility());
		assertTrue(texts(a.findViewById(R.id.noMedicineLayout)).contains("药箱里还没有药品"));
		tap(a, R.id.headerOperate);
		UserSettingMedicineActivity add = follow(a);
		type(add, R.id.medicineNameET, "芬必得");
		type(add, R.id.medicineTimeET, "6.5");
		assertEquals("7:45", pickFirstTime(add, 7, 45));
		type(add, R.id.medicineDosageET, "0.5");
		// Position 9 of the unit spinner reveals a text field for a unit typed by hand.
		pick(add, R.id.medicineUnitSpinner, 9);
		assertEquals(View.VISIBLE, add.findViewById(R.id.medicineUnitET).getVisibility());
		type(add, R.id.medicineUnitET, "喷");
		((CompoundButton) add.findViewById(R.id.remindSwitch)).setChecked(false);
		tap(add, R.id.headerOperate);
		waitFor(add::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		JSONObject b = store.boxesOf(1002).get(0);
		assertEquals("芬必得", b.getString("medicineName"));
		// Interval mode is saved as takeMedicineCycle 1; the next test shows period mode saved as
		// 2.
		assertEquals(1, b.getIntValue("takeMedicineCycle"));
		assertEquals(6.5f, b.getFloatValue("intervalTime"), 0);
		// firstTime is saved with a date part; only the time of day is checked.
		assertTrue(b.getString("firstTime").endsWith("T07:45:00"));
		assertEquals("喷", b.getString("unit"));
		assertEquals(0, b.getIntValue("remind"));
		// A medicine typed by hand is saved with flag -1, while one picked from the catalogue gets
		// flag 1.
		assertEquals(-1, b.getIntValue("flag"));
		// The box screen, still open under the add screen, updates from an empty box to one row
		// without reloading.
		assertEquals(View.VISIBLE, list(a).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.noMedicineLayout).getVisibility());
		idle();
		assertEquals("芬必得\n每6.5小时服用一次\n每次0.5喷\n", texts(list(a)));
	}

	/** Adding from the reminders, with the box screen never opened: the times of a day must rise. */
	@Test
	public void addTimesADayFromRemindersWithRisingTimes() throws Exception {
		login("13800000001");
		// The box screen is never opened here, so saving must not depend on it.
		MedicineRemindActivity remind = launch(MedicineRemindActivity.class);
		tap(remind, R.id.headerOperate);
		UserSettingMedicineActivity add = follow(remind);
		type(add, R.id.medicineNameET, "硫酸氨基葡萄糖胶囊");
		tap(add, R.id.radioButtonPeriod);
		assertEquals(View.VISIBLE, add.findViewById(R.id.layoutPeriod).getVisibility());
		assertEquals(View.GONE, add.findViewById(R.id.layoutTime).getVisibility());
		// Spinner position n stands for n + 1: position 2 on both spinners is saved as repeatCycle
		// 3 and 3 times a day.
		pick(add, R.id.medicineCycleSpinner, 2);
		pick(add, R.id.medicineTimesSpinner, 2);
		tap(add, R.id.medicineTimeBtn);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker t1 = d.findViewById(R.id.timePicker1), t2 = d.findViewById(R.id.timePicker2), t3 = d.findViewById(R.id.timePicker3);
		// The first picker starts at 8:00, which is saved as the first time.
		assertEquals(8, t1.getHour());
		// A second time of 7:00 comes before 8:00, so it is refused and the dialog stays open.
		t2.setHour(7);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("第一次服药时间不能大于第二次服药时间", ShadowToast.getTextOfLatestToast());
		t2.setHour(12);
		t2.setMinute(30);
		// Equal second and third times are refused too, so the times must rise strictly.
		t3.setHour(12);
		t3.setMinute(30);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("第二次服药时间不能大于第三次服药时间", ShadowToast.getTextOfLatestToast());
		t3.setHour(20);
		t3.setMinute(15);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The dialog closes only once the three times rise.
		assertFalse(d.isShowing());
		type(add, R.id.medicineDosageET, "2");
		pick(add, R.id.medicineUnitSpinner, 1);
		tap(add, R.id.headerOperate);
		waitFor(add::isFinishing);
		List<JSONObject> boxes = store.boxesOf(1001);
		JSONObject b = boxes.get(boxes.size() - 1);
		assertEquals("硫酸氨基葡萄糖胶囊", b.getString("medicineName"));
		assertEquals(2, b.getIntValue("takeMedicineCycle"));
		assertEquals(3, b.getIntValue("repeatCycle"));
		assertEquals(3, b.getIntValue("dailyMedicationTimes"));
		// Daily times are saved on the epoch day, with only the hour and minute set.
		assertEquals("1970-01-01T08:00:00", b.getString("dailyMedicationTime1"));
		assertEquals("1970-01-01T12:30:00", b.getString("dailyMedicationTime2"));
		assertEquals("1970-01-01T20:15:00", b.getString("dailyMedicationTime3"));
		assertEquals("粒", b.getString("unit"));
		assertEquals(1, b.getIntValue("remind"));
	}

	@Test
	public void missingFieldsAndNameInBoxAreRefused() throws Exception {
		login("13800000001");
		UserSettingMedicineActivity add = launch(UserSettingMedicineActivity.class);
		// Checks run in field order: name, interval, dosage, then unit, and each tap shows only
		// the first failure.
		tap(add, R.id.headerOperate);
		assertEquals("请输入药品名称", error(add, R.id.medicineNameET));
		type(add, R.id.medicineNameET, "布洛芬缓释胶囊");
		type(add, R.id.medicineTimeET, "0");
		tap(add, R.id.headerOperate);
		assertEquals("请输入时间间隔", error(add, R.id.medicineTimeET));
		// A lone dot is refused like zero, since it gives no interval.
		type(add, R.id.medicineTimeET, ".");
		tap(add, R.id.headerOperate);
		assertEquals("请输入时间间隔", error(add, R.id.medicineTimeET));
		type(add, R.id.medicineTimeET, "12");
		tap(add, R.id.headerOperate);
		assertEquals("请输入每次服药剂量", error(add, R.id.medicineDosageET));
		type(add, R.id.medicineDosageET, "1");
		pick(add, R.id.medicineUnitSpinner, 9);
		tap(add, R.id.headerOperate);
		assertEquals("请输入单位", error(add, R.id.medicineUnitET));
		pick(add, R.id.medicineUnitSpinner, 1);
		tap(add, R.id.headerOperate);
		// The duplicate check is done on the server, so the test waits for the error; the screen
		// stays open and nothing is added.
		waitFor(() -> error(add, R.id.medicineNameET).equals("此药品已经存在"));
		assertFalse(add.isFinishing());
		assertEquals(3, store.boxesOf(1001).size());
	}

	@Test
	public void catalogueListAndSearchAndTapFillsAddScreen() throws Exception {
		login("13800000002");
		UserSettingMedicineActivity add = launch(UserSettingMedicineActivity.class);
		tap(add, R.id.selectBtn);
		MedicineSearchActivity s = follow(add);
		ListView l = list(s);
		// Before any search, the catalogue lists 10 medicines.
		waitFor(() -> l.getAdapter().getCount() == 10);
		// An empty query is refused with a toast before any request.
		tap(s, R.id.searchBtn);
		assertEquals("请输入药品名称", ShadowToast.getTextOfLatestToast());
		type(s, R.id.autoCompleteTextView, "维生素");
		tap(s, R.id.searchBtn);
		// No match hides the list and shows the tip.
		waitFor(() -> s.findViewById(R.id.noSearchResultTip).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, l.getVisibility());
		type(s, R.id.autoCompleteTextView, "胶囊");
		tap(s, R.id.searchBtn);
		waitFor(() -> l.getVisibility() == View.VISIBLE);
		idle();
		assertEquals("布洛芬缓释胶囊\n塞来昔布胶囊\n硫酸氨基葡萄糖胶囊\n", texts(l));
		// Tapping the second result closes the search and fills the add screen from that catalogue
		// entry: period mode, times spinner position 1 (twice a day), dosage 1 and its unit.
		l.performItemClick(l.getChildAt(1), 1, 1);
		idle();
		assertTrue(s.isFinishing());
		assertEquals("塞来昔布胶囊", ((TextView) add.findViewById(R.id.medicineNameET)).getText().toString());
		assertEquals(View.VISIBLE, add.findViewById(R.id.layoutPeriod).getVisibility());
		assertEquals(1, ((Spinner) add.findViewById(R.id.medicineTimesSpinner)).getSelectedItemPosition());
		assertEquals("1", ((TextView) add.findViewById(R.id.medicineDosageET)).getText().toString());
		assertEquals("粒", ((Spinner) add.findViewById(R.id.medicineUnitSpinner)).getSelectedItem());
		tap(add, R.id.headerOperate);
		waitFor(add::isFinishing);
		JSONObject b = store.boxesOf(1002).get(0);
		// The catalogue entry's id is saved as medicineId, with flag 1.
		assertEquals(2, b.getIntValue("medicineId"));
		assertEquals(1, b.getIntValue("flag"));
		assertEquals(2, b.getIntValue("dailyMedicationTimes"));
		// The second daily time is saved as well; it comes from the catalogue entry, since it was
		// never picked here.
		assertEquals("1970-01-01T18:00:00", b.getString("dailyMedicationTime2"));
	}

	/** Edits a medicine taken 3 times a day: it keeps its times; the row is replaced in place. */
	@Test
	public void editKeepsTimesADayAndReplacesRow() throws Exception {
		login("13800000001");
		// Box 2 is given three daily times before the box opens.
		box(2).fluentPut("dailyMedicationTimes", 3).fluentPut("dailyMedicationTime2", "1970-01-01T14:00:00").put("dailyMedicationTime3", "1970-01-01T22:00:00");
		MyMedicineActivity a = openBox();
		operate(a, 1, 0);
		UserSettingMedicineModifyActivity edit = follow(a);
		assertEquals("塞来昔布胶囊", ((TextView) edit.findViewById(R.id.medicineNameET)).getText().toString());
		tap(edit, R.id.medicineTimeBtn);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutTimePicker3).getVisibility());
		// The third picker is visible and holds the saved third time.
		assertEquals(22, ((TimePicker) d.findViewById(R.id.timePicker3)).getHour());
		// Cancelling leaves the saved times unchanged.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		type(edit, R.id.medicineDosageET, "1.5");
		tap(edit, R.id.headerOperate);
		waitFor(edit::isFinishing);
		JSONObject b = box(2);
		// Saving keeps all three times; only the dosage changed.
		assertEquals(3, b.getIntValue("dailyMedicationTimes"));
		assertEquals("1970-01-01T08:00:00", b.getString("dailyMedicationTime1"));
		assertEquals("1970-01-01T14:00:00", b.getString("dailyMedicationTime2"));
		assertEquals("1970-01-01T22:00:00", b.getString("dailyMedicationTime3"));
		assertEquals(1.5f, b.getFloatValue("everytimeMedicationDosage"), 0);
		idle();
		// The edited row stays in place between its neighbours.
		assertTrue(texts(list(a)).contains("布洛芬缓释胶囊\n每12小时服用一次\n每次1粒\n塞来昔布胶囊\n每天服用3次\n每次1.5粒\n甲氨蝶呤片"));
	}

	@Test
	public void catalogueTapFillsEditScreen() throws Exception {
		login("13800000001");
		MyMedicineActivity a = openBox();
		// Row 2 is box 3.
		operate(a, 2, 0);
		UserSettingMedicineModifyActivity edit = follow(a);
		tap(edit, R.id.selectBtn);
		MedicineSearchActivity s = follow(edit);
		type(s, R.id.autoCompleteTextView, "对乙酰");
		tap(s, R.id.searchBtn);
		waitFor(() -> list(s).getAdapter().getCount() == 1);
		idle();
		list(s).performItemClick(list(s).getChildAt(0), 0, 0);
		idle();
		// The chosen catalogue entry fills an interval of 6 hours.
		assertEquals("6", ((TextView) edit.findViewById(R.id.medicineTimeET)).getText().toString());
		type(edit, R.id.medicineTimeET, ".");
		tap(edit, R.id.headerOperate);
		assertEquals("请输入时间间隔", error(edit, R.id.medicineTimeET));
		type(edit, R.id.medicineTimeET, "6");
		assertEquals(View.VISIBLE, edit.findViewById(R.id.layoutTime).getVisibility());
		// A first dose picked at 9:05 shows padded minutes, as on the add screen.
		assertEquals("9:05", pickFirstTime(edit, 9, 5));
		tap(edit, R.id.headerOperate);
		waitFor(edit::isFinishing);
		// The edit keeps box id 3 but takes the name and medicineId of the catalogue entry.
		JSONObject b = box(3);
		assertEquals("对乙酰氨基酚片", b.getString("medicineName"));
		assertEquals(4, b.getIntValue("medicineId"));
		assertEquals(1, b.getIntValue("takeMedicineCycle"));
		assertEquals(1, b.getIntValue("remind"));
		idle();
		assertTrue(texts(list(a)).endsWith("对乙酰氨基酚片\n每6小时服用一次\n每次1片\n"));
	}

	@Test
	public void deleteRemovesOnServerAndFromList() throws Exception {
		login("13800000001");
		MyMedicineActivity a = openBox();
		// Deletes row 2, which is box 3.
		operate(a, 2, 1);
		waitFor(() -> list(a).getAdapter().getCount() == 2);
		assertEquals(null, box(3));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list(a).getAdapter().getCount());
		// Box 1 is moved to another user, so the server refuses to delete it.
		box(1).put("userId", 1003);
		operate(a, 0, 1);
		waitFor(() -> "用户身份匹配错误，删除失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list(a).getAdapter().getCount());
		// Boxes 1 and 2 are both still in the store.
		assertEquals(2, store.boxes.stream().filter(b -> b.getIntValue("medicineBoxId") <= 2).count());
	}
}
