package com.mivotia.cyy.customer.alipay;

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
import com.mivotia.cyy.customer.main.Main;
import com.mivotia.cyy.customer.order.OrderDetail;
import com.mivotia.cyy.customer.order.OrderList;

/**
 * Shows the payment result passed in the launching intent, then lets the user open the order
 * detail or go back home.
 */
public class AliPayEntryActivity extends BaseSubmitActivity {
    TextView tv_icontips_payresult,tv_info_payresult;
    Button btn_orderdetail_payresult,btn_backhome_payresult;
    String orderNo,str_totalAmt,purpose;
    int orderId,version,paysuccess;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.pay_result, R.string.payresult);
    }
    /**
     * 解析支付宝返回结果
     */
    public void PayResponse(){
        // Missing int extras read as -1. Any paysuccess other than 0 or -2, including that -1, is
        // shown as a failure.
        orderNo=getIntent().getStringExtra("orderNo");
        str_totalAmt=getIntent().getStringExtra("str_totalAmt");
        orderId=getIntent().getIntExtra("orderId",-1);
        version=getIntent().getIntExtra("version",-1);
        paysuccess=getIntent().getIntExtra("paysuccess",-1);
        purpose=getIntent().getStringExtra("purpose");
        // 0 is success and -2 goes straight home without showing a result. Every other value is
        // treated as failure.
        switch(paysuccess){
            case 0:
                tv_icontips_payresult.setBackgroundDrawable(getResources().getDrawable(R.drawable.orderpaysucc));
                // A recharge has no order, so the order-detail button is hidden and only the
                // amount is highlighted.
                if(purpose.equals(getString(R.string.purposerecharge))){
                    String str_suctips=getString(R.string.paysucctipsrechare);
                    // The string resource carries the placeholder replacetotalamt. The amount is
                    // wrapped in a red font tag and rendered through Html.fromHtml.
                    str_suctips=str_suctips.replace("replacetotalamt", "<font color='red'>"+str_totalAmt+"</font>");
                    tv_info_payresult.setText(Html.fromHtml(str_suctips));
                    btn_orderdetail_payresult.setVisibility(View.GONE);
                }else{
                    String str_suctips=getString(R.string.paysucctips);
                    str_suctips=str_suctips.replace("replacetotalamt", "<font color='red'>"+str_totalAmt+"</font>");
                    str_suctips=str_suctips.replace("replaceorderno", "<font color='red'>"+orderNo+"</font>");
                    tv_info_payresult.setText(Html.fromHtml(str_suctips));
                }
                break;
            case -2:
                backHome();
                break;
            default:
                tv_icontips_payresult.setBackgroundDrawable(getResources().getDrawable(R.drawable.orderpayfailed));
                String str_fldtips=getString(R.string.payfailedtips);
                tv_info_payresult.setText(str_fldtips);
                // On failure only the order number placeholder is filled in. The HTML text set
                // next replaces the plain text set above.
                str_fldtips=str_fldtips.replace("replaceorderno", "<font color='red'>"+orderNo+"</font>");
                tv_info_payresult.setText(Html.fromHtml(str_fldtips));
                break;
        }
    }
    /*
     * 返回订单界面
     */
    private void backOrder(){
        // Finishes every activity tracked in PublicComm.la, then starts Main, OrderList and
        // OrderDetail in that order, so they stack with the detail on top.
        for(Activity tmp:PublicComm.la){
            tmp.finish();
        }
        Intent it_quit=new Intent(this,Main.class);
        startActivity(it_quit);
        Intent it_orderlist=new Intent(this,OrderList.class);
        startActivity(it_orderlist);
        // orderId and version are forwarded as read from the intent, so they are -1 if they were
        // absent.
        Intent it_orderdetail=new Intent(this,OrderDetail.class);
        it_orderdetail.putExtra("orderId", orderId);
        it_orderdetail.putExtra("version", version);
        startActivity(it_orderdetail);
        finish();
    }
    /**
     *返回主页面
     */
    private void backHome(){
        // Same clean-up of PublicComm.la as backOrder, with only Main started afterwards.
        for(Activity tmp:PublicComm.la){
            tmp.finish();
        }
        Intent it_quit=new Intent(this,Main.class);
        startActivity(it_quit);
    }
    @Override
    public void initControl() {
        tv_icontips_payresult=(TextView)findViewById(R.id.tv_icontips_payresult);
        tv_info_payresult=(TextView)findViewById(R.id.tv_info_payresult);
        btn_orderdetail_payresult=(Button)findViewById(R.id.btn_orderdetail_payresult);
        btn_backhome_payresult=(Button)findViewById(R.id.btn_backhome_payresult);
        btn_orderdetail_payresult.setOnClickListener(this);
        btn_backhome_payresult.setOnClickListener(this);
        // Result parsing needs the views found above, so it runs last.
        PayResponse();
    }
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            // The back arrow takes the same path as the home button rather than a plain finish.
            case R.id.tv_back:
                backHome();
                break;
            case R.id.btn_orderdetail_payresult:
                backOrder();
                break;
            case R.id.btn_backhome_payresult:
                backHome();
                break;
            default:
                break;
        }
    }
}
