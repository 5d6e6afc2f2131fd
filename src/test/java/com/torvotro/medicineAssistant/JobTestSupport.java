/*
 * Base class for the Robolectric tests in this package. Before each test it starts a new
 * StubServer and keeps its Store, and it stops that server afterwards. Screens are built through
 * Robolectric controllers and tracked, so teardown can close every one of them. login posts to the
 * server through the app's shared HTTP client and puts the user on the application, so it runs
 * before launching screens that need a signed-in user. The server answers on other threads, so
 * waitFor and leaveBeforeTheFirstAnswer pump the main looper on the test thread until those
 * answers have been delivered.
 */
package com.torvotro.medicineAssistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.entity.User;
import com.torvotro.medicineAssistant.monitor.PatientApplication;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.torvotro.medicineAssistant.util.BaseProperties;
import com.torvotro.medicineAssistant.util.CustomHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StubServer;
import server.Store;

/** Runs each test against a fresh server stand-in in this process. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {
	/**
	 * Tests that stop and restart the server replace both fields; stopServer then stops whichever
	 * server is held at the end.
	 */
	protected StubServer server;
	protected Store store;
	/**
	 * Every controller built through launch(Intent), in creation order.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		store = server.store();
	}

	@After
	public void stopServer() {
		// Screens are closed before the server stops; a screen that is already finished or
		// destroyed may throw, and that is ignored, so the remaining screens and the server still
		// close.
		for (ActivityController<?> c : started) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
			}
		}
		server.stop();
	}

	protected PatientApplication app() {
		return (PatientApplication) RuntimeEnvironment.getApplication();
	}

	/** Signs in through the app's own shared client, as the login screen does, and keeps the user. */
	protected User login(String loginCode) throws Exception {
		// Gives the client utility the application context before the first request.
		AsyncHttpCilentUtil.setParamContext(app());
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("loginCode", loginCode));
		params.add(new BasicNameValuePair("pwd", "123456"));
		params.add(new BasicNameValuePair("loginType", "1"));
		params.add(new BasicNameValuePair("type", "1"));
		// A blocking post from the test thread; the reply's "loginUser" field is parsed into a
		// User.
		JSONObject reply = JSON.parseObject(CustomHttpClient.post(BaseProperties.getServerBasePath() + "ajaxUserLogin.action", params));
		User user = JSON.parseObject(reply.getString("loginUser"), User.class);
		// Screens read the signed-in user from the application, so it must be set before they are
		// launched.
		app().setUser(user);
		return user;
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) {
		try {
			// The screen class comes from the intent's component, so the intent must name its
			// target class explicitly.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup drives the screen through create, start, resume and becoming visible before it
			// is returned.
			ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
			started.add(c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens the screen that the activity asked for last. */
	protected <T extends Activity> T follow(Activity from) {
		// The intent is removed when it is read, so a second follow needs a second start from the
		// same screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) throw new AssertionError("no screen was started from " + from);
		return launch(next);
	}

	/**
	 * Opens the screen and leaves it while the server holds its first answer, then lets that
	 * answer reach the handler of the screen that is gone.
	 */
	protected void leaveBeforeTheFirstAnswer(Class<? extends Activity> cls, Intent intent) throws InterruptedException {
		// The screen is built, shown and destroyed, and the looper drained, all while this thread
		// holds the store's monitor.
		synchronized (store) {
			Robolectric.buildActivity(cls, intent).setup().pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
		long end = System.currentTimeMillis() + 15000;
		// Once the lock is released, polls every 10 ms, for up to 15 seconds, until something is
		// queued on the main looper.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no answer came");
			Thread.sleep(10);
		}
		// Runs the queued answer, so it is delivered to the handler of the destroyed screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the dialog shown last, such as a screen's loading dialog, has closed. */
	protected static void waitForLatestDialogToClose() {
		// The dialog is captured now; a dialog opened later is not watched.
		Dialog dialog = ShadowDialog.getLatestDialog();
		waitFor(() -> !dialog.isShowing());
	}

	/** Runs the main looper until the condition holds: the server answers on other threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// After 15 seconds of real time, the wait fails with an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			// Advances the main looper's clock by 50 ms and runs whatever becomes due, including
			// delayed tasks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			SystemClock.sleep(0);
			try {
				// Real sleep gives the server threads time to answer between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs anything posted by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible texts of a view tree, joined by newlines. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Hidden views are skipped together with all their children, whether GONE or INVISIBLE.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty text falls back to its hint in brackets, so a hint "name" gives "[name]\n";
			// empty text with no hint adds nothing.
			if (t.getText().length() > 0) sb.append(t.getText()).append('\n');
			else if (t.getHint() != null) sb.append('[').append(t.getHint()).append("]\n");
		}
		if (v instanceof ViewGroup) {
			// Depth-first in child order, so the texts follow the layout order.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
