package com.mivotia.cyy.customer.personalcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import backend.Backend;
import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.fundpay.FundPayEntryActivity;
import com.mivotia.cyy.customer.main.Main;
import com.mivotia.cyy.customer.order.OrderDetail;
import com.mivotia.cyy.customer.pay.Pay;
import com.mivotia.cyy.customer.pay.PicCardPay;
import com.mivotia.cyy.customer.task.TaskList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallet (from Main's tile), its income/expense lists and the pay password. */
public class AccountTest extends AppTest {

    /** Logs in and opens the wallet from Main's tile, balances loaded. */
    public static Account wallet() {
        login();
        Main main = start(Main.class);
        click(main, R.id.rl_wodezhanghu_mainnew);
        Account a = follow(main);
        waitFor("balance", () -> tv(a, R.id.tv_myaccount_account).length() > 0);
        return a;
    }

    @Test
    public void walletShowsBalancesRowsAndBothLists() {
        Account a = wallet();
        assertEquals("¥500.00元", tv(a, R.id.tv_myaccount_account).getText().toString());
        assertEquals("¥50.00元", tv(a, R.id.tv_notmyaccount_account).getText().toString());
        int[] rows = {R.id.tv_tasklist_account, R.id.btn_accountin_account, R.id.btn_paycard_account,
                R.id.rl_paypwd_account};
        Class<?>[] screens = {TaskList.class, AccountIn.class, PicCardPay.class, PayPassword.class};
        for (int i = 0; i < rows.length; i++) {
            click(a, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        click(a, R.id.rl_detail_account);
        AccountDetail d = follow(a);
        waitFor("expenses", () -> screen(d).contains("2025-06-03 14:25:00"));
        String out = screen(d);
        assertTrue(out, out.contains("订单支付\n2025-06-02 10:05:00\n¥190.00元"));
        assertFalse(out, out.contains("充值卡充值"));
        click(d, R.id.tv_accountin_accountdetail);
        waitFor("income", () -> screen(d).contains("充值卡充值"));
        String in = screen(d);
        assertTrue(in, in.contains("账户充值\n2025-05-30 10:00:00\n¥300.00元"));
        assertFalse(in, in.contains("订单支付"));
    }

    @Test
    public void payPasswordIsSetWithACodeAndPaysAnOrder() {
        Account a = wallet();
        click(a, R.id.rl_paypwd_account);
        PayPassword p = follow(a);
        assertEquals(DEMO_TEL, tv(p, R.id.et_phone_reg).getText().toString());
        assertFalse(p.findViewById(R.id.et_phone_reg).isEnabled());
        click(p, R.id.btn_reg_getvcode);
        waitFor("sms code", () -> Backend.lastCode(DEMO_TEL) != null);
        type(p, R.id.et_vcode_reg, Backend.lastCode(DEMO_TEL));
        type(p, R.id.et_pwd_reg, "13579");
        click(p, R.id.btn_complete_reg);
        assertEquals(p.getString(R.string.paypassword_length), toast());
        type(p, R.id.et_pwd_reg, "135790");
        click(p, R.id.btn_complete_reg);
        waitToast(p.getString(R.string.setpaypwdsuc));
        assertTrue(p.isFinishing());

        // the unpaid order 1, paid from the wallet: the old pin is refused, the new one accepted
        OrderDetail od = start(new Intent(a, OrderDetail.class).putExtra("orderId", 1));
        waitFor("pay button", () -> od.findViewById(R.id.btn_pay_orderdetail).getVisibility() == View.VISIBLE);
        click(od, R.id.btn_pay_orderdetail);
        Pay pay = follow(od);
        assertEquals("支付密码错误", payWith(pay, "666666"));
        payWith(pay, "135790");
        waitFor("pay result", () -> pay.isFinishing());
        assertEquals(FundPayEntryActivity.class.getName(),
                shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    private static String payWith(Pay pay, String pin) {
        ShadowDialog.reset();
        ShadowToast.reset();
        click(pay, R.id.btn_fundpay_pay);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.FactRstDialogPsw)).setText(pin);
        dlg.findViewById(R.id.FactRstDialogCertain).performClick();
        waitFor("pay answer", () -> pay.isFinishing() || toast() != null);
        return toast();
    }
}
