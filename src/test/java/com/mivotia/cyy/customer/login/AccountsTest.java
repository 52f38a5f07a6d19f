/*
 * Drives the login, registration, password-reset and logout flows through the screens, using
 * AppTest's type, click, follow and wait helpers. After each flow it checks the stored user info,
 * the push alias and Main's car line. The code and logIn helpers fill the form fields that Reg,
 * ResetPassword and Login share. Progress is detected by polling, either for Backend's recorded
 * SMS code or for an activity finishing, instead of by fixed delays. formChecks runs one sequence
 * of validation toasts against both the Reg form and the ResetPassword form.
 */
package com.mivotia.cyy.customer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.Button;

import backend.Backend;
import cn.jpush.android.api.JPushInterface;
import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.main.Main;
import com.mivotia.cyy.customer.personalcenter.ShowHTML;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2 (log in), 3 (register), 4 (reset password) and 7 (log out). */
public class AccountsTest extends AppTest {
    /**
     * The number used by register, and by formChecks as the well-formed number on the Reg form.
     */
    static final String NEW_TEL = "13900139000";

    /** Main's car line once logged in (Main turns the full-width colon into ASCII). */
    static boolean loggedIn(Main main) {
        // Only the prefix is compared, because the rest of the line lists the restricted car, or
        // says there is none.
        return tv(main, R.id.tv_limitcar_mainnew).getText().toString()
                .startsWith(main.getString(R.string.limitedcarinfo).replace('：', ':'));
    }

    /**
     * Accepts any activity with the shared phone form, such as Reg or ResetPassword. It requests a
     * code for tel, then polls Backend until a code for that number has been recorded and returns
     * it.
     */
    static String code(Activity a, String tel) {
        type(a, R.id.et_phone_reg, tel);
        click(a, R.id.btn_reg_getvcode);
        waitFor("SMS code", () -> Backend.lastCode(tel) != null);
        return Backend.lastCode(tel);
    }

    /**
     * Does not wait. Callers wait for Login to finish, or for a toast, to see the outcome.
     */
    static void logIn(Login l, String tel, String pwd) {
        type(l, R.id.et_phone_login, tel);
        type(l, R.id.et_pwd_login, pwd);
        click(l, R.id.btn_login_login);
    }

    @Test
    public void logInFromHome() throws Exception {
        ActivityController<Main> home = Robolectric.buildActivity(Main.class).setup();
        Main main = home.get();
        // Logged out, the orders tile opens Login, and follow returns that started activity.
        click(main, R.id.rl_wodedingdan_mainnew);
        Login l = follow(main);
        logIn(l, DEMO_TEL, DEMO_PWD);
        // Login finishing is the success signal. By then the user info JSON holds the tel, and the
        // push alias is "customer_" plus the tel.
        waitFor("login closes", () -> l.isFinishing());
        assertEquals(DEMO_TEL, new JSONObject(PublicComm.getUserInfo()).getString("tel"));
        assertEquals("customer_" + DEMO_TEL, JPushInterface.alias);
        // Main goes through pause and resume after the login before its car line is polled for the
        // logged-in form.
        home.pause().resume();
        waitFor("home logged in", () -> loggedIn(main));
        home.pause().stop().destroy();
        // Once destroyed, Main must no longer be in PublicComm.la.
        assertFalse(PublicComm.la.contains(main));
    }

    @Test
    public void logInChecks() {
        Login l = start(Login.class);
        // Each check is reached in turn: no phone gives warningtel, no password gives warningpwd,
        // and a wrong password gives the server's message. An empty string from getUserInfo means
        // nothing was stored.
        click(l, R.id.btn_login_login);
        waitToast(l.getString(R.string.warningtel));
        logIn(l, DEMO_TEL, "");
        waitToast(l.getString(R.string.warningpwd));
        logIn(l, DEMO_TEL, "654321");
        waitToast("密码错误");
        assertFalse(l.isFinishing());
        assertEquals("", PublicComm.getUserInfo());
    }

    @Test
    public void register() throws Exception {
        Login l = start(Login.class);
        click(l, R.id.btn_reg_login);
        Reg reg = follow(l);
        click(reg, R.id.tv_xieyi_reg);
        ShowHTML page = follow(reg);
        // During registration the agreement comes from the app's assets, not from a server URL.
        assertEquals("file:///android_asset/agreement.html", shadowOf((WebView) page.findViewById(R.id.wv_html)).getLastLoadedUrl());
        assertEquals(reg.getString(R.string.xieyititle1), tv(page, R.id.tv_back_title).getText().toString());

        type(reg, R.id.et_phone_reg, NEW_TEL);
        click(reg, R.id.btn_reg_getvcode);
        Button get = (Button) reg.findViewById(R.id.btn_reg_getvcode);
        // The regex needs a 5 followed by one digit, so the countdown must read between 50 and 59
        // (for example "57" plus getvcodeagain) while the button is disabled.
        waitFor("countdown", () -> get.getText().toString().matches("5\\d" + reg.getString(R.string.getvcodeagain)));
        assertFalse(get.isEnabled());
        waitFor("SMS code", () -> Backend.lastCode(NEW_TEL) != null);
        type(reg, R.id.et_vcode_reg, Backend.lastCode(NEW_TEL));
        type(reg, R.id.et_pwd_reg, "abc123");
        click(reg, R.id.btn_complete_reg);
        waitFor("registered", () -> reg.isFinishing());
        assertEquals(reg.getString(R.string.regsuc), toast());
        assertEquals(NEW_TEL, new JSONObject(PublicComm.getUserInfo()).getString("tel"));
        // Login is still open under the finished Reg, so the new account can log in there right
        // away.
        logIn(l, NEW_TEL, "abc123");
        waitFor("new user logs in", () -> l.isFinishing());
    }

    /** Reg and ResetPassword share the form; each checks it in its own code. */
    @Test
    public void registerAndResetChecks() {
        Login l = start(Login.class);
        click(l, R.id.btn_reg_login);
        // follow picks up Reg here, and after the forgot-password link it picks up ResetPassword.
        // Both forms use the same view ids, so one check routine serves both.
        formChecks(follow(l), NEW_TEL);
        click(l, R.id.tv_forgetpwd_login);
        formChecks(follow(l), DEMO_TEL);
    }

    /**
     * The checks run in order, each with only the fields that reach the next rule. Empty phone
     * gives tel_notnull. The 10-digit "2380013800" gives telnull on both buttons. No code gives
     * vcodenull. The password "ab_123" gives password_length. The wrong code "000000" gives the
     * server's refusal. A stopped Backend gives networkerror. Backend is restarted before the last
     * assertion.
     */
    static void formChecks(Activity a, String tel) {
        click(a, R.id.btn_reg_getvcode);
        assertEquals(a.getString(R.string.tel_notnull), toast());
        type(a, R.id.et_phone_reg, "2380013800");
        click(a, R.id.btn_reg_getvcode);
        assertEquals(a.getString(R.string.telnull), toast());
        click(a, R.id.btn_complete_reg);
        assertEquals(a.getString(R.string.telnull), toast());
        type(a, R.id.et_phone_reg, tel);
        type(a, R.id.et_pwd_reg, "abc123");
        click(a, R.id.btn_complete_reg);
        assertEquals(a.getString(R.string.vcodenull), toast());
        type(a, R.id.et_vcode_reg, "000000");
        type(a, R.id.et_pwd_reg, "ab_123");
        click(a, R.id.btn_complete_reg);
        assertEquals(a.getString(R.string.password_length), toast());
        type(a, R.id.et_pwd_reg, "abc123");
        click(a, R.id.btn_complete_reg);
        waitToast("验证码错误");
        Backend.stop();
        click(a, R.id.btn_complete_reg);
        waitToast(a.getString(R.string.networkerror));
        Backend.start();
        assertFalse(a.isFinishing());
    }

    @Test
    public void resetPassword() {
        Login l = start(Login.class);
        click(l, R.id.tv_forgetpwd_login);
        ResetPassword r = follow(l);
        // code is evaluated before type, so the phone is typed and the code requested before the
        // code field is filled.
        type(r, R.id.et_vcode_reg, code(r, DEMO_TEL));
        type(r, R.id.et_pwd_reg, "new456");
        click(r, R.id.btn_complete_reg);
        waitFor("reset", () -> r.isFinishing());
        assertEquals(r.getString(R.string.updatepwdsuc), toast());
        // The old password must now be refused.
        logIn(l, DEMO_TEL, DEMO_PWD);
        waitToast("密码错误");
        logIn(l, DEMO_TEL, "new456");
        waitFor("logs in with the new password", () -> l.isFinishing());
    }

    @Test
    public void logOut() {
        login();
        Main main = start(Main.class);
        // Both the logged-in car line and a non-empty stored car list are awaited, so the logout
        // has data to clear.
        waitFor("car ids stored", () -> loggedIn(main) && PublicComm.getCarListInfo().length() > 0);
        // A 4x4 icon is saved so that checkHeadIcon can show the logout removes it.
        PublicComm.saveHeadIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(PublicComm.checkHeadIcon());
        click(main, R.id.rl_gerenzhongxin_mainnew);
        Activity center = follow(main);
        click(center, R.id.tv_setting_pcenter);
        Activity setting = follow(center);
        // Quitting clears everything at once; the checks below run with no wait. It finishes both
        // the old Main and Setting and starts a fresh Main.
        click(setting, R.id.rl_quit_setting);
        assertEquals("", PublicComm.getUserInfo());
        assertEquals("", PublicComm.getCarListInfo());
        assertFalse(PublicComm.checkHeadIcon());
        assertEquals("", JPushInterface.alias);
        assertTrue(main.isFinishing() && setting.isFinishing());
        Main back = follow(setting);
        // Either logged-out text may appear, depending on whether the clock is past 20:00.
        waitFor("home logged out", () -> tv(back, R.id.tv_limitcar_mainnew).length() > 0);
        String out = tv(back, R.id.tv_limitcar_mainnew).getText().toString();
        assertTrue(out, out.equals(back.getString(R.string.nologincarlimitedinfo))
                || out.equals(back.getString(R.string.nologincarlimitedinfo_tomorrow)));
        click(back, R.id.rl_wodedingdan_mainnew);
        // On the fresh Main the orders tile leads to Login again.
        assertEquals(Login.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }
}
