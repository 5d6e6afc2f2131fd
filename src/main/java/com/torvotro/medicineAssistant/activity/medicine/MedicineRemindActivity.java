/*
 * Shows the user's medicine reminders as a list, plus a three-slice pie chart of rates that the
 * server returns. onCreate configures the chart and then posts to the reminder endpoint. An "ok"
 * reply fills umbList and, when total is positive, passes three rates to setData. Each box is then
 * turned by putMedicineData into a map of display strings in mData, which the inner adapter reads
 * by key. A "noRecord" reply, or an "ok" reply with no boxes, hides the list and shows
 * noMedicineLayout instead.
 */
package com.torvotro.medicineAssistant.activity.medicine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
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
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Besides the reminder screen itself, this class registers as the chart's selection listener in
 * onCreate and declares the seek-bar listener methods.
 */
public class MedicineRemindActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
        OnChartValueSelectedListener {
    
    @InjectView protected TextView headerTitle;
    @InjectView protected TextView noRecordTips;
    @InjectView private LinearLayout noMedicineLayout;
    @InjectView protected TextView takeMedicineTips;
    protected PieChart totalChart;
    private AsyncHttpClient httpClient;
    @InjectView private ListView medicineListView;
    /**
     * Replaced by each successful reply and read once by fillListViewData to build mData.
     */
    private List<UserMedicineBox> umbList;
    /**
     * One map per medicine box with keys remind, medicineBoxId, medicineName, times and dosage;
     * the adapter reads these exact keys, so putMedicineData and getView must agree on them.
     */
    private List<Map<String, Object>> mData;
    private MedicineBoxAdapter medicineBoxAdapter;
    /**
     * Prints at most two decimals and drops trailing zeros, so 8.0 prints as "8" and 2.5 as "2.5".
     */
    private DecimalFormat df = new DecimalFormat("#######.##");
    private Typeface tf;  
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_medicine);
        // Must come after setContentView, because injection looks the annotated views up in the
        // inflated layout.
        Injector.injectInto(this);
        
        httpClient = AsyncHttpCilentUtil.getInstance();
        headerTitle.setText("服药提醒");
        noRecordTips.setText("暂时没有需要服用的药品");
        
        // The chart is not annotated for injection, so it is looked up by hand.
        totalChart = (PieChart) findViewById(R.id.totalChart);  
        // Slices show each value as a share of the sum of the three rates rather than the raw
        // numbers.
        totalChart.setUsePercentValues(true);  
        totalChart.setDescription("");    
        totalChart.setDragDecelerationFrictionCoef(0.95f);  
          
        // Kept in a field because setData applies it to the slice value labels later, when the
        // server reply arrives.
        tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");  
        totalChart.setCenterTextTypeface(Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf"));
          
        totalChart.setDrawHoleEnabled(true);  
        totalChart.setHoleColorTransparent(true);  
        totalChart.setTransparentCircleColor(getResources().getColor(R.color.app_header_background));  
        totalChart.setTransparentCircleAlpha(120);    
        // Both radii are percentages of the chart radius, so the translucent ring is a 2% band
        // just outside the 50% hole.
        totalChart.setHoleRadius(50f);  
        totalChart.setTransparentCircleRadius(52f);  
        totalChart.setDrawCenterText(true);  
          
        totalChart.setRotationAngle(0);  
        totalChart.setRotationEnabled(true);  
          
        totalChart.setOnChartValueSelectedListener(this);  
        totalChart.setCenterText("同类疾病患者\n疼痛程度分布");  
          
        totalChart.animateY(1500, Easing.EasingOption.EaseInOutQuad);
          
        Legend l = totalChart.getLegend();  
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);  
        l.setXEntrySpace(7f);  
        l.setYEntrySpace(0f);  
        l.setYOffset(0f);  
        
        // Runs last so the chart is fully configured before the asynchronous reply can call
        // setData.
        findMedicineRemindData();
    }
    
    /**
     * 功能：设置饼状图数据
     */
    private void setData(Float seriousRate, Float middleRate, Float mildRate) {
        // setData is the only code here that makes the chart and its tips text visible, so with no
        // positive total they keep their layout visibility.
        totalChart.setVisibility(View.VISIBLE);
        takeMedicineTips.setVisibility(View.VISIBLE);  
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();  
  
        // The second argument is the slice index and must line up with the label order in xVals: 0
        // severe, 1 moderate, 2 mild.
        yVals1.add(new Entry(seriousRate,0));
        yVals1.add(new Entry(middleRate, 1));
        yVals1.add(new Entry(mildRate, 2));
  
        ArrayList<String> xVals = new ArrayList<String>();  
  
        xVals.add("重度");
        xVals.add("中度");
        xVals.add("轻度");
  
        PieDataSet dataSet = new PieDataSet(yVals1, "");  
        dataSet.setSliceSpace(3f);  
        dataSet.setSelectionShift(5f);  
  
        // add a lot of colors  
          
        ArrayList<Integer> colors = new ArrayList<Integer>();  
  
        // Five templates plus holo blue are concatenated; the data set cycles through colors by
        // entry index, so the three slices take the first three colors of this list.
        for (int c : ColorTemplate.VORDIPLOM_COLORS)  
            colors.add(c);  
  
        for (int c : ColorTemplate.JOYFUL_COLORS)  
            colors.add(c);  
  
        for (int c : ColorTemplate.COLORFUL_COLORS)  
            colors.add(c);  
  
        for (int c : ColorTemplate.LIBERTY_COLORS)  
            colors.add(c);  
  
        for (int c : ColorTemplate.PASTEL_COLORS)  
            colors.add(c);  
  
        colors.add(ColorTemplate.getHoloBlue());  
  
        dataSet.setColors(colors);  
          
        PieData data = new PieData(xVals, dataSet);  
        // Appends a percent sign to the values, which are percentages because of
        // setUsePercentValues.
        data.setValueFormatter(new PercentFormatter());  
        data.setValueTextSize(13f);  
        data.setValueTextColor(Color.RED);  
        data.setValueTypeface(tf);  
        totalChart.setData(data);  
  
        // undo all highlights  
        totalChart.highlightValues(null);  
  
        // Forces a redraw with the new data and the cleared highlight.
        totalChart.invalidate();  
    }

    @OnClick(id={R.id.headerBack})
    protected void back() {
        finish();
    }
    
    @OnClick(id={R.id.headerOperate})
    protected void headerOperate() {
        Intent in = new Intent(getApplicationContext(), UserSettingMedicineActivity.class);
        startActivity(in);
    }
    
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
    }

    @Override
    public void onNothingSelected() {
        
    }

    @Override
    public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
        
    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {
    }

    /**
     * 功能：查询服药提醒(即对应的药品盒信息)和饼状图数据
     */
    private void findMedicineRemindData() {
        String url = getServerBasePath() + "/ajaxMedicineRemind.action";
        // The request sends no parameters, so the server must pick the user from the session or
        // other request state.
        httpClient.post(url, null,
                new BaseJsonHttpResponseHandler<String>() {
                    @Override
                    public void onSuccess(int statusCode,
                            Header[] headers, String rawJsonResponse,
                            String response) {
                        JSONObject resultObj = JSON
                                .parseObject(rawJsonResponse);

                        // Only "ok" and "noRecord" are handled; any other result string leaves the
                        // screen unchanged.
                        if (resultObj.getString("result").equals("ok")) {
                            // 获取用户的药品盒信息
                            String userMedicineBoxsJson = resultObj
                                    .getString("umbs");
                            umbList = JSON.parseArray(userMedicineBoxsJson,
                                    UserMedicineBox.class);
                            
                            Long total = resultObj.getLong("total");
                            // Rates are drawn only when total is present and above zero; otherwise
                            // the chart is skipped but the list is still filled.
                            if(total!=null && total>0l) {
                                Float seriousRate = resultObj.getFloat("seriousRate");
                                Float middleRate = resultObj.getFloat("middleRate");
                                Float mildRate = resultObj.getFloat("mildRate");
                                setData(seriousRate, middleRate, mildRate);
                            }
                            
                            // Must follow the umbList assignment, since fillListViewData reads
                            // that field.
                            fillListViewData();
                        } else if (resultObj.getString("result").equals(
                                "noRecord")) {
                            medicineListView.setVisibility(View.GONE);
                            noMedicineLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                            Header[] headers, Throwable throwable,
                            String rawJsonData, String errorResponse) {
                        // Covers network errors and non-success HTTP statuses reported by the
                        // client.
                        toast(R.string.system_error);
                    }
                    @Override
                    protected String parseResponse(String rawJsonData,
                            boolean isFailure) throws Throwable {
                        return null;
                    }
                });
    }

    /**
     * 功能：给服药提醒(ListView组件)填充数据
     */
    private void fillListViewData() {
        // Stays false for a null or empty umbList, which later switches the screen to the empty
        // layout.
        boolean existCatalog = false;

        // 给ListView组件填充数据
        mData = new ArrayList<Map<String, Object>>();
        if (umbList != null && umbList.size() > 0) {
            // 添加药品盒数据到mData对象
            for (int i = 0; i < umbList.size(); i++) {
                UserMedicineBox tempUmb = umbList.get(i);
                // Passing null appends, so rows keep the server's order.
                putMedicineData(null, tempUmb);
            }
            existCatalog = true;
        }

        // The adapter is created only after mData is built, because getCount reads mData.size().
        medicineBoxAdapter = new MedicineBoxAdapter(this);
        medicineListView.setAdapter(medicineBoxAdapter);

        // 如果用户没有服药计划，则显示让用户设置服药提醒
        if (!existCatalog) {
            medicineListView.setVisibility(View.GONE);
            noMedicineLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 功能：添加一条数据到mData对象，负责在ListView适配器中显示
     * @param row 该数据显示到哪一行上
     * @param tempUmb 药品盒实体对象
     */
    private void putMedicineData(Integer row, UserMedicineBox tempUmb) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("remind", tempUmb.getRemind());
        map.put("medicineBoxId", tempUmb.getMedicineBoxId());
        map.put("medicineName", tempUmb.getMedicineName());

        // Builds the frequency text: with cycle 1 and an interval of 8.0 it gives "每8小时服用一次";
        // otherwise repeat cycle 1 and 3 daily times gives "每天服用3次", and repeat cycle 2 gives
        // "每2天服用3次".
        String times = "每";
        if (tempUmb.getTakeMedicineCycle() == 1) 
        {
            times += df.format(tempUmb.getIntervalTime()) + "小时服用一次";
        } 
        else 
        {
            if (tempUmb.getRepeatCycle() == 1) {
                times += "天服用";
            } else {
                times += tempUmb.getRepeatCycle() + "天服用";
            }
            // Appended in both repeat-cycle branches, so the count always follows the day phrase.
            times += tempUmb.getDailyMedicationTimes() + "次";
        }
        map.put("times", times);
        // For a dosage of 0.5 and unit "g" this yields "每次0.5g".
        map.put("dosage", "每次"+df.format(tempUmb.getEverytimeMedicationDosage()) + tempUmb.getUnit());
        // A non-null row inserts at that index and must lie between 0 and the current mData size.
        if (row != null) {
            mData.add(row, map);
        } else {
            mData.add(map);
        }
    }

    /**
     * 功能：服药计划(ListView组件的适配器类)
     */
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
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates a row and caches its views in a tag on first use; a recycled row reuses the
            // tagged holder.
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

            // The remind value is compared through its string form, so any value printing as "1"
            // shows the clock icon and everything else shows the disabled icon.
            if (Integer.valueOf(mData.get(position).get("remind")
                    .toString()) != 1) {
                holder.clockTV.setBackgroundResource(R.drawable.disable);
            } else {
                holder.clockTV.setBackgroundResource(R.drawable.clock);
            }

            holder.medicineNameTV.setText((String) mData.get(position).get(
                    "medicineName"));
            holder.timesTV.setText((String) mData.get(position)
                    .get("times"));
            holder.dosageTV.setText((String) mData.get(position).get(
                    "dosage"));
            holder.position = position;
            return convertView;
        }
    }

    /**
     * Cached row views for MedicineBoxAdapter, stored as the row's tag so recycled rows skip
     * findViewById.
     */
    final class ViewHolder {
        public TextView clockTV;
        public TextView medicineNameTV;
        public TextView timesTV;
        public TextView dosageTV;
        public int position;
        public Integer medicineBoxId;
    }
}
