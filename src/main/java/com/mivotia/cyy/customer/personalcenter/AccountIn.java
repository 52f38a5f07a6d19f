/*
 * Takes a recharge amount in whole units and checks that it lies between 1 and 10000. It then
 * opens the Pay screen with that amount times 100 as fee and the recharge purpose text, and this
 * screen closes.
 */
package com.mivotia.cyy.customer.personalcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.pay.Pay;

/**
 * 钱包充值
 */
public class AccountIn extends BaseSubmitActivity {

	Button btn_submit_accountin;
	EditText et_accountin_accountin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.accountin,
				R.string.accountin);
	}

	/** 注册按钮事件监听器 */
	public void onClick(View v) {
		switch (v.getId()) {
		/** 提交按钮 */
		case R.id.btn_submit_accountin:
			// An empty field only shows a prompt; the range is checked once it has text.
			if (et_accountin_accountin.getText().length() == 0) {
				ToastUtil.show(AccountIn.this,
						getString(R.string.nopicardamount));
			} else {
				int am=Integer
						.parseInt(et_accountin_accountin.getText()
								.toString());
				if(am<1||am>10000){
					String rv=getString(R.string.wrongpicardamount);
					ToastUtil.show(AccountIn.this,rv);
				}else{
					Intent it = new Intent(AccountIn.this, Pay.class);
					// Example: 25 entered becomes a fee of 2500; the largest accepted value,
					// 10000, gives 1000000, well within int.
					it.putExtra("fee", am*100);
					it.putExtra("purpose", getString(R.string.purposerecharge));
					startActivity(it);
					// Finishing here means backing out of Pay returns to the screen that opened
					// this one.
					finish();
				}
			}
			break;

		/** 返回按钮 */
		case R.id.tv_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void initControl() {
		btn_submit_accountin = (Button) findViewById(R.id.btn_submit_accountin);
		et_accountin_accountin = (EditText) findViewById(R.id.et_accountin_accountin);
		btn_submit_accountin.setOnClickListener(this);
	}
}
