package com.mivotia.cyy.customer.personalcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import backend.Backend;
import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.Config;
import com.mivotia.cyy.customer.common.FileUtils;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.login.Login;
import com.mivotia.cyy.customer.main.Main;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, from the personal center: profile, password, feedback, reminder switch, version check. */
public class SettingTest extends AppTest {

    private static Setting setting() {
        login();
        Main main = start(Main.class);
        click(main, R.id.rl_gerenzhongxin_mainnew);
        PersonalCenter pc = follow(main);
        click(pc, R.id.tv_setting_pcenter);
        Setting s = follow(pc);
        waitFor("profile", () -> tv(s, R.id.tv_namevalue_setting).length() > 0);
        return s;
    }

    @Test
    public void nicknameAndGenderAreSavedAndShown() {
        Setting s = setting();
        assertEquals("张三", tv(s, R.id.tv_namevalue_setting).getText().toString());
        assertEquals("男", tv(s, R.id.stv_gender_setting).getText().toString());
        assertEquals("1.0.0", tv(s, R.id.tv_appversion_setting).getText().toString());

        click(s, R.id.tv_name_setting);
        IntentForResult asked = shadowOf(s).getNextStartedActivityForResult();
        NickNameEdit n = start(asked.intent);
        type(n, R.id.et_packing_pedit, "");
        click(n, R.id.btn_confirm_pedit);
        assertEquals(n.getString(R.string.nicknameeditnull), toast());
        type(n, R.id.et_packing_pedit, "李雷");
        click(n, R.id.btn_confirm_pedit);
        assertTrue(n.isFinishing());
        ShadowToast.reset();
        shadowOf(s).receiveResult(asked.intent, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
        waitToast(s.getString(R.string.gendersuc));
        waitFor("profile reloaded", () -> PublicComm.getUserInfo().contains("李雷"));

        ShadowToast.reset();
        click(s, R.id.stv_gender_setting);
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_weekselecter);
        lv.performItemClick(null, 1, 1);
        waitToast(s.getString(R.string.gendersuc));

        // a new visit reads both from the backend
        Setting again = setting();
        waitFor("saved", () -> "李雷".equals(tv(again, R.id.tv_namevalue_setting).getText().toString())
                && "女".equals(tv(again, R.id.stv_gender_setting).getText().toString()));
    }

    @Test
    public void changedPasswordLogsIn() {
        Setting s = setting();
        click(s, R.id.tv_updatepwd_setting);
        UpdatePassword u = follow(s);
        assertEquals(DEMO_TEL, tv(u, R.id.et_phone_reg).getText().toString());
        assertFalse(u.findViewById(R.id.et_phone_reg).isEnabled());
        click(u, R.id.btn_reg_getvcode);
        waitFor("sms code", () -> Backend.lastCode(DEMO_TEL) != null);
        type(u, R.id.et_vcode_reg, Backend.lastCode(DEMO_TEL));
        type(u, R.id.et_pwd_reg, "abc789");
        click(u, R.id.btn_complete_reg);
        waitToast(u.getString(R.string.updatepwdsuc));

        Login l = start(Login.class);
        type(l, R.id.et_phone_login, DEMO_TEL);
        type(l, R.id.et_pwd_login, "abc789");
        click(l, R.id.btn_login_login);
        waitFor("login", () -> l.isFinishing());
    }

    @Test
    public void feedbackAndReminderSwitch() {
        FileUtils.deleteFile(Config.SOFT_DIR, "isreminderxianhao");
        Setting s = setting();
        click(s, R.id.tv_feedback_setting);
        Feedback f = follow(s);
        click(f, R.id.btn_feedback);
        waitToast(f.getString(R.string.feedbackfeild));
        type(f, R.id.et_feedback, "希望增加夜间洗车服务");
        click(f, R.id.btn_feedback);
        waitToast(f.getString(R.string.feedbacksuccess));
        assertTrue(f.isFinishing());

        ToggleButton tb = (ToggleButton) s.findViewById(R.id.tb_xiaohaotixing_setting);
        assertFalse(tb.isChecked());
        tb.performClick();
        assertEquals(s.getString(R.string.xianhaotixingon), toast());
        assertTrue(FileUtils.checkFile(Config.SOFT_DIR, "isreminderxianhao"));
        // the next visit shows it on and keeps the file
        assertTrue(((ToggleButton) setting().findViewById(R.id.tb_xiaohaotixing_setting)).isChecked());
        assertTrue(FileUtils.checkFile(Config.SOFT_DIR, "isreminderxianhao"));
        tb.performClick();
        assertEquals(s.getString(R.string.xianhaotixingoff), toast());
        assertFalse(FileUtils.checkFile(Config.SOFT_DIR, "isreminderxianhao"));
        assertFalse(((ToggleButton) setting().findViewById(R.id.tb_xiaohaotixing_setting)).isChecked());
    }

    /** Checks the version and confirms the download it offers. */
    private static void download(Setting s) {
        click(s, R.id.rl_version_setting);
        String found = s.getString(R.string.checkdata_foundnewversion);
        waitFor("new version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && found.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aDownloadWithoutALengthEndsInAMessage() {
        Backend.chunked = true;
        Setting s = setting();
        download(s);
        waitToast(s.getString(R.string.checkdata_cannotgetfilesize));
    }

    @Test
    public void versionCheckDownloadsAndAsksToInstall() {
        Setting s = setting();
        download(s);
        waitToast(s.getString(R.string.checkdata_downloaddone));
        assertEquals("256 KB/256 KB", tv(s, R.id.tv_more_download).getText().toString());
        assertEquals(256f, ((LinearLayout) s.findViewById(R.id.rl_progressdownload)).getWeightSum(), 0.01);
        Intent install = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Uri.parse(install.getDataString()).getPath());
        assertEquals(Config.SOFT_PATH, apk.getParent() + "/");
        assertEquals(262144, apk.length());

        // an up-to-date app gets the backend's answer
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(s.getPackageName()).versionName = "1.1.0";
        Setting now = setting();
        click(now, R.id.rl_version_setting);
        waitToast("已是最新版本");
    }
}
