/*
 * Lets the user search hospitals by name and pick one for the personal info settings screen. The
 * search button checks for a non-empty name, then findHospitalData posts that name to the server.
 * On an "ok" result the returned JSON list replaces the hospitalList field, which both MyAdapter
 * and the row click listener read, and either the list or the no-result tip is shown. Tapping a
 * row passes that hospital's id and name to the activity returned by
 * PersonInfoSettingActivity.getWeakActivity and closes this screen.
 */
package com.torvotro.medicineAssistant.activity.user;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.entity.Hospital;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

/**
 * 选择医院页面
 */
public class HospitalSearchActivity extends BaseActivity {

	protected @InjectView
	TextView headerTitle;
	protected @InjectView
	TextView headerBack;

	private AsyncHttpClient httpClient;
	private @InjectView
	AutoCompleteTextView autoCompleteTextView;
	private @InjectView
	ListView hospitalListView;
	private @InjectView
	LinearLayout noSearchResultTip;;
	private MyAdapter myAdapter;
	/**
	 * Null until the first successful search, and set back to null when the server returns no
	 * list; getCount treats null as zero rows.
	 */
	private List<Hospital> hospitalList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hospital_search);
		// Fills the @InjectView fields from the layout just set, so it follows setContentView; the
		// header text below depends on it.
		Injector.injectInto(this);
		headerTitle.setText("选择医院");

		httpClient = AsyncHttpCilentUtil.getInstance();
		myAdapter = new MyAdapter();
		// The adapter is attached while hospitalList is still null, so the list starts with zero
		// rows.
		hospitalListView.setAdapter(myAdapter);
	}

	// 后台异步获得后台的数据
	private void findHospitalData() {
		String url = getServerBasePath() + "/ajaxSearchHospital.action";
		RequestParams rp = new RequestParams();
		// The text is sent untrimmed, and searchBtnClick rejects only an exactly empty string, so
		// a name of only spaces is still posted.
		rp.add("name", autoCompleteTextView.getText().toString());
		httpClient.post(url, rp, new BaseJsonHttpResponseHandler<String>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, String response) {
				JSONObject resultObj = JSON
						.parseObject(rawJsonResponse);
				// Only an "ok" result changes anything; any other result keeps the previous list
				// and visibility and shows no message.
				if (resultObj.getString("result").equals("ok")) {
					String hospitalListJson = resultObj
							.getString("hospitalList");
					// Both a missing and an empty hospitalList string mean no results; a parsed
					// empty array also counts as none through the size check below.
					if (hospitalListJson != null
							&& !"".equals(hospitalListJson)) {
						hospitalList = JSON
								.parseArray(hospitalListJson, Hospital.class);
					} else {
						hospitalList = null;
					}
					boolean exist = false;
					if (hospitalList != null && hospitalList.size() > 0) {
						exist = true;
					}
					hospitalListView.setOnItemClickListener(listItemClickLis);
					if (!exist) {
						hospitalListView.setVisibility(View.GONE);
						noSearchResultTip.setVisibility(View.VISIBLE);
					} else {
						noSearchResultTip.setVisibility(View.GONE);
						// Notifies before showing the list, so the ListView asks getCount and
						// getView again against the new hospitalList.
						myAdapter.notifyDataSetChanged();
						hospitalListView.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData,
					String errorResponse) {
				toast(R.string.system_error);
			}

			@Override
			protected String parseResponse(String rawJsonData,
					boolean isFailure) throws Throwable {
				// Returning null makes the typed response argument of onSuccess null, which is why
				// onSuccess parses rawJsonResponse itself.
				return null;
			}
		});
	}

	@OnClick(id = R.id.headerBack)
	protected void back() {
		finish();
	}

	AdapterView.OnItemClickListener listItemClickLis = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes hospitalList directly, in the same order getView uses to draw
			// the rows.
			Hospital hospital = hospitalList.get(position);
			com.torvotro.medicineAssistant.activity.user.PersonInfoSettingActivity.getWeakActivity()
					.setHospital(hospital.getHospitalId(), hospital.getName());
			finish();
		}
	};

	@OnClick(id = R.id.searchBtn)
	protected void searchBtnClick() {
		if (autoCompleteTextView.getText().toString().equals("")) {
			toast("请输入医院名称");
		} else {
			findHospitalData();
		}
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return hospitalList == null ? 0 : hospitalList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not a Hospital; code needing the hospital reads
			// hospitalList.get(position), as the click listener does.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Builds a new TextView on every call without using convertView. Each row is black
			// 18sp text with 30px left padding and 18px top and bottom padding.
			TextView mTextView = new TextView(getApplicationContext());
			mTextView.setPadding(30, 18, 0, 18);
			mTextView.setText(hospitalList.get(position).getName());
			mTextView.setTextSize(18);
			mTextView.setTextColor(Color.BLACK);
			return mTextView;
		}

	}

}
