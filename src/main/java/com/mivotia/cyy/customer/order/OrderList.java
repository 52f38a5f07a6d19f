/*
 * Shows a customer's orders in two tabs: five lists of unfinished orders grouped by state, and one
 * list of completed orders. It also runs the cancel, pay, confirm-payment and pause-payment
 * actions on those orders. Each server request runs on its own thread, stores the reply or a
 * message text in a field, then posts an integer code to MyHandler. MyHandler's switch binds
 * lists, opens dialogs and starts other screens. Codes 101 to 105 carry a Bundle of order values,
 * and code 111 toasts, dismisses a stored dialog and reloads the unfinished lists. onResume
 * reloads both tabs each time the screen returns.
 */
package com.mivotia.cyy.customer.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.controls.MyDialog;
import com.mivotia.cyy.customer.controls.NoScrollListView;
import com.mivotia.cyy.customer.pay.Pay;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply strings and rv are shared between worker threads and the handler. A worker writes the
 * field first and posts a code second, and the handler reads the field when that code arrives.
 */
public class OrderList extends BaseSubmitActivity{
	
	/**
	 * initControl creates this handler, and initCpltOrderList creates a fresh one on its calling
	 * thread before starting its worker. A no-argument Handler binds to the looper of the thread
	 * that constructs it, so handleMessage runs there and not on the workers.
	 */
	MyHandler handler ;
	String rv_cplt;// 请求已完成订单返回的结果
	String rv_unfinished;// 请求未完成订单返回的结果
	/**
	 * Read by the completed-list click listener at click time, so a tapped position indexes
	 * whatever array was bound last.
	 */
	JSONArray jarr_cpltList;
	JSONArray jarr_orderList;
	JSONArray jarr_unpayList;
	JSONArray jarr_servingList;
	JSONArray jarr_finishedList;
	JSONArray jarr_pausePayList;
	/**
	 * Text shown by the default and 111 branches. Every path sets it before posting its code.
	 */
	String rv;
	TextView tv_notcplt_orderlist;
	TextView tv_cplt_orderlist;
	ScrollView sv_notcplt_orderlist;
	ListView lv_cplt_orderlist;
	NoScrollListView lv_unpay_orderlist;
	NoScrollListView lv_pause_orderlist;
	NoScrollListView lv_onservice_orderlist;
	NoScrollListView lv_servicecomplete_orderlist;
	NoScrollListView lv_waitservice_orderlist;
	/**
	 * The completed-order request sends page and rows as the strings "1" and "999".
	 */
	int page = 1;
	int rows = 999;
	/**
	 * Serialized as one JSON array string, ["PAY","C","R"], under the "status" key.
	 */
	String[] statuses = {"PAY","C","R"};
	/**
	 * Holds the pause-payment dialog once a nonempty reason is submitted, so case 111 can close it
	 * after the request succeeds. The other dialogs dismiss themselves.
	 */
	DialogInterface dialog;
	@Override
	protected void onResume() {
		super.onResume();
		// Both loads run in parallel and either may answer first. The handler tells them apart by
		// code: 0 comes from the unfinished request and 1000 from the completed one.
		initOrderList();
		initCpltOrderList();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.orderlist, R.string.orderlist);
	}
	
	/**
	 * Requests the completed-order history with the fixed status list and paging fields, then
	 * posts code + 1000.
	 */
	private void initCpltOrderList(){
		handler = new MyHandler();
		Thread tr = new Thread(){
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase)+"carWashOrderHisList";
				Map<String, String> params = new HashMap<String, String>();
				JSONArray jarr_statuses = new JSONArray();
				for (String str : statuses) {
					jarr_statuses.put(str);
				}
				params.put("status", jarr_statuses.toString());
				params.put("page", page+"");
				params.put("rows", rows+"");
				try {
					// Kept in a field because case 1000 parses this reply again on the handler's
					// thread.
					rv_cplt = RequestByHttpPost.doPost(params, url,OrderList.this);
					JSONObject jso = new JSONObject(rv_cplt);
					// Only a response code of 0 becomes 1000 and binds the completed list; any
					// other code falls to the default branch, which toasts rv, set here to the
					// server's info.
					if(jso.getInt("code")!=0)
						rv = jso.getString("info");
					sendMsg(jso.getInt("code")+1000);//接口返回的code值+1000
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.networkerror);
					sendMsg(-1);
				}
			}
		
		};
		tr.start();
	}
	
	/**
	 * Requests the unfinished orders for PublicComm.appUserId, sent as a string.
	 */
	private void initOrderList(){
		Thread tr = new Thread(){
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase)+"unFinishedOrderList";
				Map<String, String> params = new HashMap<String, String>();
				params.put("customerId", ""+PublicComm.appUserId);
				try {
					// Kept in a field for bindOrderData, which parses it again on the handler's
					// thread.
					rv_unfinished = RequestByHttpPost.doPost(params, url,OrderList.this);
					JSONObject jso = new JSONObject(rv_unfinished);
					// This sends the raw code, so 0 binds the five lists and any other value
					// toasts rv, the server's info. A network or parse exception toasts the
					// network error, and the screen keeps its old lists.
					if(jso.getInt("code")!=0)
						rv = jso.getString("info");
					sendMsg(jso.getInt("code"));
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.networkerror);
					sendMsg(-1);
				}
			}
		
		};
		tr.start();
	}
	
	/**
	 * 封装Bundle，发送Handle消息
	 * @param flag int 操作符
	 * @param params Map 参数单，参数是整数型
	 */
	public void sendMsg(int flag,Map<String,Integer> params){
		Message msg = new Message();  
		msg.what = flag; 
		Bundle bdl = new Bundle();
		Set<Entry<String, Integer>> sets = params.entrySet();
		for(Entry<String, Integer> entry : sets) {
			bdl.putInt(entry.getKey(), entry.getValue());
		}
		msg.setData(bdl);
		handler.sendMessage(msg);  
	}
	/**
	 * 封装Bundle，发送Handle消息
	 * @param flag int 操作符
	 * @param params Map 参数单，参数是String型
	 */
	public void sendUpdateMsg(int flag,Map<String,String> params){
		Message msg = new Message();
		msg.what = flag; 
		Bundle bdl = new Bundle();
		Set<Entry<String, String>> sets = params.entrySet();
		for(Entry<String, String> entry : sets) {
			bdl.putString(entry.getKey(), entry.getValue());
		}
		msg.setData(bdl);
		handler.sendMessage(msg);
	}
	/**
	 * 向Handle发送消息
	 * @param flag int 消息指令
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
	/**
	 * Reads all five arrays from the reply's data object before any setAdapter call. A missing key
	 * therefore throws and leaves the lists and listeners as they were, though fields assigned
	 * earlier in the block are already replaced. Note that orderList feeds the waiting-for-service
	 * list.
	 */
	private void bindOrderData(){
		try {
			JSONObject json = new JSONObject(rv_unfinished);
			jarr_unpayList = json.getJSONObject("data").getJSONArray("unpayList");
			jarr_orderList = json.getJSONObject("data").getJSONArray("orderList");
			jarr_servingList = json.getJSONObject("data").getJSONArray("servingList");
			jarr_finishedList = json.getJSONObject("data").getJSONArray("finishedList");
			jarr_pausePayList = json.getJSONObject("data").getJSONArray("pausePayList");
			OrderListAdapter pa_unpayList = new OrderListAdapter(this, jarr_unpayList);
			OrderListAdapter pa_orderList = new OrderListAdapter(this, jarr_orderList);
			OrderListAdapter pa_servingList = new OrderListAdapter(this, jarr_servingList);
			OrderListAdapter pa_finishedList = new OrderListAdapter(this, jarr_finishedList);
			OrderListAdapter pa_pausePayList = new OrderListAdapter(this, jarr_pausePayList);
			lv_unpay_orderlist.setAdapter(pa_unpayList);
			lv_waitservice_orderlist.setAdapter(pa_orderList);
			lv_onservice_orderlist.setAdapter(pa_servingList);
			lv_servicecomplete_orderlist.setAdapter(pa_finishedList);
			lv_pause_orderlist.setAdapter(pa_pausePayList);
			// Each list gets a listener bound to the same array as its adapter, so a tapped
			// position indexes the array that list displays.
			MyOnItemClickListener moicl_unpayList = new MyOnItemClickListener(jarr_unpayList);///未付款订单
			lv_unpay_orderlist.setOnItemClickListener(moicl_unpayList);
			MyOnItemClickListener moicl_orderList = new MyOnItemClickListener(jarr_orderList);///等待服务订单
			lv_waitservice_orderlist.setOnItemClickListener(moicl_orderList);
			MyOnItemClickListener moicl_servingList = new MyOnItemClickListener(jarr_servingList);///正在服务订单
			lv_onservice_orderlist.setOnItemClickListener(moicl_servingList);
			MyOnItemClickListener moicl_finishedList = new MyOnItemClickListener(jarr_finishedList);///服务完成订单
			lv_servicecomplete_orderlist.setOnItemClickListener(moicl_finishedList);
			MyOnItemClickListener moicl_pausePayList = new MyOnItemClickListener(jarr_pausePayList);///暂停支付订单
			lv_pause_orderlist.setOnItemClickListener(moicl_pausePayList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode!=RESULT_CANCELED){
			int paystatus = data.getIntExtra("paystatus", -1);
			switch (paystatus) {
			case -1:
				rv = getString(R.string.payfaild);
				sendMsg(-1);
				break;
			case 0:
				rv = getString(R.string.paysuccess);
				sendMsg(111);
				break;
			}
		}
	}
	
	/**
	 * Sends the pause reason with the order id and version. The reply code is shifted by 111 so
	 * that success lands on the 111 branch.
	 */
	private void pausePayment(int orderId,int version,String pausePayReason){
		Thread tr = new Thread(){
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase)+"pausePayment";
				Map<String, String> params = new HashMap<String, String>();
				params.put("pausePayReason", pausePayReason);
				params.put("orderId", orderId+"");
				params.put("version", version+"");
				try {
					rv = RequestByHttpPost.doPost(params, url,OrderList.this);
					JSONObject jso = new JSONObject(rv);
					// rv is set to the success text before the code check, so only a nonzero code
					// swaps in the server's info.
					rv = getString(R.string.paypausesuccess);
					if(jso.getInt("code")!=0)
						rv = jso.getString("info");
					// Example: code 0 posts 111, which toasts success, dismisses the stored dialog
					// and reloads. Code 2 posts 113, which falls to default and toasts the
					// server's info, leaving the dialog open.
					sendMsg(jso.getInt("code")+111);
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.networkerror);
					sendMsg(-1);
				}
			}
		
		};
		tr.start();
	}
	/**
	 * Confirms payment for an order by id and version, with the same reply handling as
	 * pausePayment.
	 */
	private void confirmPayment(int orderId,int version){
		Thread tr = new Thread(){
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase)+"confirmPayment";
				Map<String, String> params = new HashMap<String, String>();
				params.put("orderId", orderId+"");
				params.put("version", version+"");
				try {
					rv = RequestByHttpPost.doPost(params, url,OrderList.this);
					JSONObject jso = new JSONObject(rv);
					rv = getString(R.string.payconfirmsuccess);
					if(jso.getInt("code")!=0)
						rv = jso.getString("info");
					sendMsg(jso.getInt("code")+111);
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.networkerror);
					sendMsg(-1);
				}
			}
		
		};
		tr.start();
	}
	/**
	 * Cancels an order by id and version. On success, case 111 reloads the unfinished lists.
	 */
	private void carWashOrderCancel(int orderId,int version){
		Thread tr = new Thread(){
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase)+"carWashOrderCancel";
				Map<String, String> params = new HashMap<String, String>();
				params.put("orderId", orderId+"");
				params.put("version", version+"");
				try {
					// As in pause and confirm, a nonzero code swaps in the server's info text,
					// which the default branch toasts.
					rv = RequestByHttpPost.doPost(params, url,OrderList.this);
					JSONObject jso = new JSONObject(rv);
					rv = getString(R.string.ordercancelsuccess);
					if(jso.getInt("code")!=0)
						rv = jso.getString("info");
					sendMsg(jso.getInt("code")+111);
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.networkerror);
					sendMsg(-1);
				}
			}
		
		};
		tr.start();
	}
	/**
	 * Turns posted codes into UI work, reading either the shared fields or the message Bundle
	 * depending on the code.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {// 执行UI操作
			if (!Thread.currentThread().isInterrupted()) {				
				switch (msg.what) {
				case 0:
					bindOrderData();
					break;
				// Asks before cancelling. confirmPressed starts the request and closes the dialog
				// at once, so the result toast arrives later through 111 or default.
				case 101:				
					final Bundle bdl = msg.getData();
					// Copied into final locals so the callback still has them after handleMessage
					// returns.
					final int orderId = bdl.getInt("orderId");
					final int version = bdl.getInt("version");
					MyDialog dig = new MyDialog(OrderList.this);
					dig.newDialog(getString(R.string.tips), 
							getString(R.string.ordercancelconfirm), 
							getString(R.string.confirm), 
							getString(R.string.cancel));
					dig.setDialogButtonPressed(new MyDialog.IDialogButtonPressedCallBack() {
						
						@Override
						public void confirmPressed(DialogInterface dialog) {
							carWashOrderCancel(orderId, version);
							dialog.dismiss();// 见面退出
						}
						
						@Override
						public void cancelPressed(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
					break;
				// The position read here indexes jarr_unpayList. If that lookup fails, Pay starts
				// without orderdetail. The result comes back to onActivityResult under request
				// code 1.
				case 102:
					Bundle bdl_orderpaycallback = msg.getData();
					int orderId_orderpaycallback = bdl_orderpaycallback.getInt("orderId");
					int version_orderpaycallback = bdl_orderpaycallback.getInt("version");
					Intent it_pay = new Intent(OrderList.this,Pay.class);
					it_pay.putExtra("orderId", orderId_orderpaycallback);
					it_pay.putExtra("version", version_orderpaycallback);
					it_pay.putExtra("purpose", getString(R.string.purposeorder));
					int position_orderpaycallback = bdl_orderpaycallback.getInt("position");
					try {
						it_pay.putExtra("orderdetail", jarr_unpayList.getJSONObject(position_orderpaycallback).toString());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					startActivityForResult(it_pay,1);
					//此处直接启动支付界面，由支付界面返回里判断是否付款成功   
					break;
				// Same confirm-then-request flow as case 101, this time for confirming a payment.
				case 103:
					Bundle bdl_payconfirm = msg.getData();
					final int orderId_payconfirm = bdl_payconfirm.getInt("orderId");
					final int version_payconfirm = bdl_payconfirm.getInt("version");
					MyDialog dig_confirm = new MyDialog(OrderList.this);
					dig_confirm.newDialog(getString(R.string.tips), 
							getString(R.string.orderconfirmpayconfirm), 
							getString(R.string.confirm), 
							getString(R.string.cancel));
					dig_confirm.setDialogButtonPressed(new MyDialog.IDialogButtonPressedCallBack() {
						
						@Override
						public void confirmPressed(DialogInterface dialog) {
							confirmPayment(orderId_payconfirm, version_payconfirm);
							dialog.dismiss();// 见面退出
						}
						
						@Override
						public void cancelPressed(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
					break;
				// Opens a dialog with a text field for the pause reason. An empty reason toasts
				// through -1 and leaves the dialog open for another try. A nonempty reason stores
				// the dialog and starts the request without closing it, so the dialog only closes
				// when 111 arrives.
				case 104:
					Bundle bdl_paypause = msg.getData();
					final int orderId_paypause = bdl_paypause.getInt("orderId");
					final int version_paypause = bdl_paypause.getInt("version");
					MyDialog md = new MyDialog(OrderList.this);
					md.setDialogButtonPressedWithValue(new MyDialog.IDialogButtonPressedWithValueCallBack() {
						
						@Override
						public void confirmPressed(DialogInterface dialog,
								String pausepaymentreson) {
							if(pausepaymentreson.length()==0){
								rv = getString(R.string.pausepayresonnull);
								sendMsg(-1);
							}else{
								OrderList.this.dialog = dialog;
								pausePayment(orderId_paypause, version_paypause, pausepaymentreson);
							}
						}
						
						@Override
						public void cancelPressed(DialogInterface dialog, String paypwd) {
							dialog.dismiss();
						}
					});
					md.pausePayDialog();
					break;
				// Passes the orderinfo string unchanged to OrderEdit. This is not a for-result
				// start, so returning from that screen reloads both tabs through onResume.
				case 105:
					Bundle bdl_update = msg.getData();
					String orderinfo = bdl_update.getString("orderinfo");
					Intent it_update = new Intent(OrderList.this, OrderEdit.class);
					it_update.putExtra("orderinfo", orderinfo);
					startActivity(it_update);
					break;
				// Only the unfinished lists reload here. The completed tab refreshes on the next
				// onResume.
				case 111:
					ToastUtil.show(OrderList.this, rv);
					if(OrderList.this.dialog!=null){
						OrderList.this.dialog.dismiss();
					}					
					initOrderList();
					break;
				// Binds data.list from the completed reply. A parse failure leaves the previous
				// adapter and listener in place.
				case 1000:
					try {
						JSONObject json = new JSONObject(rv_cplt);
						jarr_cpltList = json.getJSONObject("data").getJSONArray("list");
						OrderListAdapter pa = new OrderListAdapter(OrderList.this, jarr_cpltList);
						lv_cplt_orderlist.setAdapter(pa);
						lv_cplt_orderlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
								Intent it_orderdetail = new Intent(OrderList.this, OrderDetail.class);
								try {
									// If the orderId lookup fails, OrderDetail still starts, just
									// without orderId. The ishistory flag is set only on this
									// path.
									it_orderdetail.putExtra("orderId", jarr_cpltList.getJSONObject(position).getInt("orderId"));		
									it_orderdetail.putExtra("ishistory", true);		
								} catch (JSONException e) {
									e.printStackTrace();
								}
								startActivity(it_orderdetail);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Covers -1 and any shifted server code without its own case. For example, a
				// confirm reply with code 3 arrives as 114 and toasts the server's info.
				default:
					ToastUtil.show(OrderList.this, rv);
					break;
				}
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Keeps the array it was built with. Each bindOrderData call creates new listeners, so a
	 * list's listener always matches its current adapter.
	 */
	class MyOnItemClickListener implements AdapterView.OnItemClickListener{
		JSONArray jarr;
		public MyOnItemClickListener(JSONArray jarr_) {
			this.jarr = jarr_;
		} 
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			Intent it_orderdetail = new Intent(OrderList.this,OrderDetail.class);
			try {
				// A failed lookup still starts OrderDetail, without the orderId extra.
				it_orderdetail.putExtra("orderId", jarr.getJSONObject(position).getInt("orderId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(it_orderdetail);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_notcplt_orderlist:// 待处理订单
			tv_notcplt_orderlist.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_ordertype_notcplt));
			tv_notcplt_orderlist.setTextColor(getResources().getColor(R.color.white));
			tv_cplt_orderlist.setBackgroundColor(getResources().getColor(R.color.transparent));
			tv_cplt_orderlist.setTextColor(getResources().getColor(R.color.loginbutton));
			sv_notcplt_orderlist.setVisibility(View.VISIBLE);
			lv_cplt_orderlist.setVisibility(View.GONE);
			break;
		case R.id.tv_cplt_orderlist:// 已完成订单
			tv_cplt_orderlist.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_ordertype_cplt));
			tv_cplt_orderlist.setTextColor(getResources().getColor(R.color.white));
			tv_notcplt_orderlist.setBackgroundColor(getResources().getColor(R.color.transparent));
			tv_notcplt_orderlist.setTextColor(getResources().getColor(R.color.loginbutton));
			lv_cplt_orderlist.setVisibility(View.VISIBLE);
			sv_notcplt_orderlist.setVisibility(View.GONE);
			break;
		case R.id.tv_back:// 返回
			OrderList.this.finish();
			break;
		}
	}
	@Override
	public void initControl() {
		tv_notcplt_orderlist = (TextView)findViewById(R.id.tv_notcplt_orderlist);
		tv_cplt_orderlist = (TextView)findViewById(R.id.tv_cplt_orderlist);
		lv_unpay_orderlist = (NoScrollListView)findViewById(R.id.lv_unpay_orderlist);
		lv_waitservice_orderlist = (NoScrollListView)findViewById(R.id.lv_waitservice_orderlist);
		lv_onservice_orderlist = (NoScrollListView)findViewById(R.id.lv_onservice_orderlist);
		lv_servicecomplete_orderlist = (NoScrollListView)findViewById(R.id.lv_servicecomplete_orderlist);
		lv_pause_orderlist = (NoScrollListView)findViewById(R.id.lv_pause_orderlist);
		sv_notcplt_orderlist = (ScrollView)findViewById(R.id.sv_notcplt_orderlist);
		lv_cplt_orderlist = (ListView)findViewById(R.id.lv_cplt_orderlist);
		handler = new MyHandler();
		tv_notcplt_orderlist.setOnClickListener(this);
		tv_cplt_orderlist.setOnClickListener(this);
	}
}
