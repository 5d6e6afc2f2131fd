/*
 * Lets the user edit one saved medicine-box entry and send the changes to the server. onCreate
 * takes the UserMedicineBox from the "userMedicine" intent extra, and fillValue copies it into the
 * form. The form has two modes, chosen by the radio buttons through takeMedicineCycle. Mode 1 uses
 * an interval plus a first-dose time held in firstTime. Mode 2 uses a repeat cycle with one to
 * three daily times held in hour1..3 and minute1..3. save checks the fields, posts them, hands the
 * entry the server returns to MyMedicineActivity and then closes.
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
import android.widget.Button;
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

public class UserSettingMedicineModifyActivity extends BaseActivity {


	@InjectView
	protected TextView headerTitle;

	@InjectView
	protected TextView headerOperate;

	@InjectView
	private EditText medicineNameET;

	@InjectView
	private EditText medicineDosageET;
	
	@InjectView
	private EditText medicineUnitET;

	@InjectView
	private Spinner medicineUnitSpinner;

	@InjectView
	private Switch remindSwitch;

	@InjectView
	private RadioButton radioButtonTime;

	@InjectView
	private RadioButton radioButtonPeriod;

	@InjectView
	private EditText medicineTimeET;

	@InjectView
	private LinearLayout layoutTime;

	@InjectView
	private LinearLayout layoutPeriod;

	/**
	 * First-dose time in interval mode. save sends it formatted as umb.firstTimeStr.
	 */
	private Date firstTime;

	@InjectView
	private Button settingTimeBtn;

	@InjectView
	private TextView medicineTimeTV;

	@InjectView
	private Spinner medicineCycleSpinner;

	@InjectView
	private Spinner medicineTimesSpinner;

	@InjectView
	protected TextView lastRemindTV;

	/**
	 * Holds the medicine id from the entry or from a chosen Medicine. save sends umb.medicineId
	 * only when this is non-null.
	 */
	private Integer medicineId;

	/**
	 * When this is null, save sends umb.flag as "-1".
	 */
	private Integer medicineFlag;

	/**
	 * Created again each time the first-time dialog opens. Its confirm button reads it.
	 */
	private TimePicker firstTimeTP;

	/**
	 * firstTimeTP1..3 come from the daily-times dialog and are replaced each time that dialog
	 * opens.
	 */
	private TimePicker firstTimeTP1;

	private TimePicker firstTimeTP2;

	private TimePicker firstTimeTP3;

	/**
	 * Shared scratch calendar. setfirstTimeText points it at firstTime, and setHourMinute takes
	 * its day from it. It is only assigned on the paths that call setfirstTimeText.
	 */
	private Calendar calendar;

	/**
	 * hour and minute mirror firstTime, so the first-time picker opens at the time shown.
	 */
	private int hour;
	/**
	 * The daily times start at 8:00 for the first dose and 0:00 for the others, until fillValue or
	 * the times spinner sets them.
	 */
	private int hour1 = 8;
	private int hour2;
	private int hour3;
	private int minute;
	private int minute1 = 0;
	private int minute2;
	private int minute3;

	private int medicineTimes = 1; // 每天服药次数

	private int takeMedicineCycle = 1; // 服药周期    1:时间间隔    2:每天的服药时间

	private UserMedicineBox umb;

	private AlertDialog dialog;
	
	private AsyncHttpClient httpClient;
	private static WeakReference<UserSettingMedicineModifyActivity> weakActivity;
	
	/**
	 * Prints at most two decimals and drops trailing zeros. For example, 2.50 shows as "2.5" and
	 * 3.0 shows as "3".
	 */
	private DecimalFormat df = new DecimalFormat("#######.##");

	/**
	 * The times spinner listener tests and advances this to skip its first selection event.
	 */
	private int firstFlag = 1; // 第一次进入标志

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_medicine);
		Injector.injectInto(this);
		// Gets the HTTP client from AsyncHttpCilentUtil.getInstance(). save posts every request
		// through it.
		httpClient = AsyncHttpCilentUtil.getInstance();

		// umb must be present, because fillValue reads it with no null check.
		umb = (UserMedicineBox)getIntent().getSerializableExtra("userMedicine");

		medicineUnitSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());

		// The listeners are attached before fillValue sets the spinner selections, so those
		// selections reach the listeners.
		medicineTimesSpinner.setOnItemSelectedListener(new MedicineTimesSpinnerListener());
		lastRemindTV.setText("上次服药时间：");
		headerTitle.setText("修改药品信息");
		headerOperate.setText("保存");
		Drawable img = getResources().getDrawable( R.drawable.photo_yes);  
		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());  
		headerOperate.setCompoundDrawables(img,null,null,null);
		weakActivity = new WeakReference<UserSettingMedicineModifyActivity>(this);
		
		// fillValue runs last, after injection and listener setup.
		fillValue();

	}
	
	/**
	 * Returns the most recently created instance, or null once the garbage collector has cleared
	 * it.
	 */
	public static UserSettingMedicineModifyActivity getWeakActivity()
	{
		return weakActivity.get();
	}
	
	/**
	 * Refills the form from a catalog Medicine and turns the reminder on. A non-null interval
	 * selects interval mode, with the first dose 30 minutes from now. Otherwise the form switches
	 * to daily mode, sets the cycle spinner to its first item and sets the times spinner to the
	 * count minus one (2 doses → index 1).
	 */
	protected void fillMedicine(Medicine medicine)
	{
		medicineNameET.setText(medicine.getMedicineName());
		medicineId = medicine.getMedicineId();
		medicineFlag = medicine.getFlag();
		remindSwitch.setChecked(true);
		if (medicine.getIntervalTime() != null) {
			calendar = Calendar.getInstance();
			// 1000*60*30 = 1,800,000 ms, which is 30 minutes after the current time.
			calendar.setTimeInMillis(Calendar.getInstance().getTime().getTime()+1000*60*30);
			firstTime = calendar.getTime();
			
			setfirstTimeText();
			
			medicineTimeET.setText(df.format(medicine.getIntervalTime()));

			// 显示间隔时间设置界面
			radioButtonTime.setChecked(true);
			// callOnClick fires the bound handler, which swaps the layouts and sets
			// takeMedicineCycle to 1.
			this.radioButtonTime.callOnClick();
		} else {	// 显示每天服药时间设置界面
			radioButtonPeriod.setChecked(true);
			radioButtonPeriod.callOnClick();
			medicineCycleSpinner.setSelection(0);
			medicineTimesSpinner.setSelection(medicine.getDailyMedicationTimes()-1);
		
		}
		medicineDosageET.setText(df.format(medicine.getEverytimeMedicationDosage()));
		
		// If the unit is not in the array, the loop leaves i at units.length. The code then drops
		// i to the last index and puts the unit text in the free-text field. For example, with 5
		// units, an unknown unit selects index 4.
		String[] units = getResources().getStringArray(R.array.medicineunit);
		int i = 0;
		for (; i < units.length; i++)
		{
			if (units[i].equals(medicine.getUnit()))
			{
				break;
			}
		}
		if (i == units.length)
		{
			i = i -1;
			medicineUnitET.setText(medicine.getUnit());
		}
		medicineUnitSpinner.setSelection(i);
		
	}

	/**
	 * Copies the stored entry into the form. Dosage and unit are filled in both modes.
	 */
	private void fillValue() {
		medicineId = umb.getMedicineId();
		medicineFlag = umb.getFlag();
		medicineNameET.setText(umb.getMedicineName());
		// The switch is only ever cleared here, so the layout decides its state when remind is 1.
		if (umb.getRemind() != 1)
		{
			remindSwitch.setChecked(false);
		}
		// Interval mode shows the stored first time and hides the button that changes it. No radio
		// click happens here, so takeMedicineCycle keeps its initial value of 1.
		if (umb.getTakeMedicineCycle() == 1) { // 时间间隔

			firstTime = umb.getFirstTime();
			medicineTimeTV.setText(DateUtil.formateToMinute(firstTime));
			settingTimeBtn.setVisibility(View.GONE);
			medicineTimeET.setText(df.format(umb.getIntervalTime()));

		} else {	// 每天服药时间
			// Daily mode still gives firstTime a value, 30 minutes from now, so the form has one
			// if the user switches to interval mode.
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(Calendar.getInstance().getTime().getTime()+1000*60*30);
			firstTime = calendar.getTime();
			setfirstTimeText();
			
			// 显示每天服药时间设置界面
			radioButtonPeriod.setChecked(true);
			this.radioButtonPeriod.callOnClick();


			// The second and third times are read only when the stored count reaches them.
			// Otherwise they stay 0.
			medicineTimes = umb.getDailyMedicationTimes();
			hour1 = umb.getDailyMedicationTime1().getHours();
			minute1 = umb.getDailyMedicationTime1().getMinutes();

			if (umb.getDailyMedicationTimes() >= 2) {
				hour2 =  umb.getDailyMedicationTime2().getHours();

				minute2 = umb.getDailyMedicationTime2().getMinutes();
			}

			if (umb.getDailyMedicationTimes() == 3) {
				hour3 = umb.getDailyMedicationTime3().getHours();
				minute3 = umb.getDailyMedicationTime3().getMinutes();
			}

			// Maps repeatCycle 1..7 to spinner index 0..6. For example, a cycle of 3 selects index
			// 2.
			medicineCycleSpinner.setSelection(umb.getRepeatCycle()-1);
			medicineTimesSpinner.setSelection(umb.getDailyMedicationTimes()-1);
		}
		
		medicineDosageET.setText(df.format(umb.getEverytimeMedicationDosage()));
		
		String[] units = getResources().getStringArray(R.array.medicineunit);
		int i = 0;
		for (; i < units.length; i++)
		{
			if (units[i].equals(umb.getUnit()))
			{
				break;
			}
		}
		if (i == units.length)
		{
			i = i -1;
			medicineUnitET.setText(umb.getUnit());
		}
		medicineUnitSpinner.setSelection(i);
	}

	@OnClick(id = R.id.headerBack)
    protected void back() {
        finish();
    }

	@OnClick(id = R.id.headerOperate)
	protected void headerOperate()
	{
		save();
	}

	@OnClick(id = R.id.selectBtn)
    protected void search()
    {
    	Intent in = new Intent(this, MedicineSearchActivity.class);
    	in.putExtra("com.torvotro.medicineAssistant.activity.medicine.activityFlag", 2);
	    startActivity(in);
    }

	/**
	 * Checks name, interval and dosage in that order. The first field that fails gets an error and
	 * focus, and nothing is sent.
	 */
	private void save() {
		if (medicineNameET.getText().toString().trim().equals("")) {
			medicineNameET.setError("请输入药品名称");
			medicineNameET.requestFocus();
		} else if (takeMedicineCycle == 1 && (!medicineTimeET.getText().toString().trim().matches("\\d+\\.?\\d*|\\.\\d+") || Float.valueOf(medicineTimeET.getText().toString()) < 0.01f  ) ) {
			medicineTimeET.setError("请输入时间间隔");
			medicineTimeET.requestFocus();
		} else if (medicineDosageET.getText().toString().trim().equals("")) {
			medicineDosageET.setError("请输入每次服药剂量");
			medicineDosageET.requestFocus();
		} else {

			String unit = medicineUnitSpinner.getSelectedItem().toString();
			// When the "其他" entry is selected, the free-text unit field is used instead, and it
			// must not be empty.
			if (unit.equals("其他"))
			{
				if (medicineUnitET.getText().toString().trim().equals(""))
				{
					medicineUnitET.setError("请输入单位");
					medicineUnitET.requestFocus();
					return;
				}
				unit = medicineUnitET.getText().toString().trim();
			}
			
			String url = getServerBasePath() + "/ajaxModifyMedicine.action";
			RequestParams rp = new RequestParams();
			rp.add("umb.medicineBoxId", String.valueOf(umb.getMedicineBoxId()));
			if (medicineId != null)
			{
				rp.add("umb.medicineId", String.valueOf(medicineId));
			}
			rp.add("umb.userId", String.valueOf(umb.getUserId()));
			rp.add("umb.medicineName", medicineNameET.getText().toString().trim());
			if (medicineFlag != null)
			{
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
			// state is always sent as "1".
			rp.add("umb.state", "1");
			rp.add("umb.everytimeMedicationDosage", medicineDosageET.getText().toString().trim());
			if (takeMedicineCycle == 1)
			{// 时间间隔
				rp.add("umb.intervalTime", medicineTimeET.getText().toString().trim());
				rp.add("umb.firstTimeStr", DateUtil.format(firstTime));
			} else {// 每天服药时间
				// Turns the label "每N天" into "N" for N from 1 to 7. Any other label leaves
				// repeatCycle as an empty string.
				String repeatCycleStr = medicineCycleSpinner.getSelectedItem().toString();
				String repeatCycle = "";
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
				// Times are sent without zero padding. For example, hour 8 and minute 5 become
				// "8:5:00".
				rp.add("umb.dailyMedicationTimeStr1", String.valueOf(hour1) + ":" + String.valueOf(minute1) + ":00");
				// The second and third times are sent only when the dose count reaches them.
				if (medicineTimes >= 2)
				{
					rp.add("umb.dailyMedicationTimeStr2", String.valueOf(hour2) + ":" + String.valueOf(minute2) + ":00");
				}
				if (medicineTimes == 3)
				{
					rp.add("umb.dailyMedicationTimeStr3", String.valueOf(hour3) + ":" + String.valueOf(minute3) + ":00");
				}
			}

			httpClient.post(url, rp,new BaseJsonHttpResponseHandler<String>() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
					// parseResponse below returns null, so the typed response argument is always
					// null and the raw JSON is parsed here instead.
					JSONObject resultObj = JSON.parseObject(rawJsonResponse);
					// result can be "ok", "exist", "userError" or anything else. Only "ok" closes
					// the screen.
					if (resultObj.getString("result").equals("ok"))
					{
						toast("保存成功");
						String userMedicineBoxsJson = resultObj.getString("umb");
						// This local umb shadows the field and holds the entry returned by the
						// server. It is handed to the box screen before this screen finishes.
						UserMedicineBox umb = JSON.parseObject(userMedicineBoxsJson, UserMedicineBox.class);
						// 直接返回到我的药箱界面
						MyMedicineActivity.getWeakActivity().modifyMedicine(umb);
						UserSettingMedicineModifyActivity.this.finish();
					} else if (resultObj.getString("result").equals("exist")){
						medicineNameET.setError("此药品已经存在");
						medicineNameET.requestFocus();
					} else if (resultObj.getString("result").equals("userError")){
						toast("用户信息匹配错误");
					} else {
						toast(R.string.system_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
									  Throwable throwable, String rawJsonData, String errorResponse) {
					toast(R.string.system_error);
				}

				@Override
				protected String parseResponse(String s, boolean b) throws Throwable {
					// The handler's response argument is not built from this null result.
					// onSuccess reads rawJsonResponse itself.
					return null;
				}
			});
		}
	}

	/** 设置日期 */
	private Date setHourMinute(Date date, int hour, int minute) {
		// Builds "day hour:minute:00" using the day held in the shared calendar, not the date
		// argument. If parsing fails, it falls back to DateUtil.now().
		String d = DateUtil.formateToDay(calendar.getTime());
		String s = d +" "+hour +":"+minute+":00";
		Date date1;
		try {
			date1 = DateUtil.parseWithSecond(s);
		} catch (ParseException e) {
			e.printStackTrace();
			date1 = DateUtil.now();
		}
		return date1;
	}

	/**
	 * Keeps hour and minute in step with firstTime so the picker dialog opens at the shown time.
	 * Minutes are padded and hours are not, e.g. "9:05", as on the add screen.
	 */
	private void setfirstTimeText()
	{
		calendar.setTime(firstTime);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		medicineTimeTV.setText(String.valueOf(hour) + ":" + String.format("%02d", minute));
	}

	/**
	 * takeMedicineCycle decides whether save checks the interval and which time fields it sends.
	 */
	@OnClick(id = R.id.radioButtonTime)
	void radioButtonTimeClick(){
		layoutTime.setVisibility(View.VISIBLE);
		layoutPeriod.setVisibility(View.GONE);
		takeMedicineCycle = 1;
	}

	@OnClick(id = R.id.radioButtonPeriod)
	void radioButtonPeriodClick(){
		layoutTime.setVisibility(View.GONE);
		layoutPeriod.setVisibility(View.VISIBLE);
		takeMedicineCycle = 2;
	}

	/**
	 * The picker opens at hour and minute. On confirm, firstTime keeps its day and takes the
	 * chosen hour and minute. Cancel changes nothing.
	 */
	@OnClick(id = R.id.settingTimeBtn)
	void settingTimeBtnClick(){
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.setting_medicine_time1,
				(ViewGroup) findViewById(R.id.layoutTimeId));

		firstTimeTP = (TimePicker) layout.findViewById(R.id.timePicker1);
		firstTimeTP.setIs24HourView(true);
		firstTimeTP.setCurrentHour(hour);
		firstTimeTP.setCurrentMinute(minute);

		new AlertDialog.Builder(this)
				.setTitle("第一次服药时间")
				.setView(layout)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								firstTime = setHourMinute(firstTime, firstTimeTP.getCurrentHour(), firstTimeTP.getCurrentMinute());
								setfirstTimeText();
							}
						})
				.setNegativeButton("取消",null)
				.show();

	}

	/**
	 * Returns true only when t1 is strictly earlier than t2. Equal times return false, so two
	 * doses at the same minute are rejected.
	 */
	private boolean compareTimePicker(TimePicker t1, TimePicker t2){
		if(t1.getCurrentHour()  < t2.getCurrentHour() ){
			return true;
		} else if (t1.getCurrentHour().intValue() == t2.getCurrentHour().intValue()){
			if (t1.getCurrentMinute() < t2.getCurrentMinute()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Hides the pickers beyond medicineTimes. For example, with 2 doses only the third picker is
	 * hidden.
	 */
	@OnClick(id = R.id.medicineTimeBtn)
	void medicineTimeBtnClick()
	{
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.setting_medicine_time2,
				(ViewGroup) findViewById(R.id.scrollViewId));

		if (medicineTimes == 1 ) {
			LinearLayout layoutTimePicker2 = (LinearLayout) layout.findViewById(R.id.layoutTimePicker2);
			layoutTimePicker2.setVisibility(View.GONE);
			LinearLayout layoutTimePicker3 = (LinearLayout) layout.findViewById(R.id.layoutTimePicker3);
			layoutTimePicker3.setVisibility(View.GONE);
		} else if(medicineTimes == 2){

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

		// 使dialog 可以通过代码来关闭
		dialog = new AlertDialog.Builder(UserSettingMedicineModifyActivity.this)
		.setTitle("服药时间")
		.setView(layout)
		.setPositiveButton("确定",
									   new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int arg1) {

			try {
				// Setting Dialog's private mShowing field to false makes dismiss do nothing, so
				// the dialog stays open when a check below returns early.
				Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(dialog,false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Each time must be strictly earlier than the next one, and the first failure shows a
			// toast.
			if (medicineTimes == 2) {
				if (!compareTimePicker(firstTimeTP1, firstTimeTP2)) {
					toast("第一次服药时间不能大于第二次服药时间");
					return;
				}
			}else if (medicineTimes==3) {
				if (!compareTimePicker(firstTimeTP1,firstTimeTP2)) {
					toast("第一次服药时间不能大于第二次服药时间");
					return;
				}
				if (!compareTimePicker(firstTimeTP2,firstTimeTP3)) {
					toast("第二次服药时间不能大于第三次服药时间");
					return;
				}
			}

			// All three pairs are copied, including hidden pickers, which still hold their earlier
			// values.
			hour1 = firstTimeTP1.getCurrentHour();
			minute1 = firstTimeTP1.getCurrentMinute();

			hour2 = firstTimeTP2.getCurrentHour();
			minute2 = firstTimeTP2.getCurrentMinute();

			hour3 = firstTimeTP3.getCurrentHour();
			minute3 = firstTimeTP3.getCurrentMinute();

			try {
				// Setting mShowing back to true lets the dismiss that follows this click close the
				// dialog.
				Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(dialog,true);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	})
												   .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			// Sets mShowing back to true, so cancel closes the dialog even after a failed confirm.
			try {
				Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(dialog,true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	})
												   .show();
	}

	/**
	 * Shows the free-text unit field only while "其他" is selected.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if (arg0.getItemAtPosition(arg2).toString().equals("其他")) {
				medicineUnitET.setVisibility(View.VISIBLE);
			} else {
				medicineUnitET.setVisibility(View.GONE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}

	/**
	 * Resets the daily times to defaults for the chosen count: 1 gives 8:00; 2 gives 8:00 and
	 * 18:00; 3 gives 8:00, 12:00 and 18:00.
	 */
	class MedicineTimesSpinnerListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			// For a daily entry, the first event comes from fillValue's selection, so it is
			// skipped to keep the stored times. In interval mode, the first event resets the times
			// to the defaults.
			if (umb.getTakeMedicineCycle()!=1 && firstFlag == 1)
			{
				firstFlag++;
			} else {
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

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

}
