/*
 * Opens the Pay screen from each of its callers and checks what it shows and what it hands back:
 * the pay button of an order's detail, the pay button of its row in the unpaid list, and the
 * top-up form. Wallet payment goes through a password dialog. The Alipay and WeChat answers arrive
 * unpaid and are reported as failures in their entry activities. Pay's result is delivered to the
 * caller by hand with back, after which the caller toasts and reloads.
 */
package com.mivotia.cyy.customer.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.alipay.AliPayEntryActivity;
import com.mivotia.cyy.customer.fundpay.FundPayEntryActivity;
import com.mivotia.cyy.customer.order.OrderDetail;
import com.mivotia.cyy.customer.order.OrderList;
import com.mivotia.cyy.customer.personalcenter.Account;
import com.mivotia.cyy.customer.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pay reached from its callers: the wallet, the Alipay and WeChat stand-ins (unpaid), a top-up. */
public class PayTest extends AppTest {
    /**
     * The order number of unpaid order 1, quoted on Pay and on the result screens.
     */
    static final String NO = "202506010930000001";

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Pay for the unpaid order 1 by the pay button of its detail screen. */
    static OrderDetail detail() {
        OrderDetail od = start(new Intent(RuntimeEnvironment.getApplication(), OrderDetail.class).putExtra("orderId", 1));
        // The pay button becomes visible only once order 1 has loaded as unpaid.
        waitFor("order", () -> od.findViewById(R.id.btn_pay_orderdetail).getVisibility() == View.VISIBLE);
        click(od, R.id.btn_pay_orderdetail);
        return od;
    }

    /** Opens Pay for the unpaid order 1 by the pay button of its row in the order list. */
    static OrderList list() {
        OrderList ol = start(OrderList.class);
        ListView unpaid = (ListView) ol.findViewById(R.id.lv_unpay_orderlist);
        // The test data holds exactly one unpaid order, so its row is the only child.
        waitFor("unpaid row", () -> unpaid.getChildCount() == 1);
        unpaid.getChildAt(0).findViewById(R.id.btn_pay_orderlistitem).performClick();
        // Runs whatever the row's click posted before the caller follows to Pay.
        idle();
        return ol;
    }

    static void wallet(Pay pay, String password) {
        click(pay, R.id.btn_fundpay_pay);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.FactRstDialogPsw)).setText(password);
        d.findViewById(R.id.FactRstDialogCertain).performClick();
    }

    /** Hands Pay's result back to its caller, as Android does when Pay has finished. */
    static void back(Activity caller, Pay pay) {
        // Uses the request with which the caller started Pay, so onActivityResult gets the
        // matching request code.
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        idle();
    }

    @Test
    public void walletPaysAnOrderFromItsDetail() {
        login();
        OrderDetail od = detail();
        Pay pay = follow(od);
        assertTrue(screen(pay), screen(pay).contains("订单编号：" + NO + "\n支付金额：¥30.00元\n余额支付\n"));
        // With the right password Pay finishes and opens the wallet's result screen.
        wallet(pay, "666666");
        waitFor("paid", () -> pay.isFinishing());
        FundPayEntryActivity done = follow(pay);
        assertEquals("您已成功支付¥30.00元，订单编号" + NO, tv(done, R.id.tv_info_payresult).getText().toString());
        back(od, pay);
        waitToast(od.getString(R.string.paysuccess));
        // The detail closes after the success toast. Reopening order 1 shows it waiting for
        // service.
        assertTrue(od.isFinishing());
        OrderDetail again = start(new Intent(od, OrderDetail.class).putExtra("orderId", 1));
        waitFor("order O", () -> tv(again, R.id.tv_orderstatus_orderdetail).getText().toString().equals("等待服务"));
        Account account = start(Account.class);
        // The wallet balance shown on Account drops to 470 once the 30 is paid.
        waitFor("balance 470", () -> tv(account, R.id.tv_myaccount_account).getText().toString().equals("¥470.00元"));
    }

    @Test
    public void walletPaysAnOrderFromTheList() {
        login();
        OrderList ol = list();
        Pay pay = follow(ol);
        wallet(pay, "666666");
        waitFor("paid", () -> pay.isFinishing());
        back(ol, pay);
        waitToast(ol.getString(R.string.paysuccess));
        // The unpaid list reloads empty after the successful payment.
        waitFor("unpaid list reloaded", () -> ((ListView) ol.findViewById(R.id.lv_unpay_orderlist)).getAdapter().getCount() == 0);
    }

    @Test
    public void wrongPayPasswordThenUnpaidAlipay() {
        login();
        OrderList ol = list();
        Pay pay = follow(ol);
        wallet(pay, "123456");
        // A wrong password only toasts. Pay stays open and starts nothing, so another method can
        // still be chosen.
        waitToast("支付密码错误");
        assertFalse(pay.isFinishing());
        assertNull(shadowOf(pay).getNextStartedActivity());
        click(pay, R.id.btn_alipay_pay);
        // The Alipay answer ends Pay. AliPayEntryActivity then reports the order as failed, and
        // the caller toasts payfaild.
        waitFor("Alipay answered", () -> pay.isFinishing());
        AliPayEntryActivity failed = follow(pay);
        assertEquals("订单" + NO + "支付失败，请稍后重试", tv(failed, R.id.tv_info_payresult).getText().toString());
        back(ol, pay);
        waitToast(ol.getString(R.string.payfaild));
    }

    @Test
    public void unpaidWeChatAnswerReachesWXPayEntryActivity() {
        login();
        Pay pay = follow(detail());
        click(pay, R.id.btn_wxpay_pay);
        // The WeChat answer shows its failure as a toast, closes WXPayEntryActivity and reopens
        // order 1's detail.
        WXPayEntryActivity wx = follow(pay);
        waitToast("订单" + NO + "支付失败，请稍后重试");
        assertTrue(wx.isFinishing());
        Intent next = shadowOf(wx).getNextStartedActivity();
        assertEquals(OrderDetail.class.getName() + " 1", next.getComponent().getClassName() + " " + next.getIntExtra("orderId", 0));
    }

    @Test
    public void topUpOpensPayWithItsAmountAndNoWallet() {
        login();
        Account account = start(Account.class);
        click(account, R.id.btn_accountin_account);
        Activity in = follow(account);
        // The amount field accepts digits only.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((TextView) in.findViewById(R.id.et_accountin_accountin)).getInputType());
        click(in, R.id.btn_submit_accountin);
        waitToast(in.getString(R.string.nopicardamount));
        // 0 and 10001 are both rejected as amounts, so a valid top-up must lie somewhere between
        // them. 50 passes.
        for (String wrong : new String[] { "0", "10001" }) {
            type(in, R.id.et_accountin_accountin, wrong);
            // Clears the previous toast, since the same warning text is expected again.
            ShadowToast.reset();
            click(in, R.id.btn_submit_accountin);
            waitToast(in.getString(R.string.wrongpicardamount));
        }
        type(in, R.id.et_accountin_accountin, "50");
        click(in, R.id.btn_submit_accountin);
        Pay pay = follow(in);
        assertEquals("支付金额：¥50.00元", tv(pay, R.id.tv_amount_pay).getText().toString());
        // A top-up hides wallet payment and the order number, since there is no order to pay.
        assertEquals(View.GONE, pay.findViewById(R.id.btn_fundpay_pay).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.tv_orderno_pay).getVisibility());
        // The top-up sets the shared PayOrderInfo.purpose to the recharge text that Pay reads.
        assertEquals(pay.getString(R.string.purposerecharge), PayOrderInfo.purpose);
    }
}
