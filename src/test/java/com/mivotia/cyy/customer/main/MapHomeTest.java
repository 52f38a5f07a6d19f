/*
 * Exercises MapHome. It checks that locating centres the map, that merchants inside the visible
 * box fill both the side list and the markers, and that the info window, side list, user menu,
 * avatar upload, keyword and drag reloads, the locate button and the back key each behave as
 * expected. open logs in, starts the screen, runs the main looper for a second and waits for the
 * first info window. reload waits for a new adapter. ids reads the list's merchant ids in order.
 * assertAt reads the map's private status field by reflection. Taps and drags are sent as down,
 * move and up touch events.
 */
package com.mivotia.cyy.customer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.car.CarList;
import com.mivotia.cyy.customer.common.TitleCommon;
import com.mivotia.cyy.customer.merclist.MercDetail;
import com.mivotia.cyy.customer.merclist.MercList;
import com.mivotia.cyy.customer.order.OrderEdit;
import com.mivotia.cyy.customer.order.OrderList;
import com.mivotia.cyy.customer.personalcenter.Account;
import com.mivotia.cyy.customer.personalcenter.Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 6, map home, opened by intent; the location stand-in fixes at its default, Chengdu's centre. */
public class MapHomeTest extends AppTest {
    /**
     * Where the map centres after the first fix, and where the locate button returns it.
     */
    static final LatLng FIX = new LatLng(30.6636, 104.0723);

    @Test
    public void locatesShowsMerchantsAsMarkersAndOpensDetailOrBooking() throws Exception {
        MapHome m = open();
        // TitleCommon.th holds the title bar, whose search field and left and right buttons must
        // all be shown.
        assertTrue(TitleCommon.th.getEt_search().isShown() && TitleCommon.th.getTv_search_left().isShown()
                && TitleCommon.th.getTv_search_right().isShown());
        assertAt(m, FIX);
        // the six merchants near the centre, nearest first; 7 and 8 lie outside the box
        assertEquals("[2, 1, 5, 3, 6, 4]", ids(m));
        // The info window opens on the first listed merchant, id 2, with a booking label.
        assertEquals("洁诚汽车美容", tv(m, R.id.tv_name_marker).getText().toString());
        assertEquals(m.getString(R.string.orderservice), tv(m, R.id.tv_yuyue_marker).getText().toString());
        // A tap near merchant 1 moves the window there. Its name opens MercDetail and its booking
        // label opens OrderEdit, both with merchantId 1.
        tap(m, new LatLng(30.665, 104.0735));
        assertEquals("蓝天洗车(春熙路店)", tv(m, R.id.tv_name_marker).getText().toString());
        click(m, R.id.tv_name_marker);
        assertOpened(shadowOf(m).getNextStartedActivity(), MercDetail.class, 1);
        click(m, R.id.tv_yuyue_marker);
        assertOpened(shadowOf(m).getNextStartedActivity(), OrderEdit.class, 1);
    }

    @Test
    public void sideListTogglesWithDistancesAndItsRowsOpenDetailOrBooking() throws Exception {
        MapHome m = open();
        ListView lv = (ListView) m.findViewById(R.id.lv_merclist_merclist);
        // The right title button shows the list and switches its icon to map. A second press hides
        // the list and shows list again.
        click(m, R.id.tv_search_right);
        waitFor("list rows", () -> lv.getChildCount() > 1);
        assertTrue(lv.isShown());
        assertIcon(R.drawable.map);
        // Distances are whole metres followed by 米.
        assertTrue(tv(m, R.id.tv_distance_merclist).getText().toString().matches("\\d+米"));
        // MercListAdapter took its context for a MercList: both clicks threw in MapHome
        lv.getChildAt(0).findViewById(R.id.btn_order_merlist).performClick();
        // In MapHome a row's button opens the detail of that row for result (merchant 2). A row
        // click opens booking for the second row (merchant 1).
        assertOpened(shadowOf(m).getNextStartedActivityForResult().intent, MercDetail.class, 2);
        lv.getChildAt(1).performClick();
        assertOpened(shadowOf(m).getNextStartedActivity(), OrderEdit.class, 1);
        click(m, R.id.tv_search_right);
        assertFalse(lv.isShown());
        assertIcon(R.drawable.list);
        // the row button still opens the detail from the merchant list screen
        MercList list = start(MercList.class);
        ListView lv2 = (ListView) list.findViewById(R.id.lv_merclist_merclist);
        waitFor("merchant list", () -> lv2.getChildCount() > 0);
        lv2.getChildAt(0).findViewById(R.id.btn_order_merlist).performClick();
        assertEquals(MercDetail.class.getName(),
                shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void userMenuOpensItsScreensAndUploadsTheAvatar() throws Exception {
        MapHome m = open();
        ImageView avatar = (ImageView) m.findViewById(R.id.profile_image);
        // The avatar stays hidden until the left menu is opened.
        assertFalse(avatar.isShown());
        click(m, R.id.tv_search_left);
        assertTrue(screen(m).contains("张三"));
        // the demo customer has no icon: the download fails and headsample is shown
        waitFor("avatar", () -> m.bm != null && bitmap(avatar) == m.bm);
        assertEquals(R.drawable.headsample, shadowOf(bitmap(avatar)).getCreatedFromResId());
        // to and rows are parallel: each menu row opens the class at the same index.
        Class<?>[] to = {OrderList.class, Account.class, CarList.class, Setting.class};
        int[] rows = {R.id.tv_myorder_minemenu, R.id.tv_account_minemenu, R.id.tv_car_minemenu,
                R.id.btn_setting_minemenu};
        for (int i = 0; i < rows.length; i++) {
            click(m, rows[i]);
            assertEquals(to[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }
        // gallery answer (a picture's Uri), then camera answer (a bitmap in "data")
        File f = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent[] answers = {new Intent().setData(Uri.fromFile(f)),
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))};
        int[] buttons = {R.id.btn_pick_photo_uploadimg, R.id.btn_take_photo_uploadimg};
        // Each round taps the avatar to open the popup and presses one source button. It feeds the
        // answer back as the result, then waits until pop_layout is gone, which marks the upload
        // as done. The avatar bitmap must then be a different object.
        for (int i = 0; i < 2; i++) {
            Bitmap before = bitmap(avatar);
            click(m, R.id.profile_image);
            assertTrue(screen(m).contains(m.getString(R.string.takephoto)));
            click(m, buttons[i]);
            Intent asked = shadowOf(m).getNextStartedActivityForResult().intent;
            shadowOf(m).receiveResult(asked, Activity.RESULT_OK, answers[i]);
            waitFor("upload", () -> m.findViewById(R.id.pop_layout) == null);
            assertEquals(m.getString(R.string.uploadheadiconsuc), toast());
            assertTrue(bitmap(avatar) != before);
        }
        // the uploaded avatar is downloaded on the next visit
        MapHome again = open();
        ImageView avatar2 = (ImageView) again.findViewById(R.id.profile_image);
        waitFor("avatar", () -> again.bm != null && bitmap(avatar2) == again.bm);
        assertFalse(R.drawable.headsample == shadowOf(again.bm).getCreatedFromResId());
    }

    @Test
    public void keywordAndMovedMapReloadAndLocateReturnsToTheFirstFix() throws Exception {
        MapHome m = open();
        MapView mv = (MapView) m.findViewById(R.id.bmapView);
        TitleCommon.th.getEt_search().setText("蓝天");
        reload(m, () -> TitleCommon.th.getEt_search().onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        assertEquals("[1]", ids(m));
        // The keyword is cleared so the next reload is filtered by the map box alone.
        TitleCommon.th.getEt_search().setText("");
        // a finger drags this point to the centre: merchant 4 (30.6621, 104.074) ends 10 px below
        // the map's bottom edge, outside the box
        LatLng moved = new LatLng(30.6621 + (mv.getHeight() / 2.0 + 10) * 2 / 111320, 104.074);
        // The moved point has merchant 4's longitude, so dragging it to the centre pushes merchant
        // 4 straight down. The expected list loses 3 and 4.
        reload(m, () -> drag(mv, mv.getMap().getProjection().toScreenLocation(moved),
                new Point(mv.getWidth() / 2, mv.getHeight() / 2)));
        assertEquals("[2, 1, 5, 6]", ids(m));
        // Locate recentres on FIX at zoom 17, and all six merchants come back.
        reload(m, () -> click(m, R.id.tv_locate_maphome));
        assertAt(m, FIX);
        assertEquals("[2, 1, 5, 3, 6, 4]", ids(m));
    }

    @Test
    public void backClosesPopupThenMenuThenListThenAsksTwice() throws Exception {
        // List, menu and popup are opened in that order. Back presses close them in reverse before
        // the double-press exit starts.
        MapHome m = open();
        click(m, R.id.tv_search_right);
        click(m, R.id.tv_search_left);
        click(m, R.id.profile_image);
        m.onBackPressed();
        assertTrue(m.findViewById(R.id.pop_layout) == null && m.findViewById(R.id.tv_menu_name).isShown());
        m.onBackPressed();
        assertFalse(m.findViewById(R.id.tv_menu_name).isShown());
        assertTrue(m.findViewById(R.id.lv_merclist_merclist).isShown());
        m.onBackPressed();
        assertFalse(m.findViewById(R.id.lv_merclist_merclist).isShown());
        assertIcon(R.drawable.list);
        // A press that closes a panel must not show the exit prompt.
        assertFalse(m.getString(R.string.pressbackagain).equals(toast()));
        m.onBackPressed();
        assertEquals(m.getString(R.string.pressbackagain), toast());
        assertFalse(m.isFinishing());
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void beforeTheFirstFixTheListButtonAndAPanLeaveTheMapWorking() throws Exception {
        login();
        // Started without open's idle, so the list button and the pan act before the first fix.
        // The list that is finally awaited is the same as at FIX.
        MapHome m = start(new Intent(RuntimeEnvironment.getApplication(), MapHome.class));
        MapView mv = (MapView) m.findViewById(R.id.bmapView);
        click(m, R.id.tv_search_right);
        drag(mv, new Point(0, 0), new Point(mv.getWidth() / 2, mv.getHeight() / 2));
        waitFor("the pan's load", () -> m.jarr != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("info window", () -> m.findViewById(R.id.tv_name_marker) != null);
        assertEquals("[2, 1, 5, 3, 6, 4]", ids(m));
    }

    private static MapHome open() {
        login();
        MapHome m = start(new Intent(RuntimeEnvironment.getApplication(), MapHome.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("info window", () -> m.findViewById(R.id.tv_name_marker) != null);
        return m;
    }

    /** Runs r, then waits for the new list and the first merchant's info window. */
    private static void reload(MapHome m, Runnable r) {
        ListView lv = (ListView) m.findViewById(R.id.lv_merclist_merclist);
        Object old = lv.getAdapter();
        r.run();
        waitFor("reload", () -> lv.getAdapter() != old && m.findViewById(R.id.tv_name_marker) != null);
    }

    /**
     * Builds text such as "[2, 1, 5]". Each adapter item must be a JSONObject with a merchantId.
     */
    private static String ids(MapHome m) throws Exception {
        ListView lv = (ListView) m.findViewById(R.id.lv_merclist_merclist);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            sb.append(i == 0 ? "" : ", ").append(((JSONObject) lv.getAdapter().getItem(i)).getInt("merchantId"));
        }
        return "[" + sb + "]";
    }

    /** The map is centred on ll at zoom 17 (read from the map stand-in's state). */
    private static void assertAt(MapHome m, LatLng ll) throws Exception {
        java.lang.reflect.Field f = BaiduMap.class.getDeclaredField("status");
        f.setAccessible(true);
        MapStatus s = (MapStatus) f.get(((MapView) m.findViewById(R.id.bmapView)).getMap());
        assertEquals(17f, s.zoom, 0);
        assertEquals(ll.latitude, s.target.latitude, 1e-9);
        assertEquals(ll.longitude, s.target.longitude, 1e-9);
    }

    /** A finger tap on the map at ll. */
    private static void tap(MapHome m, LatLng ll) {
        MapView mv = (MapView) m.findViewById(R.id.bmapView);
        Point p = mv.getMap().getProjection().toScreenLocation(ll);
        drag(mv, p, p);
        waitFor("info window", () -> m.findViewById(R.id.tv_name_marker) != null);
    }

    /** A finger put down at from and lifted at to. */
    private static void drag(MapView mv, Point from, Point to) {
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to.x, to.y, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to.x, to.y, 0));
    }

    private static void assertOpened(Intent it, Class<?> cls, int merchantId) {
        assertEquals(cls.getName(), it.getComponent().getClassName());
        // A missing extra reads as -1, so it fails against any real id.
        assertEquals(merchantId, it.getIntExtra("merchantId", -1));
    }

    private static void assertIcon(int res) {
        // Checks which drawable the right title button was created from, to tell the list icon
        // from the map icon.
        assertEquals(res, shadowOf(TitleCommon.th.getTv_search_right().getBackground()).getCreatedFromResId());
    }

    private static Bitmap bitmap(ImageView v) {
        // Throws if the view holds anything other than a BitmapDrawable.
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }
}
