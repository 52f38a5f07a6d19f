/*
 * Runs a car-wash order form that creates a new order or, when an orderinfo JSON extra is given,
 * edits an existing one. Network calls run on worker threads that store raw responses in the rv
 * fields and post a numeric code to MyHandler, which parses those strings and updates the views on
 * the handler's thread. On resume the order parameters (employees, per-catalog service lists,
 * default merchant) are fetched first, then the merchant detail when a merchant id is known. Child
 * screens for merchant, car, services and parking spot report back through onActivityResult.
 * Submitting checks the choices and posts a create or an update, and a success code opens the
 * payment screen.
 */
package com.mivotia.cyy.customer.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.car.CarList;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.controls.SpinnerTextView;
import com.mivotia.cyy.customer.merclist.MercList;
import com.mivotia.cyy.customer.pay.Pay;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderEdit extends BaseSubmitActivity{
	private SpinnerTextView stv_employees_order;
	private RelativeLayout rl_merchant_order;
	
	private TextView tv_mercname_order;// 商户名称
	private TextView tv_mercaddr_order;// 商户地址
	private TextView tv_merctime_order;// 营业时间
	private TextView tv_choosecar_order;// 所选车型
	private TextView tv_serviceslist_order;// 服务列表
	private TextView tv_cost_order;// 所选服务总费用
	private TextView tv_packingedit_order;// 车位距离描述
	private TextView tv_pleaseselectmerchant_order;// 请先选择商户
	private Button btn_submitorder_order;// 提交按钮
	
	private String merchantName;
	private String merchantTel;
	private String packing;
	private String orderinfo;
	/**
	 * -1 means no merchant; initControl takes it from the merchantId extra or, when editing, from
	 * the order JSON.
	 */
	int merchantId;
	/**
	 * onClick treats both -1 and 0 as no car chosen.
	 */
	int carId;
	/**
	 * Picks the service list: the array named items_ plus this id inside the parameters response
	 * rv2.
	 */
	int catalogId;
	private String carlicensePlate;
	/**
	 * Sum of the cost field of each checked service, with countservices as their number; both are
	 * recomputed whenever the list or the selection changes.
	 */
	double cost = 0;
	int countservices = 0;
	/**
	 * Entry i marks whether entry i of jarr_nowservices is selected, so the two must stay
	 * index-aligned; null until services are loaded, and reset to null by initParams.
	 */
	boolean[] poschecked;
	private JSONArray jarr_nowservices;
	
	private MyHandler handler;
	/**
	 * False makes onResume refetch the order parameters; true makes case 100 reset the form
	 * through initParams. Set by a loaded merchant detail or a picked merchant.
	 */
	boolean isinit = false;
	
	/**
	 * Saves the raw responses along with the choices because a restored isinit of true stops
	 * onResume from refetching, and the car-result branch then parses the restored rv2.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){
		outState.putBoolean("isinit", isinit);
		outState.putString("rv2", rv2);
		outState.putString("rv1", rv1);
		outState.putString("rv", rv);
		outState.putString("rv_final", rv_final);
		outState.putInt("merchantId", merchantId);
		outState.putString("merchantName", merchantName);
		outState.putString("merchantTel", merchantTel);
		outState.putInt("carId", carId);
		outState.putInt("catalogId", catalogId);
		outState.putString("carlicensePlate", carlicensePlate);
		outState.putDouble("cost", cost);
		outState.putInt("countservices", countservices);
		outState.putBooleanArray("poschecked", poschecked);
		outState.putString("packing", packing);
		// A Bundle cannot hold a JSONArray, so the list is stored as its JSON text and parsed
		// again on restore.
		if(jarr_nowservices!=null     // 当前服务列表
				&& jarr_nowservices.toString().length()>0){
			outState.putString("jarr_nowservices", jarr_nowservices.toString());
		}
		super.onSaveInstanceState(outState);
	}
	/**
	 * Rebuilds the fields from the Bundle, recomputes cost from the restored list and refetches
	 * the merchant detail, whose address and hours were not saved.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		if(savedInstanceState!=null){
			isinit = savedInstanceState.getBoolean("isinit");
			rv2 = savedInstanceState.getString("rv2");
			rv1 = savedInstanceState.getString("rv1");
			rv = savedInstanceState.getString("rv");
			rv_final = savedInstanceState.getString("rv_final");
			merchantId = savedInstanceState.getInt("merchantId");
			merchantName = savedInstanceState.getString("merchantName");
			merchantTel = savedInstanceState.getString("merchantTel");
			carId = savedInstanceState.getInt("carId");
			catalogId = savedInstanceState.getInt("catalogId");
			carlicensePlate = savedInstanceState.getString("carlicensePlate");
			cost = savedInstanceState.getDouble("cost");
			countservices = savedInstanceState.getInt("countservices");
			poschecked = savedInstanceState.getBooleanArray("poschecked");
			packing = savedInstanceState.getString("packing");
			String str_jarr_nowservices = savedInstanceState.getString("jarr_nowservices");
			if(str_jarr_nowservices!=null){
				try {
					jarr_nowservices = new JSONArray(str_jarr_nowservices);
					// Cost is summed from the selected positions, e.g. poschecked
					// [true,false,true] over prices 30, 20, 50 gives cost 80 and count 2.
					if(poschecked!=null){
						countservices = 0;
						cost = 0;
						for(int i=0;i<poschecked.length;i++){
							if(poschecked[i]){
								cost += jarr_nowservices.getJSONObject(i).getDouble("cost");
								countservices++;
							}
						}
						sendMsg(707);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			initMercDetail();
			sendMsg(707); // 服务列表刷新一下
			sendMsg(708);
			sendMsg(709);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	
	/**
	 * Until isinit turns true, every resume refetches the order parameters; afterwards returning
	 * from a child screen keeps the form as it is.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!isinit){
			initCarWashOrderParm();// 初始化参数
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.order, R.string.orderservice);
	}
	
	// 重置参数
	private void initParams(JSONObject jobj) throws JSONException{
		/* 参数重置 */
		cost = 0;
		// Clears car, services, parking text and employee so nothing chosen under the previous
		// merchant is submitted with the new one. The refresh messages are queued, so when called
		// from the handler they run after this method returns and show the cleared values.
		countservices = 0;
		packing = "";
		carId = -1;
		catalogId = -1;
		carlicensePlate = "";
		sendMsg(707); // 服务列表刷新一下
		sendMsg(708);
		sendMsg(709);
		stv_employees_order.setReturntext("");
		stv_employees_order.setReturnvalue("");
		stv_employees_order.setText("");
		poschecked = null;
	}
	
	/**
	 * Does nothing without a merchant. The response goes to rv1 and its code to the handler: 0
	 * fills the merchant views, any other code toasts rv, which then holds the whole response
	 * body.
	 */
	private void initMercDetail() {
		if(merchantId!=-1){
			tv_pleaseselectmerchant_order.setText("");
			Thread tr = new Thread(){
				@Override
				public void run() {
					String url = getResources().getString(R.string.interfacebase) + "merchantDetail";
					Map<String,String> params=new HashMap<String, String>();
					if(merchantId!=-1)
						params.put("merchantId", merchantId+"");
					try {
						rv1=RequestByHttpPost.doPost(params,url,OrderEdit.this);
						rv = rv1;
						JSONObject jso = new JSONObject(rv);
						sendMsg(jso.getInt("code"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};tr.start();
		}
	}
	/**
	 * Server code 0 becomes message 100; -2 toasts the server's info text; any other code lands in
	 * the handler's default branch and toasts the raw response. Network or parse failures are only
	 * printed, leaving the form unchanged.
	 */
	private void initCarWashOrderParm(){
		Thread tr = new Thread(){    // 获取初始提交订单参数
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "getCarWashOrderParm";
				Map<String,String> params=new HashMap<String, String>();
				if(merchantId!=-1)
					params.put("merchantId", merchantId+"");
				try {
					rv2=RequestByHttpPost.doPost(params,url,OrderEdit.this);
					JSONObject jso = new JSONObject(rv2);
					rv = rv2;
					if(jso.getInt("code")==-2){
						rv = jso.getString("info");
						sendMsg(-2);
					}
					else sendMsg(jso.getInt("code")+100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};tr.start();
	}
	
	/**
	 * handler is assigned in initControl, so this must not run before that; messages from worker
	 * threads are handled on the thread that created the handler.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
	/**
	 * Handles message codes: 0 merchant detail, 100 order parameters, 300 submitted order, 301
	 * payment result, 707 to 709 view refreshes, everything else a toast of rv.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted() ){
				switch(msg.what){
				// Keeps name and phone in fields because submitorder sends them; marking isinit
				// here means a later parameter reload resets the form.
				case 0:
					try {
						JSONObject json = new JSONObject(rv1);
						JSONObject jobj = json.getJSONObject("data");
						merchantName = jobj.getString("name");
						tv_mercname_order.setText(merchantName);
						tv_mercaddr_order.setText(jobj.getString("addr"));
						merchantTel = jobj.getString("tel");
						tv_merctime_order.setText(jobj.getString("businessTime"));
						isinit = true;
						sendMsg(707);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Fills the employee picker from the parameters, falling back to the noemployee
				// text, and in edit mode restores the order's earlier choices.
				case 100:
					try {
						JSONObject json = new JSONObject(rv2);
						JSONObject jobj = json.getJSONObject("data");
						JSONArray jarr_employees = jobj.getJSONArray("employees");
						stv_employees_order.setSelectedJSON(jarr_employees, "name", "employeeId",getString(R.string.noemployee));
						
						if(orderinfo!=null && orderinfo.length()>0){    // 如果是修改订单
							JSONObject jobj_orderinfo = new JSONObject(orderinfo);
							carId = jobj_orderinfo.getInt("carId");
							catalogId = jobj_orderinfo.getInt("catalogId");
							carlicensePlate = jobj_orderinfo.getString("carLicensePlate");
							packing = jobj_orderinfo.getString("carPosition");
							// The catalog's list must exist in the response; if it does not,
							// getJSONArray throws and the rest of this case, including the
							// merchant detail fetch, is skipped.
							jarr_nowservices = jobj.getJSONArray("items_"+catalogId);
							
							JSONArray jarr_chooseservices = jobj_orderinfo.getJSONArray("orderDetails");
							poschecked = new boolean[jarr_nowservices.length()];
							/* 遍历已选服务 */
							cost = 0;
							countservices = 0;
							// Matches each ordered item's itemId to serviceItemsId, e.g. ordered
							// ids 5 and 9 against list ids [5,7,9] priced 30, 20, 50 gives
							// poschecked [true,false,true], cost 80, count 2.
							for(int i=0;i<jarr_chooseservices.length();i++){
								for(int j=0;j<jarr_nowservices.length();j++){
									JSONObject jobj_tmp_ci = jarr_chooseservices.getJSONObject(i);
									JSONObject jobj_tmp_cj = jarr_nowservices.getJSONObject(j);
									if(jobj_tmp_ci.getInt("itemId")==jobj_tmp_cj.getInt("serviceItemsId")){
										poschecked[j] = true;
										cost += jobj_tmp_cj.getDouble("cost");
										countservices ++;
									}
								}
							}
							sendMsg(707); // 将已选的服务显示出来
							sendMsg(708);
							sendMsg(709);
							int oldemployeeId = jobj_orderinfo.getInt("assignEmployeeId");
							String oldemployee = jobj_orderinfo.getString("assignEmployee");
							stv_employees_order.setReturntext(oldemployee);
							stv_employees_order.setReturnvalue(oldemployeeId+"");
							stv_employees_order.setText(oldemployee);
						}
						
						// On the first load a non-null defaultMerchant replaces merchantId; on
						// later loads (after a merchant change) the form is cleared instead.
						if (!isinit) {// 未初始化，选择默认商户id
							if(jobj.has("defaultMerchant") 
									&& !jobj.isNull("defaultMerchant"))
								merchantId = jobj.getJSONObject("defaultMerchant").getInt("merchantId");
						}
						else{
							initParams(jobj);
						}
						
						// Runs after merchantId is settled above so the detail matches the chosen
						// merchant.
						initMercDetail();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Submit and update send 300 for server code 0, which opens payment, and -1 for
				// any other code, so a refusal only toasts its info and keeps the form.
				case 300: // 订单提交完成后的回调
					try {
						JSONObject jobj_paytmp = new JSONObject(rv_final);
						rv = jobj_paytmp.getString("info");
						int orderId = jobj_paytmp.getJSONObject("data").getInt("orderId");
						int version = jobj_paytmp.getJSONObject("data").getInt("version");
						Intent it_pay = new Intent(OrderEdit.this, Pay.class);
						it_pay.putExtra("orderId", orderId);
						it_pay.putExtra("version", version);
						it_pay.putExtra("purpose", getString(R.string.purposeorder));
						it_pay.putExtra("orderdetail", jobj_paytmp.getJSONObject("data").toString());
						startActivity(it_pay);
						// finish() takes this form off the back stack, so leaving the payment
						// screen does not return to it.
						OrderEdit.this.finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// rv was set to the success or failure text by onActivityResult before this
				// message was sent.
				case 301:// 支付回调
					ToastUtil.show(OrderEdit.this,rv);
					OrderEdit.this.finish();
					break;
				// Shows the count followed by the countservices text, and the cost formatted by
				// PublicComm.
				case 707:
					tv_serviceslist_order.setText(countservices+getString(R.string.countservices));
					tv_cost_order.setText(PublicComm.getCompleteMoneyString(cost,OrderEdit.this));
					break;
				case 708:
					tv_packingedit_order.setText(packing);
					break;
				case 709:
					tv_choosecar_order.setText(carlicensePlate);
					break;
				// Reached by -1 from the form checks and failed submits, -2 from the parameter
				// fetch, and any unexpected server code.
				default:
					ToastUtil.show(OrderEdit.this,rv);
				}
				super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * Branches on the selectmodel extra rather than requestCode: 1 car, 2 services, 3 parking
	 * text, 4 merchant; without it the result is read as a payment status.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode!=RESULT_CANCELED){
			int selectmodel = data.getIntExtra("selectmodel", -1);
			if(selectmodel!=-1){
				switch(selectmodel){
				case 1:// 选车界面返回
					carId = data.getIntExtra("carId", -1);
					carlicensePlate = data.getStringExtra("licensePlate");
					catalogId = data.getIntExtra("catalogId", -1);
					try {
						JSONObject json = new JSONObject(rv2);
						JSONObject jobj = json.getJSONObject("data");
						jarr_nowservices = jobj.getJSONArray("items_"+catalogId);
						// Keeps the old selection by position and reprices it with the new
						// catalog's list, e.g. [true,false,true] over 20, 30, 15 gives cost 35; if
						// the new list is shorter, getJSONObject throws and the catch drops the
						// selection.
						if(poschecked!=null){    // 如果已经初始化服务列表，则重新计算费用
							countservices = 0;
							cost = 0;
							for(int i=0;i<poschecked.length;i++){
								if(poschecked[i]){
									cost += jarr_nowservices.getJSONObject(i).getDouble("cost");
									countservices++;
								}
							}
							sendMsg(707);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// No service list for this car's catalog: the old car's services and cost
						// are dropped.
						jarr_nowservices = null;
						poschecked = null;
						countservices = 0;
						cost = 0;
						sendMsg(707);
					}
					tv_choosecar_order.setText(carlicensePlate);
					break;
				case 2:// 服务列表界面返回
					// ServicesList returns the totals it computed, so they are taken as given
					// rather than recomputed here.
					cost = data.getDoubleExtra("cost", 0);
					countservices = data.getIntExtra("countservices", 0);
					poschecked = data.getBooleanArrayExtra("poschecked");
					sendMsg(707); // 将已选的服务显示出来
					break;
				case 3:// 车位编辑界面返回
					packing = data.getStringExtra("packing");
					sendMsg(708); 
					break;
				case 4:// 商户列表界面返回
					// Missing extra yields -1, so the parameter fetch then sends no merchantId.
					merchantId = data.getIntExtra("merchantId", -1);
					if(jarr_nowservices!=null     // 当前服务列表
							&& jarr_nowservices.toString().length()>0){
						jarr_nowservices = null;    // 重置服务列表
					}
					// Set before the refetch so case 100 takes the initParams branch and clears
					// the old merchant's choices.
					isinit = true;
					initCarWashOrderParm();
					break;
				}
			}
			else{// 支付结果
				// Only 0 and -1 are acted on; any other status is ignored and the form stays open.
				int paystatus = data.getIntExtra("paystatus", -1);
				switch(paystatus){
				case 0:
					rv = getString(R.string.paysuccess);
					sendMsg(301);
					break;
				case -1:
					rv = getString(R.string.payfaild);
					sendMsg(301);
					break;
				}
			}
		}
	}
	
	/**
	 * Each picker opens a child screen with a distinct request code; the submit button checks car,
	 * services and parking text before choosing update or create.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_merchant_order:
			Intent it_merchant = new Intent(this, MercList.class);
			startActivityForResult(it_merchant, 4);
			break;
		case R.id.tv_choosecar_order:
			Intent it_choosecar = new Intent(this, CarList.class);
			it_choosecar.putExtra("ischoose", true);
			startActivityForResult(it_choosecar, 1);
			break;
		case R.id.tv_packingedit_order:
			Intent it_packingedit = new Intent(this, PackingEdit.class);
			it_packingedit.putExtra("packing", packing);
			startActivityForResult(it_packingedit, 3);
			break;
		case R.id.tv_serviceslist_order:
			// The service list depends on the car's catalog and the merchant's parameters, so both
			// must be chosen first.
			if(carId==0 || carId==-1){
                rv = getString(R.string.warningcartype);
                sendMsg(-1);
                break;
            }
			if(merchantId==-1){
                rv = getString(R.string.pleaseselectmerchant);
                sendMsg(-1);
                break;
            }
			Intent it_serviceslist = new Intent(this, ServicesList.class);
			if(jarr_nowservices==null){
                ToastUtil.show(this, getString(R.string.noservice));
                break;
            }
			String str_serviceslist = jarr_nowservices.toString();
			it_serviceslist.putExtra("serviceslist", str_serviceslist);
			it_serviceslist.putExtra("cost", cost);
			it_serviceslist.putExtra("countservices", countservices);
			it_serviceslist.putExtra("poschecked", poschecked);
			startActivityForResult(it_serviceslist, 2);
			break;
		case R.id.btn_submitorder_order:
			if(carId==0 || carId==-1){
                rv = getString(R.string.warningcartype);
                sendMsg(-1);
                break;
            }
			// Both 0 and -1 count as no services selected.
			if(countservices==0 || countservices==-1){
                rv = getString(R.string.warningservices);
                sendMsg(-1);
                break;
            }
			if(packing.length()==0){
                rv = getString(R.string.packingeditnull);
                sendMsg(-1);
                break;
            }
			// A non-empty orderinfo marks edit mode, which updates the existing order instead of
			// creating one.
			if(orderinfo!=null && orderinfo.length()>0){
				carWashOrderUpdate();
				break;
			}
			submitorder();
			break;
		case R.id.tv_back:
			finish();
			break;
		default:
		}
	}
	/**
	 * rv1 holds the merchant detail response, rv2 the order parameters, rv_final the submit or
	 * update response, and rv the text the default branch toasts; worker threads write them and
	 * the handler reads them.
	 */
	private String rv1,rv2,rv,rv_final;
	/**
	 * Sends the changed order with the orderId and version read from orderinfo; the response
	 * handling matches submitorder.
	 */
	private void carWashOrderUpdate(){
		Thread tr = new Thread(){
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "carWashOrderUpdate";
				
				// Stay -1 if orderinfo cannot be parsed, and are sent that way.
				int orderId = -1, version = -1;
				try {
					orderId = new JSONObject(orderinfo).getInt("orderId");
					version = new JSONObject(orderinfo).getInt("version");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Map<String,String> params=new HashMap<String, String>();
				params.put("orderId", orderId+"");    // 洗车订单id
				params.put("carId", carId+"");    // 车辆id
				params.put("merchantId", merchantId+"");    // 商户id
				params.put("assignEmployeeId", stv_employees_order.getReturnvalue()); // 指定员工id
				params.put("assignEmployee", stv_employees_order.getReturntext()); // 指定员工姓名
				params.put("carPosition", packing); // 车位描述
				
				// Builds a bracketed id list, e.g. checked positions 0 and 2 with serviceItemsId
				// 11 and 13 give [11,13].
				StringBuffer parmItemIds = new StringBuffer("[");
				
				// 将已选的服务项目添加
				for(int i=0;i<poschecked.length;i++){
					try {
						if(poschecked[i]){
							parmItemIds.append(jarr_nowservices.getJSONObject(i).getString("serviceItemsId"));
							parmItemIds.append(",");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Drops the trailing comma; this assumes at least one id was appended, and onClick
				// reaches here only with countservices non-zero.
				parmItemIds.setLength(parmItemIds.length()-1);
				parmItemIds.append("]");
				
				params.put("parmItemIds", parmItemIds.toString());
				
				params.put("version", version+"");
				
				try {
					rv_final=RequestByHttpPost.doPost(params,url,OrderEdit.this);
					rv = rv_final;
					JSONObject jso = new JSONObject(rv);
					if(jso.getInt("code")!=0){
                        rv = jso.getString("info");
                    }
					sendMsg(jso.getInt("code")==0 ? 300 : -1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};tr.start();
	}
	/**
	 * Creates a new order, adding the customer's name and phone from PublicComm and the merchant
	 * name and phone loaded by case 0.
	 */
	private void submitorder(){
		Thread tr = new Thread(){
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "carWashOrder";
				Map<String,String> params=new HashMap<String, String>();
				params.put("customerName", PublicComm.nickName);
				params.put("customerTel", PublicComm.tel);
				params.put("carId", carId+"");    // 车辆id
				params.put("merchantId", merchantId+"");    // 商户id
				params.put("merchantName", merchantName); // 商户名称
				params.put("merchantTel", merchantTel); // 商户电话
				params.put("assignEmployeeId", stv_employees_order.getReturnvalue()); // 指定员工id
				params.put("assignEmployee", stv_employees_order.getReturntext()); // 指定员工姓名
				params.put("carPosition", packing); // 车位描述
				
				StringBuffer parmItemIds = new StringBuffer("[");
				
				// 将已选的服务项目添加
				for(int i=0;i<poschecked.length;i++){
					try {
						if(poschecked[i]){
							parmItemIds.append(jarr_nowservices.getJSONObject(i).getString("serviceItemsId"));
							parmItemIds.append(",");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				parmItemIds.setLength(parmItemIds.length()-1);
				parmItemIds.append("]");
				
				params.put("parmItemIds", parmItemIds.toString());
				
				try {
					rv_final=RequestByHttpPost.doPost(params,url,OrderEdit.this);
					rv = rv_final;
					JSONObject jso = new JSONObject(rv);
					if(jso.getInt("code")!=0){
                        rv = jso.getString("info");
                    }
					sendMsg(jso.getInt("code")==0 ? 300 : -1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};tr.start();
	}
	
	
	/**
	 * Binds the views, creates the handler and reads the intent extras; the merchantId extra is
	 * overridden by the order's own merchant in edit mode.
	 */
	@Override
	public void initControl() {
		Intent it_intent = getIntent();
		merchantId = it_intent.getIntExtra("merchantId", -1);
		tv_mercname_order = (TextView) findViewById(R.id.tv_mercname_order);
		tv_mercaddr_order = (TextView) findViewById(R.id.tv_mercaddr_order);
		tv_merctime_order = (TextView) findViewById(R.id.tv_merctime_order);
		tv_choosecar_order = (TextView) findViewById(R.id.tv_choosecar_order);
		tv_serviceslist_order = (TextView) findViewById(R.id.tv_serviceslist_order);
		stv_employees_order = (SpinnerTextView) findViewById(R.id.stv_employees_order);
		tv_cost_order = (TextView) findViewById(R.id.tv_cost_order);
		tv_packingedit_order = (TextView) findViewById(R.id.tv_packingedit_order);
		btn_submitorder_order = (Button) findViewById(R.id.btn_submitorder_order);
		rl_merchant_order = (RelativeLayout) findViewById(R.id.rl_merchant_order);
		tv_pleaseselectmerchant_order = (TextView) findViewById(R.id.tv_pleaseselectmerchant_order);
		
		tv_choosecar_order.setOnClickListener(this);
		tv_serviceslist_order.setOnClickListener(this);
		tv_packingedit_order.setOnClickListener(this);
		btn_submitorder_order.setOnClickListener(this);
		rl_merchant_order.setOnClickListener(this);
		
		handler = new MyHandler();
		// Starts empty so the submit check can call length() before any parking text is entered.
		packing = "";
		
		// Kept for case 100 and the update call, which parse it again for car, services, employee,
		// orderId and version.
		orderinfo = it_intent.getStringExtra("orderinfo");
		if(orderinfo!=null && orderinfo.length()>0){    // 如果是修改订单
			try {
				JSONObject jobj_orderinfo = new JSONObject(orderinfo);
				merchantId = jobj_orderinfo.getInt("merchantId");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
