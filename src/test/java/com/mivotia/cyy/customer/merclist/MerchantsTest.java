/*
 * Drives the merchant list, the merchant detail and the comment list under Robolectric, then
 * checks what each screen shows and what it hands back. Each test starts an activity and waits for
 * its asynchronous loads to land. The small static helpers read one thing each from a view: the
 * rows, the origin or width of a background, or a rating. Picking a merchant is checked two ways:
 * directly from a list row, and through the detail screen, whose result the list relays as its
 * own.
 */
package com.mivotia.cyy.customer.merclist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7, 8 and 9: the merchant list with search and pick, the merchant detail, its comments. */
public class MerchantsTest extends AppTest {

    /**
     * The caller reads rows right after this returns. The wait needs both a set adapter and at
     * least one laid-out child, or getChildAt could return null.
     */
    private static ListView shown(Activity a, int id) {
        ListView lv = (ListView) a.findViewById(id);
        waitFor("rows", () -> lv.getAdapter() != null && lv.getChildCount() > 0);
        return lv;
    }

    /** The placeholder resource a view's background came from, or 0 for a loaded image. */
    private static int art(View row, int id) {
        // A drawable inflated from a resource reports that resource id. A drawable built from a
        // downloaded bitmap has no resource id, so callers treat a value of 0 or below as the real
        // image having arrived.
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static int width(View root, int id) {
        // The cast holds only once a downloaded bitmap is the background, so callers first wait
        // until art reports no resource. The expected widths are half of the image sizes the test
        // comment names, for example 160 to 80.
        return ((BitmapDrawable) root.findViewById(id).getBackground()).getBitmap().getWidth();
    }

    private static float stars(View row, int id) {
        return ((RatingBar) row.findViewById(id)).getRating();
    }

    private static MercDetail detail(int merchantId) {
        // MercDetail looks up the merchant from the merchantId extra.
        MercDetail md = start(new Intent(RuntimeEnvironment.getApplication(), MercDetail.class)
                .putExtra("merchantId", merchantId));
        // The detail is treated as loaded once MercDetail's tel field is non-null. Assertions on
        // its text run only after that.
        waitFor("detail", () -> md.tel != null);
        return md;
    }

    @Test
    public void listSearchesAndPicksAMerchant() {
        MercList ml = start(MercList.class);
        ListView lv = shown(ml, R.id.lv_merclist_merclist);
        // Row 1 is the second merchant. Its name, the "always go" label and the address must
        // appear together, in order, in the screen text.
        View row = lv.getChildAt(1);
        assertTrue(screen(ml).contains("洁诚汽车美容\n常去\n锦江区红星路三段16号"));
        assertEquals(4.5f, stars(row, R.id.ratingbar_merclist), 0);
        // INVISIBLE rather than GONE: the label's space stays in row 2 even though it is not
        // shown.
        assertEquals(View.INVISIBLE, lv.getChildAt(2).findViewById(R.id.tv_alwaysgo_merclist).getVisibility());
        // Row 1's icon must move from the placeholder resource to a downloaded image.
        waitFor("icon", () -> art(row, R.id.tv_mercpic_merclist) <= 0);
        EditText et = (EditText) ml.getWindow().findViewById(R.id.et_search_back);
        // The search box is made the focused view before typing, as it would be when the user
        // types into it.
        shadowOf(ml).setCurrentFocus(et);
        et.setText("青羊");
        // Search is triggered first by the IME search action and then, below, by an Enter
        // key-down. Both must narrow the adapter to exactly one matching row.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("searched", () -> lv.getAdapter().getCount() == 1 && screen(ml).contains("车之家洗车中心"));
        et.setText("蜀都");
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("found", () -> lv.getAdapter().getCount() == 1 && screen(ml).contains("蜀都快洗"));
        // The single match keeps the merclistpic placeholder, so it has no picture to download.
        assertEquals(R.drawable.merclistpic, art(lv.getChildAt(0), R.id.tv_mercpic_merclist));
        lv.getChildAt(0).performClick();
        // Tapping a row picks the merchant. The list finishes with a result instead of opening
        // anything.
        waitFor("picked", () -> ml.isFinishing());
        Intent r = shadowOf(ml).getResultIntent();
        assertEquals(6, r.getIntExtra("merchantId", 0));
        assertEquals(4, r.getIntExtra("selectmodel", 0));

        // Second path: the row's order button opens MercDetail for a result. The order button
        // there ends the detail, and the list passes on the detail's merchant id, 2 for row 1,
        // with the same selectmodel 4.
        MercList m2 = start(MercList.class);
        shown(m2, R.id.lv_merclist_merclist).getChildAt(1).findViewById(R.id.btn_order_merlist).performClick();
        Intent toDetail = shadowOf(m2).getNextStartedActivityForResult().intent;
        MercDetail md = start(toDetail);
        click(md, R.id.btn_order_mercdetail);
        // Robolectric does not deliver results by itself, so the detail's result code and intent
        // are fed to the list by hand.
        shadowOf(m2).receiveResult(toDetail, shadowOf(md).getResultCode(), shadowOf(md).getResultIntent());
        assertTrue(m2.isFinishing());
        assertEquals(2, shadowOf(m2).getResultIntent().getIntExtra("merchantId", 0));
        assertEquals(4, shadowOf(m2).getResultIntent().getIntExtra("selectmodel", 0));
    }

    @Test
    public void detailShowsTheMerchantAndNewestCommentAndDials() {
        MercDetail md = detail(4);
        String s = screen(md);
        // Only the newest comment appears on the detail screen, followed by the link to see more.
        assertTrue(s, s.contains("速洁汽车服务\n锦江区东大街下东大街段21号\n08:30-20:30\n拨打电话\n　　十五分钟快洗。\n"
                + "李四\n速度快，价格公道\n2025-05-28 19:10:00\n查看更多"));
        View root = md.getWindow().getDecorView();
        assertEquals(4f, stars(root, R.id.ratingbar_merclistitem), 0);
        // The photo and the author icon are downloaded again for each new detail screen. Five
        // fresh screens for merchant 4 must each end with both real bitmaps at half size.
        for (int i = 0; i < 5; i++) {
            // each picture is its own download: the 160x90 photo and the 64x64 icon, halved
            View r = i == 0 ? root : detail(4).getWindow().getDecorView();
            waitFor("photo and author icon", () -> art(r, R.id.rl_mercpic_mercdetail) <= 0
                    && art(r, R.id.tv_custicon_mercdtail) <= 0);
            assertEquals(80, width(r, R.id.rl_mercpic_mercdetail));
            assertEquals(32, width(r, R.id.tv_custicon_mercdtail));
        }
        // Tapping the call label opens the dialer with the merchant's number; nothing is dialled
        // directly.
        click(md, R.id.tv_makephonecall_mercdetail);
        Intent dial = shadowOf(md).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02886660004", dial.getDataString());
        // The "more" link opens AssessList.
        click(md, R.id.tv_more_mercdetail);
        assertEquals(AssessList.class.getName(), shadowOf(md).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commentsListEveryCommentUnderTheScore() {
        MercDetail md = detail(1);
        click(md, R.id.tv_more_mercdetail);
        AssessList al = follow(md);
        // The comment list shows every comment of merchant 1 in its own row, with the merchant's
        // overall score in a RatingBar above the list.
        ListView lv = shown(al, R.id.lv_assesslist_assesslist);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(5f, ((RatingBar) al.findViewById(R.id.ratingbar_assesslist)).getRating(), 0);
        String s = screen(al);
        assertTrue(s, s.contains("张三\n洗得很干净，服务态度好\n2025-06-07 18:00:00\n李四\n老店了，一直来这里洗\n2025-05-20 12:00:00"));
        assertEquals(4.5f, stars(lv.getChildAt(1), R.id.ratingbar_assesslistitem), 0);
        // Row 0's author has no icon to download, so the headsample placeholder stays. Row 1's
        // icon is replaced by a download.
        assertEquals(R.drawable.headsample, art(lv.getChildAt(0), R.id.tv_custicon_assesslistitem));
        waitFor("author icon", () -> art(lv.getChildAt(1), R.id.tv_custicon_assesslistitem) <= 0);
    }

    @Test
    public void detailWithoutPhotoOrCommentShowsPlaceholderAndNoassess() {
        MercDetail md = detail(6);
        // Merchant 6 has neither photo nor comments. The mercpic placeholder stays, and the "more"
        // link shows the noassess text instead.
        waitFor("fallback photo", () -> art(md.getWindow().getDecorView(), R.id.rl_mercpic_mercdetail) == R.drawable.mercpic
                && md.getString(R.string.noassess).equals(tv(md, R.id.tv_more_mercdetail).getText().toString()));
        // The block that shows the newest comment is removed from the layout entirely.
        assertEquals(View.GONE, md.findViewById(R.id.rl_detaultassess_mercdetail).getVisibility());
        // performClick returns false when no click listener is attached, so with no comments the
        // link opens nothing.
        assertFalse(md.findViewById(R.id.tv_more_mercdetail).performClick());
    }
}
