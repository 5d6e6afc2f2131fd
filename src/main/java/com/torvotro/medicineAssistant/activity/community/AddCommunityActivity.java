/*
 * Lists every community the server returns for the current user, and tapping a row opens that
 * community's info screen. The header button opens community search. A loading dialog shows from
 * onCreate until the single list request succeeds or fails. Tapping the sort label toggles a
 * dropdown list and flips its arrow. Picking an entry only sets the label text and closes the
 * dropdown.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 添加社区界面
 * 
 */
public class AddCommunityActivity extends BaseActivity {
	@InjectView
	private TextView headerTitle;
	@InjectView
	private TextView headerOperate;
	@InjectView
	private TextView communitySortord;
	@InjectView
	private ListView communityListView;
	@InjectView
	private ListView sortordListView;
	/**
	 * Dropdown entries. The item click handler uses the clicked position as an index into this
	 * array.
	 */
	private String[] sortordContent = new String[] { "默认排序" };
	/**
	 * True while the dropdown is visible. The label click toggles it, and picking an entry resets
	 * it.
	 */
	private boolean showSortord = false;
	/**
	 * Backs the community adapter. Each row holds communityId, which the click handler reads but
	 * no view shows, plus the three fields that are displayed.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private SortordAdapter sortordAdapter;
	private PatientApplication pt;
	private AsyncHttpClient httpClient;
	private LoadingDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_add);
		// Fills the injected views and click handlers, so it must run before the header fields are
		// used.
		Injector.injectInto(this);
		httpClient = AsyncHttpCilentUtil.getInstance();
		dialog = new LoadingDialog(this);
		// Stays up until a callback in findAllCommunity dismisses it.
		dialog.show();
		pt = ((PatientApplication) getApplication());
		this.headerTitle.setText("添加社区");
		this.headerOperate.setText("搜索");
		// 社区列表的点击事件
		communityListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(AddCommunityActivity.this,
								CommunityInfoActivity.class);
						// position indexes listData directly, and the stored Integer is passed as
						// the extra.
						intent.putExtra("communityId",
								(Integer) listData.get(position).get(
										"communityId"));
						startActivity(intent);
					}
				});

		// The request is asynchronous, so rows appear later, when onSuccess builds the adapter.
		findAllCommunity();

		communitySortord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Drawable drawable;
				// Opening the dropdown shows an up arrow, and closing it shows a down arrow.
				if (showSortord == false) {
					drawable = getResources().getDrawable(
							R.drawable.ic_arrow_up_black);
					sortordListView.setVisibility(View.VISIBLE);
					sortordAdapter.notifyDataSetChanged();
					showSortord = true;
				} else {
					drawable = getResources().getDrawable(
							R.drawable.ic_arrow_down_black);
					sortordListView.setVisibility(View.GONE);
					showSortord = false;
				}
				// setCompoundDrawables does not size the drawable, so its bounds are set here
				// first.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				communitySortord.setCompoundDrawables(null, null, drawable,
						null);
			}
		});

		// The click listener above only reads sortordAdapter when a click happens, and this line
		// has run by then.
		sortordAdapter = new SortordAdapter(this,
				R.layout.listview_item_sortord, sortordContent);
		sortordListView.setAdapter(sortordAdapter);
		sortordListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The selected entry's text becomes the label, the arrow is reset to down,
						// and the list is hidden.
						sortordAdapter.setSelectItem(position);
						Drawable drawable = getResources().getDrawable(
								R.drawable.ic_arrow_down_black);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(),
								drawable.getMinimumHeight());
						communitySortord.setCompoundDrawables(null, null,
								drawable, null);
						communitySortord.setText(sortordContent[position]);
						sortordListView.setVisibility(View.GONE);
						showSortord = false;
					}
				});
	}

	@OnClick(id = R.id.headerBack)
	void headerBack() {
		finish();
	}

	@OnClick(id = R.id.headerOperate)
	void headerOperate() {
		Intent intent = new Intent(this, SearchCommunityActivity.class);
		startActivity(intent);
	}

	private void loadCommunityData() {
		// The avatar key holds a drawable resource id, which SimpleAdapter binds to the ImageView
		// as an image resource.
		adapter = new SimpleAdapter(this, listData,
				R.layout.listview_item_community, new String[] {
						"communityAvatar", "communityName",
						"communityDescription" }, new int[] {
						R.id.communityAvatar, R.id.communityName,
						R.id.communityDescription });
		communityListView.setAdapter(adapter);
	}

	// 查找所有社区信息
	private void findAllCommunity() {
		// getServerBasePath comes from BaseActivity. This path starts with a slash and carries the
		// user id as its query.
		String strUrl = new StringBuilder(String.valueOf(getServerBasePath())).append(
				"/ajaxFindAllCommunity.action?userId=")
				.append(pt.getCurrentUser().getUserId()).toString();
		// parseResponse returns null, so the response argument is always null and only the raw
		// JSON is parsed.
		httpClient.get(strUrl, new BaseJsonHttpResponseHandler<String>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, String response) {
				JSONObject resultObj = JSON.parseObject(rawJsonResponse);
				// A missing result field makes this call throw inside the callback.
				if (resultObj.getString("result").equals("ok")) {
					JSONArray communityList = resultObj
							.getJSONArray("communityList");
					// An empty list sets no adapter, so the list stays blank, but the dialog is
					// still dismissed.
					if (communityList != null && communityList.size() > 0) {
						for (int i = 0; i < communityList.size(); i++) {
							JSONObject community = communityList
									.getJSONObject(i);
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("communityId",
									community.getInteger("communityId"));
							item.put("communityAvatar",
									R.drawable.home_community_avatar_default);
							item.put("communityName",
									community.getString("name"));
							item.put("communityDescription",
									community.getString("description"));
							// Rows are appended without clearing, which works because
							// findAllCommunity runs only once, from onCreate.
							listData.add(item);
						}
						loadCommunityData();
					}
					dialog.dismiss();
				} else {
					dialog.dismiss();
					toast("系统异常");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData,
					String errorResponse) {
				dialog.dismiss();
				toast("系统异常");
			}

			@Override
			protected String parseResponse(String rawJsonData, boolean isFailure)
					throws Throwable {
				return null;
			}
		});
	}

}
