/*
 * Base class for the app tests. A backend server runs in the same process, and every test starts
 * from a logged-out state with local user data cleared. After each test, the worker threads the
 * test started are allowed to end and their posted work is run on the main looper. Static helpers
 * start activities from intents, follow the activity started next, wait on the main looper for a
 * condition or a toast, and read every visible text of a screen.
 */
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
import com.mivotia.cyy.customer.controls.ReciprocalButton;
import com.mivotia.cyy.customer.login.Login;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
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

    /** The threads that ran before the test: the ones after it, of the app's classes, are its workers. */
    private Set<Thread> before;

    @Before
    public void freshState() {
        // A snapshot of the threads alive before the test. Any later thread of the app's classes
        // counts as a worker of this test.
        before = Thread.getAllStackTraces().keySet();
        // the app's users live in China: Main mixes the default zone with GMT+8
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // Started here as well as in startBackend, then reset so that data changed by one test
        // does not reach the next.
        Backend.start();
        Backend.reset();
        // Clears the stored user and car data, the head image and the static login state that the
        // app reads.
        PublicComm.updateUserInfo("");
        PublicComm.updateCarListInfo("");
        PublicComm.deleteHeadIcon();
        PublicComm.isLogin = false;
        PublicComm.appUserId = -1;
        PublicComm.nowweek = -1;
        PublicComm.hasInitMain = true;
    }

    /**
     * Lets the worker threads that the test started end (10 s at most) and runs what they posted,
     * so that none of it runs in the next test's set-up. A code button's one-minute countdown is
     * stopped as a failed send stops it.
     */
    @After
    public void awaitWorkers() throws Exception {
        // One shared 10 s deadline for all rounds. Every round first runs what the workers have
        // posted, then collects the workers still alive.
        long end = System.currentTimeMillis() + 10000;
        List<Thread> left;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            left = new ArrayList<>();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // The same class loader as AppTest means app or test code in the sandbox. The
                // android. exclusion leaves out the framework's own thread classes.
                if (!before.contains(t) && t.isAlive() && t.getClass().getClassLoader() == AppTest.class.getClassLoader()
                        && !t.getClass().getName().startsWith("android.")) {
                    left.add(t);
                }
            }
            for (Thread t : left) {
                // The countdown thread is an inner class of ReciprocalButton. Its synthetic this$0
                // field leads to the button, and setting isstop ends the countdown loop.
                if (t.getClass().getEnclosingClass() == ReciprocalButton.class) {
                    Field outer = t.getClass().getDeclaredField("this$0");
                    Field stop = ReciprocalButton.class.getDeclaredField("isstop");
                    outer.setAccessible(true);
                    stop.setAccessible(true);
                    stop.setBoolean(outer.get(t), true);
                }
                // Waits at least 1 ms, because join(0) would wait without limit once the deadline
                // has passed.
                t.join(Math.max(1, end - System.currentTimeMillis()));
            }
        } while (!left.isEmpty() && System.currentTimeMillis() < end);
        // Runs whatever the last workers posted before they ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds (worker threads post to it), or fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier cond) {
        // Checks the condition after every idle pass, sleeping 20 ms between checks so worker
        // threads can make progress.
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
        // Reached only at the deadline, and always fails with the description.
        assertTrue("timed out waiting for " + what, false);
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(new Intent(Intent.ACTION_MAIN).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), cls));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // The activity class comes from the intent's component, so intents captured from
            // shadowOf(...).getNextStartedActivity can be started directly.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent);
            // setup() drives the activity through create, start and resume, so onCreate and
            // initControl have run before it is returned.
            return c.setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the activity that a starts next, as Android would. */
    public static <T extends Activity> T follow(Activity a) {
        // Reading the next started activity removes it from the shadow's record, so each intent
        // can be followed only once.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        return start(next);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void waitToast(String text) {
        // Compares with text.equals, so it keeps waiting, without error, while no toast has been
        // shown yet.
        waitFor("toast " + text, () -> text.equals(toast()));
    }

    public static TextView tv(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        // performClick returns false when no click listener is set. The failure message names the
        // view by its resource entry name.
        assertTrue("not clickable: " + a.getResources().getResourceEntryName(id),
                a.findViewById(id).performClick());
    }

    /** Logs in as the demo customer through the login screen. */
    public static void login() {
        Login login = start(Login.class);
        type(login, R.id.et_phone_login, DEMO_TEL);
        type(login, R.id.et_pwd_login, DEMO_PWD);
        click(login, R.id.btn_login_login);
        // Login closes its screen after a successful login, so isFinishing marks the end of the
        // request.
        waitFor("login", () -> login.isFinishing());
    }

    /** Every shown text on the screen, one per line. */
    public static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        dump(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void dump(View v, StringBuilder sb) {
        // An invisible or gone view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their texts also appear, in depth-first
        // layout order.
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
