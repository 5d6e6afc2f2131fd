/*
 * Searches communities by keyword and keeps a search history. Keywords are stored newest first as
 * one comma-joined string in the searchKeyWords preferences, which fills the history list shown
 * before a search. Tapping a history entry reruns that search, and the header action clears the
 * history. Each search posts the keyword and the current user id to the server and turns the
 * returned community list into maps for a SimpleAdapter. Tapping a result opens
 * CommunityInfoActivity with that community's id.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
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

public class SearchCommunityActivity  extends BaseActivity {
	@InjectView
	private AutoCompleteTextView autoCompleteTextView;
	@InjectView
	private LinearLayout historyLayout;
	@InjectView
	private TextView headerTitle;
	@InjectView
	private TextView headerOperate;
	@InjectView
	private LinearLayout noSearchResultTip;
	@InjectView
	private ListView communitySearchResult;
	@InjectView
	private ListView historyList;

	private SimpleAdapter adapter;
	/**
	 * Each map holds communityId, communityAvatar, communityName and communityDescription. Result
	 * clicks index into this list by position.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	
	private LoadingDialog dialog;
	private AsyncHttpClient httpClient;
	private PatientApplication pt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_search);
		Injector.injectInto(this);
		
		httpClient = AsyncHttpCilentUtil.getInstance();
		dialog = new LoadingDialog(this);
		pt = (PatientApplication) getApplication();
		
		headerTitle.setText("搜索");
		headerOperate.setText("清除历史");
		initAutoComplete("history", autoCompleteTextView);
		
		communitySearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SearchCommunityActivity.this, CommunityInfoActivity.class);
				
				// The Integer stored by searchCommunity is passed through as the community id.
				intent.putExtra("communityId", (Integer)listData.get(position).get("communityId"));
				SearchCommunityActivity.this.startActivity(intent);
			}
		});
	}
	
	@OnClick(id = R.id.headerBack)
	void headerBack() {
		finish();
	}

	@OnClick(id = R.id.headerOperate)
	void headerOperate() {
		SharedPreferences sp = getSharedPreferences("searchKeyWords", MODE_PRIVATE);
		// Clearing the whole preferences file removes every saved field. The history list is then
		// rebuilt and shows the empty placeholder.
		sp.edit().clear().commit();
		initAutoComplete("history", autoCompleteTextView);
	}
	
	@OnClick(id = R.id.searchBtn)
	void search() {
		// Every branch of the response handler dismisses the loading dialog shown here. The
		// keyword is saved before the request, and old results are cleared so new ones do not
		// append to them.
		dialog.show();
		
		String keyWords = autoCompleteTextView.getText().toString();
		saveHistory("history", keyWords);
		historyLayout.setVisibility(View.GONE);
		noSearchResultTip.setVisibility(View.GONE);
		communitySearchResult.setVisibility(View.GONE);
		
		listData.clear();
		searchCommunity(keyWords);
	}

	private void initAutoComplete(String field,AutoCompleteTextView auto) {
		SharedPreferences sp = getSharedPreferences("searchKeyWords", MODE_PRIVATE);
		String longhistory = sp.getString(field, "");
		// String.split drops trailing empty strings, so "a,b," gives two entries. An empty history
		// still gives one empty entry, which is replaced by the placeholder text.
		final String[] hisArrays = longhistory.split(",");
		if(longhistory.equals("")){
			hisArrays[0] = "暂无历史搜索记录";
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, hisArrays);
			historyList.setAdapter(adapter);
			// A listener left from the history before clearing would search a cleared keyword.
			historyList.setOnItemClickListener(null);
			headerOperate.setVisibility(View.GONE);
		} else{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, hisArrays);
			historyList.setAdapter(adapter);
			historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The tapped position maps straight into hisArrays because the adapter was
						// built from that same array.
						String keyWords = hisArrays[position];
						autoCompleteTextView.setText(keyWords);
						historyLayout.setVisibility(View.GONE);
						
						searchCommunity(keyWords);
					}
				});
		}
	}

	/**
	 * Only search() calls this, so keywords rerun from the history list are not saved again.
	 */
	private void saveHistory(String field, String keyWords) {
		SharedPreferences sp = getSharedPreferences("searchKeyWords", MODE_PRIVATE);
		String longhistory = sp.getString(field, "");
		// The newest keyword goes first. For example "a," in front of "b,c," gives "a,b,c,". A
		// keyword containing a comma would split into several entries. A keyword is compared with
		// whole entries, and an empty one is never saved.
		if (keyWords.length() > 0 && !("," + longhistory).contains("," + keyWords + ",")) {
			StringBuilder sb = new StringBuilder(longhistory);
			sb.insert(0, keyWords + ",");
			sp.edit().putString(field, sb.toString()).commit();
		}
	}

	/**
	 * A new SimpleAdapter is created for each search, mapping the three map keys to the row's
	 * views in order.
	 */
	private void loadSearchResultData(){
		adapter = new SimpleAdapter(this, listData, R.layout.listview_item_community,
	          new String[] {"communityAvatar", "communityName", "communityDescription"},
	          new int[] {R.id.communityAvatar, R.id.communityName, R.id.communityDescription});
		communitySearchResult.setAdapter(adapter);
	}
	
	/**
	 * 获取社区列表数据
	 */
	private void searchCommunity(String keyWords) {
		String strUrl = getServerBasePath() + "/ajaxSearchCommunity.action";
		RequestParams rp = new RequestParams();
		// Requires a logged-in user, since the current user's id is sent with every keyword.
		rp.add("userId", pt.getCurrentUser().getUserId().toString());
		rp.add("keyWords", keyWords);
		
		httpClient.post(strUrl, rp, new BaseJsonHttpResponseHandler<String>(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
					// The raw body is parsed here because parseResponse returns null, which leaves
					// the typed response argument empty.
					JSONObject resultObj = JSON.parseObject(rawJsonResponse);
					if (resultObj.getString("result").equals("ok")) {
						JSONArray communityList = resultObj.getJSONArray("communityList");
						
						// An empty or missing list shows the no-result tip. Otherwise each
						// community becomes a map with the default avatar resource, and the
						// adapter is rebuilt over listData.
						if (communityList != null && communityList.size()>0) {
							for (int i = 0; i < communityList.size(); i++) {
								JSONObject community = communityList.getJSONObject(i);
								
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("communityId", community.getInteger("communityId"));
								item.put("communityAvatar", R.drawable.home_community_avatar_default);
								item.put("communityName", community.getString("name"));
								item.put("communityDescription", community.getString("description"));
								
								listData.add(item);
							}
							
							communitySearchResult.setVisibility(View.VISIBLE);
							loadSearchResultData();
						} else {
							noSearchResultTip.setVisibility(View.VISIBLE);
						}
						dialog.dismiss();
					} else {
						// A result other than "ok" and a failed request end the same way: the
						// dialog closes and a generic error toast appears.
						dialog.dismiss();
						toast("系统异常");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) {
					dialog.dismiss();
					toast("系统异常");
				}

				@Override
				protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
					return null;
				}
	        });	
	}
}
