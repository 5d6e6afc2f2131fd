package cn.zenrorio.saf.app;

import android.app.Activity;
import android.widget.Toast;

/**
 * Base for screens: TAG is the runtime subclass's simple name, so each screen logs under its own
 * tag.
 */
public class SAFActivity extends Activity {
	/** 日志标签，取具体页面的类名 */
	protected String TAG = getClass().getSimpleName();

	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
