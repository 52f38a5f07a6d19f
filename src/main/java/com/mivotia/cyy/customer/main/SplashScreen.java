/*
 * Shows the splash layout without a title bar and closes itself after SPLASH_TIME milliseconds.
 */
package com.mivotia.cyy.customer.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.mivotia.cyy.customer.R;

/**
 * 启动画面，显示片刻后自动关闭
 */
public class SplashScreen extends Activity {
	private static final int SPLASH_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		// The Handler is created on the main thread in onCreate, so finish runs there. Nothing
		// cancels the callback if the activity is closed earlier.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, SPLASH_TIME);
	}
}
