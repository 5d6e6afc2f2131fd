/*
 * Lets the user enter a medicine and its dosing schedule, then posts it to the server's
 * add-medicine-box action. The form has two modes, kept in takeMedicineCycle: 1 is a fixed
 * interval counted from a first dose time, 2 is a number of daily dose times repeating every few
 * days. The radio buttons switch the mode and its layout. Time-picker dialogs write into the hour
 * and minute fields, which save() turns into request parameters. fillMedicine can preset the form
 * from a Medicine, and a successful save hands the returned entry to the list screen before this
 * screen finishes.
 */
package com.torvotro.medicineAssistant.activity.medicine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.entity.Medicine;
import com.torvotro.medicineAssistant.entity.UserMedicineBox;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.torvotro.medicineAssistant.util.DateUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;

public class UserSettingMedicineActivity extends BaseActivity {

	/**
	 * Static weak handle to the live instance, set in onCreate; being weak, it does not keep a
	 * finished activity in memory.
	 */
	private static WeakReference<UserSettingMedicineActivity> weakActivity;
	@InjectView
	private LinearLayout layoutPeriod;
	@InjectView
	private LinearLayout layoutTime;
	@InjectView
	private EditText medicineNameET;
	@InjectView
	private TextView medicineTimeTV;
	@InjectView
	private EditText medicineTimeET;
	@InjectView
	private Spinner medicineCycleSpinner;
	@InjectView
	private EditText medicineDosageET;
	@InjectView
	private Spinner medicineUnitSpinner;

	@InjectView
	private EditText medicineUnitET;
	@InjectView
	private RadioButton radioButtonPeriod;
	@InjectView
	private RadioButton radioButtonTime;
	@InjectView
	private Spinner medicineTimesSpinner;
	@InjectView
	private Switch remindSwitch;
	@InjectView
	protected TextView headerTitle;

	@InjectView
	protected TextView headerOperate;

	private AlertDialog dialog;

	private Date firstTime;

	private Calendar calendar;
	private TimePicker firstTimeTP;
	private int hour;
	private int minute;

	private TimePicker firstTimeTP1;
	private TimePicker firstTimeTP2;
	private TimePicker firstTimeTP3;
	/**
	 * Default first daily dose at 8:00, matching what MedicineTimesSpinnerListener restores for a
	 * single daily dose.
	 */
	private int hour1 = 8;
	private int minute1 = 0;
	private int hour2;
	private int minute2;
	private int hour3;
	private int minute3;
	private int medicineTimes = 1;// 每天服药次数
	/**
	 * 1 means interval mode and 2 means daily-times mode; save() branches on this value to choose
	 * which schedule parameters it sends.
	 */
	private int takeMedicineCycle = 1;// 每隔一段时间,时间间隔,每天的时间
	private AsyncHttpClient httpClient;

	/**
	 * Both stay null unless fillMedicine ran; save() then omits the id and sends flag "-1".
	 */
	private Integer medicineId;

	private Integer medicineFlag;
	
	/**
	 * Prints at most two fraction digits and no trailing zeros, so 2.5 shows as "2.5", 1.0 as "1"
	 * and 0.333 as "0.33".
	 */
	private DecimalFormat df = new DecimalFormat("#######.##");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_medicine);

		// The views used below are the @InjectView fields, so injection has to run before any
		// listener or text is set.
		Injector.injectInto(this);
		httpClient = AsyncHttpCilentUtil.getInstance();
		medicineUnitSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		medicineTimesSpinner.setOnItemSelectedListener(new MedicineTimesSpinnerListener());

		calendar = Calendar.getInstance();
		// The default first dose time is half an hour (1,800,000 ms) after now.
		calendar.setTimeInMillis(Calendar.getInstance().getTime().getTime() + 1800000);
		firstTime = calendar.getTime();

		setfirstTimeText();
		headerTitle.setText("添加药品");
		headerOperate.setText("保存");

		Drawable img = getResources().getDrawable(R.drawable.photo_yes);
		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
		headerOperate.setCompoundDrawables(img, null, null, null);
		weakActivity = new WeakReference<UserSettingMedicineActivity>(this);
	}

	/**
	 * Returns null once the referenced activity has been garbage-collected.
	 */
	public static UserSettingMedicineActivity getWeakActivity() {
		return weakActivity.get();
	}

	/**
	 * Presets the form from an existing Medicine: a non-null interval time selects interval mode,
	 * otherwise daily-times mode; the reminder switch is always turned on.
	 */
	protected void fillMedicine(Medicine medicine) {
		medicineNameET.setText(medicine.getMedicineName());
		medicineId = medicine.getMedicineId();
		medicineFlag = medicine.getFlag();
		remindSwitch.setChecked(true);

		if (medicine.getIntervalTime() != null) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(Calendar.getInstance().getTime().getTime() + 1800000);
			firstTime = calendar.getTime();
			setfirstTimeText();

			medicineTimeET.setText(df.format(medicine.getIntervalTime()));

			radioButtonTime.setChecked(true);
			// setChecked alone does not fire the OnClick handler, so callOnClick is needed to
			// switch the layout and set takeMedicineCycle.
			radioButtonTime.callOnClick();
		} else {
			radioButtonPeriod.setChecked(true);
			radioButtonPeriod.callOnClick();
			medicineCycleSpinner.setSelection(0);
			// Maps a daily count to a spinner index, e.g. 2 times gives index 1; the selection
			// listener then resets the dose times to its defaults.
			medicineTimesSpinner.setSelection(medicine.getDailyMedicationTimes() - 1);
		}
		medicineDosageET.setText(df.format(medicine.getEverytimeMedicationDosage()));

		int i = 0;
		String mu[] = getResources().getStringArray(R.array.medicineunit);
		for (; i < mu.length; i++) {
			if (mu[i].equals(medicine.getUnit())) {
				break;
			}
		}
		// An unknown unit leaves i equal to the array length; the text goes into the custom field
		// and the last entry is selected, and the custom field is only shown if that entry is
		// "其他".
		if (i == mu.length) {
			medicineUnitET.setText(medicine.getUnit());
			i--;
		}
		medicineUnitSpinner.setSelection(i);
	}

	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Only the "其他" entry reveals the free-text unit field; save() reads that field only
			// in that case.
			if (arg0.getItemAtPosition(arg2).toString().equals("其他"))
				medicineUnitET.setVisibility(View.VISIBLE);
			else
				medicineUnitET.setVisibility(View.GONE);
		}

		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

	class MedicineTimesSpinnerListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Each selection replaces any picked times with defaults, e.g. "3次" gives 8:00, 12:00
			// and 18:00, and any other label gives one dose at 8:00.
			if (arg0.getItemAtPosition(arg2).toString().equals("2次")) {
				medicineTimes = 2;
				hour1 = 8;
				minute1 = 0;
				hour2 = 18;
				minute2 = 0;
			} else if (arg0.getItemAtPosition(arg2).toString().equals("3次")) {
				medicineTimes = 3;
				hour1 = 8;
				minute1 = 0;
				hour2 = 12;
				minute2 = 0;
				hour3 = 18;
				minute3 = 0;
			} else {
				medicineTimes = 1;
				hour1 = 8;
				minute1 = 0;
			}
		}

		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

	@OnClick(id = R.id.headerBack)
	protected void back() {
		finish();
	}

	@OnClick(id = R.id.headerOperate)
	protected void headerOperate() {
		save();
	}

	@OnClick(id = R.id.selectBtn)
	protected void search() {
		Intent in = new Intent(this, MedicineSearchActivity.class);
		in.putExtra("com.torvotro.medicineAssistant.activity.medicine.activityFlag", 1);
		startActivity(in);
	}

	private void save() {

		// Checks run in order and stop at the first failure, putting the error and focus on that
		// field.
		if (medicineNameET.getText().toString().trim().equals("")) {
			medicineNameET.setError("请输入药品名称");
			medicineNameET.requestFocus();
		} else if (takeMedicineCycle == 1 && (!medicineTimeET.getText().toString().trim().matches("\\d+\\.?\\d*|\\.\\d+") || Float.valueOf(medicineTimeET.getText().toString()) < 0.01f)) {
			medicineTimeET.setError("请输入时间间隔");
			medicineTimeET.requestFocus();
		} else if (medicineDosageET.getText().toString().trim().equals("")) {
			medicineDosageET.setError("请输入每次服药剂量");
			medicineDosageET.requestFocus();
		} else {
			// A "其他" unit with an empty custom field returns early without sending anything.
			String unit = medicineUnitSpinner.getSelectedItem().toString();
			if (unit.equals("其他")) {
				if (medicineUnitET.getText().toString().trim().equals("")) {
					medicineUnitET.setError("请输入单位");
					medicineUnitET.requestFocus();
					return;
				}
				unit = medicineUnitET.getText().toString().trim();
			}
			String url = getServerBasePath() + "/ajaxAddMedicineBox.action";
			RequestParams rp = new RequestParams();
			if (medicineId != null) {
				rp.add("umb.medicineId", String.valueOf(medicineId));
			}
			rp.add("umb.medicineName", medicineNameET.getText().toString().trim());
			if (medicineFlag != null) {
				rp.add("umb.flag", String.valueOf(medicineFlag));
			} else {
				rp.add("umb.flag", "-1");
			}
			rp.add("umb.takeMedicineCycle", String.valueOf(takeMedicineCycle));
			rp.add("umb.unit", unit);
			if (remindSwitch.isChecked()) {
				rp.add("umb.remind", "1");
			} else {
				rp.add("umb.remind", "0");
			}
			rp.add("umb.state", "1");
			rp.add("umb.everytimeMedicationDosage", medicineDosageET.getText().toString().trim());
			// Interval mode sends the interval and the formatted first time; daily-times mode
			// instead sends the repeat cycle, the count and one to three times of day.
			if (takeMedicineCycle == 1) {
				rp.add("umb.intervalTime", medicineTimeET.getText().toString().trim());
				rp.add("umb.firstTimeStr", DateUtil.format(firstTime));
			} else {
				String repeatCycleStr = medicineCycleSpinner.getSelectedItem().toString();
				String repeatCycle = "";
				// A label outside "每天" through "每7天" leaves repeatCycle as an empty string.
				if (repeatCycleStr.equals("每天")) {
					repeatCycle = "1";
				} else if (repeatCycleStr.equals("每2天")) {
					repeatCycle = "2";
				} else if (repeatCycleStr.equals("每3天")) {
					repeatCycle = "3";
				} else if (repeatCycleStr.equals("每4天")) {
					repeatCycle = "4";
				} else if (repeatCycleStr.equals("每5天")) {
					repeatCycle = "5";
				} else if (repeatCycleStr.equals("每6天")) {
					repeatCycle = "6";
				} else if (repeatCycleStr.equals("每7天")) {
					repeatCycle = "7";
				}

				rp.add("umb.repeatCycle", repeatCycle);
				rp.add("umb.dailyMedicationTimes", String.valueOf(medicineTimes));
				// Times are not zero-padded, so hour 8 and minute 5 become "8:5:00".
				rp.add("umb.dailyMedicationTimeStr1", String.valueOf(hour1) + ":" + String.valueOf(minute1) + ":" + "00");
				if (medicineTimes >= 2)
					rp.add("umb.dailyMedicationTimeStr2", String.valueOf(hour2) + ":" + String.valueOf(minute2) + ":" + "00");
				if (medicineTimes == 3)
					rp.add("umb.dailyMedicationTimeStr3", String.valueOf(hour3) + ":" + String.valueOf(minute3) + ":" + "00");
			}
			httpClient.post(url, rp, new BaseJsonHttpResponseHandler<String>() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
					// The typed response argument is null because parseResponse returns null, so
					// the raw JSON body is parsed here instead.
					JSONObject resultObj = JSON.parseObject(rawJsonResponse);
					if (resultObj.getString("result").equals("ok")) {
						toast("保存成功");

						String userMedicineBoxsJson = resultObj.getString("umb");
						UserMedicineBox umb = JSON.parseObject(userMedicineBoxsJson, UserMedicineBox.class);
						// The saved entry is appended to the list screen when that screen is open.
						if (MyMedicineActivity.getWeakActivity() != null) {
							MyMedicineActivity.getWeakActivity().addMedicine(umb);
						}
						// The screen closes only on "ok"; an "exist" result keeps it open so the
						// name can be changed.
						finish();
					} else if (resultObj.getString("result").equals("exist")) {
						medicineNameET.setError("此药品已经存在");
						medicineNameET.requestFocus();
					} else {
						toast(R.string.system_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) {
					toast(R.string.system_error);
				}

				@Override
				protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
					// No typed parse is done; onSuccess works from the raw JSON.
					return null;
				}
			});
		}
	}

	private Date setHourMinute(Date date, int hour, int minute) {
		// The day comes from calendar, which setfirstTimeText last set to firstTime, and only the
		// hour and minute are replaced, e.g. picking 7:05 gives that day at 7:05:00.
		String d = DateUtil.formateToDay(calendar.getTime());

		String s = d + " " + hour + ":" + minute + ":" + "00";
		Date date1;
		try {
			date1 = DateUtil.parseWithSecond(s);
		} catch (ParseException e) {
			e.printStackTrace();
			// If the built string fails to parse, the current time is used instead.
			date1 = DateUtil.now();
		}

		return date1;
	}

	private void setfirstTimeText() {
		// Syncs calendar to firstTime and caches hour and minute, which settingTimeBtnClick uses
		// to preset its picker.
		calendar.setTime(firstTime);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		// The hour is unpadded and the minute padded to two digits, e.g. 9:05.
		medicineTimeTV.setText(String.valueOf(hour) + ":" + String.format("%02d", minute));
	}

	@OnClick(id = R.id.radioButtonTime)
	void radioButtonTimeClick() {
		layoutTime.setVisibility(View.VISIBLE);
		layoutPeriod.setVisibility(View.GONE);
		takeMedicineCycle = 1;
	}

	@OnClick(id = R.id.radioButtonPeriod)
	void radioButtonPeriodClick() {
		layoutTime.setVisibility(View.GONE);
		layoutPeriod.setVisibility(View.VISIBLE);
		takeMedicineCycle = 2;
	}

	@OnClick(id = R.id.settingTimeBtn)
	void settingTimeBtnClick() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.setting_medicine_time1, (ViewGroup) findViewById(R.id.layoutTimeId));
		firstTimeTP = (TimePicker) layout.findViewById(R.id.timePicker1);
		firstTimeTP.setIs24HourView(true);
		firstTimeTP.setCurrentHour(hour);
		firstTimeTP.setCurrentMinute(minute);
		new AlertDialog.Builder(this).setTitle("第一次服药时间").setView(layout).setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Only the confirm button updates firstTime; cancel leaves it and its label
				// unchanged.
				firstTime = setHourMinute(firstTime, firstTimeTP.getCurrentHour(), firstTimeTP.getCurrentMinute());
				setfirstTimeText();
			}
		}).setNegativeButton("取消", null).show();
	}

	private boolean compareTimePicker(TimePicker t1, TimePicker t2) {
		// Strictly earlier: equal times return false, so two doses at the same minute, such as
		// 8:00 and 8:00, are rejected.
		if (t1.getCurrentHour().intValue() < t2.getCurrentHour().intValue()) {
			return true;
		} else if (t1.getCurrentHour().intValue() == t2.getCurrentHour().intValue()) {
			if (t1.getCurrentMinute().intValue() < t2.getCurrentMinute().intValue()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}

	@OnClick(id = R.id.medicineTimeBtn)
	void medicineTimeBtnClick() {

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.setting_medicine_time2, (ViewGroup) findViewById(R.id.scrollViewId));
		// The pickers for doses beyond medicineTimes are hidden, but all three are still created
		// and preset from the stored fields.
		if (medicineTimes == 1) {
			LinearLayout layoutTimePicker2 = (LinearLayout) layout.findViewById(R.id.layoutTimePicker2);
			layoutTimePicker2.setVisibility(View.GONE);
			LinearLayout layoutTimePicker3 = (LinearLayout) layout.findViewById(R.id.layoutTimePicker3);
			layoutTimePicker3.setVisibility(View.GONE);
		} else if (medicineTimes == 2) {
			LinearLayout layoutTimePicker3 = (LinearLayout) layout.findViewById(R.id.layoutTimePicker3);
			layoutTimePicker3.setVisibility(View.GONE);
		}

		firstTimeTP1 = (TimePicker) layout.findViewById(R.id.timePicker1);
		firstTimeTP2 = (TimePicker) layout.findViewById(R.id.timePicker2);
		firstTimeTP3 = (TimePicker) layout.findViewById(R.id.timePicker3);
		firstTimeTP1.setIs24HourView(true);
		firstTimeTP1.setCurrentHour(hour1);
		firstTimeTP1.setCurrentMinute(minute1);
		firstTimeTP2.setIs24HourView(true);
		firstTimeTP2.setCurrentHour(hour2);
		firstTimeTP2.setCurrentMinute(minute2);
		firstTimeTP3.setIs24HourView(true);
		firstTimeTP3.setCurrentHour(hour3);
		firstTimeTP3.setCurrentMinute(minute3);

		// Toggling the dialog's private "mShowing" flag keeps it open when validation fails
		dialog = new AlertDialog.Builder(this).setTitle("服药时间").setView(layout).setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					// Clearing the flag before validation is what lets the dialog stay open when a
					// check below returns early.
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Doses must be strictly ascending: the first before the second, and for three
				// doses also the second before the third.
				if (medicineTimes == 2) {
					if (!compareTimePicker(firstTimeTP1, firstTimeTP2)) {
						toast("第一次服药时间不能大于第二次服药时间");
						return;
					}
				} else if (medicineTimes == 3) {
					if (!compareTimePicker(firstTimeTP1, firstTimeTP2)) {
						toast("第一次服药时间不能大于第二次服药时间");
						return;
					}
					if (!compareTimePicker(firstTimeTP2, firstTimeTP3)) {
						toast("第二次服药时间不能大于第三次服药时间");
						return;
					}
				}

				// All three pickers are copied, including hidden ones, which still hold the preset
				// values; save() sends only as many times as medicineTimes.
				hour1 = firstTimeTP1.getCurrentHour();
				minute1 = firstTimeTP1.getCurrentMinute();
				hour2 = firstTimeTP2.getCurrentHour();
				minute2 = firstTimeTP2.getCurrentMinute();
				hour3 = firstTimeTP3.getCurrentHour();
				minute3 = firstTimeTP3.getCurrentMinute();
				try {
					// The flag is restored only after the checks pass, so a valid choice closes
					// the dialog as usual.
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					// Cancel restores the flag as well, so the dialog can close even after an
					// earlier confirm failed validation.
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).show();
	}

}
