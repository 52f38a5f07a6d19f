/*
 * Turns the WeChat SDK's payment callback into an on-screen result or a jump to another screen.
 * onCreate and onNewIntent pass the launching intent to the IWXAPI, which calls back into onResp.
 * onResp reads order details from static fields on PayOrderInfo, so those must be filled in before
 * the payment returns. Success and unknown codes are shown in the pay_result layout. Failure and
 * cancel show a toast and leave the screen. The back* helpers finish every activity listed in
 * PublicComm.la, then start Main and then any target screen, so the target ends up above Main.
 */
package com.mivotia.cyy.customer.wxapi;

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
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.main.Main;
import com.mivotia.cyy.customer.order.OrderDetail;
import com.mivotia.cyy.customer.order.OrderList;
import com.mivotia.cyy.customer.pay.Constants;
import com.mivotia.cyy.customer.pay.PayOrderInfo;
import com.mivotia.cyy.customer.personalcenter.Account;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseSubmitActivity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
	private IWXAPI api;
	
	TextView tv_icontips_payresult;
	TextView tv_info_payresult;
	Button btn_orderdetail_payresult;
	Button btn_backhome_payresult;
	
    String str_totalAmt;
    String orderNo;
    int orderId;
    int version;
    String purpose;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
	    super.onCreate(savedInstanceState, R.layout.pay_result, R.string.payresult);
		
		// The API object is created with the app id from Constants; handleIntent parses the intent
		// and calls this activity's onReq or onResp.
		api = WXAPIFactory.createWXAPI(this, Constants.appId);
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() current when a later payment result reaches this existing
		// instance instead of a new one.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 5: pay response
		if (resp.getType() == 5) {
			// These are static values, so they describe whichever order was last stored in
			// PayOrderInfo before payment started.
			orderNo=PayOrderInfo.orderNo;
            str_totalAmt=PublicComm.getCompleteMoneyString(PayOrderInfo.totalAmt,this);
			orderId=PayOrderInfo.orderId;
			version=PayOrderInfo.version;
			purpose=PayOrderInfo.purpose;
			
			switch (resp.errCode) {
            case 0:
                tv_icontips_payresult.setBackgroundDrawable(getResources().getDrawable(R.drawable.orderpaysucc));
                
                // A recharge has no order to open, so the order-detail button is hidden and only
                // the amount is filled in.
                if(purpose.equals(getString(R.string.purposerecharge))){
                    //充值,支付成功
                    String str_suctips=getString(R.string.paysucctipsrechare);
                    // The placeholder becomes red HTML, and Html.fromHtml renders it. For example,
                    // an amount of 50.00 appears in red inside the tip text.
                    str_suctips=str_suctips.replace("replacetotalamt", "<font color='red'>"+str_totalAmt+"</font>");
                    tv_info_payresult.setText(Html.fromHtml(str_suctips));
                    btn_orderdetail_payresult.setVisibility(View.GONE);
                }else{
                    //paySuccess
                    String str_suctips=getString(R.string.paysucctips);
                    str_suctips=str_suctips.replace("replacetotalamt", "<font color='red'>"+str_totalAmt+"</font>");
                    str_suctips=str_suctips.replace("replaceorderno", "<font color='red'>"+orderNo+"</font>");
                    tv_info_payresult.setText(Html.fromHtml(str_suctips));
                }
                break;
            case -1:
                // This test differs from the success branch: only purposeorder goes back to the
                // order, and every other purpose, recharge included, goes to the account screen.
                if(purpose.equals(getString(R.string.purposeorder))){
                    //payFailure
                    String str_fldtips=getString(R.string.payfailedtips);
                    str_fldtips=str_fldtips.replace("replaceorderno", orderNo);
                    ToastUtil.show(this, str_fldtips);
                    this.backOrder();
                }else{
                    //充值未成功，支付失败，跳转到账户界面
                    String str_tmp=getString(R.string.accountinfailedtips);
                    ToastUtil.show(this, str_tmp);
                    this.backAccount();
                }
                break;
            case -2:
                ToastUtil.show(this, getString(R.string.paycanceltips));
                this.finish();
                break;
            // Any other error code stays on this screen and shows the failure icon and text in
            // place.
            default:
                tv_icontips_payresult.setBackgroundDrawable(getResources().getDrawable(R.drawable.orderpayfailed));          
                String str_fldtips=getString(R.string.payfailedtips);
                tv_info_payresult.setText(str_fldtips);
                str_fldtips=str_fldtips.replace("replaceorderno", "<font color='red'>"+orderNo+"</font>");
                tv_info_payresult.setText(Html.fromHtml(str_fldtips));
                break;
            }
		}
	}
	
	/**
	 * Start order sets the back stack: Main, then OrderList, then OrderDetail on top, so Back from
	 * the detail returns to the list and then home.
	 */
	private void backOrder(){
		// finish all open activities
    	for(Activity tmp:PublicComm.la){
			tmp.finish();
		}
        
        Intent it_quit=new Intent(this,Main.class);
		startActivity(it_quit);
		
		Intent it_orderlist=new Intent(this,OrderList.class);
		startActivity(it_orderlist);
		
		Intent it_orderdetail=new Intent(this,OrderDetail.class);
		// OrderDetail gets the order's id and version, copied from PayOrderInfo in onResp.
		it_orderdetail.putExtra("orderId",orderId);
		it_orderdetail.putExtra("version",version);
		startActivity(it_orderdetail);
		
		this.finish();

	}
	
	/**
	 * Clears the tracked activities and opens Main.
	 */
	private void backHome(){
		// finish all open activities
    	for(Activity tmp:PublicComm.la){
			tmp.finish();
		}
        Intent it_quit=new Intent(this,Main.class);
		startActivity(it_quit);	
	}
	
	/**
	 * Same stacking as backOrder, with Account above Main.
	 */
	private void backAccount(){
		// finish all open activities
    	for(Activity tmp:PublicComm.la){
			tmp.finish();
		}
    	
        Intent it_quit=new Intent(this,Main.class);
		startActivity(it_quit);
		
		Intent it_account=new Intent(this,Account.class);
		startActivity(it_account);
		
		this.finish();
		
	}

	@Override
	public void initControl() {
        // These views must be assigned before onResp reaches the success or default branches,
        // which write to them.
        tv_icontips_payresult=(TextView)findViewById(R.id.tv_icontips_payresult);
        tv_info_payresult=(TextView)findViewById(R.id.tv_info_payresult);
        btn_orderdetail_payresult=(Button)findViewById(R.id.btn_orderdetail_payresult);        
        btn_backhome_payresult=(Button)findViewById(R.id.btn_backhome_payresult);
        
        btn_orderdetail_payresult.setOnClickListener(this);
        btn_backhome_payresult.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The tv_back id leads home, the same as the back-home button.
		switch(v.getId()){
		case R.id.btn_orderdetail_payresult:
            this.backOrder();
            break;
		case R.id.btn_backhome_payresult:
			this.backHome();
			break;
		case R.id.tv_back:
			backHome();
			break;
		default:
			break;
		}
	}
}
