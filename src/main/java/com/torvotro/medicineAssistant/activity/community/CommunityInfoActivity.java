/*
 * Shows one community: details of the doctor who created it, plus charts of what its members have.
 * onCreate reads the intent extras, shows a loading dialog and calls findCommunityInfo. That
 * method posts the user and community ids, then fills the text views and the join button and
 * builds a pie chart of disease shares and a bar chart of medicine counts. Tapping a chart opens
 * AppointedChartActivity. addCommunity, headerBack and onBackPressed update the static
 * REQUEST_CODE_COMMUNITY_ADD of the nurse screen named by whereFrom (300, 301 or 302) and may set
 * RESULT_OK, so that screen can react to the outcome.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.apache.http.Header;

public class CommunityInfoActivity extends BaseActivity {

  @InjectView
  private LinearLayout communityInfo;
  @InjectView
  private TextView headerTitle;
  @InjectView
  private TextView headerOperate;
  @InjectView
  private LinearLayout diseaseChart;
  @InjectView
  private TextView diseaseChartNoData;
  @InjectView
  private LinearLayout medicineChart;
  @InjectView
  private TextView medicineChartNoData;
  
  @InjectView
  private Button addCommunityBtn;
  
  /**
   * The views from here to honor show fields of the community's "creator" object, with "- -" shown
   * for any value that is absent.
   */
  @InjectView
  private TextView name;
  @InjectView
  private TextView age;
  @InjectView
  private TextView hospital;
  @InjectView
  private TextView department;
  @InjectView
  private TextView duty;
  @InjectView
  private TextView title;
  @InjectView
  private TextView resource;
  @InjectView
  private TextView adept;
  @InjectView
  private TextView honor;

  /**
   * Obtained from AsyncHttpCilentUtil.getInstance() and used for both the info request and the
   * join request.
   */
  private AsyncHttpClient httpClient;
  private PatientApplication pt;
  /**
   * Shown in onCreate; only the findCommunityInfo response handlers dismiss it.
   */
  private LoadingDialog dialog;
  
  /**
   * The chart views, series and renderers are kept as fields because the click listeners read them
   * after the response handler has returned.
   */
  private GraphicalView mDiseaseChartView;
  
  private DefaultRenderer diseaseRenderer;
  private XYMultipleSeriesRenderer medicineRenderer;
  
  /**
   * Reused as scratch: a new SimpleSeriesRenderer is assigned for each slice and each bar.
   */
  private SimpleSeriesRenderer renderer;
  
  private XYMultipleSeriesDataset medicineSeriesDataset;
  private CategorySeries diseaseSeries;
  
  private GraphicalView mMedicineChartView;
  
  /**
   * A fallback source for communityId, used when the communityId extra is missing or not positive.
   */
  private Long detailId;
  private Integer communityId;
  private String whereFrom;
  
  /**
   * Colours for the first six slices or bars; from the seventh on, getRandomColor supplies the
   * colour.
   */
  private int[] COLORS = new int[] { Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.YELLOW };
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_community_info);
    // Must follow setContentView, so the layout's views exist when they are injected.
    Injector.injectInto(this);
    httpClient = AsyncHttpCilentUtil.getInstance();
    dialog = new LoadingDialog(this);
    // If neither id extra is positive, no request is sent and nothing in this class dismisses the
    // dialog.
    dialog.show();
    pt = (PatientApplication) getApplication();
    
    Intent intent = getIntent();
    whereFrom = intent.getStringExtra("whereFrom");
    detailId = intent.getLongExtra("detailId", 0);
    communityId = intent.getIntExtra("communityId", 0);
    if (communityId > 0) {
      findCommunityInfo();
    } else if (detailId > 0) {
      // Converts through the decimal string, so a detailId of 42 becomes communityId 42. A value
      // outside the int range makes Integer.valueOf throw NumberFormatException.
      communityId = Integer.valueOf(detailId.toString());
      findCommunityInfo();
    }
  }
  
  @OnClick(id = R.id.headerBack)
  void headerBack() {
    // Only when the opener's flag is still 300 is it moved to 302 and RESULT_OK set. With any
    // other flag or whereFrom value, the screen just finishes with no result set.
    if (whereFrom != null) {
      if (whereFrom.equals("robotNurseGuide")) {
        if (RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD == 300) {
          RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD = 302;
          Intent intent = new Intent();
          setResult(Activity.RESULT_OK, intent );
        }
      } else if (whereFrom.equals("robotNurseNormal")) {
        if (RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD == 300) {
          RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD = 302;
          Intent intent = new Intent();
          setResult(Activity.RESULT_OK, intent );
        }
      }
    }
    this.finish();
  }
  
  private void findCommunityInfo() {
    String strUrl = getServerBasePath() + "/ajaxFindCommunityInfo.action";
    RequestParams rp = new RequestParams();
    // Requires a current user with a non-null id; toString() on null would throw before the
    // request is sent.
    rp.add("userId", pt.getCurrentUser().getUserId().toString());
    rp.add("communityId", communityId.toString());

    httpClient.post(strUrl, rp, new BaseJsonHttpResponseHandler<String>() {

      @Override
      public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
        // The body is parsed from rawJsonResponse because parseResponse below returns null, so the
        // response argument carries nothing.
        JSONObject resultObj = JSON.parseObject(rawJsonResponse);
        String result = resultObj.getString("result");
        // Only a result of "ok" updates the screen. Any result closes the loading dialog.
        if (result.equals("ok")) {
            JSONObject community = resultObj.getJSONObject("community");
            if (community != null) {
              headerTitle.setText(community.getString("name"));
              
              Boolean wasAdded = resultObj.getBoolean("wasAdded");
              // A member who has already joined gets a disabled button, so addCommunity cannot be
              // triggered again from here.
              if ( wasAdded ) {
                addCommunityBtn.setText("√已添加");
                addCommunityBtn.setEnabled(false);
                addCommunityBtn.setVisibility(View.VISIBLE);
              } else {
                addCommunityBtn.setText("加入社区");
                addCommunityBtn.setVisibility(View.VISIBLE);
              }
              
              JSONObject doctor = community.getJSONObject("creator");
              name.setText(doctor.getString("name"));
              if ( doctor.getString("birthdate") != null ) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
                // Age uses only the first four characters of today's date and of birthdate, so
                // month and day are ignored. Before the birthday in the current year, the result
                // is one higher than the exact age.
                String cYear = sdf.format(new Date()).substring(0, 4);
                String birthYear = doctor.getString("birthdate").substring(0, 4);
                age.setText(String.valueOf(Integer.parseInt(cYear) - Integer.parseInt(birthYear)) + "岁");
              } else {
                age.setText("- -");
              }
              if ( doctor.getJSONObject("hospital") != null ) {
                hospital.setText(doctor.getJSONObject("hospital").getString("name"));
              } else {
                hospital.setText("- -");
              }
              if ( doctor.getJSONObject("department") != null ) {
                department.setText(doctor.getJSONObject("department").getString("name"));
              } else {
                department.setText("- -");
              }
              if ( doctor.getJSONObject("duty") != null ) {
                duty.setText(doctor.getJSONObject("duty").getString("name"));
              } else {
                duty.setText("- -");
              }
              if ( doctor.getJSONObject("title") != null ) {
                title.setText(doctor.getJSONObject("title").getString("name"));
              } else {
                title.setText("- -");
              }
              adept.setText(doctor.getString("adept") != null ? doctor.getString("adept") : "- -");
              honor.setText(doctor.getString("honor") != null ? doctor.getString("honor") : "- -");
              
              communityInfo.setVisibility(View.VISIBLE);
            }
            
            // Members drive both charts. With no members, the header count, the charts and the
            // no-data labels are all left as they were.
            JSONArray members = resultObj.getJSONArray("members");
            if (members != null && members.size() > 0) {
              headerOperate.setText("共 " + members.size() + " 人");
              List<String> diseaseNameList = new ArrayList<String>();
              List<String> medicineNameList = new ArrayList<String>();
              // Each member adds one disease name and every name in its medicines array. A
              // medicine listed twice under one member is counted twice.
              for (int i = 0; i < members.size(); i++) {
                diseaseNameList.add(members.getJSONObject(i).getJSONObject("user").getJSONObject("disease").getString("name"));
                JSONArray medicines = members.getJSONObject(i).getJSONObject("user").getJSONArray("medicines");
                for (int j = 0; j < medicines.size(); j++) {
                  medicineNameList.add(medicines.getJSONObject(j).getString("medicineName"));
                }
              }
              // The sets give one slice or bar per distinct name. HashSet iteration order is
              // unspecified, so which name gets which colour can vary.
              Set<String> diseaseUniqueSet = new HashSet<String>(diseaseNameList);
              Set<String> medicineUniqueSet = new HashSet<String>(medicineNameList);
              if (diseaseUniqueSet.size() > 0) {
                diseaseChartNoData.setVisibility(View.GONE);
              }
              if (medicineUniqueSet.size() > 0) {
                medicineChartNoData.setVisibility(View.GONE);
              }
              // Index i in these arrays follows the iteration order of the matching set in the
              // loops below.
              double[] diseaseData = new double[diseaseUniqueSet.size()];
              double[] medicineData = new double[medicineUniqueSet.size()];
              
              diseaseRenderer = new DefaultRenderer();
              diseaseRenderer.setZoomButtonsVisible(false);
              diseaseRenderer.setDisplayValues(true);
              diseaseRenderer.setShowLegend(true);
              diseaseRenderer.setLegendTextSize(38);
              diseaseRenderer.setPanEnabled(false);
              diseaseRenderer.setFitLegend(true);
              diseaseRenderer.setClickEnabled(true);
              diseaseRenderer.setInScroll(true);
              
              diseaseSeries = new CategorySeries("");
              
              int i = 0;
              for (String diseaseName : diseaseUniqueSet) {
                // The slice value is the share of members with that disease. For example, 2 of 5
                // members with the same disease give frequency 2 and value 0.4, shown as 40% by
                // the percent format.
                diseaseData[i] = Collections.frequency(diseaseNameList, diseaseName);
                diseaseSeries.add(diseaseName, diseaseData[i] / members.size());
                
                renderer = new SimpleSeriesRenderer();
                if (i < COLORS.length) {
                  renderer.setColor(COLORS[i]);
                } else {
                  renderer.setColor(getRandomColor());
                }
                renderer.setChartValuesFormat(NumberFormat.getPercentInstance());
                // One renderer is added per slice, in the same order as diseaseSeries.add, so
                // renderer i styles slice i.
                diseaseRenderer.addSeriesRenderer(renderer);
                i++;
              }
              mDiseaseChartView = ChartFactory.getPieChartView(CommunityInfoActivity.this, diseaseSeries, diseaseRenderer);
              mDiseaseChartView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Returns the slice under the last touch, or null when the tap missed every
                  // slice; the else branch then shows a hint toast.
                  SeriesSelection seriesSelection = mDiseaseChartView.getCurrentSeriesAndPoint();
                  if (seriesSelection != null) {
                    // Highlights only the selected slice and clears the others, then repaints so
                    // the change is drawn before the new screen opens.
                    for (int i = 0; i < diseaseSeries.getItemCount(); i++) {
                      diseaseRenderer.getSeriesRendererAt(i).setHighlighted(i == seriesSelection.getPointIndex());
                    }
                    mDiseaseChartView.repaint();
                    Intent intent = new Intent(CommunityInfoActivity.this, AppointedChartActivity.class);
                    intent.putExtra("communityId", communityId);
                    // The category at the tapped point index is the disease name that was added
                    // for that slice.
                    intent.putExtra("diseaseName", diseaseSeries.getCategory(seriesSelection.getPointIndex()));
                    startActivity(intent);
                  } else {
                    Toast toast = Toast.makeText(CommunityInfoActivity.this, "可点击饼状图显示具体信息", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                  }
                }
              });
              diseaseChart.addView(mDiseaseChartView);
             
              medicineRenderer = new XYMultipleSeriesRenderer();
              medicineRenderer.setAxisTitleTextSize(28);  
              medicineRenderer.setLabelsTextSize(38);
              medicineRenderer.setLegendTextSize(38);
              // The X axis is fixed at 0 to 2, and setXLabels(0) below hides numeric X labels, so
              // bars are told apart by colour and legend.
              medicineRenderer.setXAxisMin(0);
              medicineRenderer.setXAxisMax(2);
              medicineRenderer.setYAxisMin(0);
              medicineRenderer.setDisplayValues(true);
              medicineRenderer.setAxesColor(Color.DKGRAY);
              medicineRenderer.setLabelsColor(Color.GREEN);
              medicineRenderer.setMargins(new int[]{30, 30, 20, 0});
              medicineRenderer.setMarginsColor(Color.WHITE);
              medicineRenderer.setXLabels(0);
              medicineRenderer.setXLabelsAlign(Paint.Align.LEFT);
              medicineRenderer.setYLabelsAlign(Paint.Align.LEFT);
              medicineRenderer.setPanEnabled(true, false);  
              medicineRenderer.setZoomEnabled(false);
              medicineRenderer.setBarWidth(80);
              medicineRenderer.setFitLegend(true);
              medicineRenderer.setClickEnabled(true);
              medicineRenderer.setInScroll(true);
              
              // Tracks the largest medicine count so the Y axis can be sized after the loop.
              double max = 0;
              medicineSeriesDataset = new XYMultipleSeriesDataset();
              i = 0;
              for (String medicineName : medicineUniqueSet) {
                medicineData[i] = Collections.frequency(medicineNameList, medicineName);
                if (medicineData[i] > max) {
                  max = medicineData[i];
                }
                renderer = new SimpleSeriesRenderer();
                if (i < COLORS.length) {
                  renderer.setColor(COLORS[i]);
                } else {
                  renderer.setColor(getRandomColor());
                }
                medicineRenderer.addSeriesRenderer(renderer);
                
                // Each medicine becomes its own series holding one value, titled with the medicine
                // name. The legend then names the bars, and a click reports which series was hit.
                CategorySeries series = new CategorySeries(medicineName);
                series.add(medicineData[i]);
                medicineSeriesDataset.addSeries(series.toXYSeries());
                i++;
              }
              // Gives 20% headroom with one label per unit. A top count of 5 gives an axis max of
              // 6 and 6 labels; a count of 3 gives 3.6, truncated to 3 labels.
              medicineRenderer.setYAxisMax(max * 1.2);
              medicineRenderer.setYLabels((int) (max * 1.2));
              mMedicineChartView = ChartFactory.getBarChartView(CommunityInfoActivity.this, 
                  medicineSeriesDataset, medicineRenderer, BarChart.Type.DEFAULT);
              
              mMedicineChartView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  SeriesSelection seriesSelection = mMedicineChartView.getCurrentSeriesAndPoint();
                  if (seriesSelection == null) {
                    Toast toast = Toast.makeText(CommunityInfoActivity.this, "可点击柱状图显示具体信息", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                  } else {
                    // The series index leads back to the medicine name, since each series title
                    // was set to that name when the dataset was built.
                    String medicineName = medicineSeriesDataset.getSeriesAt(seriesSelection.getSeriesIndex()).getTitle();
                    if (medicineName != null) {
                      Intent intent = new Intent(CommunityInfoActivity.this, AppointedChartActivity.class);
                      intent.putExtra("communityId", communityId);
                      intent.putExtra("medicineName", medicineName);
                      startActivity(intent);
                    }
                  }
                }
              });
              medicineChart.addView(mMedicineChartView);
            }
            // The dialog is closed on every success path. When the result is not "ok", nothing on
            // screen changes.
            dialog.dismiss();
        } else {
            dialog.dismiss();
        }
      }
      
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) {
        // On a transport or HTTP failure, the dialog closes and a generic error toast appears; the
        // views keep their initial state.
        dialog.dismiss();
        toast("系统异常");
      }

      @Override
      protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
        return null;
      }
    });
  }
  
  @OnClick(id = R.id.addCommunityBtn)
  void addCommunity(){
    // Sends the same userId and communityId pair as findCommunityInfo. On "ok", the button is
    // locked in its joined state.
    String strUrl = getServerBasePath() + "/ajaxAddCommunity.action";
    RequestParams rp = new RequestParams();
    rp.add("userId", pt.getCurrentUser().getUserId().toString());
    rp.add("communityId", communityId.toString());

    httpClient.post(strUrl, rp, new BaseJsonHttpResponseHandler<String>() {

      @Override
      public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
        JSONObject resultObj = JSON.parseObject(rawJsonResponse);
        String result = resultObj.getString("result");
        if (result.equals("ok")) {
          addCommunityBtn.setText("√已添加");
          addCommunityBtn.setEnabled(false);
          addCommunityBtn.setVisibility(View.VISIBLE);
          // The flag of the nurse screen that opened this one (whereFrom) is moved from 300
          // (waiting) or 302 (left earlier) to 301 (joined), and the screen closes with RESULT_OK.
          // In every other case the screen stays open.
          if ("robotNurseNormal".equals(whereFrom)) {
            if (RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD == 300 || RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD == 302) {
              RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD = 301;
              setResult(Activity.RESULT_OK, new Intent());
              finish();
            }
          } else if ("robotNurseGuide".equals(whereFrom) && (RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD == 300 || RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD == 302)) {
            RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD = 301;
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent );
            finish();
          }
        } else {
          // On a result other than "ok", the button stays enabled, so the user can try again.
          toast("添加社区失败");
        }
      }
      
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) {
        // A failed request only shows a toast; the button and the opener's flag are left
        // unchanged.
        toast("系统异常");
      }

      @Override
      protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
        return null;
      }
    });
  }
  
  private int getRandomColor() {
    Random random = new Random();
    // nextInt(255) yields 0 to 254, so each channel stays below full intensity. Random colours can
    // repeat or look close to the fixed COLORS.
    int R = random.nextInt(255);
    int G = random.nextInt(255);
    int B = random.nextInt(255);
    return Color.rgb(R, G, B);
  }
  
  @Override
  public void onBackPressed() {
    // Same handling as headerBack: a flag of 300 becomes 302 with RESULT_OK. super.onBackPressed()
    // is not called; finish() closes the screen instead.
    if (whereFrom != null) {
      if (whereFrom.equals("robotNurseGuide")) {
        if (RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD == 300) {
          RobotNurseGuideActivity.REQUEST_CODE_COMMUNITY_ADD = 302;
          Intent intent = new Intent();
          setResult(Activity.RESULT_OK, intent );
        }
      } else if (whereFrom.equals("robotNurseNormal")) {
        if (RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD == 300) {
          RobotNurseNormalActivity.REQUEST_CODE_COMMUNITY_ADD = 302;
          Intent intent = new Intent();
          setResult(Activity.RESULT_OK, intent );
        }
      }
    }
    this.finish();
  }
  
}
