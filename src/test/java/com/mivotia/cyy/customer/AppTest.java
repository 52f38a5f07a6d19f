package com.mivotia.cyy.customer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.login.Login;

import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Base of the job tests: the backend stand-in runs in-process, each test starts logged out. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    public static final String DEMO_TEL = "13800138000";
    public static final String DEMO_PWD = "123456";

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    @Before
    public void freshState() {
        // the app's users live in China: Main mixes the default zone with GMT+8
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        Backend.reset();
        PublicComm.updateUserInfo("");
        PublicComm.updateCarListInfo("");
        PublicComm.deleteHeadIcon();
        PublicComm.isLogin = false;
        PublicComm.appUserId = -1;
        PublicComm.nowweek = -1;
        PublicComm.hasInitMain = true;
    }

    /** Idles the main looper until cond holds (worker threads post to it), or fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting for " + what, false);
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(new Intent(Intent.ACTION_MAIN).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), cls));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent);
            return c.setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the activity that a starts next, as Android would. */
    public static <T extends Activity> T follow(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        return start(next);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void waitToast(String text) {
        waitFor("toast " + text, () -> text.equals(toast()));
    }

    public static TextView tv(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        assertTrue("not clickable: " + a.getResources().getResourceEntryName(id),
                a.findViewById(id).performClick());
    }

    /** Logs in as the demo customer through the login screen. */
    public static void login() {
        Login login = start(Login.class);
        type(login, R.id.et_phone_login, DEMO_TEL);
        type(login, R.id.et_pwd_login, DEMO_PWD);
        click(login, R.id.btn_login_login);
        waitFor("login", () -> login.isFinishing());
    }

    /** Every shown text on the screen, one per line. */
    public static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        dump(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void dump(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
