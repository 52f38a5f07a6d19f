/*
 * Lists merchants that match the title bar's search text. A worker thread posts the user id and
 * trimmed keywords to merchantList, and MyHandler swaps in a new MercListAdapter on success or
 * toasts on failure. Pressing enter or the search key reloads the list. A merchant id arriving as
 * message 100, or as a detail screen's selectmodel 1 result, is returned to this screen's caller
 * with selectmodel 4 before it finishes.
 */
package com.mivotia.cyy.customer.merclist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.TitleCommon;
import com.mivotia.cyy.customer.common.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务商列表
 */
public class MercList extends BaseActivity implements View.OnClickListener{
	
	/** 取值 */
	String rv;
	JSONArray jarr;
	
	ListView lv_merclist_merclist;
	
	MyHandler handler;
	
	/** 服务商选中  */
	private final int merchantSelectedTAG = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.merclist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.yct_title);
		TitleCommon.titleExChange(getWindow(),R.id.ll_submit_back);
		
		// TitleCommon.th is set up by titleExChange above, so these calls must follow it.
		TitleCommon.th.getTv_back_back().setOnClickListener(this);
		
		TitleCommon.th.getEt_search_back().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the enter key (IME_NULL, on its down event) and the soft keyboard's search
				// action (no key event) reload. The keyboard is hidden either way.
				if(actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					if(event == null || event.getAction() == KeyEvent.ACTION_DOWN){
						initMercList();
					}
				}
				
				((InputMethodManager)MercList.this.getSystemService(
						Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
								MercList.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// Returning false leaves the default editor handling in place.
				return false;
			}
		});

		// Found before the first load, since the handler's success case sets its adapter.
		lv_merclist_merclist = (ListView) this.findViewById(R.id.lv_merclist_merclist);
		
		// Built before initMercList so the worker's sendMsg has a target.
		handler = new MyHandler();
		
		initMercList();
		
		
	}

	private void initMercList() {
		Thread tr = new Thread(){
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "merchantList";
				Map<String,String> params = new HashMap<String,String>();
				params.put("customerId", PublicComm.appUserId+"");
				
				// Read on the worker thread at send time; an empty field sends empty keywords.
				params.put("keywords", TitleCommon.th.getEt_search_back().getText().toString().trim());

				try {
					rv = RequestByHttpPost.doPost(params, url, MercList.this);

					JSONObject jso = new JSONObject(rv);
					int flag = jso.getInt("code");
					if(flag != 0){
						rv = jso.getString("info");
					}
					sendMsg(flag);
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.error);
					sendMsg(-1);
				} 
			}
			
		};
		tr.start(); 
	}
	
	/**
	 * Copies each map entry into the message Bundle as an int, e.g. {merchantId: 7} with flag 100
	 * makes MyHandler return merchant 7.
	 */
	public void sendMsg(int flag,Map<String,Integer> params){
		Message msg = new Message(); 
        msg.what = flag;

        Bundle bdl = new Bundle();
        for(Map.Entry<String,Integer> entry:params.entrySet()){
        	bdl.putInt(entry.getKey(), entry.getValue().intValue());
        }
        msg.setData(bdl);
        handler.sendMessage(msg);
	}
	
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child leaves this screen open; any other result must carry data.
		if(resultCode==RESULT_CANCELED){
			return;
		}
		int selectmodel = data.getIntExtra("selectmodel", -1);
		switch (selectmodel) 
		{
		case 1:
			// Passes the child's merchant on with selectmodel 4, the same result as
			// merchantSelectedTAG.
			int merchantId = data.getIntExtra("merchantId", -1);
			Intent it = new Intent();
			it.putExtra("merchantId", merchantId);
			it.putExtra("selectmodel", 4);
			setResult(RESULT_OK,it);
			finish();
			break;

		default:
			break;
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()){
				switch (msg.what) {
				case 0:

					try{
						JSONObject json = new JSONObject(rv);
						// On code 0, rv still holds the full reply; a missing data, list or domain
						// key is logged and the old list stays.
						jarr = json.getJSONObject("data").getJSONArray("list");
						String domain = json.getJSONObject("data").getString("domain");
						MercListAdapter pa = new MercListAdapter(MercList.this,jarr,domain);
						lv_merclist_merclist.setAdapter(pa);
					}catch(JSONException e){
						e.printStackTrace();
					}
					break;
				case merchantSelectedTAG:
					int merchantId = msg.getData().getInt("merchantId");
					Intent it = new Intent();
					it.putExtra("merchantId", merchantId);
					it.putExtra("selectmodel", 4);
					setResult(RESULT_OK,it);
					finish();
					break;
				// -1 comes only from the worker's catch, with the error text in rv. Server
				// refusals with other nonzero codes reach default and show nothing.
				case -1:
					ToastUtil.show(MercList.this,rv);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	}
	
}
