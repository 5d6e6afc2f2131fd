/*
 * Fills in the personal-info form for two seeded users against the test server. New user 1002's
 * save is refused field by field until every choice is made, and saving then activates the
 * account. User 1001's saved profile fills the form. The tap, type and idle helpers come from
 * MedicineBoxTest. Hospital, doctor and disease are picked on their own screens, which finish once
 * a row is tapped and hand the choice back to the form.
 */
package com.torvotro.medicineAssistant;

import static com.torvotro.medicineAssistant.MedicineBoxTest.idle;
import static com.torvotro.medicineAssistant.MedicineBoxTest.tap;
import static com.torvotro.medicineAssistant.MedicineBoxTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.activity.user.ChooseDiseaseActivity;
import com.torvotro.medicineAssistant.activity.user.ChooseDoctorActivity;
import com.torvotro.medicineAssistant.activity.user.HospitalSearchActivity;
import com.torvotro.medicineAssistant.activity.user.PersonInfoSettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile with its hospital, doctor, disease and date choices. */
public class ProfileTest extends JobTestSupport {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Taps save, expecting the given toast and the form to stay open; each call checks the one
	 * field that is still missing.
	 */
	private static void refused(PersonInfoSettingActivity p, String toast) {
		tap(p, R.id.headerOperate);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
	}

	/** Opens a date row's dialog, checks the date it starts from (when given) and sets another. */
	private static void date(PersonInfoSettingActivity p, int row, String shown, int y, int m, int d) {
		tap(p, row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		DatePicker picker = dialog.findViewById(R.id.datePicker);
		// DatePicker months start at 0, so "1960-0-1" means 1 January 1960.
		if (shown != null) assertEquals(shown, picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());
		// The same zero-based month applies: updateDate(1965, 4, 20) sets 20 May 1965.
		picker.updateDate(y, m, d);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits for a choice list to fill, checks its texts and taps a row, which closes the list. */
	private static void choose(Activity a, int listId, String texts, int row) {
		ListView l = a.findViewById(listId);
		// Waits until the adapter has rows, then idles so the rows are laid out as children, which
		// getChildAt below needs.
		waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0);
		idle();
		assertEquals(texts, texts(l));
		// getChildAt counts only laid-out rows, so row must be one of those shown.
		l.performItemClick(l.getChildAt(row), row, row);
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void eachMissingChoiceRefusedThenSavedAndUserActivated() throws Exception {
		login("13800000002");
		PersonInfoSettingActivity p = launch(PersonInfoSettingActivity.class);
		assertEquals("13800000002", text(p, R.id.mobileEditText));
		// Refusals come in the order the form checks them: nickname, birth date, hospital, doctor,
		// ill date, disease.
		refused(p, "请输入昵称");
		type(p, R.id.nicknameEditText, "小华");
		type(p, R.id.nameEditText, "李华");
		refused(p, "请选择出生日期");
		// With no saved birthday the picker starts at 1 January 1960; month 4 gives May, shown as
		// 05.
		date(p, R.id.birthdayTableRow, "1960-0-1", 1965, 4, 20);
		assertEquals("1965年05月20日 ", text(p, R.id.birthdayTV));
		refused(p, "请选择就诊医院");
		tap(p, R.id.doctorTableRow);
		// The doctor row refuses to open until a hospital is chosen.
		assertEquals("请选择医院后，再选择医生", ShadowToast.getTextOfLatestToast());
		tap(p, R.id.hospitalTableRow);
		HospitalSearchActivity h = follow(p);
		tap(h, R.id.searchBtn);
		assertEquals("请输入医院名称", ShadowToast.getTextOfLatestToast());
		type(h, R.id.autoCompleteTextView, "中心");
		tap(h, R.id.searchBtn);
		choose(h, R.id.hospitalListView, "市中心医院\n", 0);
		assertEquals("市中心医院", text(p, R.id.hospitalNameTV));
		refused(p, "请选择主治医生");
		tap(p, R.id.doctorTableRow);
		ChooseDoctorActivity doctors = follow(p);
		assertEquals("市中心医院", text(doctors, R.id.headerTitle));
		choose(doctors, R.id.doctorListView, "赵强  （主治医师）\n所属部门：疼痛科\n", 0);
		// The form shows the doctor with one space before the title, where the list row has two.
		assertEquals("赵强 （主治医师）", text(p, R.id.doctorTV));
		refused(p, "请选择患病日期");
		date(p, R.id.illDateTableRow, null, 2014, 2, 8);
		assertEquals("2014年03月08日 ", text(p, R.id.illDateTV));
		refused(p, "请选择所患疾病");
		tap(p, R.id.diseaseTableRow);
		ChooseDiseaseActivity diseases = follow(p);
		// Row 2 is 癌性疼痛, saved below as diseaseId 3.
		choose(diseases, R.id.diseaseListView, "类风湿关节炎\n骨关节炎\n癌性疼痛\n强直性脊柱炎\n", 2);
		assertEquals("癌性疼痛", text(p, R.id.diseaseNameTV));
		tap(p, R.id.headerOperate);
		waitFor(p::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		JSONObject u = store.user(1002);
		assertEquals(1, u.getIntValue("state"));
		assertEquals("小华", u.getString("nickname"));
		assertEquals("李华", u.getString("name"));
		// No sex button was tapped, yet 女 is saved.
		assertEquals("女", u.getString("sex"));
		// Dates reach the server as midnight timestamps.
		assertEquals("1965-05-20T00:00:00", u.getString("birthdate"));
		assertEquals("2014-03-08T00:00:00", u.getString("illDate"));
		assertEquals(2, u.getIntValue("seeHospitalId"));
		assertEquals(3, u.getIntValue("seeDoctorId"));
		assertEquals(3, u.getIntValue("diseaseId"));
		// The app's current user is updated too, including its state and disease.
		assertEquals(1, (int) app().getCurrentUser().getState());
		assertEquals("癌性疼痛", app().getCurrentUser().getDisease().getName());
	}

	/** A saved profile fills the form; its hospital names the doctor list, and a new doctor is saved. */
	@Test
	public void savedProfileFillsFormAndNamesDoctorList() throws Exception {
		login("13800000001");
		PersonInfoSettingActivity p = launch(PersonInfoSettingActivity.class);
		assertEquals("小明", text(p, R.id.nicknameEditText));
		assertTrue(((CompoundButton) p.findViewById(R.id.manRadioButton)).isChecked());
		// Saved dates show as yyyy-MM-dd, unlike the 年月日 form shown after a pick.
		assertEquals("1962-03-15", text(p, R.id.birthdayTV));
		assertEquals("市第一人民医院", text(p, R.id.hospitalNameTV));
		assertEquals("王建国", text(p, R.id.doctorTV));
		assertEquals("2012-06-01", text(p, R.id.illDateTV));
		assertEquals("类风湿关节炎", text(p, R.id.diseaseNameTV));
		// "1962-2-15" is 15 March 1962 with the zero-based month; only the day moves, to 16.
		date(p, R.id.birthdayTableRow, "1962-2-15", 1962, 2, 16);
		tap(p, R.id.doctorTableRow);
		ChooseDoctorActivity doctors = follow(p);
		// No hospital is picked here: the doctor list comes from the saved hospital, which is
		// named in its header.
		assertEquals("市第一人民医院", text(doctors, R.id.headerTitle));
		choose(doctors, R.id.doctorListView, "王建国  （主任医师）\n所属部门：风湿免疫科\n李芳  （副主任医师）\n所属部门：骨科\n", 1);
		tap(p, R.id.headerOperate);
		waitFor(p::isFinishing);
		JSONObject u = store.user(1001);
		// Row 1, 李芳, has id 2; the hospital and sex stay as saved.
		assertEquals(2, u.getIntValue("seeDoctorId"));
		assertEquals(1, u.getIntValue("seeHospitalId"));
		assertEquals("1962-03-16T00:00:00", u.getString("birthdate"));
		assertEquals("男", u.getString("sex"));
		assertEquals("李芳", app().getCurrentUser().getSeeDoctor().getName());
	}
}
