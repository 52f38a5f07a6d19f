/*
 * Exercises the order flows screen by screen: booking a wash through to payment, the booking
 * form's checks, the recent parking notes, editing a booking, the order lists and their row
 * actions, refusals from the server, and the order detail with cancel, pause, confirm and comment.
 * Screens started for a result are opened with child, and their result is returned with back,
 * because Robolectric does not run that hand-off itself. Much of the app's work is posted to the
 * main looper, so idle drains it before a dialog or a reloaded view is read. Changes made through
 * one screen, such as a cancel or a payment, are what another screen shows when it later reloads
 * the same order.
 */
package com.mivotia.cyy.customer.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.main.Main;
import com.mivotia.cyy.customer.merclist.AssessList;
import com.mivotia.cyy.customer.pay.Pay;

import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Book a wash, edit a booking, the order lists and the order detail, through their screens. */
public class OrderJobsTest extends AppTest {
    /**
     * buttons() visits these ids in this order. An expected string such as the unpaid row's
     * therefore lists its labels in this order, not in their on-screen order.
     */
    static final int[] BUTTONS = { R.id.btn_ordercancel_orderlistitem, R.id.btn_orderedit_orderlistitem,
            R.id.btn_pay_orderlistitem, R.id.btn_paypause_orderlistitem, R.id.btn_orderconfirm_orderlistitem,
            R.id.btn_common_orderlistitem, R.id.btn_hascommon_orderlistitem, R.id.btn_hasreply_orderlistitem };

    static void idle() {
        // Runs every task queued on the main looper, including ones posted by click handlers and
        // onActivityResult.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that a has just started for a result. */
    static <T extends Activity> T child(Activity a) {
        // The launch intent is taken from the shadow's started-activity record. back later reads
        // the same launch from the for-result record.
        return start(shadowOf(a).getNextStartedActivity());
    }

    /** Hands c's result back to a, as Android does when c has finished. */
    static void back(Activity a, Activity c) {
        // A child that sets a result but never finishes would fail here rather than return a
        // result Android would never deliver.
        assertTrue(c.isFinishing());
        // The original request intent is passed so that onActivityResult gets the request code the
        // parent used.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(c).getResultCode(),
                shadowOf(c).getResultIntent());
        // Drains whatever onActivityResult posted, such as reloads, before the test reads the
        // parent.
        idle();
    }

    static View row(Activity a, int list, int pos) {
        ListView lv = (ListView) a.findViewById(list);
        // pos must fall within the rows the list lays out; a position past them never becomes a
        // child.
        waitFor("row " + pos, () -> lv.getChildCount() > pos);
        return lv.getChildAt(pos);
    }

    /**
     * pos is passed as both position and id, so the handler is expected to use the position, or an
     * adapter whose ids match positions.
     */
    static void tap(Activity a, int list, int pos) {
        ((ListView) a.findViewById(list)).performItemClick(row(a, list, pos), pos, pos);
    }

    static int count(Activity a, int list) {
        ListView lv = (ListView) a.findViewById(list);
        // Returns -1 when no adapter is set, so "not loaded yet" stays distinct from an empty
        // list's 0.
        return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    /** The action buttons a row of the order lists shows. */
    static String buttons(View row) {
        // Only VISIBLE buttons count. A row showing cancel and pay yields their two labels joined
        // by one space; a row with none yields "".
        String s = "";
        for (int id : BUTTONS)
            if (row.findViewById(id).getVisibility() == View.VISIBLE)
                s += ((TextView) row.findViewById(id)).getText() + " ";
        return s.trim();
    }

    /** Clicks view id of a and waits for the toast of string str. */
    static void clickToast(Activity a, int id, int str) {
        // Clears earlier toasts first, so a toast with the same text from a previous step cannot
        // satisfy the wait.
        ShadowToast.reset();
        click(a, id);
        waitToast(a.getString(str));
    }

    static void confirmAlert() {
        // The alert is built in posted work, so the looper is drained before the latest dialog is
        // read and its positive button pressed.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static OrderDetail detail(int orderId, boolean history) {
        // ishistory tells OrderDetail whether the order comes from the history list.
        OrderDetail od = start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), OrderDetail.class)
                .putExtra("orderId", orderId).putExtra("ishistory", history));
        // The orderdetail field turning non-null is taken as the order having loaded.
        waitFor("order " + orderId, () -> od.orderdetail != null);
        idle();
        return od;
    }

    static OrderEdit form(OrderEdit oe) {
        // The merchant's hours being filled in marks the form as having fetched its merchant.
        waitFor("merchant", () -> tv(oe, R.id.tv_merctime_order).length() > 0);
        idle();
        return oe;
    }

    @Test
    public void bookAWash() throws Exception {
        login();
        Main main = start(Main.class);
        click(main, R.id.tv_neworder_mainnew);
        // The new-order link on Main opens OrderEdit, already filled with a default merchant.
        OrderEdit oe = form(follow(main));
        assertTrue(screen(oe), screen(oe).contains("蓝天洗车(春熙路店)\n锦江区春熙路中段88号\n08:00-21:00\n"));
        click(oe, R.id.tv_choosecar_order);
        Activity cars = child(oe);
        // The car list is opened in choose mode, so tapping a row returns the car instead of
        // opening it.
        assertTrue(cars.getIntent().getBooleanExtra("ischoose", false));
        tap(cars, R.id.lv_carlist_carlist, 1);
        back(oe, cars);
        click(oe, R.id.tv_serviceslist_order);
        Activity services = child(oe);
        // Rows 0 and 2 are both selected. The service screen then counts 2 services and sums their
        // prices to 190.
        tap(services, R.id.lv_serviceslist_serviceslist, 0);
        tap(services, R.id.lv_serviceslist_serviceslist, 2);
        idle();
        assertEquals("2项服务", tv(services, R.id.tv_totalservices_serviceslist).getText().toString());
        assertEquals("¥190.00元", tv(services, R.id.tv_totalprice_serviceslist).getText().toString());
        click(services, R.id.btn_confirm_serviceslist);
        back(oe, services);
        click(oe, R.id.tv_packingedit_order);
        Activity packing = child(oe);
        type(packing, R.id.et_packing_pedit, "B2层001号");
        click(packing, R.id.btn_confirm_pedit);
        back(oe, packing);
        click(oe, R.id.stv_employees_order);
        // The employee picker is a dialog holding a list. Row 1 is chosen through its item click.
        ListView employees = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_weekselecter);
        idle();
        employees.performItemClick(employees.getChildAt(1), 1, 1);
        idle();
        // After all four pickers, the form shows the car, the service count, the parking note, the
        // employee and the total, in that order.
        assertTrue(screen(oe), screen(oe).contains("川A6B882\n2项服务\nB2层001号\n李师傅\n¥190.00元\n"));
        click(oe, R.id.btn_submitorder_order);
        // Submitting finishes OrderEdit and starts Pay with the new order serialised as JSON in
        // the orderdetail extra.
        waitFor("Pay", () -> oe.isFinishing());
        Pay pay = follow(oe);
        JSONObject order = new JSONObject(pay.getIntent().getStringExtra("orderdetail"));
        // The new order is unpaid and carries the chosen services joined into one name, the total,
        // the employee and the parking note.
        assertEquals("UNPAY 普通洗车、打蜡 190 李师傅 B2层001号", order.getString("status") + " " + order.getString("itemNames")
                + " " + order.getInt("totalAmt") + " " + order.getString("assignEmployee") + " " + order.getString("carPosition"));
        assertTrue(screen(pay), screen(pay).contains("支付金额：¥190.00元"));
        click(pay, R.id.btn_fundpay_pay);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.FactRstDialogPsw)).setText("666666");
        d.findViewById(R.id.FactRstDialogCertain).performClick();
        waitFor("paid", () -> pay.isFinishing());
        // The result screen quotes the amount and the order number Pay was given.
        assertEquals("您已成功支付¥190.00元，订单编号" + order.getString("orderNo"),
                tv(follow(pay), R.id.tv_info_payresult).getText().toString());
    }

    @Test
    public void bookingFormRules() {
        login();
        OrderEdit oe = form(start(OrderEdit.class));
        // Without a car, even opening the service list is refused with the car warning, since
        // services depend on the car type.
        clickToast(oe, R.id.tv_serviceslist_order, R.string.warningcartype);
        // Submit checks in a fixed order: car first, then services, then parking note. Each gap
        // gives its own toast.
        clickToast(oe, R.id.btn_submitorder_order, R.string.warningcartype);
        click(oe, R.id.tv_choosecar_order);
        Activity cars = child(oe);
        tap(cars, R.id.lv_carlist_carlist, 0);
        back(oe, cars);
        clickToast(oe, R.id.btn_submitorder_order, R.string.warningservices);
        click(oe, R.id.tv_serviceslist_order);
        Activity services = child(oe);
        tap(services, R.id.lv_serviceslist_serviceslist, 1);
        click(services, R.id.btn_confirm_serviceslist);
        back(oe, services);
        clickToast(oe, R.id.btn_submitorder_order, R.string.packingeditnull);
        click(oe, R.id.tv_packingedit_order);
        Activity packing = child(oe);
        // An empty parking note is refused, and PackingEdit stays open rather than returning
        // nothing.
        clickToast(packing, R.id.btn_confirm_pedit, R.string.packingeditnull);
        assertFalse(packing.isFinishing());
        type(packing, R.id.et_packing_pedit, "A1");
        click(packing, R.id.btn_confirm_pedit);
        back(oe, packing);
        // With car row 0, service row 1 and the note set, the form shows 1 service at 80.
        assertTrue(screen(oe).contains("川A12341\n1项服务\nA1\n¥80.00元\n"));
        // another merchant reloads the form with car, services, parking and employee cleared
        click(oe, R.id.rl_merchant_order);
        Activity merchants = child(oe);
        // The click goes to the inner item layout of row 2, which picks merchant 3 and finishes
        // the list with a result.
        row(merchants, R.id.lv_merclist_merclist, 2).findViewById(R.id.ll_merclistitem).performClick();
        idle();
        back(oe, merchants);
        waitFor("merchant 3", () -> tv(oe, R.id.tv_mercname_order).getText().toString().equals("车之家洗车中心"));
        idle();
        assertTrue(screen(oe), screen(oe).contains("07:30-22:00\n0项服务\n¥0.00元\n"));
        // Merchant 3 has no employees, so the picker shows a toast instead of a dialog.
        clickToast(oe, R.id.stv_employees_order, R.string.noemployee);
    }

    @Test
    public void recentParkingNotesKeptNewestFirstTenAtMost() {
        // Clears the stored note history, so the count and order below depend only on this test.
        PublicComm.updatePackingListInfo("");
        OrderEdit oe = start(OrderEdit.class);
        // Eleven notes, P1 to P11, are entered one by one, each through a fresh PackingEdit.
        for (int i = 1; i <= 11; i++) {
            click(oe, R.id.tv_packingedit_order);
            Activity packing = child(oe);
            type(packing, R.id.et_packing_pedit, "P" + i);
            click(packing, R.id.btn_confirm_pedit);
            back(oe, packing);
        }
        click(oe, R.id.tv_packingedit_order);
        Activity packing = child(oe);
        // The history is capped at 10. After eleven entries P1, the oldest, has been dropped.
        assertEquals(10, count(packing, R.id.lv_packinglist_pedit));
        assertEquals("P11", ((TextView) row(packing, R.id.lv_packinglist_pedit, 0)
                .findViewById(R.id.tv_packing_packingedititem)).getText().toString());
        // The rows run P11, P10, P9, P8, ..., so row 3 is P8. Picking it returns P8 to the form.
        tap(packing, R.id.lv_packinglist_pedit, 3);
        back(oe, packing);
        assertEquals("P8", tv(oe, R.id.tv_packingedit_order).getText().toString());
        Activity again = start(new Intent(oe, PackingEdit.class));
        // Reusing P8 moves it to the front and leaves the rest in order: P8, P11, P10, P9, P7.
        assertTrue(screen(again), screen(again).contains("P8\nP11\nP10\nP9\nP7\n"));
    }

    @Test
    public void editABooking() throws Exception {
        login();
        OrderDetail od = detail(1, false);
        // Passing the loaded order JSON as orderinfo opens OrderEdit prefilled with that order's
        // car, service, note and employee.
        OrderEdit oe = form(start(new Intent(od, OrderEdit.class).putExtra("orderinfo", od.orderdetail)));
        assertTrue(screen(oe), screen(oe).contains("川A12341\n1项服务\nB2层066号\n王师傅\n¥30.00元\n"));
        click(oe, R.id.tv_serviceslist_order);
        Activity services = child(oe);
        // Row 1 is added to the service already chosen, giving 2 services.
        tap(services, R.id.lv_serviceslist_serviceslist, 1);
        idle();
        assertEquals("2项服务", tv(services, R.id.tv_totalservices_serviceslist).getText().toString());
        click(services, R.id.btn_confirm_serviceslist);
        back(oe, services);
        click(oe, R.id.btn_submitorder_order);
        waitFor("Pay", () -> oe.isFinishing());
        Pay pay = follow(oe);
        JSONObject order = new JSONObject(pay.getIntent().getStringExtra("orderdetail"));
        // The edited order keeps id 1, comes back with version 2, and lists both services.
        assertEquals("1 2 普通洗车、精洗", order.getInt("orderId") + " " + order.getInt("version") + " " + order.getString("itemNames"));
        // The new total is 30 for the old service plus 80 for service row 1, which is 110.
        assertTrue(screen(pay), screen(pay).contains("支付金额：¥110.00元"));
    }

    @Test
    public void orderListsShowEachStatusWithItsButtons() {
        login();
        OrderList ol = start(OrderList.class);
        assertEquals("取消 支付订单", buttons(row(ol, R.id.lv_unpay_orderlist, 0)));
        assertEquals("取消", buttons(row(ol, R.id.lv_waitservice_orderlist, 0)));
        View serving = row(ol, R.id.lv_onservice_orderlist, 0);
        assertEquals("", buttons(serving));
        TextView onservice = (TextView) serving.findViewById(R.id.tv_onservices_orderlistitem);
        // A row of an order in service names the employee serving it instead of showing buttons.
        assertEquals("李师傅正在服务", onservice.getText().toString());
        // the row redrawn, then recycled for a waiting order
        ListView lv = (ListView) ol.findViewById(R.id.lv_onservice_orderlist);
        // The serving row is passed back in as a convertView: once to its own adapter, where the
        // text must survive, and once to the waiting list's adapter, which must hide the label it
        // does not use.
        lv.getAdapter().getView(0, serving, lv);
        assertEquals("李师傅正在服务", onservice.getText().toString());
        lv = (ListView) ol.findViewById(R.id.lv_waitservice_orderlist);
        lv.getAdapter().getView(0, serving, lv);
        assertEquals(View.GONE, onservice.getVisibility());
        assertEquals("暂停支付 确认支付", buttons(row(ol, R.id.lv_servicecomplete_orderlist, 0)));
        assertEquals("确认支付", buttons(row(ol, R.id.lv_pause_orderlist, 0)));
        // Tapping an unfinished order opens OrderDetail with ishistory false.
        tap(ol, R.id.lv_unpay_orderlist, 0);
        Intent it = shadowOf(ol).getNextStartedActivity();
        assertEquals(OrderDetail.class.getName() + " 1 false", it.getComponent().getClassName() + " "
                + it.getIntExtra("orderId", 0) + " " + it.getBooleanExtra("ishistory", false));
        // The history tab hides the scroll view holding the unfinished lists and loads the
        // finished orders into their own list.
        click(ol, R.id.tv_cplt_orderlist);
        assertEquals(View.GONE, ol.findViewById(R.id.sv_notcplt_orderlist).getVisibility());
        waitFor("history", () -> count(ol, R.id.lv_cplt_orderlist) == 3);
        // History rows show a single state: replied, commented, or awaiting a comment.
        assertEquals("已回复", buttons(row(ol, R.id.lv_cplt_orderlist, 0)));
        assertEquals("已评价", buttons(row(ol, R.id.lv_cplt_orderlist, 1)));
        ListView his = (ListView) ol.findViewById(R.id.lv_cplt_orderlist);
        // Row 2 is built directly from the adapter with no convertView, instead of waiting for it
        // to be laid out as a child.
        assertEquals("待评价", buttons(his.getAdapter().getView(2, null, his)));
        tap(ol, R.id.lv_cplt_orderlist, 0);
        it = shadowOf(ol).getNextStartedActivity();
        // A history order opens OrderDetail with ishistory true.
        assertEquals("8 true", it.getIntExtra("orderId", 0) + " " + it.getBooleanExtra("ishistory", false));
        click(ol, R.id.tv_notcplt_orderlist);
        assertEquals(View.GONE, his.getVisibility());
        assertEquals(View.VISIBLE, ol.findViewById(R.id.sv_notcplt_orderlist).getVisibility());
    }

    @Test
    public void orderListRowActions() throws Exception {
        login();
        OrderList ol = start(OrderList.class);
        // Cancel asks for confirmation first. After the success toast the unpaid list reloads
        // empty.
        row(ol, R.id.lv_unpay_orderlist, 0).findViewById(R.id.btn_ordercancel_orderlistitem).performClick();
        confirmAlert();
        waitToast(ol.getString(R.string.ordercancelsuccess));
        waitFor("unpaid list reloaded", () -> count(ol, R.id.lv_unpay_orderlist) == 0);
        row(ol, R.id.lv_servicecomplete_orderlist, 0).findViewById(R.id.btn_paypause_orderlistitem).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_confirm_pausepaydialog).performClick();
        // Confirming a pause with no reason gives a toast and leaves the dialog open.
        waitToast(ol.getString(R.string.pausepayresonnull));
        assertTrue(d.isShowing());
        ((TextView) d.findViewById(R.id.et_pausepayreson_pausepaydialog)).setText("没洗干净");
        d.findViewById(R.id.btn_confirm_pausepaydialog).performClick();
        waitToast(ol.getString(R.string.paypausesuccess));
        assertFalse(d.isShowing());
        // With a reason the dialog closes, and the paused list reloads with 2 orders.
        waitFor("paused list reloaded", () -> count(ol, R.id.lv_pause_orderlist) == 2);
        ListView paused = (ListView) ol.findViewById(R.id.lv_pause_orderlist);
        JSONObject order = (JSONObject) paused.getAdapter().getItem(1);
        // The newly paused order 4 sits at index 1, with status P and the reason typed in.
        assertEquals("4 P 没洗干净", order.getInt("orderId") + " " + order.getString("status") + " " + order.getString("pausePayReason"));
        row(ol, R.id.lv_pause_orderlist, 1).findViewById(R.id.btn_orderconfirm_orderlistitem).performClick();
        confirmAlert();
        waitToast(ol.getString(R.string.payconfirmsuccess));
        // Confirming payment for order 4 moves it out of the paused list, which drops back to 1.
        waitFor("paused list reloaded", () -> count(ol, R.id.lv_pause_orderlist) == 1);
        OrderList again = start(OrderList.class);
        // A fresh OrderList shows order 4 as the fourth history entry, now paid.
        waitFor("history", () -> count(again, R.id.lv_cplt_orderlist) == 4);
        order = (JSONObject) ((ListView) again.findViewById(R.id.lv_cplt_orderlist)).getAdapter().getItem(3);
        assertEquals("4 PAY", order.getInt("orderId") + " " + order.getString("status"));
    }

    @Test
    public void refusedActionsShowTheServersInfo() {
        login();
        final String changed = "订单状态已变更，不能进行此操作";
        OrderList ol = start(OrderList.class);
        View unpaid = row(ol, R.id.lv_unpay_orderlist, 0);
        // This detail of order 4 is loaded before any change. Later it acts on out-of-date data.
        OrderDetail stale = detail(4, false);
        // Order 1 is cancelled through another detail screen, while the list row loaded earlier
        // still shows it unpaid.
        click(detail(1, false), R.id.btn_ordercancel_orderdetail);
        confirmAlert();
        waitToast(ol.getString(R.string.ordercancelsuccess));
        unpaid.findViewById(R.id.btn_ordercancel_orderlistitem).performClick();
        confirmAlert();
        // Cancelling from the stale row is refused by the server, and its message is shown as the
        // toast.
        waitToast(changed);
        click(detail(4, false), R.id.btn_orderconfirm_orderdetail);
        confirmAlert();
        waitToast(ol.getString(R.string.payconfirmsuccess));
        // Order 4 is paid through a fresh detail, so the stale screen's pause and confirm must
        // both be refused in turn.
        click(stale, R.id.btn_paypause_orderdetail);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.et_pausepayreson_pausepaydialog)).setText("没洗干净");
        d.findViewById(R.id.btn_confirm_pausepaydialog).performClick();
        waitToast(changed);
        // A refused pause keeps both the dialog and the detail screen open.
        assertTrue(d.isShowing() && !stale.isFinishing());
        // The refusal text was just shown, so toasts are cleared for the next wait to mean a new
        // toast.
        ShadowToast.reset();
        click(stale, R.id.btn_orderconfirm_orderdetail);
        confirmAlert();
        waitToast(changed);
    }

    static String status(Activity od) {
        return tv(od, R.id.tv_orderstatus_orderdetail).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void orderDetailShowsTheOrderAndCancelsIt() {
        login();
        OrderDetail od = detail(1, false);
        assertEquals("未付款", status(od));
        // The detail lists the order number, the amount, the merchant, the time, the car, the
        // service, the employee, the merchant's phone and the two action buttons, in that order.
        assertTrue(screen(od), screen(od).contains("202506010930000001\n支付金额\n¥30.00元\n蓝天洗车(春熙路店)\n"
                + "2025-06-01 09:30:00\n川A12341\n普通洗车\n王师傅\n02886660001\n取消\n支付订单\n"));
        // back from Pay or OrderEdit the icon is drawn before the order reloads
        ActivityController<OrderDetail> c = Robolectric.buildActivity(OrderDetail.class, od.getIntent()).setup();
        ImageView icon = (ImageView) c.get().findViewById(R.id.ctv_custicon_orderdetail);
        waitFor("icon", () -> icon.getDrawable() != null);
        c.pause().stop().restart().start().resume();
        // Drawing the icon right after resume, before the order reloads, must not fail.
        icon.draw(new Canvas(Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888)));
        waitFor("icon reloaded", () -> icon.getDrawable() != null);
        click(od, R.id.tv_mercplacetelcontent_orderdetail);
        Intent dial = shadowOf(od).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:02886660001", dial.getAction() + " " + dial.getData());
        click(od, R.id.btn_ordercancel_orderdetail);
        confirmAlert();
        waitToast(od.getString(R.string.ordercancelsuccess));
        // A successful cancel closes the detail. Reopening shows the cancelled status with no pay
        // button.
        assertTrue(od.isFinishing());
        OrderDetail again = detail(1, false);
        assertEquals("已取消", status(again));
        assertEquals(View.GONE, again.findViewById(R.id.btn_pay_orderdetail).getVisibility());
    }

    @Test
    public void orderDetailPauseConfirmAndComment() {
        login();
        OrderDetail od = detail(4, false);
        assertEquals("服务完成", status(od));
        click(od, R.id.btn_paypause_orderdetail);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_confirm_pausepaydialog).performClick();
        waitToast(od.getString(R.string.pausepayresonnull));
        // A pause with no reason is refused, leaving both the dialog and the detail open.
        assertTrue(d.isShowing() && !od.isFinishing());
        ((TextView) d.findViewById(R.id.et_pausepayreson_pausepaydialog)).setText("没洗干净");
        d.findViewById(R.id.btn_confirm_pausepaydialog).performClick();
        waitToast(od.getString(R.string.paypausesuccess));
        OrderDetail paused = detail(4, false);
        // The paused detail shows its status together with the reason entered.
        assertEquals("暂停支付 没洗干净", status(paused) + " " + tv(paused, R.id.tv_pauseresoncontent_orderdetail).getText());
        click(paused, R.id.btn_orderconfirm_orderdetail);
        confirmAlert();
        waitToast(od.getString(R.string.payconfirmsuccess));
        // After confirmation order 4 is read as a history order awaiting a comment.
        OrderDetail paid = detail(4, true);
        assertEquals("待评价", status(paid));
        // Submitting with an empty comment is refused, and the screen stays open.
        clickToast(paid, R.id.btn_commonconfirm_orderdetail, R.string.pleaseinsertyourcommon);
        assertFalse(paid.isFinishing());
        type(paid, R.id.et_pingjia_orderdetail, "很干净");
        ((RatingBar) paid.findViewById(R.id.ratingbar_orderdetail)).setRating(3.5f);
        clickToast(paid, R.id.btn_commonconfirm_orderdetail, R.string.commonsuccess);
        OrderDetail commented = detail(4, true);
        assertEquals("已评价", status(commented));
        assertTrue(screen(commented), screen(commented).contains("张三\n很干净\n"));
        assertEquals(3.5f, ((RatingBar) commented.findViewById(R.id.ratingbar_hascommon_orderdetail)).getRating(), 0);
        // the half star reaches the merchant's comments
        AssessList al = start(new Intent(RuntimeEnvironment.getApplication(), AssessList.class).putExtra("merchantId", 4));
        ListView comments = (ListView) al.findViewById(R.id.lv_assesslist_assesslist);
        waitFor("comments", () -> comments.getChildCount() == 2);
        // The new comment's row is found by its text, since its position among merchant 4's two
        // comments is not asserted.
        View mine = IntStream.range(0, 2).mapToObj(comments::getChildAt).filter(r -> "很干净".equals(
                ((TextView) r.findViewById(R.id.tv_comment_assesslistitem)).getText().toString())).findFirst().get();
        assertEquals(3.5f, ((RatingBar) mine.findViewById(R.id.ratingbar_assesslistitem)).getRating(), 0);
        OrderDetail replied = detail(8, true);
        // Order 8 already has a reply. Its detail shows the replied state and the merchant's
        // answer under the merchant name.
        assertTrue(screen(replied), screen(replied).contains("已回复") && screen(replied).contains("洁诚汽车美容\n感谢您的支持，我们会加快速度！\n"));
    }
}
