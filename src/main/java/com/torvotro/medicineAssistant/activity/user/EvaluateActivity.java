/*
 * Records a pain rating picked from eleven buttons, 0 through 10, and sends the user on based on
 * the server's reply. Each button handler calls submit with its own number, which is posted as the
 * painDegree parameter. A reply of medicineRemind opens the medicine reminder screen and a reply
 * of ok opens the evaluation result screen, and both close this one. Any other reply, or a failed
 * request, shows a save-failure toast and keeps the screen open.
 */
package com.torvotro.medicineAssistant.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.activity.medicine.MedicineRemindActivity;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class EvaluateActivity extends BaseActivity {

	@InjectView
	protected TextView headerOperate;
	
	@InjectView
	protected TextView headerTitle;
	
	private AsyncHttpClient httpClient;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate);
		
		Injector.injectInto(this);
		
		httpClient = AsyncHttpCilentUtil.getInstance();
		headerTitle.setText("疼痛评估");
	}
	
	@OnClick(id=R.id.headerBack)
    protected void back() {
    	this.finish();
    }
	
	/**
	 * Each of the eleven handlers binds one button id to one number, so the handler for evaluateN
	 * submits N.
	 */
	@OnClick(id=R.id.evaluate0)
	void evaluate0Click() {
		submit(0);
	}
	
	@OnClick(id=R.id.evaluate1)
	void evaluate1Click() {
		submit(1);
	}
	
	@OnClick(id=R.id.evaluate2)
	void evaluate2Click() {
		submit(2);
	}
	
	@OnClick(id=R.id.evaluate3)
	void evaluate3Click() {
		submit(3);
	}
	
	@OnClick(id=R.id.evaluate4)
	void evaluate4Click() {
		submit(4);
	}
	
	@OnClick(id=R.id.evaluate5)
	void evaluate5Click() {
		submit(5);
	}
	
	@OnClick(id=R.id.evaluate6)
	void evaluate6Click() {
		submit(6);
	}
	
	@OnClick(id=R.id.evaluate7)
	void evaluate7Click() {
		submit(7);
	}
	
	@OnClick(id=R.id.evaluate8)
	void evaluate8Click() {
		submit(8);
	}
	
	@OnClick(id=R.id.evaluate9)
	void evaluate9Click() {
		submit(9);
	}
	
	@OnClick(id=R.id.evaluate10)
	void evaluate10Click() {
		submit(10);
	}
	
	/**
	 * The value is sent as text, so the evaluate7 button posts painDegree=7.
	 */
	private void submit(Integer painDegree) {
  		String url = this.getServerBasePath() + "/ajaxSavePainDegree.action";
   		RequestParams rp = new RequestParams();
   		rp.add("painDegree", painDegree.toString());
   		
   		httpClient.post(url,rp ,new BaseJsonHttpResponseHandler<String>() {
   			@Override
   			protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
   			    return null;
   			}
   			@Override
   			public void	onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
   				JSONObject resultObj = JSON.parseObject(rawJsonResponse);
				if (resultObj.getString("result").equals("medicineRemind")) {	//设置吃药提醒界面
					// Calling finish after startActivity takes this screen off the back stack, so
					// pressing back does not return to the rating buttons.
					Intent intent = new Intent();
					intent.setClass(EvaluateActivity.this, MedicineRemindActivity.class);
					startActivity(intent);
					EvaluateActivity.this.finish();
				} else  if (resultObj.getString("result").equals("ok")) {
					Intent intent = new Intent();
					intent.setClass(EvaluateActivity.this, EvaluateResultActivity.class);
					startActivity(intent);
					EvaluateActivity.this.finish();
				}else{
					toast("保存失败");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, String errorResponse) {
			   toast("保存失败");
			}
  		});
	}
	
}
