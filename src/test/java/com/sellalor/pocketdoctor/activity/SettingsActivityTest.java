/*
 * Tests the settings screen and the screens it opens: the version shown, logout, and changing the
 * login and payment passwords. Each password change runs a list of bad inputs in order on one open
 * screen and checks the toast for each. It then checks the new value in the backend's doctor
 * record and that preferences do not keep it. Logout is first tried through an unreachable proxy
 * to show that a failed logout leaves the doctor signed in.
 */
package com.sellalor.pocketdoctor.activity;

import static com.sellalor.pocketdoctor.activity.LoginActivityTest.login;
import static com.sellalor.pocketdoctor.activity.MainActivityTest.opens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.sellalor.pocketdoctor.AppTest;
import com.sellalor.pocketdoctor.R;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTest {

    /** Each row: old, new, repeat and the message the check gives; the last row passes the checks. */
    private static void change(Activity a, String... rows) {
        // Each case takes four strings, so rows.length must be a multiple of four.
        for (int i = 0; i < rows.length; i += 4) {
            type(a, R.id.old_pwd_et, rows[i]);
            type(a, R.id.new_pwd_et, rows[i + 1]);
            type(a, R.id.new_pwd_tips_et, rows[i + 2]);
            // Toasts are reset before each click so waitForToast cannot pass on the previous
            // case's message. This matters because the two mismatch cases share one text.
            ShadowToast.reset();
            click(a, R.id.enter_btn);
            waitForToast(rows[i + 3]);
        }
        // Only the last case is meant to pass the checks, and success closes the screen.
        waitFor(() -> a.isFinishing());
    }

    private String doctor(String key) throws Exception {
        return server.state().getJSONObject("doctor").getString(key);
    }

    @Test
    public void settingsShowTheVersionAndOpenTheirScreens_aboutShowsNameAndVersion() {
        SettingsActivity s = start(SettingsActivity.class);
        assertEquals("v1.0", text(s, R.id.version_tv));
        opens(s, R.id.update_pwd_ryt, UpdatePwdActivity.class);
        opens(s, R.id.update_pay_pwd_ryt, UpdatePayPwdActivity.class);
        opens(s, R.id.about_ryt, AboutActivity.class);
        AboutActivity about = start(AboutActivity.class);
        assertEquals("掌上医生 v1.0", text(about, R.id.app_name_tv) + " " + text(about, R.id.version_tv));
    }

    @Test
    public void logoutEndsTheTokenAndOpensLogin_aFailedOneKeepsTheDoctorSignedIn() {
        signIn();
        SettingsActivity s = start(SettingsActivity.class);
        // The http proxy is pointed at port 9 so the logout request does not reach the backend.
        System.setProperty("http.proxyPort", "9");
        click(s, R.id.login_out_btn);
        waitForToast("网络错误，请稍后重试！");
        // The failed logout keeps the stored user id and starts no other screen.
        assertEquals("52", prefs().getString("userId", ""));
        assertNull(next());
        // The proxy is pointed back at the backend's port so the second logout goes through.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        click(s, R.id.login_out_btn);
        waitForStart(LoginActivity.class);
        assertFalse(prefs().contains("userId"));
        // Logout also clears the push alias.
        assertEquals("", JPushInterface.getAlias());
        // The backend dropped the old token on logout, so a screen that calls it with that token
        // gets the expired-token reply.
        start(PatientActivity.class);
        waitForToast("token过期，请重新登录");
    }

    @Test
    public void updatePwdChecksEachField_theNextLoginTakesTheNewPassword() throws Exception {
        signIn();
        change(start(UpdatePwdActivity.class),
                "", "new456", "new456", "请输入原密码",
                PASSWORD, "", "", "请输入新密码",
                PASSWORD, "new456", "", "两次输入的新密码不一致",
                PASSWORD, "new456", "new457", "两次输入的新密码不一致",
                PASSWORD, PASSWORD, PASSWORD, "新密码不能和旧密码相同。",
                "abc124", "new456", "new456", "原密码输入错误，请稍后重试！",
                PASSWORD, "new456", "new456", "密码修改成功");
        assertEquals("new456", doctor("password"));
        // The new password is checked against every stored preference value, not just one key.
        assertFalse(prefs().getAll().containsValue("new456"));
        // The old password no longer logs in, and the new one reaches the main screen.
        login(PHONE, PASSWORD);
        waitForToast("用户名或密码错误!");
        login(PHONE, "new456");
        waitForStart(MainActivity.class);
    }

    @Test
    public void updatePayPwdChecksEachFieldAndTheOldCashPassword_theLoginPasswordStays() throws Exception {
        signIn();
        change(start(UpdatePayPwdActivity.class),
                "", "654321", "654321", "请输入原密码",
                "123456", "", "", "请输入新密码",
                "123456", "65432", "65432", "支付密码必须为6位数字",
                "123456", "654321", "", "两次输入的新密码不一致",
                "123456", "654321", "654320", "两次输入的新密码不一致",
                "123456", "123456", "123456", "新密码不能和旧密码相同。",
                "111111", "654321", "654321", "旧密码输入不正确",
                "123456", "654321", "654321", "密码修改成功");
        assertEquals("654321", doctor("cashPassword"));
        assertFalse(prefs().getAll().containsValue("654321"));
        // Changing the payment password left the login password alone, so PASSWORD still works as
        // the old one here.
        change(start(UpdatePwdActivity.class), PASSWORD, "new456", "new456", "密码修改成功");
        assertEquals("new456", doctor("password"));
    }
}
