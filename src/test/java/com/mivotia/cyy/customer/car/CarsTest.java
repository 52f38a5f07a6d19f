/*
 * Tests the car screens against the backend's demo data. The list shows the demo cars, and deletes
 * only after the dialog is confirmed. Adding a car goes through the two plate pickers, the A-Z
 * brand list with its side bar and the model list. Editing upper-cases the plate, and resubmitting
 * with the old version is refused.
 */
package com.mivotia.cyy.customer.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.controls.atozchooser.SideBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 10 and 11: the car list, adding a car (plate pickers, brands A-Z, model menu), editing one. */
public class CarsTest extends AppTest {

    private static ListView shown(Activity a, int id) {
        ListView lv = (ListView) a.findViewById(id);
        // Waits until the adapter is set and at least one row has been laid out, because the list
        // is filled after a background request.
        waitFor("rows", () -> lv.getAdapter() != null && lv.getChildCount() > 0);
        return lv;
    }

    /** Opens a plate picker, picks row i, returns how many rows it offered. */
    private static int pick(Activity a, int id, int i) {
        click(a, id);
        // The picker dialog holds a single ListView. Its rows are waited for before the click, and
        // the count is read after it.
        ListView l = (ListView) ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.lv_weekselecter);
        waitFor("picker rows", () -> l.getChildCount() > i);
        // Position and id are both i, so the picker receives row i as if the user had tapped it.
        l.performItemClick(l.getChildAt(i), i, i);
        return l.getCount();
    }

    private static void delete(ListView lv, int row, int button) {
        lv.getChildAt(row).findViewById(R.id.rl_red).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Both delete paths must open the same confirmation dialog before anything is deleted.
        assertEquals(lv.getContext().getString(R.string.confirmdelete), shadowOf(d).getTitle());
        d.getButton(button).performClick();
    }

    @Test
    public void listShowsCarsAndDeletesOnlyAfterConfirming() {
        login();
        CarList cl = start(CarList.class);
        ListView lv = shown(cl, R.id.lv_carlist_carlist);
        String s = screen(cl);
        assertTrue(s, s.contains("川A12341\n大众 朗逸") && s.contains("川A6B882\n本田 CR-V") && s.contains("川AC7635\n丰田 卡罗拉"));
        // The cancel button on row 0 must leave all three cars in place.
        delete(lv, 0, AlertDialog.BUTTON_NEGATIVE);
        // Row 1 is 川A6B882, and this time the deletion is confirmed.
        delete(lv, 1, AlertDialog.BUTTON_POSITIVE);
        // The list reloads after the delete request and goes from three rows to two.
        waitFor("reloaded list", () -> lv.getAdapter().getCount() == 2);
        // A newly started list must match the reloaded one, so the deletion was stored by the
        // backend.
        s = screen(start(CarList.class)) + screen(cl);
        assertTrue(s, s.contains("川A12341") && s.contains("川AC7635") && !s.contains("川A6B882"));
    }

    @Test
    public void addACarWithThePickersBrandsAndModels() {
        login();
        CarList cl = start(CarList.class);
        click(cl, R.id.btn_caradd);
        CarEdit ce = follow(cl);
        assertEquals("川", tv(ce, R.id.stv_licensePrefix_caredit).getText().toString());
        assertEquals("A", tv(ce, R.id.stv_atoz_caredit).getText().toString());
        // 31 prefixes and 26 letters are offered. Row 1 gives 京 and B, as the final plate 京B12AB5
        // shows.
        assertEquals(31, pick(ce, R.id.stv_licensePrefix_caredit, 1));
        assertEquals(26, pick(ce, R.id.stv_atoz_caredit, 1));
        click(ce, R.id.rl_cartype_carlistitem);
        // The brand screen is opened for a result. It is started by hand here, and its result is
        // delivered back through receiveResult further down.
        Intent toBrands = shadowOf(ce).getNextStartedActivityForResult().intent;
        CarBrandsChoose cb = start(toBrands);
        ListView bl = shown(cb, R.id.list_brandlist_carbrandc);
        String s = screen(cb);
        assertTrue(s, s.contains("A\n奥迪\nB\n本田\nC\n长安\nD\n大众"));
        // Brand icons load after the rows, so the test waits until two of the rows have their icon
        // background set.
        waitFor("brand icons", () -> bl.getChildAt(1).findViewById(R.id.tv_carbrandicon_cbcitem).getBackground() != null
                && bl.getChildAt(4).findViewById(R.id.tv_carbrandicon_cbcitem).getBackground() != null);
        // touch C on the side bar: the overlay shows it and the list scrolls to 长安 (after the header)
        SideBar bar = (SideBar) cb.findViewById(R.id.list_atozlist_carbrandc);
        // y = height*3.5/27 falls in row 3 of the side bar's 27, which is 'C'.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 3.5f / 27, 0));
        // The overlay is not in the activity's layout. It is the TextView that the brand screen
        // added to the window manager.
        TextView overlay = (TextView) ((ShadowWindowManagerImpl) Shadow.extract(cb.getSystemService(Context.WINDOW_SERVICE)))
                .getViews().stream().filter(v -> v instanceof TextView).findFirst().get();
        assertEquals("C", overlay.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Position 3 is 长安, since the header and the A and B brands come first.
        waitFor("scrolled to C", () -> bl.getFirstVisiblePosition() == 3);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 1, 0));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        ListView ml = (ListView) cb.findViewById(R.id.lv_carslist_cclist);
        // The clicked row view does not matter; position 3 picks 长安, which has two models.
        bl.performItemClick(bl.getChildAt(0), 3, 3);
        waitFor("models", () -> ml.isShown() && ml.getChildCount() == 2);
        // Back while the model list is showing closes only that list, not the screen.
        cb.onBackPressed();
        assertFalse(ml.isShown() || cb.isFinishing());
        bl.performItemClick(bl.getChildAt(0), 3, 3);
        waitFor("models", () -> ml.isShown());
        assertTrue(screen(cb).contains("逸动\nCS75\n"));
        ml.performItemClick(ml.getChildAt(1), 1, 1);
        assertTrue(cb.isFinishing());
        // Hands CarEdit the result the brand screen set, as Android would when the screen closes.
        shadowOf(ce).receiveResult(toBrands, shadowOf(cb).getResultCode(), shadowOf(cb).getResultIntent());
        assertEquals("CS75", tv(ce, R.id.tv_carmodel_caredit).getText().toString());
        // Lower-case input must be stored upper-case with the chosen prefix and letter, as
        // 京B12AB5.
        type(ce, R.id.et_licensePlate_caredit, "12ab5");
        click(ce, R.id.btn_submit_caredit);
        waitToast(ce.getString(R.string.addsuc));
        assertTrue(ce.isFinishing());
        CarList back = start(CarList.class);
        shown(back, R.id.lv_carlist_carlist);
        s = screen(back);
        assertTrue(s, s.contains("京B12AB5\n长安 CS75"));
    }

    private static CarEdit edit() {
        return start(new Intent(RuntimeEnvironment.getApplication(), CarEdit.class).putExtra("carId", 2)
                .putExtra("licensePrefix", "川").putExtra("licensePlate", "A6B882").putExtra("modelId", 52)
                .putExtra("model", "本田 CR-V").putExtra("version", 1));
    }

    @Test
    public void editACarUpperCasedAndRefusedWhenStale() {
        login();
        CarEdit ce = edit();
        // The screen shows the prefix, the letter, the rest of the plate and the model taken from
        // the intent.
        assertTrue(screen(ce), screen(ce).contains("川\nA\n6B882\n本田 CR-V\n"));
        type(ce, R.id.et_licensePlate_caredit, "6b883");
        click(ce, R.id.btn_submit_caredit);
        waitToast(ce.getString(R.string.updatesuc));
        assertTrue(ce.isFinishing());
        CarList cl = start(CarList.class);
        shown(cl, R.id.lv_carlist_carlist);
        assertTrue(screen(cl).contains("川A6B883\n本田 CR-V"));
        // the same edit with the version read before it: the backend's reason is shown
        CarEdit stale = edit();
        // The second screen still carries version 1, which the first edit has already used up.
        click(stale, R.id.btn_submit_caredit);
        waitToast("车辆信息已被修改，请刷新后重试");
        assertFalse(stale.isFinishing());
    }

    @Test
    public void addRefusesAPlateNotOfFiveOrNoModel() {
        login();
        CarEdit ce = start(CarEdit.class);
        // Four characters are refused before any model check.
        type(ce, R.id.et_licensePlate_caredit, "1234");
        click(ce, R.id.btn_submit_caredit);
        waitToast(ce.getString(R.string.warninglicenseplate));
        // Five characters pass the plate check but fail because no model was chosen, and the
        // screen stays open.
        type(ce, R.id.et_licensePlate_caredit, "12345");
        click(ce, R.id.btn_submit_caredit);
        waitToast(ce.getString(R.string.warningcartype));
        assertFalse(ce.isFinishing());
    }
}
