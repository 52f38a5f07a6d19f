/*
 * Checks Main's home screen when logged out and when logged in, its push tip icons, the notice
 * page, and MainAty's raw weather screen. after8 and day work out from the device clock which
 * weekday and restricted digits Main should show, so the expected strings change with the hour the
 * test runs. next reports the class of the last activity an activity started, or null. Tests that
 * need an account call AppTest.login before starting Main.
 */
package com.mivotia.cyy.customer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;
import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.login.Login;
import com.mivotia.cyy.customer.order.OrderEdit;
import com.mivotia.cyy.customer.order.OrderList;
import com.mivotia.cyy.customer.personalcenter.Account;
import com.mivotia.cyy.customer.personalcenter.PersonalCenter;
import com.mivotia.cyy.customer.personalcenter.ShowHTML;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 1 (home), 5 (notice page) and 6 (raw weather screen). */
public class HomeTest extends AppTest {
    /**
     * The order matches the opens array in loggedInHome: new order, orders, account, personal
     * centre.
     */
    static final int[] TILES = {R.id.tv_neworder_mainnew, R.id.rl_wodedingdan_mainnew,
            R.id.rl_wodezhanghu_mainnew, R.id.rl_gerenzhongxin_mainnew};

    static boolean after8() {
        // True from 20:00 up to midnight, in the JVM's default time zone.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 20;
    }

    /** The weekday Main shows (tomorrow's after 20:00), then its restricted digits (backend rule). */
    static int[] day() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, after8() ? 1 : 0);
        // DAY_OF_WEEK counts Sunday as 1, so w is 0 on Sunday, 1 to 5 from Monday to Friday, and 6
        // on Saturday.
        int w = c.get(Calendar.DAY_OF_WEEK) - 1;
        // On a weekday both digits w and (w + 5) % 10 are restricted. Wednesday gives {3, 3, 8}
        // and Friday gives {5, 5, 0}. A weekend gives only {w}, which means no restriction. d[0]
        // is always the index into weekcontent.
        return w >= 1 && w <= 5 ? new int[] {w, w, (w + 5) % 10} : new int[] {w};
    }

    static String next(Activity a) {
        Intent it = shadowOf(a).getNextStartedActivity();
        return it == null ? null : it.getComponent().getClassName();
    }

    @Test
    public void loggedOutHome() throws Exception {
        // Clearing the flag makes Main open SplashScreen first.
        PublicComm.hasInitMain = false;
        Main main = start(Main.class);
        Activity splash = follow(main);
        assertTrue(splash instanceof SplashScreen);
        // The splash closes itself after the main looper has run for 2 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        // The flag is now set, so a second Main starts nothing.
        assertNull("splash only once", next(start(Main.class)));

        int[] d = day();
        boolean t = after8();
        // Before 20:00 on a Wednesday, for example, this builds today + weekcontent[3] + "，" +
        // xianxinginfo + "3、8".
        String limit = main.getString(t ? R.string.tomorrow : R.string.today)
                + main.getResources().getStringArray(R.array.weekcontent)[d[0]] + "，" + (d.length == 1
                ? main.getString(t ? R.string.noxianxinginfo_tomorrow : R.string.noxianxinginfo)
                : main.getString(t ? R.string.xianxinginfo_tomorrow : R.string.xianxinginfo) + d[1] + "、" + d[2]);
        waitFor("restriction " + limit, () -> limit.equals(tv(main, R.id.tv_limitno_mainnew).getText().toString()));
        assertEquals(main.getString(t ? R.string.nologincarlimitedinfo_tomorrow : R.string.nologincarlimitedinfo),
                tv(main, R.id.tv_limitcar_mainnew).getText().toString());
        for (int id : TILES) {
            click(main, id);
            assertEquals(Login.class.getName(), next(main));
        }

        main.onBackPressed();
        assertEquals(main.getString(R.string.pressbackagain), toast());
        assertFalse(main.isFinishing());
        // Real time is slept past the 3-second double-press window, so the next press counts as a
        // first press again.
        Thread.sleep(3200);
        main.onBackPressed();
        assertFalse("3 s passed: a new first press", main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void loggedInHome() {
        login();
        Main main = start(Main.class);
        int[] d = day();
        String cars = main.getString(R.string.nolimitedcarinfo);
        // A plate ending in a restricted digit replaces cars, and a later match wins. With digits
        // 1 and 6, for example, the first plate is chosen. On a weekend d has length 1, so the
        // inner loop never runs and nolimitedcarinfo stays.
        for (String plate : new String[] {"川A12341", "川A6B882", "川AC7635"}) {
            for (int i = 1; i < d.length; i++) {
                cars = plate.endsWith("" + d[i]) ? plate : cars;
            }
        }
        // Main turns full-width forms (the colon) into ASCII
        String want = main.getString(R.string.limitedcarinfo).replace('：', ':') + cars;
        waitFor("car line " + want, () -> want.equals(tv(main, R.id.tv_limitcar_mainnew).getText().toString()));
        Class<?>[] opens = {OrderEdit.class, OrderList.class, Account.class, PersonalCenter.class};
        for (int i = 0; i < TILES.length; i++) {
            click(main, TILES[i]);
            assertEquals(opens[i].getName(), next(main));
        }
    }

    @Test
    public void pushTips() {
        // A push with module 0 sets the tips drawable on the orders tile, and module 1 sets it on
        // the account tile. The other tile keeps its plain drawable.
        for (int m = 0; m < 2; m++) {
            Main main = start(new Intent(RuntimeEnvironment.getApplication(), Main.class)
                    .putExtra(JPushInterface.EXTRA_EXTRA, "{\"module\":\"" + m + "\"}"));
            assertEquals(m == 0 ? R.drawable.wodedingdan_tips : R.drawable.wodedingdan,
                    shadowOf(main.findViewById(R.id.tv_wodedingdan_mainnew).getBackground()).getCreatedFromResId());
            assertEquals(m == 1 ? R.drawable.wodezhanghu_tips : R.drawable.wodezhanghu,
                    shadowOf(main.findViewById(R.id.tv_wodezhanghu_mainnew).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void noticePage() throws Exception {
        Main main = start(Main.class);
        click(main, R.id.rl_yonghubidu_mainnew);
        ShowHTML page = follow(main);
        String url = main.getString(R.string.staticinterfacebase) + "agreement.html";
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.wv_html)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.yonghubidu), tv(page, R.id.tv_back_title).getText().toString());
        // The same URL is fetched over real HTTP, so this test needs the server behind
        // staticinterfacebase to answer 200 with an HTML page.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("</html>"));
    }

    @Test
    public void rawWeatherScreen() {
        MainAty aty = start(MainAty.class);
        // MainAty shows the raw weather JSON. Its back button toasts the cond_txt value and
        // finishes the activity.
        waitFor("weather text", () -> tv(aty, R.id.json_data).getText().toString().contains("\"cond_txt\":\"多云\""));
        click(aty, R.id.tv_back);
        assertEquals("多云", toast());
        assertTrue(aty.isFinishing());
    }
}
