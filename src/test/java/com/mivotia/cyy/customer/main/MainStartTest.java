/*
 * Starts Main logged out and waits until the weather panel is visible and the restriction line has
 * text. It then prints the screen text, checks that the five tiles are visible, and checks the
 * weather panel and the logged-out car line.
 */
package com.mivotia.cyy.customer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;

import org.junit.Test;

/** The app's start: Main launches and shows its tiles. Run alone, it prints the screen. */
public class MainStartTest extends AppTest {
    @Test
    public void mainShowsItsTiles() {
        Main main = start(Main.class);
        waitFor("weather and limits", () -> main.findViewById(R.id.ll_weather_mainnew).getVisibility() == View.VISIBLE
                && tv(main, R.id.tv_limitno_mainnew).length() > 0);
        String screen = screen(main);
        System.out.println("==== Main ====\n" + screen);
        for (int id : new int[] {R.id.tv_neworder_mainnew, R.id.rl_wodedingdan_mainnew,
                R.id.rl_wodezhanghu_mainnew, R.id.rl_gerenzhongxin_mainnew, R.id.rl_yonghubidu_mainnew}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // the weather panel: data.json's weather, the icon asset for its cond_code, "loading" hidden
        assertTrue(screen, screen.startsWith("22" + main.getString(R.string.tmp) + "\n多云\n较适宜\n"));
        assertTrue(((BitmapDrawable) main.findViewById(R.id.tv_weathericon_mainnew).getBackground()).getBitmap() != null);
        assertEquals(View.GONE, main.findViewById(R.id.tv_weathering_mainnew).getVisibility());
        // Either text can appear, depending on whether the clock is past 20:00.
        assertTrue(screen, screen.contains(main.getString(R.string.nologincarlimitedinfo))
                || screen.contains(main.getString(R.string.nologincarlimitedinfo_tomorrow)));
    }
}
