/*
 * Checks where the start screen goes. Without a saved login it opens Login. A saved phone or QQ
 * login is tried against the test server and leads to Home, or back to Login. A newer server
 * version first shows an update notice. saveLogin writes the preferences MainActivity reads at
 * launch.
 */
package com.torvotro.medicineAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.torvotro.medicineAssistant.activity.MainActivity;
import com.torvotro.medicineAssistant.activity.community.HomeActivity;
import com.torvotro.medicineAssistant.activity.user.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends JobTestSupport {

	private void saveLogin(String loginCode, String password, String loginType) {
		// commit writes at once, so the values are there when MainActivity launches right after.
		app().getSharedPreferences("leyiPrefs", Context.MODE_PRIVATE).edit().putString("loginCode", loginCode)
				.putString("password", password).putString("loginType", loginType).commit();
	}

	private static String nextScreen(Activity from) {
		// The next screen may start only after some delay, so wait for it before taking it.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void withoutSavedLoginOpensLogin() {
		MainActivity main = launch(MainActivity.class);
		assertEquals(LoginActivity.class.getName(), nextScreen(main));
		assertNull("no update notice for the installed version", ShadowAlertDialog.getLatestAlertDialog());
		assertNull(app().getCurrentUser());
	}

	@Test
	public void savedPhoneLoginSignsInAndOpensHome() {
		saveLogin("13800000001", "654321", "1");
		// With a wrong saved password, Login opens and no user is set.
		assertEquals("a stale password goes to the login screen", LoginActivity.class.getName(), nextScreen(launch(MainActivity.class)));
		assertNull(app().getCurrentUser());

		saveLogin("13800000001", "123456", "1");
		assertEquals(HomeActivity.class.getName(), nextScreen(launch(MainActivity.class)));
		assertEquals(Integer.valueOf(1001), app().getCurrentUser().getUserId());
	}

	@Test
	public void savedQQLoginSignsInWithItsOpenid() {
		store.user(1003).put("openid", "0A1B2C3D");
		// loginType 2 signs in with the QQ openid kept in loginCode, with no password.
		saveLogin("0A1B2C3D", "", "2");
		assertEquals(HomeActivity.class.getName(), nextScreen(launch(MainActivity.class)));
		assertEquals(Integer.valueOf(1003), app().getCurrentUser().getUserId());
	}

	@Test
	public void newerVersionShowsNoticeWhoseLaterGoesOnToSignIn() {
		// A versionCode above the installed version makes the notice appear.
		store.version.put("versionCode", 2);
		saveLogin("13800000001", "123456", "1");
		MainActivity main = launch(MainActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件更新", shadowOf(notice).getTitle().toString());
		assertEquals("检测到新版本，是否更新？", shadowOf(notice).getMessage().toString());
		assertNull("no sign-in before the user answers", shadowOf(main).peekNextStartedActivity());

		// The negative button goes on to sign in as usual.
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(HomeActivity.class.getName(), nextScreen(main));
		assertEquals(Integer.valueOf(1001), app().getCurrentUser().getUserId());
	}
}
