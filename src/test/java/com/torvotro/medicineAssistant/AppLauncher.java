package com.torvotro.medicineAssistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.torvotro.medicineAssistant.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The app's host here: starts the manifest's launcher activity against the running server stand-in,
 * lets the app run, and prints each screen and dialog that comes up with its visible texts. It stops
 * when ten seconds pass with nothing new. Run by the README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
		Dialog dialog = null;
		long quietSince = System.currentTimeMillis();
		// Ends only after 10000 ms with no new screen or dialog. Each new one restarts the count.
		while (System.currentTimeMillis() - quietSince < 10000) {
			// Advances the paused main looper 100 ms per round. The sleep gives background threads
			// time to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			// getNextStartedActivity consumes the intent, so each start is built once. Only the
			// newest screen is watched after that.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				show(screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
				quietSince = System.currentTimeMillis();
			}
			Dialog latest = ShadowDialog.getLatestDialog();
			// A dialog already printed, or one no longer showing, is not printed again.
			if (latest != null && latest != dialog && latest.isShowing()) {
				dialog = latest;
				show("对话框", latest.getWindow().getDecorView());
				quietSince = System.currentTimeMillis();
			}
		}
	}

	private static void show(String title, android.view.View view) {
		System.out.println("== " + title + " ==");
		System.out.print(JobTestSupport.texts(view));
	}
}
