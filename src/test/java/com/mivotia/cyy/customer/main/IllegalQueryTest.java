/*
 * Covers the traffic-violation query form and the merchant result list. A logged-in query takes
 * its plate from CarList: the test starts CarList's intent itself and hands the row result back to
 * IllegalQuery through receiveResult. A logged-out query is typed in by hand and checked field by
 * field through toasts. The result list is checked for its row count, its row button, a soft-key
 * and a hardware-key search, and a row pick that returns a result.
 */
package com.mivotia.cyy.customer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.car.CarList;
import com.mivotia.cyy.customer.merclist.MercDetail;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 24 and 25: the traffic-violation query (plate picked from the car list) and the result list. */
public class IllegalQueryTest extends AppTest {

    /**
     * The adapter alone is not enough. At least one row must be laid out before callers touch
     * getChildAt.
     */
    private static ListView shown(Activity a, int id) {
        ListView lv = (ListView) a.findViewById(id);
        waitFor("rows", () -> lv.getAdapter() != null && lv.getChildCount() > 0);
        return lv;
    }

    private static void query(IllegalQuery q, String toast) {
        click(q, R.id.btn_confirm_iquery);
        waitToast(toast);
    }

    /**
     * The plate-type dialog reuses the lv_weekselecter list. The first type is chosen once its
     * rows appear.
     */
    private static void pickPlateType(IllegalQuery q) {
        click(q, R.id.stv_notype_iquery);
        ListView l = (ListView) ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.lv_weekselecter);
        waitFor("plate types", () -> l.getChildCount() > 0);
        l.performItemClick(l.getChildAt(0), 0, 0);
    }

    @Test
    public void queryTheViolationsOfAPickedCar() {
        login();
        IllegalQuery q = start(IllegalQuery.class);
        click(q, R.id.tv_carnoselect_iquery);
        // IllegalQuery asks for a car for result. The test starts that intent as a CarList itself
        // and later returns the answer by hand.
        Intent toCars = shadowOf(q).getNextStartedActivityForResult().intent;
        CarList cl = start(toCars);
        ListView lv = shown(cl, R.id.lv_carlist_carlist);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertTrue(cl.isFinishing());
        Intent car = shadowOf(cl).getResultIntent();
        // The first car row returns carId 1, catalogId 1 and selectmodel 1. Once received, it
        // fills the plate field with that car's plate.
        assertEquals(1, car.getIntExtra("carId", 0));
        assertEquals(1, car.getIntExtra("catalogId", 0));
        assertEquals(1, car.getIntExtra("selectmodel", 0));
        shadowOf(q).receiveResult(toCars, Activity.RESULT_OK, car);
        assertEquals("川A12341", tv(q, R.id.et_carno_iquery).getText().toString());
        pickPlateType(q);
        type(q, R.id.et_engineno_iquery, "E12341");
        type(q, R.id.et_frameno_iquery, "F12341");
        click(q, R.id.btn_confirm_iquery);
        // All violations arrive in one toast, one per line.
        waitToast("2025-05-12 08:15:00 人民南路一段与红照壁街口 机动车违反禁止标线指示 罚款200元 扣3分\n"
                + "2025-05-26 18:40:00 蜀都大道总府路段 机动车违反限行规定 罚款100元 扣0分");
    }

    @Test
    public void queryAsksForEachFieldAndShowsTheRefusal() {
        IllegalQuery q = start(IllegalQuery.class);
        // Logged out, the car-list link is hidden, so the plate has to be typed.
        assertEquals(View.GONE, q.findViewById(R.id.tv_carnoselect_iquery).getVisibility());
        // Each missing field is reported in order: plate, plate type, engine number, frame number.
        // A frame number that does not match gets the server's refusal text.
        query(q, q.getString(R.string.platenoiqueryerror));
        type(q, R.id.et_carno_iquery, "川A12341");
        query(q, q.getString(R.string.notypeiqueryerror));
        pickPlateType(q);
        query(q, q.getString(R.string.enginenoiqueryerror));
        type(q, R.id.et_engineno_iquery, "E12341");
        query(q, q.getString(R.string.framenoiqueryerror));
        type(q, R.id.et_frameno_iquery, "F00000");
        query(q, "车牌号、发动机号或车架号不正确");
    }

    @Test
    public void resultListShowsARowPerMerchantFound() {
        IllegalQueryResultList rl = start(IllegalQueryResultList.class);
        ListView lv = shown(rl, R.id.lv_merclist_merclist);
        assertEquals(8, lv.getAdapter().getCount());
        // Screen text runs per row as name, a tag, address and button label, then the next row's
        // name.
        assertTrue(screen(rl), screen(rl).contains("蓝天洗车(春熙路店)\n常去\n锦江区春熙路中段88号\n商户详情\n洁诚汽车美容\n"));
        // The second row's button opens MercDetail for result with merchantId 2.
        lv.getChildAt(1).findViewById(R.id.btn_order_merlist).performClick();
        Intent toDetail = shadowOf(rl).getNextStartedActivityForResult().intent;
        assertEquals(MercDetail.class.getName(), toDetail.getComponent().getClassName());
        assertEquals(2, toDetail.getIntExtra("merchantId", 0));
        EditText et = (EditText) rl.getWindow().findViewById(R.id.et_search_back);
        // Focus is put on the search field before typing, as a finger would do.
        shadowOf(rl).setCurrentFocus(et);
        et.setText("高新");
        // Both the IME search action and a hardware Enter key start a search. "高新" narrows the
        // list to 1 row and "锦江" to 5.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("soft key search", () -> lv.getAdapter().getCount() == 1);
        et.setText("锦江");
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("found", () -> lv.getAdapter().getCount() == 5);
        waitFor("third row", () -> lv.getChildCount() > 2 && "速洁汽车服务".equals(
                ((TextView) lv.getChildAt(2).findViewById(R.id.tv_mercname_merclist)).getText().toString()));
        // Clicking a row, not its button, finishes the list with that merchant as the result. Here
        // the third filtered row gives merchantId 4.
        lv.getChildAt(2).performClick();
        waitFor("picked", () -> rl.isFinishing());
        Intent picked = shadowOf(rl).getResultIntent();
        assertEquals(4, picked.getIntExtra("merchantId", 0));
        assertEquals(4, picked.getIntExtra("selectmodel", 0));
    }
}
