/*
 * Shows one medical process record and its attached health knowledge entries, both loaded by a
 * single server request. The request is keyed by the current user and the record id passed in the
 * intent. onCreate shows a loading dialog and starts the request only for a positive id. On
 * success, the handler fills the header text views from nested record fields, then either builds
 * the knowledge list adapter or reveals the no-data label.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class MedicalProcessDetailActivity extends BaseActivity {
	private AsyncHttpClient httpClient;
	private LoadingDialog dialog;
	private PatientApplication pt;
	/**
	 * Taken from the intent with 0 as the default; only a positive value triggers the request.
	 */
	private Integer medicalProcessRecordId;
	private SimpleAdapter adapter;
	/**
	 * Knowledge rows with title and content keys, filled from a successful response before the
	 * adapter is built.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

	@InjectView
	private TextView headerTitle;
	@InjectView
	private ListView healthKnowledgeListView;
	@InjectView
	private TextView healthKnowledgeNoData;
	@InjectView
	private TextView process;
	@InjectView
	private TextView performDate;
	@InjectView
	private TextView disease;
	@InjectView
	private TextView department;
	@InjectView
	private TextView hospital;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicalprocess_detail);
		Injector.injectInto(this);
		httpClient = AsyncHttpCilentUtil.getInstance();
		dialog = new LoadingDialog(this);
		dialog.show();
		pt = (PatientApplication) getApplication();
		headerTitle.setText("诊疗流程详细信息");
		medicalProcessRecordId = getIntent().getIntExtra("medicalProcessRecordId", 0);
		// A missing or non-positive id skips the request entirely.
		if (medicalProcessRecordId > 0) {
			findMedicalProcessDetailInfo();
		}
	}

	@OnClick(id = R.id.headerBack)
	void headerBack() {
		finish();
	}

	private void loadHealthKnowledgeData() {
		// Called only after listData holds at least one row, so with an empty knowledge list this
		// adapter is never created.
		adapter = new SimpleAdapter(this, listData, R.layout.listview_item_medicalprocess_detail, new String[] { "title", "content" }, new int[] { R.id.title, R.id.content });
		healthKnowledgeListView.setAdapter(adapter);
	}

	private void findMedicalProcessDetailInfo() {
		String strUrl = getServerBasePath() + "/ajaxFindMedicalProcessDetailInfo.action";
		final RequestParams rp = new RequestParams();
		rp.add("userId", pt.getCurrentUser().getUserId().toString());
		rp.add("medicalProcessRecordId", medicalProcessRecordId.toString());
		httpClient.post(strUrl, rp, new BaseJsonHttpResponseHandler<String>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
				JSONObject resultObj = JSON.parseObject(rawJsonResponse);
				if (resultObj.getString("result").equals("ok")) {
					JSONObject medicalProcessRecord = resultObj.getJSONObject("medicalProcessRecord");
					if (medicalProcessRecord != null) {
						// Codes 0 to 5 map to a process label; any other code leaves the process
						// view's text as it was.
						if (medicalProcessRecord.getInteger("process") == 0) {
							process.setText("取消流程");
						} else if (medicalProcessRecord.getInteger("process") == 1) {
							process.setText("预约入院");
						} else if (medicalProcessRecord.getInteger("process") == 2) {
							process.setText("住院");
						} else if (medicalProcessRecord.getInteger("process") == 3) {
							process.setText("手术");
						} else if (medicalProcessRecord.getInteger("process") == 4) {
							process.setText("出院");
						} else if (medicalProcessRecord.getInteger("process") == 5) {
							process.setText("复诊");
						}
						performDate.setText(medicalProcessRecord.getString("performDate").replace("T", " "));
						// Disease and department names come from patient.disease and
						// patient.disease.department, and the hospital name comes from
						// creator.hospital.
						disease.setText(medicalProcessRecord.getJSONObject("patient").getJSONObject("disease").getString("name"));
						department.setText(medicalProcessRecord.getJSONObject("patient").getJSONObject("disease").getJSONObject("department").getString("name"));
						hospital.setText(medicalProcessRecord.getJSONObject("creator").getJSONObject("hospital").getString("name"));
					}

					// The knowledge list is read even when the record object is absent, because
					// the two parts are handled independently.
					JSONArray healthKnowledgeList = resultObj.getJSONArray("healthKnowledgeList");
					if (healthKnowledgeList != null && healthKnowledgeList.size() > 0) {
						for (int i = 0; i < healthKnowledgeList.size(); i++) {
							JSONObject healthKnowledge = healthKnowledgeList.getJSONObject(i);
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("title", healthKnowledge.getString("title"));
							item.put("content", healthKnowledge.getString("content"));
							// Inserting at index 0 shows the entries in reverse of the response
							// order: entries A, B, C appear as C, B, A.
							listData.add(0, item);
						}
						loadHealthKnowledgeData();
					} else {
						healthKnowledgeNoData.setVisibility(View.VISIBLE);
					}
					// The dialog is dismissed only on an ok result, after both parts have been
					// filled in.
					dialog.dismiss();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) {
				// On a failed request only a toast is shown, and the views keep their layout
				// defaults.
				toast("系统异常");
			}
			@Override
			protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				// The typed response is unused, so null is returned and onSuccess parses the raw
				// text itself.
				return null;
			}
		});
	}
}
