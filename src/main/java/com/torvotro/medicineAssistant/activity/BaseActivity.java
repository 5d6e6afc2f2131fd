/*
 * Base activity that MainActivity extends. It adds the server root address from BaseProperties and
 * a long toast placed by gravity, and otherwise passes lifecycle and menu calls straight to
 * SAFActivity.
 */
package com.torvotro.medicineAssistant.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import cn.zenrorio.saf.app.SAFActivity;

import com.torvotro.medicineAssistant.util.BaseProperties;

public class BaseActivity extends SAFActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * 获得服务器根地址
	 */
	protected String getServerBasePath() {
		return BaseProperties.getServerBasePath();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The toast uses the application context and zero offsets, so gravity alone decides where it
	 * appears.
	 */
	public void showToast(String content, int gravity) {    
        Toast toast = Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG);  
        toast.setGravity(gravity, 0, 0);  
        toast.show();  
	}
}
