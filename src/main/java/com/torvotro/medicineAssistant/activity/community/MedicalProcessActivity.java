/*
 * Lists the current user's medical process records fetched from the server and opens a detail
 * screen for a tapped row. findMedicalProcessRecord posts the user id and a cursor id, then turns
 * each returned record into a map row. It builds the adapter on the first successful load and only
 * notifies it on later pull-to-refresh loads. The fields refresh and startMprId carry state
 * between calls: refresh decides whether the remembered cursor is sent, and startMprId holds the
 * last record id of the latest non-empty response.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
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
import com.torvotro.medicineAssistant.util.RefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class MedicalProcessActivity extends BaseActivity {
	private AsyncHttpClient httpClient;
	private LoadingDialog dialog;
	private PatientApplication pt;
	/**
	 * Id of the last record in the most recent non-empty response; stays null until one arrives.
	 */
	private Integer startMprId;
	/**
	 * False only for the load started from onCreate; every pull-to-refresh sets it true.
	 */
	private Boolean refresh;
	private SimpleAdapter adapter;
	/**
	 * Rows backing the adapter; each holds mprId plus the four display keys bound in
	 * loadMedicalProcessMprData. Rows are only ever inserted, never cleared.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

	@InjectView
	private TextView headerTitle;
	@InjectView
	private RefreshListView mprListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicalprocess);
		Injector.injectInto(this);
		httpClient = AsyncHttpCilentUtil.getInstance();
		dialog = new LoadingDialog(this);
		dialog.show();
		pt = (PatientApplication) getApplication();
		headerTitle.setText("诊疗流程");
		// Must be false before the first call so that the request uses the Integer.MAX_VALUE
		// cursor.
		refresh = false;
		findMedicalProcessRecord();
		mprListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh = true;
				findMedicalProcessRecord();
			}
		});
		mprListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { //List Item点击事件
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("rawtypes")
				Map appmap = (Map) parent.getItemAtPosition(position);
				Intent intent = new Intent(MedicalProcessActivity.this, MedicalProcessDetailActivity.class);
				// mprId holds the Integer record id stored in every row; the detail screen fetches
				// data only when that id is positive.
				intent.putExtra("medicalProcessRecordId", (Integer) appmap.get("mprId"));
				startActivity(intent);
			}
		});
	}

	@OnClick(id = R.id.headerBack)
	void headerBack() {
		finish();
	}

	private void loadMedicalProcessMprData() {
		// Maps each row key to a view in the item layout; mprId has no view and is kept only for
		// the click handler.
		adapter = new SimpleAdapter(this, listData, R.layout.listview_item_medicalprocess, new String[] { "sendTime", "mprTitle", "mprPerformDate", "mprContent" }, new int[] { R.id.sendTime, R.id.mprTitle, R.id.mprPerformDate, R.id.mprContent });
		mprListView.setAdapter(adapter);
	}

	private void findMedicalProcessRecord() {
		String strUrl = getServerBasePath() + "/ajaxFindMedicalProcessRecord.action";
		final RequestParams rp = new RequestParams();
		rp.add("userId", pt.getCurrentUser().getUserId().toString());
		// Without a remembered id, even a refresh falls back to Integer.MAX_VALUE, the same cursor
		// as the first load.
		if (refresh && startMprId != null) {
			rp.add("startMprId", startMprId.toString());
		} else {
			rp.add("startMprId", String.valueOf(Integer.MAX_VALUE));
		}
		httpClient.post(strUrl, rp, new BaseJsonHttpResponseHandler<String>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
				JSONObject resultObj = JSON.parseObject(rawJsonResponse);
				if (resultObj.getString("result").equals("ok")) {
					JSONArray medicalProcessRecordList = resultObj.getJSONArray("medicalProcessRecordList");
					if (medicalProcessRecordList != null && medicalProcessRecordList.size() > 0) {
						for (int i = 0; i < medicalProcessRecordList.size(); i++) {
							JSONObject medicalProcessRecord = medicalProcessRecordList.getJSONObject(i);
							Map<String, Object> item = new HashMap<String, Object>();
							// Only the last record in the array sets the cursor, so a response
							// with ids 9, 8, 7 leaves startMprId at 7. Because each row is
							// inserted at index 0, that record also ends up as the top row.
							if(i == (medicalProcessRecordList.size()-1)){
								startMprId = medicalProcessRecord.getInteger("medicalProcessRecordId");
							}
							item.put("mprId", medicalProcessRecord.getInteger("medicalProcessRecordId"));
							// Server timestamps put a T between date and time; it is swapped for a
							// space for display, and the same is done for performDate.
							item.put("sendTime", medicalProcessRecord.getString("createDate").replace("T", " "));
							String performDate = medicalProcessRecord.getString("performDate").replace("T", " ");
							item.put("mprPerformDate", performDate);
							String process = medicalProcessRecord.getString("process");
							// Process codes 0 to 5 pick a title and a message. Any other code
							// leaves mprTitle and mprContent unset, so those views show empty
							// text.
							if(process.equals("0")){
								item.put("mprTitle", "取消");
								item.put("mprContent", "您之前的诊疗流程已被取消");
							}else if(process.equals("1")){
								item.put("mprTitle", "预约");
								item.put("mprContent", "您已被安排在"+performDate+"预约入院");
							}else if(process.equals("2")){
								item.put("mprTitle", "住院");
								item.put("mprContent", "您已被安排在"+performDate+"住院");
							}else if(process.equals("3")){
								item.put("mprTitle", "手术");
								item.put("mprContent", "您已被安排在"+performDate+"进行手术");
							}else if(process.equals("4")){
								item.put("mprTitle", "出院");
								item.put("mprContent", "您已可以在"+performDate+"出院");
							}else if(process.equals("5")){
								item.put("mprTitle", "复诊");
								item.put("mprContent", "您需要在"+performDate+"前来复诊");
							}
							// Inserting at 0 reverses the response order and puts each new batch
							// above the rows already shown.
							listData.add(0, item);
						}
					}
					// The first load creates the adapter, and a refresh relies on it existing; a
					// refresh after a failed first load is taken as the first load. The first load
					// then scrolls to the last row.
					if (adapter == null) {
						loadMedicalProcessMprData();
						mprListView.setSelection(adapter.getCount() - 1);
						dialog.dismiss();
						mprListView.onRefreshFinish();
					} else {
						adapter.notifyDataSetChanged();
						mprListView.onRefreshFinish();
						mprListView.setVisibility(View.VISIBLE);
						// Scrolls so the first previously shown row stays in view. For example, 10
						// new rows put selection at row 10, where the old first row now sits; no
						// record list keeps it at row 0.
						mprListView.setSelection(medicalProcessRecordList == null ? 0 : medicalProcessRecordList.size());
					}
				} else {
					// A non-ok result adds no rows but still dismisses the loading dialog and ends
					// the refresh indicator.
					dialog.dismiss();
					mprListView.onRefreshFinish();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) {
				dialog.dismiss();
				mprListView.onRefreshFinish();
				toast("系统异常");
			}
			@Override
			protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				return null;
			}
		});
	}

}
