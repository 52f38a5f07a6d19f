/*
 * Shows the outcome of a payment from values in the launching intent and offers the way out of it.
 * The base activity gets the layout and title, initControl binds the views, and PayResponse then
 * fills them in or, for one status, jumps straight home. Both exits first finish every activity
 * listed in PublicComm.la and then start fresh screens, so the user lands on a new back stack.
 */
package com.mivotia.cyy.customer.fundpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.main.MapHome;
import com.mivotia.cyy.customer.order.OrderDetail;
import com.mivotia.cyy.customer.order.OrderList;

public class FundPayEntryActivity extends BaseSubmitActivity {
    TextView tv_icontips_payresult, tv_info_payresult;
    Button btn_orderdetail_payresult, btn_backhome_payresult;
    int paysuccess, orderId;
    String str_totalAmt, orderNo;
    int version;
    String purpose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and title resources go to BaseSubmitActivity, which sets up the screen.
        super.onCreate(savedInstanceState, R.layout.pay_result, R.string.payresult);
    }

    /**
     * Every extra is read again on each call; a missing int extra becomes -1, so a missing
     * paysuccess falls into the failure branch.
     */
    public void PayResponse() {
        orderNo = getIntent().getStringExtra("orderNo");
        str_totalAmt = getIntent().getStringExtra("str_totalAmt");
        orderId = getIntent().getIntExtra("orderId", -1);
        version = getIntent().getIntExtra("version", -1);
        paysuccess = getIntent().getIntExtra("paysuccess", -1);
        purpose = getIntent().getStringExtra("purpose");
        // 0 shows success, -2 leaves for the home screen without showing a result, and any other
        // value, including the -1 default, shows failure.
        switch (paysuccess) {
            case 0: {
                tv_icontips_payresult.setBackgroundDrawable(getResources().getDrawable(R.drawable.orderpaysucc));
                // A recharge has no order to open, so its message leaves out the order number and
                // the order-detail button is hidden.
                if (purpose.equals(getString(R.string.purposerecharge))) {
                    String str_suctips = getString(R.string.paysucctipsrechare);
                    // The resource text holds the literal token replacetotalamt, which becomes the
                    // amount wrapped in a red font tag; an amount of 50 becomes <font
                    // color='red'>50</font> before Html.fromHtml renders it.
                    str_suctips = str_suctips.replace("replacetotalamt", "<font color='red'>" + str_totalAmt + "</font>");
                    tv_info_payresult.setText(Html.fromHtml(str_suctips));
                    btn_orderdetail_payresult.setVisibility(View.GONE);
                } else {
                    String str_suctips = getString(R.string.paysucctips);
                    str_suctips = str_suctips.replace("replacetotalamt", "<font color='red'>" + str_totalAmt + "</font>");
                    str_suctips = str_suctips.replace("replaceorderno", "<font color='red'>" + orderNo + "</font>");
                    tv_info_payresult.setText(Html.fromHtml(str_suctips));
                }
            }
            break;
            case -2:
                backHome();
                break;
            default:
                tv_icontips_payresult.setBackgroundDrawable(getResources().getDrawable(R.drawable.orderpayfailed));
                String str_fldtips = getString(R.string.payfailedtips);
                tv_info_payresult.setText(str_fldtips);
                // The text that stays on screen is the failure message with replaceorderno swapped
                // for the order number in red.
                str_fldtips = str_fldtips.replace("replaceorderno", "<font color='red'>" + orderNo + "</font>");
                tv_info_payresult.setText(Html.fromHtml(str_fldtips));
                break;
        }
    }

    /**
     * After every activity in PublicComm.la is finished, home, order list and order detail are
     * started in that order, so Back from the detail goes to the list and then home; the detail
     * screen gets orderId and version from this screen's own extras.
     */
    private void backOrder() {
        for (Activity tmp : PublicComm.la) {
            tmp.finish();
        }
        Intent it_quit = new Intent(this, MapHome.class);
        startActivity(it_quit);
        Intent it_orderlist = new Intent(this, OrderList.class);
        startActivity(it_orderlist);
        Intent it_orderdetail = new Intent(this, OrderDetail.class);
        it_orderdetail.putExtra("orderId", orderId);
        it_orderdetail.putExtra("version", version);
        startActivity(it_orderdetail);
        finish();
    }

    /**
     * Every listed activity is finished and only the home screen is started.
     */
    private void backHome() {
        for (Activity tmp : PublicComm.la) {
            tmp.finish();
        }
        Intent it_quit = new Intent(this, MapHome.class);
        startActivity(it_quit);
    }

    @Override
    public void initControl() {
        tv_icontips_payresult = (TextView) findViewById(R.id.tv_icontips_payresult);
        tv_info_payresult = (TextView) findViewById(R.id.tv_info_payresult);
        btn_orderdetail_payresult = (Button) findViewById(R.id.btn_orderdetail_payresult);
        btn_backhome_payresult = (Button) findViewById(R.id.btn_backhome_payresult);
        btn_orderdetail_payresult.setOnClickListener(this);
        btn_backhome_payresult.setOnClickListener(this);
        // PayResponse runs last, because it writes into the views looked up above.
        PayResponse();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_orderdetail_payresult:
                backOrder();
                break;
            case R.id.btn_backhome_payresult:
                backHome();
                break;
            // The title bar's back view also goes home, rather than back to the screen that opened
            // this one.
            case R.id.tv_back:
                backHome();
                break;
            default:
                break;
        }
    }
}
