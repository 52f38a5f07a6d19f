package com.mivotia.cyy.customer.pay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import backend.Backend;
import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.main.Main;
import com.mivotia.cyy.customer.personalcenter.Account;
import com.mivotia.cyy.customer.personalcenter.AccountDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Top-up with a prepaid card, from the wallet. */
public class PicCardPayTest extends AppTest {

    private static ActivityController<Account> wallet;

    private static PicCardPay cardScreen() {
        login();
        Main main = start(Main.class);
        click(main, R.id.rl_wodezhanghu_mainnew);
        wallet = Robolectric.buildActivity(Account.class, shadowOf(main).getNextStartedActivity()).setup();
        click(wallet.get(), R.id.btn_paycard_account);
        return follow(wallet.get());
    }

    private static void submit(PicCardPay p, String no, String pwd, String answer) {
        type(p, R.id.et_picardno_piccard, no);
        type(p, R.id.et_picardpwd_piccard, pwd);
        click(p, R.id.btn_confirm_piccard);
        waitToast(answer);
    }

    @Test
    public void aGoodCardRaisesTheBalanceAndAddsAnIncomeRow() {
        PicCardPay p = cardScreen();
        submit(p, "8800000001", "123456", p.getString(R.string.paycardsuc));
        assertTrue(p.isFinishing());
        Account a = wallet.pause().resume().get();
        waitFor("new balance", () -> "¥600.00元".equals(tv(a, R.id.tv_myaccount_account).getText().toString()));
        click(a, R.id.rl_detail_account);
        AccountDetail d = follow(a);
        waitFor("expenses", () -> screen(d).contains("2025-06-03 14:25:00"));
        click(d, R.id.tv_accountin_accountdetail);
        waitFor("income row", () -> screen(d).contains("充值卡充值\n") && screen(d).contains("¥100.00元"));
    }

    @Test
    public void emptyFieldsAndBadCardsAreRefused() {
        PicCardPay p = cardScreen();
        submit(p, "", "123456", p.getString(R.string.paycardnonull));
        submit(p, "8800000002", "", p.getString(R.string.paycardpwdnull));
        submit(p, "8800000002", "111111", "充值卡密码错误");
        submit(p, "8800000009", "234567", "充值卡号不存在");
        submit(p, "8800000003", "345678", "该充值卡已被使用");
        Backend.stop();
        submit(p, "8800000001", "123456", p.getString(R.string.networkerror));
        assertFalse(p.isFinishing());
    }
}
