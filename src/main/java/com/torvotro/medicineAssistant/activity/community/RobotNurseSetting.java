/*
 * Shows and saves the robot nurse's speech settings in the private preferences file named by
 * ROBOTNURSE_SETTING. A speech toggle is stored under "tts", and a voice chosen from paired string
 * arrays is stored under "nurse". The voice row is visible only while speech is on, and each
 * change is committed at once.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;

public class RobotNurseSetting extends BaseActivity {
	@InjectView
	private TextView headerTitle;
	@InjectView
	private ToggleButton ttsBtn;
	@InjectView
	private RelativeLayout changeNurse;
	@InjectView
	private TextView nurse;
	
	private int selectedNum = 0;
	//语音合成设置
	private SharedPreferences settings;
	private String[] mCloudVoicersEntries;
	private String[] mCloudVoicersValue ;
	
	public static final String ROBOTNURSE_SETTING = "robotNurseSetting";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_robotnurse_settings);
		Injector.injectInto(this);
		
		settings = this.getSharedPreferences(ROBOTNURSE_SETTING, MODE_PRIVATE);
		
		headerTitle.setText("虚拟护士设置");
		
		// tts
		Boolean ttsOpen = settings.getBoolean("tts", true);
		// Speech defaults to on when it has never been saved. INVISIBLE keeps the voice row's
		// space, so the layout does not shift when the toggle changes.
		if (ttsOpen) {
			changeNurse.setVisibility(View.VISIBLE);
		} else {
			changeNurse.setVisibility(View.INVISIBLE);
		}
		ttsBtn.setChecked(ttsOpen);
		ttsBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				 SharedPreferences.Editor editor = settings.edit();
				 editor.putBoolean("tts", isChecked);
				 editor.commit();
				
				if (isChecked) {
					changeNurse.setVisibility(View.VISIBLE);
				} else {
					changeNurse.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		//nurse
		mCloudVoicersEntries = getResources().getStringArray(R.array.voicer_cloud_entries);
		mCloudVoicersValue = getResources().getStringArray(R.array.voicer_cloud_values);;
		// The stored value is matched against the values array to find the index into the parallel
		// entries array. With no match, as when the default "xiaoqi" is absent, selectedNum stays
		// 0 and the first entry shows. Both arrays must share the same length and order.
		String voicer = settings.getString("nurse", "xiaoqi");
		for (int i = 0; i < mCloudVoicersValue.length; i++) {
			if (voicer.equals(mCloudVoicersValue[i])) {
				selectedNum = i;
			}
		}
		nurse.setText(mCloudVoicersEntries[selectedNum]);
	}
	/**
	 * 顶部，返回按钮
	 */
	@OnClick(id = R.id.headerBack)
	void headerBack() {
		this.finish();
	}
	
	@OnClick(id = R.id.nurse)
	void nurse() {
		new AlertDialog.Builder(RobotNurseSetting.this).setTitle("选择虚拟护士")
				.setSingleChoiceItems(mCloudVoicersEntries, 
						selectedNum, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						nurse.setText(mCloudVoicersEntries[which]);
						// Remembering the index makes the next dialog open with this choice
						// preselected. The value, not the display name, is what gets saved.
						selectedNum = which;
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("nurse", mCloudVoicersValue[which]);
						editor.commit();
						
						dialog.dismiss();
					}
				}).show();
	}
}
