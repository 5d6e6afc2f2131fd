/*
 * Lists the doctors of one hospital, fetched from the server, and returns the tapped doctor to the
 * person info settings screen. The hospital id and name arrive as intent extras: the name becomes
 * the header title, and the id is posted to the server while a loading dialog is shown. On an ok
 * reply the doctors are parsed into doctorList, flattened into mData rows of name, title and
 * department, and a new adapter is attached; an empty result swaps the list for the no-doctor
 * layout. doctorList and mData stay in the same order, so a tapped position indexes either one.
 */
package com.torvotro.medicineAssistant.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.torvotro.medicineAssistant.entity.Doctor;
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

public class ChooseDoctorActivity extends BaseActivity {
	
	@InjectView
	protected TextView headerTitle;
	
	@InjectView
	private ListView doctorListView;
	
	@InjectView
	private LinearLayout noDoctorLayout;
	
	private DoctorAdapter doctorAdapter;
	
	private List<Doctor> doctorList;
	
	private LoadingDialog dialog;
	private AsyncHttpClient httpClient;
	
	private List<Map<String, String>> mData;
	private String hospitalId;
	
	/**
	 * Indexes doctorList by position, which lines up with the rows because mData was filled from
	 * doctorList in order. The text passed back joins the name and the title's name in full-width
	 * parentheses, so name N with title T becomes "N （T）".
	 */
	AdapterView.OnItemClickListener listItemClickLis = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	Doctor d = doctorList.get(position);
	        PersonInfoSettingActivity personInfoSettingActivity  = PersonInfoSettingActivity.getWeakActivity();
	        personInfoSettingActivity.setDoctor(d.getUserId(), d.getName() + " （"+d.getTitle().getName() + "）");
	        finish();
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor);
		
		Injector.injectInto(this);
		
		httpClient = AsyncHttpCilentUtil.getInstance();
		
		Intent intent = getIntent();
		// Kept in a field because findDoctorData sends it as the hospitalId request parameter.
		hospitalId = intent.getStringExtra("hospitalId");
		String hospitalName = intent.getStringExtra("hospitalName");
		headerTitle.setText(hospitalName);
		dialog = new LoadingDialog(this);
		// Shown before the request starts and dismissed in both callbacks, so every way the
		// request can end must close it.
		dialog.show();
		findDoctorData();
	}
	
	@OnClick(id=R.id.headerBack)
    protected void back() {
    	this.finish();
    }
	
	private void findDoctorData() {
   		String url = this.getServerBasePath() + "/ajaxChooseDoctor.action";
		RequestParams rp = new RequestParams();
		rp.add("hospitalId", hospitalId);
   		httpClient.post(url,rp ,new BaseJsonHttpResponseHandler<String>() {
   			@Override
   			protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
   			    return null;
   			}
   			@Override
   			public void	onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
   				JSONObject resultObj = JSON.parseObject(rawJsonResponse);
				// Any result other than ok skips fillListViewData, so no adapter is set and the
				// list stays blank, but the dialog is still dismissed below.
				if (resultObj.getString("result").equals("ok")) {
					String doctorListJson = resultObj.getString("doctorList");
					// fillListViewData treats a null or empty list as having no doctors.
					doctorList = JSON.parseArray(doctorListJson, Doctor.class);
	 				fillListViewData();
				}
				dialog.dismiss();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) {
			   toast(R.string.system_error);
			   dialog.dismiss();
			}
  		});
   	}
	
	/**
	 * Rebuilds mData from scratch on each call and installs a new adapter instead of notifying an
	 * old one.
	 */
	private void fillListViewData() {
		// Add the data.
		boolean flag = false;
		mData = new ArrayList<Map<String, String>>();
		if(doctorList != null && doctorList.size() > 0){
			for (int i = 0; i < doctorList.size(); i++) {
				Doctor doctor = doctorList.get(i);
				putDoctorData(doctor);
			}
			flag = true;
		}
		
		doctorAdapter = new DoctorAdapter(this);
		doctorListView.setAdapter(doctorAdapter);
		doctorListView.setOnItemClickListener(listItemClickLis);
		// With no doctors the adapter and listener are still attached but have zero rows; the list
		// is hidden and noDoctorLayout is shown.
		if (!flag) {
			doctorListView.setVisibility(View.GONE);
			noDoctorLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Stores display strings only; the title and department names are read through their objects,
	 * so each doctor needs both present.
	 */
	private void putDoctorData(Doctor doctor) {
		Map<String,String> map = new HashMap<String, String>();
		map.put("userName", doctor.getName());
		map.put("title", doctor.getTitle().getName());
		map.put("department", doctor.getDepartment().getName());
		mData.add(map);
	}

	class DoctorAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DoctorAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// mData is assigned in fillListViewData before this adapter is created, so it is not
			// null when the count is read.
			return mData.size();
		}

		/**
		 * getItem and getItemId carry no data; the click listener looks doctors up by position
		 * instead.
		 */
		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is offered, and caches its two text views
			// in a ViewHolder tag so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listview_item_doctor,
						null);
				holder.doctorNameTV = (TextView) convertView
						.findViewById(R.id.doctorNameTV);
				holder.departmentTV = (TextView) convertView
						.findViewById(R.id.departmentTV);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Joins name and title as "name  （title）" and puts a fixed label in front of the
			// department name.
			holder.doctorNameTV.setText(mData.get(position).get("userName")
					+ "  （" + mData.get(position).get("title") + "）");
			holder.departmentTV
					.setText("所属部门：" + mData.get(position).get("department"));
			return convertView;
		}
	}

	/**
	 * Holds the two text views of one row and is stored as that row view's tag.
	 */
	final class ViewHolder {
		public TextView doctorNameTV;
		public TextView departmentTV;
	}
	
}
