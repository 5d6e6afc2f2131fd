/*
 * Shows a grid of the members of one community who have a given disease or take a given medicine.
 * The screen is opened with a community id and one of the two names. One POST fetches the members.
 * On success it sets the header title and member count, then fills the grid with avatars and
 * nicknames. Tapping a member opens their info screen. The loading dialog is dismissed in the
 * request callbacks.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.torvotro.medicineAssistant.util.FileUtil;
import com.torvotro.medicineAssistant.util.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class AppointedChartActivity extends BaseActivity {
	@InjectView
	private TextView headerTitle;
	@InjectView
	private TextView headerOperate;
	@InjectView
	private GridView appointedChartGridView;
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private AsyncHttpClient httpClient;
	private LoadingDialog dialog;
	private PatientApplication pt;
	/**
	 * These three come from the starting intent. When both names are present, diseaseName wins in
	 * the request and the title.
	 */
	private Integer communityId;
	private String diseaseName;
	private String medicineName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_chart_info);
		Injector.injectInto(this);
		httpClient = AsyncHttpCilentUtil.getInstance();
		dialog = new LoadingDialog(this);
		dialog.show();
		pt = ((PatientApplication) getApplication());
		Intent intent = getIntent();
		// A missing extra reads 0, which the check below rejects.
		communityId = intent.getIntExtra("communityId", 0);
		diseaseName = intent.getStringExtra("diseaseName");
		medicineName = intent.getStringExtra("medicineName");
		// With community 4 and only medicineName set, the request goes ahead. A missing id or two
		// missing names send no request, and the grid stays empty.
		if (communityId <= 0 || (diseaseName == null && medicineName == null)) {
			return;
		}
		findAppointedChart();
	}

	@OnClick(id = R.id.headerBack)
	void headerBack() {
		finish();
	}

	// 查找指定疾病或药品的社区成员名片
	private void findAppointedChart() {
		String strUrl = new StringBuilder(String.valueOf(getServerBasePath())).append(
				"/ajaxFindAppointedChart.action").toString();
		RequestParams rp = new RequestParams();
		// Fails if there is no current user, because the user id is read from it.
		rp.add("userId", pt.getCurrentUser().getUserId().toString());
		rp.add("communityId", communityId.toString());
		// Only one name is sent, so a disease query never also filters by medicine.
		if (diseaseName != null) {
			rp.add("diseaseName", diseaseName);
		} else if (medicineName != null) {
			rp.add("medicineName", medicineName);
		}
		httpClient.post(strUrl, rp,
				new BaseJsonHttpResponseHandler<String>() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawJsonResponse, String response) {
						JSONObject resultObj = JSON.parseObject(rawJsonResponse);
						// Any result other than "ok" shows an error toast, and a missing result
						// throws.
						if (resultObj.getString("result").equals("ok")) {
							JSONArray members = resultObj.getJSONArray("members");
							// An empty member list leaves the title, count and grid unchanged.
							if (members != null && members.size() > 0) {
								if(diseaseName != null) {
									headerTitle.setText(new StringBuilder(diseaseName).append("患者").toString());
								}
								else if(medicineName != null) {
									headerTitle.setText(new StringBuilder(medicineName).append("服用者").toString());
								}
								// Three members give the text "共 3 人".
								headerOperate.setText("共 " + members.size() + " 人");
								for (int i = 0; i < members.size(); i++) {
									// Each member entry wraps the user object that is read here.
									JSONObject user = members.getJSONObject(i).getJSONObject("user");
									Map<String, Object> item = new HashMap<String, Object>();
									item.put("userId", user.getInteger("userId"));
									// A non-empty avatar name such as "a1" is loaded from
									// "avatar/a1.png" as a Drawable. Otherwise the row keeps a
									// default resource id.
									if (user.getString("avatar") != null
											&& !"".equals(user.getString("avatar"))) {
										Drawable avatar = FileUtil.getAvatarFile(
												AppointedChartActivity.this, 
												"avatar/"+user.getString("avatar")+".png");
										item.put("userAvatar", avatar);
									} else {
										item.put("userAvatar",
												R.drawable.avatar_default_patient);
									}
									item.put("userName",
											user.getString("nickname"));
									listData.add(item);
								}
								adapter = new SimpleAdapter(
										AppointedChartActivity.this,
										listData,
										R.layout.gridview_item_communityinfo_chart,
										new String[] { "userAvatar", "userName" }, new int[] {
												R.id.userAvatar,
												R.id.userName });
								// SimpleAdapter's own binding handles resource ids and text but
								// not a Drawable object. The binder sets Drawables itself, and
								// returning false hands every other value back to the default
								// binding.
								adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
									@Override
									public boolean setViewValue(View view,
											Object data,
											String textRepresentation) {
										if ((view instanceof ImageView)
												& (data instanceof Drawable)) {
											ImageView iv = (ImageView) view;
											Drawable d = (Drawable) data;
											iv.setImageDrawable(d);
											return true;
										} else {
											return false;
										}
									}
								});
								appointedChartGridView.setAdapter(adapter);
								// position indexes listData, the same list the grid's adapter was
								// built from.
								appointedChartGridView
										.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												Intent intent = new Intent(
														AppointedChartActivity.this,
														MemberInfoActivity.class);
												intent.putExtra(
														"memberId",
														(Integer) listData
																.get(position)
																.get("userId"));
												startActivity(intent);
											}
										});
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
					protected String parseResponse(String rawJsonData,
							boolean isFailure) throws Throwable {
						// Returning null leaves the typed response empty, and onSuccess parses
						// rawJsonResponse instead.
						return null;
					}
				});
	}

}
