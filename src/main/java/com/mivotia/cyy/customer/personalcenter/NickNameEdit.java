/*
 * Edits the nickname locally and hands it back to the calling activity as a result, with no
 * network call. initControl prefills the field, and onClick checks its length before finishing
 * with RESULT_OK.
 */
package com.mivotia.cyy.customer.personalcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.ToastUtil;

/**
 * 
 * @ClassName: NickNameEdit
 * @Description: 昵称修改
 */

public class NickNameEdit extends BaseSubmitActivity {

	EditText et_packing_pedit;
	Button btn_confirm_pedit;
	String rv;
	String nickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.packingedit,
				R.string.nicknameedit);
	}

	@Override
	public void initControl() {
		et_packing_pedit = (EditText) findViewById(R.id.et_packing_pedit);
		btn_confirm_pedit = (Button) findViewById(R.id.btn_confirm_pedit);
		btn_confirm_pedit.setOnClickListener(this);
		// A nickname equal to the phone number is treated as unset, so the field stays empty and
		// shows the hint.
		if(!PublicComm.nickName.equals(PublicComm.tel)){
			et_packing_pedit.setText(PublicComm.nickName);
		}
		et_packing_pedit.setHint(getString(R.string.nicknameeditnull));
		PublicComm.setValNameET(et_packing_pedit);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 确定
		case R.id.btn_confirm_pedit:
			if(et_packing_pedit.getText().toString().length() == 0){
				rv = getString(R.string.nicknameeditnull);
				ToastUtil.show(this, rv);
			}else if(et_packing_pedit.getText().toString().length() > 10){
				rv = getString(R.string.nicknameediterror);
				ToastUtil.show(this, rv);
			}else{
				Intent it = new Intent();
				try {
					// The caller receives selectmodel 1 and the nickname in this Intent. If
					// building it throws, the result falls back to RESULT_CANCELED, and the screen
					// closes either way.
					it.putExtra("selectmodel", 1);
					it.putExtra("nickname", et_packing_pedit.getText().toString());
					setResult(RESULT_OK, it);
				} catch (Exception e) {
					e.printStackTrace();
					setResult(RESULT_CANCELED);
				}
				finish();
			}
			
			break;
		// 返回
		case R.id.tv_back:
			finish();
			break;
		}
	}

}
