/*
 * Displays server-provided shares of serious, middle and mild pain as a three-slice pie chart.
 * onCreate sets up the chart's look, legend and animation, then posts a request with no
 * parameters. When the reply is ok and its total is above zero, the three rates go to setData,
 * which builds the slices and redraws the chart. The header action opens
 * UserSettingMedicineActivity, and the seek bar and chart selection callbacks required by the
 * implemented interfaces have empty bodies.
 */
package com.torvotro.medicineAssistant.activity.user;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.activity.medicine.UserSettingMedicineActivity;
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

import java.util.ArrayList;

import org.apache.http.Header;

public class EvaluateResultActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,OnChartValueSelectedListener {

	@InjectView
	protected TextView headerTitle;
	
	/**
	 * Looked up with findViewById in onCreate rather than injected.
	 */
	protected PieChart totalChart;
	
	/**
	 * Typeface for the slice value labels; it is loaded from assets in onCreate and applied in
	 * setData.
	 */
	private Typeface tf;

	private AsyncHttpClient httpClient;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate_result);
		Injector.injectInto(this);
		
		httpClient = AsyncHttpCilentUtil.getInstance();
		headerTitle.setText("疼痛程度统计");
		
		totalChart = (PieChart) findViewById(R.id.totalChart);
		
		// Percent mode draws each slice as its share of the sum of the three values, so the rates
		// need not add to 100; for example 2, 1 and 1 show as 50, 25 and 25 percent.
		totalChart.setUsePercentValues(true);
		totalChart.setDescription("");
		totalChart.setDragDecelerationFrictionCoef(0.95f);

		tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
		
		totalChart.setCenterTextTypeface(Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf"));

		totalChart.setDrawHoleEnabled(true);
		totalChart.setHoleColorTransparent(true);

		totalChart.setTransparentCircleColor(getResources().getColor(R.color.app_header_background));
		totalChart.setTransparentCircleAlpha(120);

		// The hole covers 50 percent of the radius and the translucent ring 52, leaving a thin
		// band in the header color at alpha 120 out of 255.
		totalChart.setHoleRadius(50f);
		totalChart.setTransparentCircleRadius(52f);

		totalChart.setDrawCenterText(true);

		totalChart.setRotationAngle(0);
		// enable rotation of the chart by touch
		totalChart.setRotationEnabled(true);

		// add a selection listener
		totalChart.setOnChartValueSelectedListener(this);

		totalChart.setCenterText("同类疾病患者\n疼痛程度分布");

		totalChart.animateY(1500, Easing.EasingOption.EaseInOutQuad);

		Legend l = totalChart.getLegend();
		l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
		l.setXEntrySpace(7f);
		l.setYEntrySpace(0f);
		l.setYOffset(0f);
		
		// The chart holds no data until this request's success callback calls setData.
		findEvaluateResultData();
	}
	
	@OnClick(id=R.id.headerBack)
    protected void back() {
    	this.finish();
    }
	
	@OnClick(id=R.id.headerOperate)
    protected void headerOperate() {
		Intent in = new Intent(this.getApplicationContext(), UserSettingMedicineActivity.class);
		startActivity(in);
    }
	
	@Override
	public void onNothingSelected() {
		
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
	
	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

	}
	
	/**
	 * Entry indexes 0, 1 and 2 pair the three rates with the labels in xVals in the same order:
	 * serious, middle, mild.
	 */
	private void setData(Float seriousRate , Float middleRate, Float mildRate) {
		
		totalChart.setVisibility(View.VISIBLE);
		
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();

		yVals1.add(new Entry((float)seriousRate, 0));
		yVals1.add(new Entry((float)middleRate, 1));
		yVals1.add(new Entry((float)mildRate, 2));

		ArrayList<String> xVals = new ArrayList<String>();

		xVals.add("重度");
		xVals.add("中度");
		xVals.add("轻度");

		PieDataSet dataSet = new PieDataSet(yVals1, "");
		dataSet.setSliceSpace(3f);
		dataSet.setSelectionShift(5f);

		// add a lot of colors
		ArrayList<Integer> colors = new ArrayList<Integer>();

		// The palettes are appended one after another, and with three slices only the first three
		// colors in this list are used.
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

		// Adds a percent sign to the values that percent mode has already converted.
		data.setValueFormatter(new PercentFormatter());

		data.setValueTextSize(13f);
		data.setValueTextColor(Color.RED);
		data.setValueTypeface(tf);
		totalChart.setData(data);

		// undo all highlights
		totalChart.highlightValues(null);

		totalChart.invalidate();
	}
	
	private void findEvaluateResultData() {
   		String url = this.getServerBasePath() + "/ajaxEvaluateResult.action";
   		httpClient.post(url, null ,new BaseJsonHttpResponseHandler<String>() {
   			@Override
   			protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
   			    return null;
   			}
   			@Override
   			public void	onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
   				JSONObject resultObj = JSON.parseObject(rawJsonResponse);
				// A missing or zero total leaves the chart untouched, so no slices are drawn when
				// nobody has a rating yet.
				if (resultObj.getString("result").equals("ok")) {
					Long total = resultObj.getLong("total");
					if(total != null && total > 0){
						// The three rates are read only once total shows there is data to show.
						Float seriousRate = resultObj.getFloat("seriousRate");
		   				Float middleRate = resultObj.getFloat("middleRate");
		   				Float mildRate = resultObj.getFloat("mildRate");
		   				setData(seriousRate,middleRate,mildRate);
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) {
			   toast(R.string.system_error);
			}
  		});
   	}
	
}
