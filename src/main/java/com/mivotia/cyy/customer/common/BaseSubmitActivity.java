/*
 * Screens with the custom title bar. The three-argument onCreate requests the custom title feature
 * before setContentView, as Android requires. It then sets the title text, wires the back arrow to
 * this listener and blanks the right-hand text. Finally it calls the subclass's initControl.
 */
package com.mivotia.cyy.customer.common;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.mivotia.cyy.customer.R;

public abstract class BaseSubmitActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState,int layout, int title) {
		super.onCreate(savedInstanceState);
		// 使用自定义标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.yct_title);
		//设置标题栏按钮显示
		TitleCommon.titleExChange(getWindow(), R.id.ll_submit);
		TitleCommon.th.getTv_back().setOnClickListener(this);
		TitleCommon.th.getTv_back_title().setText(getString(title));
		TitleCommon.th.getTv_next_text().setText("");
		
		// Called last, after the content view is set, so findViewById in subclasses finds the
		// views.
		initControl();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_back:
			this.finish();
			break;
		}
	}
	
	public abstract void initControl();
}
