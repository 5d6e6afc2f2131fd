/*
 * Shows one community member's profile: it reads a member id from the launching intent, posts it
 * with the current user's id to the server, and fills the text views from the JSON reply. A
 * loading dialog is shown before the request and dismissed by the response callbacks. Age and time
 * since illness are worked out on the device from the date strings. The header's operate button
 * opens a chat with the same member.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.monitor.PatientApplication;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.torvotro.medicineAssistant.util.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;

public class MemberInfoActivity extends BaseActivity{

	@InjectView private TextView headerTitle,headerOperate,sex,age,nativeplace,illness,operation,postoperative,medicines;
	private AsyncHttpClient httpClient;
	private LoadingDialog dialog;
	private PatientApplication pt;
	/**
	 * Read from the "memberId" extra, which defaults to 0. Only a positive value triggers the
	 * profile request, and the chat button forwards it as the other party.
	 */
	private Integer memberId;
	@InjectView private LinearLayout memberInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);
        
        Injector.injectInto(this);
        httpClient = AsyncHttpCilentUtil.getInstance();
        dialog = new LoadingDialog(MemberInfoActivity.this);
        // The dialog is shown before any request. The result branches and the failure callback in
        // findMemberInfo are what dismiss it.
        dialog.show();
        pt = (PatientApplication) getApplication();
        headerOperate.setText("交谈");
        //获取成员ID
        memberId = getIntent().getIntExtra("memberId", 0);
        // When the extra is missing or not positive, no request is sent and the profile panel
        // stays in its layout state.
        if(memberId>0){
        	findMemberInfo();
        }
	}

	@OnClick(id = R.id.headerBack) void headerBack() {
		finish();
	}
	
	/**
	 * Opens ChatActivity with this member as "otherParty" and a fixed user type of "patient".
	 */
	@OnClick(id = R.id.headerOperate) void headerOperate(){
		Intent intent = new Intent(this,ChatActivity.class);
		intent.putExtra("memberChat", true);
		intent.putExtra("otherParty", memberId);
		intent.putExtra("userType", "patient");
		startActivity(intent);
	}
	
	private void findMemberInfo(){
		// The request body carries the logged-in user's id and the member id, so getCurrentUser
		// must be non-null by now.
		String strUrl = getServerBasePath()+"/ajaxFindMemberInfo.action";
		RequestParams rp = new RequestParams();
		rp.add("userId", pt.getCurrentUser().getUserId().toString());
		rp.add("memberId",memberId.toString());
		
		httpClient.post(strUrl, rp, new BaseJsonHttpResponseHandler<String>(){

			// Returning null leaves the typed response unused. onSuccess parses rawJsonResponse
			// itself.
			@Override
			protected String parseResponse(String rawJsonData, boolean isFailure)
					throws Throwable {
				return null;
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response){
				JSONObject resultObj = JSON.parseObject(rawJsonResponse);
				// Views are filled only when "result" is "ok". Any other value just closes the
				// dialog and leaves the panel hidden.
				if(resultObj.getString("result").equals("ok")){
					JSONObject member = resultObj.getJSONObject("member");
					if(member!=null){
						headerTitle.setText(member.getString("nickname"));
						sex.setText(member.getString("sex"));
						
						String birthdate = member.getString("birthdate");
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						String cYear =  sdf.format(new Date()).substring(0, 4);
						// Age is the current year minus the first four characters of birthdate;
						// month and day are not compared. A birth year 30 below the current year
						// shows "30岁".
						String birthYear = birthdate.substring(0, 4);
						age.setText(String.valueOf(Integer.parseInt(cYear)-Integer.parseInt(birthYear)) + "岁");
						
						// A missing native place is shown as "- -", as is a missing postoperative
						// value below.
						nativeplace.setText(member.getString("nativeplace")!=null?member.getString("nativeplace"):"- -");
						/*----------------------计算患病时间----------------------*/
						String illDate = member.getString("illDate");
						// Year, month and day are cut at fixed offsets of the "yyyy-MM-dd" text.
						// illDate must therefore have at least ten characters in that layout, or
						// substring throws.
						cYear =sdf.format(new Date()).substring(0, 4);
						String cMonth = sdf.format(new Date()).substring(5, 7);
						String cDay = sdf.format(new Date()).substring(8);
						
						String illYear = illDate.substring(0, 4);
						String illMonth = illDate.substring(5, 7);
						String illDay = illDate.substring(8, 10);
						// Whole months (a day of the month not yet reached does not count) and whole days
						// since the illness date, so a late December date seen in early January gives days.
						int months = (Integer.parseInt(cYear)-Integer.parseInt(illYear))*12+Integer.parseInt(cMonth)-Integer.parseInt(illMonth)-(Integer.parseInt(cDay)<Integer.parseInt(illDay)?1:0);
						// Milliseconds between now and midnight of the illness date, divided by
						// 86,400,000 per day and truncated. For example, 36 hours gives 1 day.
						long days = (new Date().getTime()-sdf.parse(illDate.substring(0, 10), new ParsePosition(0)).getTime())/86400000;
						// Picks a unit: 27 months shows "2年" by integer division, 1 to 11 months
						// shows months, otherwise a positive day count shows days, and zero or
						// negative values show "- -".
						if(months>=12){
							illness.setText(String.valueOf(months/12)+ "年");
						}else if(months>0){
							illness.setText(String.valueOf(months)+ "个月");
						}else if(days>0){
							illness.setText(String.valueOf(days)+ "天");
						}else{
							illness.setText("- -");
						}
						
						// Only an operation value of exactly 1 shows "是". A null or any other
						// number shows "否".
						if(member.getInteger("operation")!=null && member.getInteger("operation").intValue()==1){
							operation.setText("是");
						}else{
							operation.setText("否");
						}
						postoperative.setText(member.getString("postoperative")!=null?member.getString("postoperative"):"- -");
						
						JSONArray medicinesList = member.getJSONArray("medicines");
						if(medicinesList!=null && medicinesList.size()>0){
							String medicinesStr = "";
							for(int i=0;i<medicinesList.size();i++){
								medicinesStr+=medicinesList.getJSONObject(i).getString("medicineName")+"，";
							}
							// Each name is followed by a full-width comma, and the last one is cut
							// off. Names A and B build "A，B，", which becomes "A，B".
							medicinesStr = medicinesStr.substring(0, medicinesStr.length()-1);
							medicines.setText(medicinesStr);
						}else{
							medicines.setText("暂未提供用药信息");
						}
					}
					
					// The panel becomes visible after any "ok" result, even when the member object
					// is null and the views keep their defaults.
					memberInfo.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}else{
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData,
					String errorResponse) {
				// Network or HTTP failures only close the dialog and show a generic error toast.
				dialog.dismiss();
				toast("系统异常");
			}
			
		});
	}

}
