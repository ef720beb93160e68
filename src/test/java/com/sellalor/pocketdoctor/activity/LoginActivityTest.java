/*
 * Tests start-up and sign-in against the test server: the splash screen's department sync, the
 * saved-user shortcut to the main screen, and the login form's checks and results. The login
 * helper fills both fields and presses the button, and the tests then read the toasts, the next
 * started screen, the stored preferences and the push and chat sign-ins.
 */
package com.sellalor.pocketdoctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.easemob.chat.EMChatManager;
import com.sellalor.pocketdoctor.AppTest;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.model.Department;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONArray;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    private static String depts() {
        String names = "";
        // Reads every stored department and joins the names, each followed by "|", so an empty
        // table gives "".
        for (Department d : DataSupport.where().find(Department.class)) {
            names += d.getDeptName() + "|";
        }
        return names;
    }

    static LoginActivity login(String phone, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.username_et, phone);
        type(login, R.id.password_et, password);
        click(login, R.id.login_btn);
        return login;
    }

    @Test
    public void splashLoadsDepartmentsAndOpensLogin_aSecondLoadReplacesThem_aRefusedLoadKeepsThemAndGoesOn() throws Exception {
        start(SplashActivity.class);
        waitForStart(LoginActivity.class);
        assertEquals("内科|儿科|皮肤科|", depts());
        server.state().put("depts", new JSONArray("[{deptId: '12', deptName: '小儿科'}]"));
        start(SplashActivity.class);
        waitForStart(LoginActivity.class);
        assertEquals("小儿科|", depts());
        // With no department list on the server, the stored list stays as it was and the login
        // screen still opens.
        server.state().remove("depts");
        start(SplashActivity.class);
        waitForStart(LoginActivity.class);
        assertEquals("小儿科|", depts());
    }

    @Test
    public void splashWithSavedUserSignsInToChatAndOpensMain() {
        prefs().edit().putString("userId", "52").putString("docId", "8").putString("mobilePhone", "13811112222").commit();
        start(SplashActivity.class);
        waitForStart(MainActivity.class);
        // The chat user id is built from the saved docId and phone; the saved userId 52 is not
        // part of it.
        assertEquals("kmh_8_13811112222", EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void emptyPhoneOrPasswordIsToldAndSendsNothing_aWrongPasswordEmptiesBothFields() {
        login("", PASSWORD);
        assertEquals("请输入手机号", toast());
        login(PHONE, "");
        assertEquals("请输入密码", toast());
        // settle lets any pending work finish, so the count of 2 shows that neither empty field
        // led to a further toast.
        settle();
        assertEquals(2, ShadowToast.shownToastCount());
        LoginActivity login = login(PHONE, "abc124");
        waitForToast("用户名或密码错误!");
        // A wrong password clears both fields, and no screen is started.
        assertEquals("", text(login, R.id.username_et) + text(login, R.id.password_et));
        assertNull(next());
    }

    @Test
    public void rightPasswordSavesProfileAndOpensMain() {
        login(PHONE, PASSWORD);
        waitForStart(MainActivity.class);
        assertEquals("7 李明 KM7Q2X", prefs().getString("docId", "") + " " + prefs().getString("docName", "") + " "
                + prefs().getString("inviteCode", ""));
        assertEquals("doc_7", JPushInterface.getAlias());
        assertEquals("kmh_7_13800000000", EMChatManager.getInstance().getCurrentUser());
        // No stored preference value equals the password.
        assertFalse(prefs().getAll().containsValue(PASSWORD));
    }
}
