/*
 * Lists the customer's cars, fetching them again on every resume by posting the user id to the
 * car-list endpoint on a worker thread. Worker threads post a numeric code to MyHandler, which
 * acts on the UI thread. Code 0 fills the list, 200 reloads it after a delete, and 107 (posted by
 * the adapter's confirm dialog, with carId and version) starts a delete; any other code toasts rv.
 * When opened with the "ischoose" extra, tapping a row returns that car's id, plate and catalog id
 * as the result and closes.
 */
package com.mivotia.cyy.customer.car;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarList extends BaseSubmitActivity {

	ListView lv_carlist_carlist;
	Button btn_caradd;
	MyHandler handler;
	/**
	 * Response texts: rv the delete's or the text to toast, rv_list the car list's. Worker threads
	 * write them and MyHandler reads them on the UI thread.
	 */
	String rv,rv_list;
	/**
	 * The array last shown by the adapter; the choose listener indexes it by row position, so it
	 * has to be the same array the adapter was given.
	 */
	JSONArray jarr;
	boolean ischoose; //是否为选择车辆并返回的设置
	
	@Override
	protected void onResume() {
		super.onResume();
		initCarList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The three-argument onCreate sets up the title bar and content, then calls initControl.
		super.onCreate(savedInstanceState, R.layout.carlist,R.string.carmanagement);
		
		
	}
	
	private void initCarList() {
		Thread tr = new Thread() {
			
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "customerCarsList";
				Map<String, String> params = new HashMap<String, String>();
				params.put("customerId", "" + PublicComm.appUserId);
				try {
					// Only the code travels in the message; the list has its own field, apart from
					// the delete's rv. On failure rv holds the text to toast.
					rv_list = RequestByHttpPost.doPost(params, url, CarList.this);
					JSONObject jso = new JSONObject(rv_list);
					// A nonzero code leaves its info text in rv, so the default branch toasts the
					// server's message.
					if (jso.getInt("code") != 0) {
						rv = jso.getString("info");
					}
					sendMsg(jso.getInt("code"));
				} catch (Exception e) {
					e.printStackTrace();
					// A failed request, null or non-JSON response, or missing "code" all send -1,
					// which falls to the default toast.
					rv = getString(R.string.error);
					sendMsg(-1);
				}
			}
		};
		tr.start();
	}
	
	private void deleteCar(int carId,int version){
		Thread tr = new Thread() {
			
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "deleteCar";
				Map<String, String> params = new HashMap<String, String>();
				params.put("carId", "" + carId);
				params.put("version", ""+version);
				
				// The same id and version as ints go into the Bundle of the success message.
				Map<String, Integer> params1 = new HashMap<String, Integer>();
				params1.put("carId",carId);
				params1.put("version",version);
				
				try {
					rv = RequestByHttpPost.doPost(params, url, CarList.this);
					
					// A null or empty response counts as failure with the generic error text.
					if (rv == null || rv.length() == 0) {
						rv = getString(R.string.error);
						sendMsg(-1);
						return;
					}
					JSONObject jso = new JSONObject(rv);
					if (jso.getInt("code") != 0) {
						rv = jso.getString("info");
						sendMsg(jso.getInt("code"));
						return;
					}					
					// Success (code 0) is shifted to 200 so the handler tells a finished delete
					// apart from a loaded list, which also uses 0.
					sendMsg(jso.getInt("code") + 200,params1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		tr.start();
	}
	
	/**
	 * Copies each entry into the message's Bundle as an int. If the map is empty, the Bundle stays
	 * empty and a later getInt yields 0.
	 */
	public void sendMsg(int flag , Map<String,Integer> params){
		Message msg = new Message();
		msg.what = flag;
		Bundle bdl = new Bundle();
		
		for (Map.Entry<String, Integer> entry : params.entrySet()) {
		    bdl.putInt(entry.getKey(), entry.getValue());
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
	public void onClick(View v) {
		// This override replaces the base onClick, so the back arrow is handled here as well.
		switch (v.getId()) {
			case R.id.btn_caradd:	
				Intent it_caredit = new Intent(this,CarEdit.class);
				startActivity(it_caredit);
				break;
			case R.id.tv_back:
				this.finish();
				break;
		}
	}

	@Override
	public void initControl() {
		lv_carlist_carlist = (ListView) findViewById(R.id.lv_carlist_carlist);
		btn_caradd = (Button)findViewById(R.id.btn_caradd);
		btn_caradd.setOnClickListener(this);
		handler = new MyHandler();
		ischoose = getIntent().getBooleanExtra("ischoose", false);
	}
	
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// 判断此线程是否被中断，如果被中断，则不做用户交互处理
			{
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
						case 0:
							try {
								JSONObject json = new JSONObject(rv_list);
								// The list is read from data.list of the response.
								jarr =  json.getJSONObject("data").getJSONArray("list");
								
								CarListAdapter pa = new CarListAdapter(CarList.this, jarr);
								lv_carlist_carlist.setAdapter(pa);
								
								// The row listener is only attached in choose mode; otherwise
								// tapping a row does nothing.
								if (ischoose) {
									lv_carlist_carlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
											Intent it = new Intent();
											try {
												JSONObject jobj_tmp = jarr.getJSONObject(position);
												it.putExtra("carId",jobj_tmp.getInt("carId"));
												// Prefix and plate are joined, e.g. "X" and "12345"
												// give "X12345".
												it.putExtra("licensePlate",jobj_tmp.getString("licensePrefix") + jobj_tmp.getString("licensePlate"));
												it.putExtra("catalogId",jobj_tmp.getInt("catalogId"));
												it.putExtra("selectmodel", 1);
												CarList.this.setResult(RESULT_OK, it);
											} catch (JSONException e) {
												e.printStackTrace();
												// A row that can't be read still closes the screen,
												// with a cancelled result.
												CarList.this.setResult(RESULT_CANCELED);
											}
											CarList.this.finish();
										}
										
									});
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							
							break;
						case 200:
							PublicComm.nowweek = -1;
							initCarList();
							break;
						case 107:
							Bundle bdl = msg.getData();
							int carid = bdl.getInt("carId");
							int version = bdl.getInt("version");
							// Starts the delete on its own worker thread with the values the
							// adapter put in the Bundle.
							deleteCar(carid,version);
							break;
						default:
							// Covers -1 and every server error code; rv holds the text set by the
							// worker.
							ToastUtil.show(CarList.this, rv);
							break;
					}
				}
				super.handleMessage(msg);
			}
		}
	}
}
