/*
 * Lets the user pick a medicine from a server list and hands it to the screen that opened this
 * one. The first request, made in onCreate, loads the default list with no parameters and clears
 * isFirst. Each later request, from the search button, posts the typed name to the search
 * endpoint. Replies replace medicineList, which MyAdapter reads directly. A row click sends the
 * chosen Medicine to one of two setting activities, depending on activityFlag, and closes this
 * screen.
 */
package com.torvotro.medicineAssistant.activity.medicine;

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
import com.torvotro.medicineAssistant.entity.Medicine;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

public class MedicineSearchActivity extends BaseActivity {
    
    /**
     * Picks which activity receives the chosen medicine: 1 targets the new-setting screen,
     * anything else the modify screen.
     */
    private int activityFlag;
    @InjectView protected TextView headerTitle;
    @InjectView private AutoCompleteTextView autoCompleteTextView ;
    @InjectView protected TextView headerBack;
    private AsyncHttpClient httpClient;
    @InjectView private ListView medicineListView;
    @InjectView private LinearLayout noSearchResultTip;
    private MyAdapter myAdapter;
    private List<Medicine> medicineList;
    /**
     * Makes only the first findMedicineData call use the unfiltered endpoint; every later call
     * searches.
     */
    private boolean isFirst = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_search);
        Injector.injectInto(this);
        
        headerTitle.setText("选择药品");
        
        httpClient = AsyncHttpCilentUtil.getInstance();
        
        myAdapter = new MyAdapter();
        medicineListView.setAdapter(myAdapter);
        findMedicineData();
        
        // Defaults to 1 when the caller sets no extra, so the chosen medicine goes to the
        // new-setting screen.
        activityFlag = getIntent().getIntExtra("com.torvotro.medicineAssistant.activity.medicine.activityFlag", 1);
        
    }
    
    private void findMedicineData() {
        String url;
        RequestParams rp = null;
        // The first call sends null params; later calls send the current text as medicineName.
        if(isFirst) {
            url = getServerBasePath() + "/ajaxMedicine.action";
            isFirst = false;
        }
        else {
            url = getServerBasePath() + "/ajaxSearchMedicine.action";
            rp = new RequestParams();
            rp.add("medicineName", autoCompleteTextView.getText().toString());
        }
        
        httpClient.post(url, rp, new BaseJsonHttpResponseHandler<String>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    String rawJsonResponse, String response) {
                JSONObject resultObj = JSON.parseObject(rawJsonResponse);
                
                if(resultObj.getString("result").equals("ok")) {
                    String medicineListJson = resultObj.getString("medicineList");
                    // An empty or missing list clears medicineList, so a search with no hits
                    // shows the no-result tip.
                    if(medicineListJson!=null && !"".equals(medicineListJson)) {
                        medicineList = JSON.parseArray(medicineListJson, Medicine.class);
                    } else {
                        medicineList = null;
                    }
                    
                    boolean exist = false;
                    if(medicineList!=null && medicineList.size()>0) {
                        exist = true;
                    }
                    
                    // The click listener is attached only after a successful reply, so rows
                    // clicked earlier do nothing.
                    medicineListView.setOnItemClickListener(listItemClickLis);
                    
                    // With no hits the list is hidden without notifying the adapter; a later
                    // successful search makes it visible again and refreshes it.
                    if(!exist) {
                        medicineListView.setVisibility(View.GONE);
                        noSearchResultTip.setVisibility(View.VISIBLE);
                    }
                    else {
                        noSearchResultTip.setVisibility(View.GONE);
                        myAdapter.notifyDataSetChanged();
                        medicineListView.setVisibility(View.VISIBLE);
                    }
                    
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    String rawJsonData, String errorResponse) {
                toast(R.string.system_error);
            }
            
            @Override
            protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return null;
            }
        });
    }

    @OnClick(id=R.id.headerBack)
    protected void back() {
        finish();
    }
    
    @OnClick(id=R.id.searchBtn)
    protected void searchBtnClick() {
        // Only an exactly empty field is rejected; text made of spaces is still sent as a search.
        if(autoCompleteTextView.getText().toString().equals("")) {
            toast("请输入药品名称");
        }
        else {
            findMedicineData();
        }
    }
    
    AdapterView.OnItemClickListener listItemClickLis = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            //得到药品信息
            Medicine medicine = medicineList.get(position);
            
            // position indexes medicineList directly, which matches the adapter because getCount
            // is that list's size.
            if(activityFlag == 1) {
                UserSettingMedicineActivity.getWeakActivity().fillMedicine(medicine);
            }
            else {
                UserSettingMedicineModifyActivity.getWeakActivity().fillMedicine(medicine);
            }
            
            finish();
        }
    };
    
    private class MyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // A null list, as after a search with no hits, counts as zero rows.
            return medicineList==null?0:medicineList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Builds a fresh TextView for every row instead of reusing convertView; padding is in
            // pixels and the single-argument setTextSize uses scaled pixels.
            TextView mTextView = new TextView(getApplicationContext());
            mTextView.setPadding(30, 18, 0 , 18);
            mTextView.setText(medicineList.get(position).getMedicineName());  
            mTextView.setTextSize(18);  
            mTextView.setTextColor(Color.BLACK);
            return mTextView;
        }
    }
    
}
