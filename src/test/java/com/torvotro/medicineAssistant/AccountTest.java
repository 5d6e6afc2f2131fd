/*
 * Drives the login and registration screens under Robolectric against the test server's store. It
 * checks field errors, the opened home screen, the signed-in user and the saved login in the
 * leyiPrefs preferences. Each test launches a screen, fills it through submit, and waits for the
 * server round trip with waitFor before asserting. Refusals must leave no started activity, no
 * saved login code and no current user.
 */
package com.torvotro.medicineAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.activity.community.HomeActivity;
import com.torvotro.medicineAssistant.activity.user.LoginActivity;
import com.torvotro.medicineAssistant.activity.user.RegisterActivity;

import org.junit.Test;

public class AccountTest extends JobTestSupport {

	private SharedPreferences prefs() {
		// The same preferences file the app saves its login to; the tests read loginCode, password
		// and loginType from it.
		return app().getSharedPreferences("leyiPrefs", Context.MODE_PRIVATE);
	}

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	/** Types into the fields (null leaves one out), clears old errors and taps the button. */
	private static void submit(Activity a, int button, String... texts) {
		// The order matches the varargs: phone, password, repeated password; a screen without one
		// of these fields skips it.
		int[] ids = {R.id.userNameTV, R.id.passwordTV, R.id.passwordAgainTV};
		for (int i = 0; i < ids.length; i++) {
			EditText f = field(a, ids[i]);
			if (f == null) continue;
			// A field beyond the given texts is emptied, so each call starts from the same state.
			f.setText(i < texts.length ? texts[i] : "");
			// Clearing old errors first means the assertions after a submit see only the errors
			// that submit caused.
			f.setError(null);
		}
		a.findViewById(button).performClick();
	}

	private static String error(Activity a, int id) {
		CharSequence e = field(a, id).getError();
		return e == null ? null : e.toString();
	}

	private void assertNothingStarted(Activity a) {
		// Runs pending main-thread work first, so a queued start or save would be visible to the
		// checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).peekNextStartedActivity());
		assertEquals("", prefs().getString("loginCode", ""));
		assertNull(app().getCurrentUser());
	}

	/** Waits for the home screen the activity opens, opens it and waits for its list. */
	private HomeActivity openHome(Activity from) {
		// Home starts only after the server answers, so this waits instead of checking at once.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		HomeActivity home = follow(from);
		ListView list = home.findViewById(R.id.slideCutListView);
		// Home's list fills asynchronously, and rows must exist before the caller reads its texts.
		waitFor(() -> list.getChildCount() > 0);
		return home;
	}

	@Test
	public void loginOpensHomeAndSavesTheLogin() {
		LoginActivity login = launch(LoginActivity.class);
		submit(login, R.id.loginBtn, "13800000001", "123456");
		HomeActivity home = openHome(login);
		assertTrue(texts(home.getWindow().getDecorView()).contains("类风湿关节炎互助社区"));
		assertEquals(Integer.valueOf(1001), app().getCurrentUser().getUserId());
		assertEquals("13800000001", prefs().getString("loginCode", null));
		assertEquals("123456", prefs().getString("password", null));
		// loginType 1 marks a phone login; the QQ test below expects 2.
		assertEquals("1", prefs().getString("loginType", null));
	}

	@Test
	public void loginRefusesMissingFieldsWrongPasswordAndNonPatients() {
		LoginActivity login = launch(LoginActivity.class);
		submit(login, R.id.loginBtn, "", "123456");
		assertEquals("请输入手机号", error(login, R.id.userNameTV));
		// A single space counts as a missing password.
		submit(login, R.id.loginBtn, "13800000001", " ");
		assertEquals("请输入密码", error(login, R.id.passwordTV));

		submit(login, R.id.loginBtn, "13800000001", "654321");
		// The server's refusal arrives later, so the test waits for the error to appear.
		waitFor(() -> error(login, R.id.passwordTV) != null);
		assertEquals("用户名或密码错误", error(login, R.id.passwordTV));
		assertNull(error(login, R.id.userNameTV));

		// This account exists but is not a patient, so the phone field gets the error and the
		// password field does not.
		submit(login, R.id.loginBtn, "13900000001", "123456");
		waitFor(() -> error(login, R.id.userNameTV) != null);
		assertEquals("此用户名不能登录患者端", error(login, R.id.userNameTV));
		assertNull(error(login, R.id.passwordTV));
		assertNothingStarted(login);
	}

	@Test
	public void qqLoginCreatesTheUserOnceAndOpensHome() {
		int before = store.users.size();
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.loginQQ).performClick();
		HomeActivity home = openHome(login);
		// For a QQ login the openid is what is saved as loginCode.
		String openid = prefs().getString("loginCode", null);
		assertEquals("2", prefs().getString("loginType", null));
		JSONObject created = store.users.get(store.users.size() - 1);
		assertEquals(before + 1, store.users.size());
		assertEquals(openid, created.getString("openid"));
		assertEquals(1, created.getIntValue("type"));
		assertEquals(created.getInteger("userId"), app().getCurrentUser().getUserId());
		assertTrue(texts(home.getWindow().getDecorView()).contains("虚拟护士"));

		// A second QQ login with the same openid must reuse the stored user rather than add one.
		LoginActivity again = launch(LoginActivity.class);
		again.findViewById(R.id.loginQQ).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals("the same QQ user signs in again", before + 1, store.users.size());
		assertEquals(created.getInteger("userId"), app().getCurrentUser().getUserId());
	}

	@Test
	public void registerStoresLogsInAndOpensHome() {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.registerBtn).performClick();
		RegisterActivity register = follow(login);
		submit(register, R.id.confirm, "13712345678", "abc123", "abc123");
		HomeActivity home = openHome(register);
		JSONObject u = store.userByLoginCode("13712345678");
		assertEquals("abc123", u.getString("pwd"));
		assertEquals(1, u.getIntValue("type"));
		assertEquals(0, u.getIntValue("state"));
		assertEquals(u.getInteger("userId"), app().getCurrentUser().getUserId());
		assertEquals("13712345678", prefs().getString("loginCode", null));
		assertEquals("abc123", prefs().getString("password", null));
		assertEquals("1", prefs().getString("loginType", null));
		assertTrue(texts(home.getWindow().getDecorView()).contains("虚拟护士"));
	}

	@Test
	public void registerRefusesBadInputAndTakenNumbers() {
		int before = store.users.size();
		RegisterActivity register = launch(RegisterActivity.class);
		submit(register, R.id.confirm, "", "abc123", "abc123");
		assertEquals("请输入手机号", error(register, R.id.userNameTV));
		// A number starting with 12 is refused, while 13 passes.
		submit(register, R.id.confirm, "12712345678", "abc123", "abc123");
		assertEquals("手机号码不正确", error(register, R.id.userNameTV));
		submit(register, R.id.confirm, "13712345678", "", "");
		assertEquals("请输入密码", error(register, R.id.passwordTV));
		submit(register, R.id.confirm, "13712345678", "abc12", "abc12");
		assertEquals("密码需要超过6个字符", error(register, R.id.passwordTV));
		submit(register, R.id.confirm, "13712345678", "abc123", "abc124");
		assertEquals("两次密码输入不一致", error(register, R.id.passwordAgainTV));

		// The number is already registered: its stored password must stay 123456, and the user
		// count must not change.
		submit(register, R.id.confirm, "13800000002", "abc123", "abc123");
		waitFor(() -> error(register, R.id.userNameTV) != null);
		assertEquals("此手机号已经被注册", error(register, R.id.userNameTV));
		assertEquals("123456", store.userByLoginCode("13800000002").getString("pwd"));
		assertEquals(before, store.users.size());
		assertNothingStarted(register);
	}
}
