/*
 * Fetches the weather endpoint on a background thread and shows the raw response, or the
 * network-error text, in a text view. The handler then copies cond_txt from the parsed data into
 * condTxt, which the back button toasts before finishing.
 */
package com.mivotia.cyy.customer.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.RequestByHttpPost;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainAty extends BaseSubmitActivity {
	private TextView tv;
	private String json;
	private JSONObject jso;
	private String condTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.aty_main, R.string.seemore);

		tv = (TextView) findViewById(R.id.json_data);

		Thread tr = new Thread() {
			
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "weather";
				Map<String, String> params=new HashMap<String,String>();
				try {
					json = RequestByHttpPost.doPost(params, url, null);
					jso = new JSONObject(json);
					// Message 0 is posted only after the response parses as JSON. A failed
					// request or parse posts -1, which shows the network error in the text view.
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					json = getString(R.string.networkerror);
					handler.sendEmptyMessage(-1);
				}
			}
		};
		tr.start();

	}

	@Override
	public void initControl() {

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_back: 
			// condTxt stays null until a successful response has been handled.
			Toast.makeText(this, condTxt, Toast.LENGTH_LONG).show();
			
			finish();
		}
	}

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The view shows json in both outcomes: the raw response or the network-error text.
			tv.setText(json);
			if (msg.what == -1)
				return false;
			try {
				// The values are discarded, but a missing info or code throws JSONException, which
				// leaves condTxt unset.
				jso.getString("info");
				jso.getInt("code");
				JSONObject jobj = jso.getJSONObject("data");
				condTxt=jobj.getString("cond_txt");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
	});
}
