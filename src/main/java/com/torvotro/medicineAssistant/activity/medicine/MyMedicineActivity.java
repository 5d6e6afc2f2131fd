/*
 * Shows the signed-in user's medicine box as a list, loaded from the server and kept in step with
 * later edits. findMyMedicineData posts to the server, parses the returned boxes into umbList, and
 * fillListViewData turns each one into a display map in mData that MedicineBoxAdapter renders.
 * umbList and mData must stay index-aligned, because a row tap records currentRow and the edit and
 * delete paths use that one index on both lists. addMedicine, modifyMedicine and deleteMedicine
 * patch both lists and refresh the adapter, and a static weak reference exposes the live instance
 * through getWeakActivity.
 */
package com.torvotro.medicineAssistant.activity.medicine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.torvotro.medicineAssistant.entity.UserMedicineBox;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class MyMedicineActivity extends BaseActivity {
	/**
	 * Weak so that holding the instance statically does not keep a finished activity from being
	 * garbage collected; onDestroy also clears it.
	 */
	private static WeakReference<MyMedicineActivity> weakActivity;

	@InjectView
	protected TextView headerTitle;
	@InjectView
	protected TextView headerOperate;
	@InjectView
	private ListView medicineListView;
	@InjectView
	private LinearLayout noMedicineLayout;

	// 加载listview的adapter
	private MedicineBoxAdapter medicineBoxAdapter;
	/**
	 * One display map per box, in the same order as umbList, read by MedicineBoxAdapter.
	 */
	private List<Map<String, Object>> mData;

	private List<UserMedicineBox> umbList;
	/**
	 * Row last tapped in the list; modifyMedicine and deleteMedicine act on this index rather than
	 * taking one as a parameter.
	 */
	private int currentRow;
	private String[] operateArray;

	/**
	 * Drops trailing zeros and keeps at most two decimals, so 8.0 shows as "8" and 1.234 as
	 * "1.23".
	 */
	private DecimalFormat df = new DecimalFormat("#######.##");// 只要整数部分和2位小数
	private AsyncHttpClient httpClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_medicine);
		// Must run before the header views are used below, since they are only filled in by
		// injection.
		Injector.injectInto(this);
		httpClient = AsyncHttpCilentUtil.getInstance();

		headerTitle.setText("我的药箱");
		headerOperate.setText("添加");
		Drawable img = getResources().getDrawable(R.drawable.photo_jia);
		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
		headerOperate.setCompoundDrawables(img, null, null, null);
		// Published before the request starts, so getWeakActivity returns this instance while the
		// response is pending.
		weakActivity = new WeakReference<MyMedicineActivity>(this);
		findMyMedicineData();

		// 创建list选择项目
		operateArray = new String[] { "修改信息", "删除此药品" };
	}

	@OnClick(id = R.id.headerBack)
	protected void back() {
		finish();
	}

	@OnClick(id = R.id.headerOperate)
	protected void headerOperate() {
		// 跳转至设置服药的页面
		Intent in = new Intent(getApplicationContext(),
				UserSettingMedicineActivity.class);
		startActivity(in);
	}

	public static MyMedicineActivity getWeakActivity() {
		return weakActivity == null ? null : weakActivity.get();
	}

	private void findMyMedicineData() {
		String url = getServerBasePath() + "/ajaxMedicineBox.action";
		httpClient.post(url, null,
				new BaseJsonHttpResponseHandler<String>() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawJsonResponse, String response) {
						// parseResponse returns null, so the typed response argument is always
						// null and the raw body is parsed here instead.
						JSONObject resultObj = JSON.parseObject(rawJsonResponse);
						if (resultObj.getString("result").equals("ok")) {
							String userMedicineBoxsJson = resultObj
									.getString("umbs");
							// Replaces the whole list; fillListViewData then rebuilds mData and
							// the adapter from it.
							umbList = JSON.parseArray(userMedicineBoxsJson,
									UserMedicineBox.class);
							fillListViewData();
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
						return null;
					}
				});
	}

	private void delete(UserMedicineBox umb) {
		String url = getServerBasePath() + "/ajaxDeleteMedicine.action";
		RequestParams rp = new RequestParams();
		// The server gets both the box id and the owning user id; a "userError" result means they
		// did not match and nothing is removed locally.
		rp.add("umb.medicineBoxId", String.valueOf(umb.getMedicineBoxId()));
		rp.add("umb.userId", String.valueOf(umb.getUserId()));
		httpClient.post(url, rp,
				new BaseJsonHttpResponseHandler<String>() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawJsonResponse, String response) {
						JSONObject resultObj = JSON.parseObject(rawJsonResponse);
						if (resultObj.getString("result").equals("ok")) {
							toast("删除成功");
							// Local rows are removed only after the server reports "ok", using the
							// currentRow set when the row was tapped.
							deleteMedicine();
						} else if (resultObj.getString("result").equals(
								"userError")) {
							toast("用户身份匹配错误，删除失败");
						} else {
							toast(R.string.system_error);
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
						return null;
					}
				});
	}

	private void fillListViewData() {
		// Stays false on a null or empty list, which switches the screen to the empty-box layout.
		boolean existCatalog = false;
		mData = new ArrayList<Map<String, Object>>();

		if (umbList != null && umbList.size() > 0) {
			for (int i = 0; i < umbList.size(); i++) {
				UserMedicineBox tempUmb = umbList.get(i);
				putMedicineData(null, tempUmb);
			}
			existCatalog = true;
		}
		medicineBoxAdapter = new MedicineBoxAdapter(this);
		medicineListView.setAdapter(medicineBoxAdapter);
		medicineListView.setOnItemClickListener(listItemClickLis);
		// 判断是否存在药品，如果没有则提示可添加药品
		if (!existCatalog) {
			medicineListView.setVisibility(View.GONE);
			noMedicineLayout.setVisibility(View.VISIBLE);
		}
	}

	public void addMedicine(UserMedicineBox umb) {
		umbList.add(umb);

		putMedicineData(null, umb);

		// A size of one after adding means the list was empty before, so the empty-box layout is
		// swapped back for the list.
		if (mData.size() == 1) {
			medicineListView.setVisibility(View.VISIBLE);
			noMedicineLayout.setVisibility(View.GONE);
		}
		medicineBoxAdapter.notifyDataSetChanged();
		// Scrolls to the new row, which putMedicineData appended at the end.
		medicineListView.setSelection(mData.size()-1);
	}

	public void modifyMedicine(UserMedicineBox umb) {
		// Remove then insert at the same index so the edited box keeps its place in both lists.
		umbList.remove(currentRow);
		umbList.add(currentRow, umb);

		mData.remove(currentRow);
		putMedicineData(currentRow, umb);
		medicineBoxAdapter.notifyDataSetChanged();
	}

	public void deleteMedicine() {
		// Both lists drop the same index to stay aligned; when none remain the empty-box layout
		// returns.
		umbList.remove(currentRow);
		mData.remove(currentRow);
		medicineBoxAdapter.notifyDataSetChanged();
		if (mData.size() == 0) {
			medicineListView.setVisibility(View.GONE);
			noMedicineLayout.setVisibility(View.VISIBLE);
		}
	}

	// 将药箱数据加入到listview中
	private void putMedicineData(Integer row, UserMedicineBox tempUmb) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("remind", tempUmb.getRemind());
		map.put("medicineBoxId", tempUmb.getMedicineBoxId());
		map.put("medicineName", tempUmb.getMedicineName());
		String times = "每";
		if (tempUmb.getTakeMedicineCycle().intValue() == 1) {
			times += df.format(tempUmb.getIntervalTime()) + "小时服用一次";
		} else {
			if (tempUmb.getRepeatCycle().intValue() == 1) {
				times += "天服用";
			} else {
				// 当大于1显示具体天数
				times += tempUmb.getRepeatCycle() + "天服用";
			}
			times += tempUmb.getDailyMedicationTimes() + "次";
		}
		map.put("times", times);
		map.put("dosage", "每次"
				+ df.format(tempUmb.getEverytimeMedicationDosage())
				+ tempUmb.getUnit());
		if (null != row) {
			mData.add(row, map);
		} else {
			mData.add(map);
		}
	}

	// listview点击事件
	AdapterView.OnItemClickListener listItemClickLis = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Stored in the field because the dialog callback and the later server response both
			// need the row after this method returns.
			currentRow = position;
			// 创建AlertDialog
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MyMedicineActivity.this);
			builder.setTitle(umbList.get(currentRow).getMedicineName());
			// 创建一样选择项目的list
			builder.setItems(operateArray, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 点击编辑后跳转修改页面
					if (which == 0) {
						UserMedicineBox umb = umbList.get(currentRow);
						Intent intent = new Intent(MyMedicineActivity.this,
								UserSettingMedicineModifyActivity.class);
						intent.putExtra("userMedicine", umb);
						startActivity(intent);
						// 删除药箱药品
					} else if (which == 1) {
						delete(umbList.get(currentRow));
					}
				}
			});
			builder.show();
		}
	};

	/**
	 * 当activity销毁时调用
	 */
	@Override
	protected void onDestroy() {
		// After this, getWeakActivity returns null.
		weakActivity = null;
		System.gc();
		super.onDestroy();
	}

	// 绑定数据的adapter
	class MedicineBoxAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MedicineBoxAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Only new rows inflate the layout and look up their views; recycled rows reuse the
			// ViewHolder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.activity_my_medicine_list, null);
				holder.medicineBoxId = 0;
				holder.position = 0;
				holder.clockTV = (TextView) convertView
						.findViewById(R.id.clockTV);
				holder.medicineNameTV = (TextView) convertView
						.findViewById(R.id.medicineNameTV);
				holder.timesTV = (TextView) convertView
						.findViewById(R.id.timesTV);
				holder.dosageTV = (TextView) convertView
						.findViewById(R.id.dosageTV);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.medicineBoxId = (Integer) mData.get(position).get(
					"medicineBoxId");
			// Goes through toString so the stored remind value parses whatever numeric type it
			// holds; 1 shows the clock icon and any other value shows the disabled icon.
			int remindInt = Integer.valueOf(mData.get(position).get("remind")
					.toString());
			if (remindInt != 1) {
				holder.clockTV
						.setBackgroundResource(R.drawable.disable);
			} else {
				holder.clockTV
						.setBackgroundResource(R.drawable.clock);
			}
			holder.medicineNameTV.setText((String) mData.get(position).get(
					"medicineName"));
			holder.timesTV.setText((String) mData.get(position).get("times"));
			holder.dosageTV.setText((String) mData.get(position).get("dosage"));
			holder.position = position;
			return convertView;
		}
	}

	// 查询视图类
	final class ViewHolder {
		public Integer medicineBoxId;
		public int position;
		public TextView clockTV;
		public TextView medicineNameTV;
		public TextView timesTV;
		public TextView dosageTV;

	}

}
