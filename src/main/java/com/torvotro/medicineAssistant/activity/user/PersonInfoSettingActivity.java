/*
 * Shows the current patient's profile for editing and posts the completed profile to the server.
 * onCreate fills the form, and the id and date fields, from the application's current user. The
 * date rows open picker dialogs, and the hospital, disease and doctor rows start other activities;
 * the public setters update the matching id and label. The ids and dates held in fields, not the
 * labels, are what headerOperate validates and sends. A successful save replaces the application's
 * current user with the one the server returns and finishes with RESULT_OK.
 */
package com.torvotro.medicineAssistant.activity.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.entity.User;
import com.torvotro.medicineAssistant.monitor.PatientApplication;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.torvotro.medicineAssistant.util.DateUtil;
import com.torvotro.medicineAssistant.util.FileUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;

/**
 * 个人信息设置 Activity
 * 
 */
public class PersonInfoSettingActivity extends BaseActivity {

	@InjectView
	protected TextView headerBack, headerTitle, headerOperate;
	
	@InjectView
	protected EditText nicknameEditText, nameEditText, mobileEditText;
	
	@InjectView
	protected RadioButton manRadioButton, womanRadioButton;
	
	@InjectView
	protected TextView birthdayTV, hospitalNameTV, doctorTV, illDateTV, diseaseNameTV;
	
	@InjectView
	protected ImageView avatarIV;
	
	/**
	 * Static weak reference to the latest instance created by onCreate, readable through
	 * getWeakActivity without keeping the activity alive; it is null before the first onCreate.
	 */
	private static WeakReference<PersonInfoSettingActivity>  weakActivity;
	
	private AsyncHttpClient httpClient;
	
	/**
	 * Formats picked dates for display, so January 1, 1960 becomes 1960年01月01日 followed by a
	 * trailing space; dates loaded from the user go through DateUtil.formateToDay instead.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 ");
	
	private DatePicker datePicker;
	
	/**
	 * Shared by both date dialogs: it seeds the picker from a stored date and then builds the
	 * chosen Date, so time-of-day fields left in it carry over into the result.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	/**
	 * Null until loaded from the user or picked in a dialog; saving is refused while either is
	 * null.
	 */
	private Date birthday, illDate;
	
	/**
	 * Ids sent on save; each stays null until loaded from the user or given to a setter, and
	 * headerOperate refuses to save while any is null.
	 */
	private Integer hospitalId, doctorId, diseaseId;
	
	private String hospitalName, diseaseName, doctorName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_setting);
		
		// The injected view fields are null until this call, so it comes before any of them is
		// touched.
		Injector.injectInto(this);
		
		httpClient = AsyncHttpCilentUtil.getInstance();
		
		headerTitle.setText("用户信息完善");
		
		weakActivity = new WeakReference<PersonInfoSettingActivity>(this);
		
		headerOperate.setText("保存");
		
		// setCompoundDrawables draws the drawable at its bounds, so they are set first, here to
		// its minimum size.
		Drawable img = getResources().getDrawable(R.drawable.photo_yes);
		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
		headerOperate.setCompoundDrawables(img, null, null, null);
		
		PatientApplication pa = (PatientApplication) getApplication();
		User user = pa.getCurrentUser();
		
    	if(user.getNickname() != null) {
    		nicknameEditText.setText(user.getNickname());
    	}
    	
    	// Any sex other than 男, including null, leaves the woman button checked.
    	if(user.getSex() != null && "男".equals(user.getSex())) {
    		manRadioButton.setChecked(true);
    	} else {
    		manRadioButton.setChecked(false);
    		womanRadioButton.setChecked(true);
    	}
    	if(user.getMobile() != null){
    		mobileEditText.setText(user.getMobile());
    	}
    	if(user.getName() != null){
    		nameEditText.setText(user.getName());
    	}
    	// Each stored value fills both the label and the field that validation and saving read, so
    	// a user with a complete profile can save without picking anything again.
    	if(user.getBirthdate() != null){
    		this.birthday = user.getBirthdate();
    		birthdayTV.setText(DateUtil.formateToDay(user.getBirthdate()));
    	}
    	if(user.getSeeHospital() != null){
    		this.hospitalId = user.getSeeHospital().getHospitalId();
    		this.hospitalName = user.getSeeHospital().getName();
    		hospitalNameTV.setText(user.getSeeHospital().getName());
    	}
    	if(user.getSeeDoctor() != null){
    		this.doctorId = user.getSeeDoctor().getUserId();
    		doctorTV.setText(user.getSeeDoctor().getName());
    	}
    	if(user.getIllDate() != null){
    		this.illDate = user.getIllDate();
    		illDateTV.setText(DateUtil.formateToDay(user.getIllDate()));
    	}
    	if(user.getDisease() != null){
    		this.diseaseId = user.getDisease().getDiseaseId();
    		diseaseNameTV.setText(user.getDisease().getName());
    	}
    	if(user.getAvatar() != null){
    		 // The avatar is loaded from "avatar/" plus the user's avatar value plus ".png".
    		 Drawable avatar = FileUtil.getAvatarFile(this,"avatar/"+user.getAvatar()+".png");
    		avatarIV.setImageDrawable(avatar);
    	}
	}
	
	@OnClick(id=R.id.headerOperate)
	protected void headerOperate(){
		// Checks run in this order and stop at the first failure with a single toast; name and
		// mobile are not checked and are sent as typed, possibly empty.
		if (nicknameEditText.getText().toString().trim().equals("")) {
			showToast("请输入昵称",Gravity.TOP);
			nicknameEditText.requestFocus();
		} else if(this.birthday == null) {
			showToast("请选择出生日期",Gravity.TOP);
		} else if(this.hospitalId == null) {
			showToast("请选择就诊医院",Gravity.TOP);
		} else if(this.doctorId == null) {
			showToast("请选择主治医生",Gravity.TOP);
		} else if(this.illDate == null) {
			showToast("请选择患病日期",Gravity.TOP);
		} else if(this.diseaseId == null) {
			showToast("请选择所患疾病",Gravity.TOP);
		} else {
			String url = getServerBasePath() + "/ajaxSaveUserInfo.action";
			RequestParams rp = new RequestParams();
			rp.add("name", nameEditText.getText().toString());
			rp.add("nickname", nicknameEditText.getText().toString());
			rp.add("mobile", mobileEditText.getText().toString());
			// Dates go as DateUtil.formateToDay strings and ids through String.valueOf; the checks
			// above have already ruled out null for each.
			rp.add("birthdate", DateUtil.formateToDay(birthday));
			rp.add("illDate", DateUtil.formateToDay(illDate));
			rp.add("diseaseId", String.valueOf(diseaseId));
			
			// Sex follows the man button alone: unchecked sends 女.
			if(manRadioButton.isChecked()) {
				rp.add("sex", "男");
			} else {
				rp.add("sex", "女");
			}
			rp.add("hospitalId", String.valueOf(hospitalId));
			rp.add("doctorId", String.valueOf(doctorId));

			// parseResponse returns null, so the typed response argument is not used and the raw
			// JSON text is parsed instead.
			httpClient.post(url,rp, new BaseJsonHttpResponseHandler<String>() {
			            @Override
			            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
			                JSONObject resultObj = JSON.parseObject(rawJsonResponse);
			                // A result of ok replaces the application's user with the server's
			                // loginUser, returns RESULT_OK to the caller and closes; any other
			                // result only shows the system error toast.
			                if(resultObj.getString("result").equals("ok")){
			                	String loginUserJson = resultObj.getString("loginUser");
			                	User user = JSON.parseObject(loginUserJson, User.class);
			                	
			                	PatientApplication pa = (PatientApplication)getApplication();
			                	pa.setUser(user);
			                	
			                	Intent intent = new Intent();
			        			setResult(RESULT_OK, intent);
			        			finish();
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
			            protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
			                return null;
			            }
			        });
		}
	}
	
	/**
	 * Returns the instance held by weakActivity, or null once it has been collected.
	 */
	public static PersonInfoSettingActivity getWeakActivity(){
		return weakActivity.get();
	}
	
	/**
	 * Updates both the id read by validation and saving and the visible label; setDisease and
	 * setDoctor follow the same pattern.
	 */
	public void setHospital(Integer hospitalId, String hospitalName) {
		this.hospitalId = hospitalId;
		this.hospitalName = hospitalName;
		this.hospitalNameTV.setText(hospitalName);
	}
	
	public void setDisease(Integer diseaseId, String diseaseName) {
		this.diseaseId = diseaseId;
		this.diseaseName = diseaseName;
		this.diseaseNameTV.setText(diseaseName);
	}
	
	public void setDoctor(Integer doctorId, String doctorName) {
		this.doctorId = doctorId;
		this.doctorName = doctorName;
		this.doctorTV.setText(doctorName);
	}
	
	@OnClick(id=R.id.birthdayTableRow)
	public void birthdateTableRowClick() {
    	LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate( R.layout.setting_date,
                (ViewGroup) findViewById(R.id.layoutDateId));
        datePicker = (DatePicker) layout.findViewById(R.id.datePicker);
        // Picker months count from 0, so with no birthday the dialog opens at January 1, 1960;
        // otherwise it opens at the stored birthday.
        if(this.birthday == null){
            datePicker.init(1960, 0, 1, null);
        } else {
        	calendar.setTime(this.birthday);
        	 datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        }
      
        new AlertDialog.Builder(this)
            .setTitle("出生日期")
            .setView(layout)
            .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which)  {
                   // Only the confirm button writes back; cancel leaves birthday and its label
                   // unchanged.
                   calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                   birthday = calendar.getTime();
                   birthdayTV.setText(dateFormat.format(birthday));
                }})
            .setNegativeButton("取消", null)
            .show(); 
	}
	
	@OnClick(id=R.id.illDateTableRow)
	public void illDateTableRowClick() {
    	LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate( R.layout.setting_date,
                (ViewGroup) findViewById(R.id.layoutDateId));
        datePicker = (DatePicker) layout.findViewById(R.id.datePicker);
        // With no illness date the picker keeps its own default date rather than a fixed year.
        if(this.illDate != null){
        	calendar.setTime(this.illDate);
        	 datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        } 
        new AlertDialog.Builder(this)
            .setTitle("患病日期")
            .setView(layout)
            .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which)  {
                   calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                   illDate = calendar.getTime();
                   illDateTV.setText(dateFormat.format(illDate));
                }})
            .setNegativeButton("取消", null)
            .show(); 
	}
	
	@OnClick(id=R.id.headerBack)
	protected void back(){
		finish();
	}

	@OnClick(id=R.id.hospitalTableRow)
	protected void hospitalTableRowClick(){
		Intent in = new Intent(getApplicationContext(),HospitalSearchActivity.class);
		// Started with startActivity, so no result returns here; hospitalId changes only through
		// setHospital.
		startActivity(in);
	}
	
	@OnClick(id=R.id.diseaseTableRow)
	protected void diseaseTableRowClick(){
		Intent in = new Intent(getApplicationContext(),ChooseDiseaseActivity.class);
		startActivity(in);
	}
	
	@OnClick(id=R.id.doctorTableRow)
	protected void doctorTableRowClick(){
		// A doctor can be chosen only after a hospital; the hospital id is passed as a string
		// extra along with the hospital name.
		if(this.hospitalId == null) {
			toast("请选择医院后，再选择医生");
		} else {
			Intent intent = new Intent(this,ChooseDoctorActivity.class);
			intent.putExtra("hospitalId", String.valueOf(this.hospitalId));
			intent.putExtra("hospitalName", this.hospitalName);
			startActivity(intent);
		}
	}
	
}
