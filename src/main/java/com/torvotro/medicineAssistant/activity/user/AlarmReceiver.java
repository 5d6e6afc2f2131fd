/*
 * Reacts to any broadcast delivered to it by showing a long toast message; it ignores the intent's
 * contents and does no other work.
 */
package com.torvotro.medicineAssistant.activity.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		// This is the Toast we will display
		Toast.makeText(context, "闹铃响了, 可以做点事情了~~", Toast.LENGTH_LONG).show();
	}
}
