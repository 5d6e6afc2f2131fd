package com.torvotro.medicineAssistant.monitor;

import cn.zenrorio.saf.app.SAFApp;

import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.entity.User;
import com.torvotro.medicineAssistant.util.FaceConversionUtil;
import com.iflytek.cloud.SpeechUtility;

/**
 * 应用程序环境设置
 * 
 * 
 */
public class PatientApplication extends SAFApp {

	private static PatientApplication instance;
	private User user;
	// 标记位（判断数据是否被修改一次）
	private boolean flag = false;

	public PatientApplication() {

	}

	public static PatientApplication getInstance() {
		return instance;
	}

	/**
	 * The speech service is created before super.onCreate and before instance is assigned, so it
	 * cannot use getInstance.
	 */
	@Override
	public void onCreate() {
		// 初始化语音服务
		SpeechUtility.createUtility(this, "appid="
				+ getString(R.string.iflytek_app_id));
		super.onCreate();
		// getInstance returns null until this line runs.
		instance = this;

		// 将表情map装进内存
		FaceConversionUtil.getInstace().getFileText(instance);
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public User getCurrentUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
