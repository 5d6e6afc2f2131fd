/*
 * Shows a list of diseases fetched from the server and hands the one the user taps back to the
 * person info settings screen. onCreate injects the views, attaches an adapter with no rows yet
 * and starts the request. The response handler fills diseaseList and notifies the adapter, which
 * reads that shared list for its row count and text. A tap reads diseaseList at the tapped
 * position, passes its id and name to PersonInfoSettingActivity through getWeakActivity, and
 * closes this screen.
 */
package com.torvotro.medicineAssistant.activity.user;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.entity.Disease;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;

public class ChooseDiseaseActivity extends BaseActivity {
	
	@InjectView
	protected TextView headerBack;
	
	@InjectView
	private ListView diseaseListView;
	
	private MyAdapter myAdapter;
	
	@InjectView
	protected TextView headerTitle;
	
	private List<Disease> diseaseList;
	private AsyncHttpClient httpClient;
	
	/**
	 * Positions map one to one onto diseaseList, because the adapter builds its rows from that
	 * same list in the same order.
	 */
	AdapterView.OnItemClickListener listItemClickLis = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	Disease disease = diseaseList.get(position);
	        PersonInfoSettingActivity personInfoSettingActivity  = PersonInfoSettingActivity.getWeakActivity();
	        personInfoSettingActivity.setDisease(disease.getDiseaseId(), disease.getName());
	        finish();
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disease);
		
		Injector.injectInto(this);
		
		headerTitle.setText("选择疾病名称");
		
		httpClient = AsyncHttpCilentUtil.getInstance();
		myAdapter = new MyAdapter();
		diseaseListView.setAdapter(myAdapter);
		diseaseListView.setOnItemClickListener(listItemClickLis);
		findDiseaseData();
	}
	
	private void findDiseaseData() {
   		String url = this.getServerBasePath() + "/ajaxChooseDisease.action";
   		// The request sends no parameters, and diseaseList stays null, so the list shows no rows,
   		// until onSuccess replaces it.
   		httpClient.post(url, null ,new BaseJsonHttpResponseHandler<String>() {
   			@Override
   			protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
   			    return null;
   			}
   			@Override
   			public void	onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
   				JSONObject resultObj = JSON.parseObject(rawJsonResponse);
				// Only a result of ok changes the list; any other result leaves the current rows
				// in place without a message.
				if (resultObj.getString("result").equals("ok")) {
					String diseaseListJson = resultObj.getString("diseaseList");
					// A null or empty diseaseList field keeps the old list, and the adapter is not
					// notified.
					if(diseaseListJson != null && !"".equals(diseaseListJson)){
						diseaseList = JSON.parseArray(diseaseListJson, Disease.class);
		 				myAdapter.notifyDataSetChanged();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) {
			   toast(R.string.system_error);
			}
  		});
   	}
	
	@OnClick(id=R.id.headerBack)
    protected void back() {
    	this.finish();
    }
	
	/**
	 * Reads the activity's diseaseList field directly, so notifyDataSetChanged must follow each
	 * replacement of that field.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as zero rows, which keeps the view empty and safe to draw before
			// the response arrives.
			return diseaseList == null ? 0 : diseaseList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the Disease; the click listener looks the entry up
			// in diseaseList instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // A new TextView is built for every row and convertView is not reused; padding is 30
		    // on the left and 18 above and below.
		    TextView mTextView = new TextView(getApplicationContext());
		    mTextView.setPadding(30, 18, 0, 18);
		    mTextView.setText(diseaseList.get(position).getName());
		    mTextView.setTextSize(18);
		    mTextView.setTextColor(Color.BLACK);
			return mTextView;
		}
		
	}
	
}
