/*
 * Binds a JSON array of orders to list rows, one row per element, filling in the order number,
 * creation time, plate and merchant name, then choosing which action controls to show from the
 * order's "status" string. getView reuses recycled rows through a ViewHolder kept as the row tag.
 * It hides every status control with resetButton before one status branch turns some back on.
 * Button clicks go to private helpers that put orderId and version (and, for pay, the row
 * position) into a map and pass it with a distinct integer code to the hosting OrderList, so the
 * context must be an OrderList or the cast fails.
 */
package com.mivotia.cyy.customer.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListAdapter extends BaseAdapter {
	
	/**
	 * Used to inflate rows, to read string resources and as the OrderList that receives every
	 * click message.
	 */
	Context context;
	/**
	 * Read directly on each adapter call with no copy kept, so the row count and contents follow
	 * this array.
	 */
	JSONArray jarr;
	LayoutInflater inflater;
	

	public OrderListAdapter(Context context, JSONArray jarr) {
		super();
		this.context = context;
		this.jarr = jarr;
		this.inflater=LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// An empty array gives an empty list.
		return jarr.length();
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject obj=null;
		try {
			// If the element at position is not a JSON object, the exception is only printed and
			// null is returned.
			obj = jarr.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when elements are added or removed.
		return position;
	}
	
	/**
	 * Hides every action button and the on-service label so that a status branch in getView only
	 * has to show the ones it needs.
	 */
	private void resetButton(ViewHolder vh)
	{
		vh.tv_onservices_orderlistitem.setVisibility(View.GONE);
		vh.btn_ordercancel_orderlistitem.setVisibility(View.GONE);
		vh.btn_orderedit_orderlistitem.setVisibility(View.GONE);
		vh.btn_pay_orderlistitem.setVisibility(View.GONE);
		vh.btn_paypause_orderlistitem.setVisibility(View.GONE);
		vh.btn_orderconfirm_orderlistitem.setVisibility(View.GONE);
		vh.btn_common_orderlistitem.setVisibility(View.GONE);
		vh.btn_hascommon_orderlistitem.setVisibility(View.GONE);
		vh.btn_hasreply_orderlistitem.setVisibility(View.GONE);	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// First use of a row: inflate it and look up every child once; the holder becomes the
		// row's tag at the end of getView.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.orderlistitem, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_ordercode_orderlistitem=(TextView)convertView.findViewById(R.id.tv_ordercode_orderlistitem);
			viewHolder.tv_ordertime_orderlistitem=(TextView)convertView.findViewById(R.id.tv_ordertime_orderlistitem);
			viewHolder.tv_carnumber_orderlistitem=(TextView)convertView.findViewById(R.id.tv_carnumber_orderlistitem);
			viewHolder.tv_address_orderlistitem=(TextView)convertView.findViewById(R.id.tv_address_orderlistitem);
			viewHolder.tv_onservices_orderlistitem=(TextView)convertView.findViewById(R.id.tv_onservices_orderlistitem);

			viewHolder.btn_ordercancel_orderlistitem=(TextView)convertView.findViewById(R.id.btn_ordercancel_orderlistitem);
			viewHolder.btn_orderedit_orderlistitem=(TextView)convertView.findViewById(R.id.btn_orderedit_orderlistitem);		
			viewHolder.btn_pay_orderlistitem=(TextView)convertView.findViewById(R.id.btn_pay_orderlistitem);
			viewHolder.btn_paypause_orderlistitem=(TextView)convertView.findViewById(R.id.btn_paypause_orderlistitem);
			viewHolder.btn_orderconfirm_orderlistitem=(TextView)convertView.findViewById(R.id.btn_orderconfirm_orderlistitem);		
			viewHolder.btn_common_orderlistitem=(TextView)convertView.findViewById(R.id.btn_common_orderlistitem);
			viewHolder.btn_hascommon_orderlistitem=(TextView)convertView.findViewById(R.id.btn_hascommon_orderlistitem);
			viewHolder.btn_hasreply_orderlistitem=(TextView)convertView.findViewById(R.id.btn_hasreply_orderlistitem);		
		} else {
			// A recycled row already carries the holder set on it by an earlier getView call.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		try {
			// Must run before the status branches, since a recycled row may still show the buttons
			// or the on-service label of the order it held before.
			resetButton(viewHolder);
			// Final copies let the click listeners below capture this row's order and position at
			// bind time.
			final int nowposi=position;
			// A missing field makes a getString call throw; the rest of the binding is skipped, so
			// a recycled row keeps older text in the fields not yet set and shows no status
			// control.
			final JSONObject jobj_tmp=jarr.getJSONObject(position);
			viewHolder.tv_ordercode_orderlistitem.setText(jobj_tmp.getString("orderNo"));
			viewHolder.tv_ordertime_orderlistitem.setText(jobj_tmp.getString("created"));
			viewHolder.tv_carnumber_orderlistitem.setText(jobj_tmp.getString("carLicensePlate"));
			viewHolder.tv_address_orderlistitem.setText(jobj_tmp.getString("merchantName"));
			// The status is compared exactly; a value matching no branch leaves all status
			// controls hidden.
			String status=jobj_tmp.getString("status");
			
			if(status.equals("UNPAY"))
			{
				viewHolder.btn_ordercancel_orderlistitem.setVisibility(View.VISIBLE);
				viewHolder.btn_pay_orderlistitem.setVisibility(View.VISIBLE);
				
				// Listeners are set again on every bind so a recycled button acts on this row's
				// order, not the one it held before.
				viewHolder.btn_ordercancel_orderlistitem.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						carWashOrderCancel(jobj_tmp);
					}
				});
				
				viewHolder.btn_orderedit_orderlistitem.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						carWashOrderUpdate(jobj_tmp);
					}
				});
				
				viewHolder.btn_pay_orderlistitem.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						carWashOrderPayCallBack(jobj_tmp, nowposi);
					}
				});
			}
			else if(status.equals("O"))
			{
				viewHolder.btn_ordercancel_orderlistitem.setVisibility(View.VISIBLE);
				viewHolder.btn_ordercancel_orderlistitem.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						carWashOrderCancel(jobj_tmp);
					}
				});
			}
			else if(status.equals("S"))
			{
				viewHolder.tv_onservices_orderlistitem.setVisibility(View.VISIBLE);
				String ctx=context.getString(R.string.order_onservice);
				// The label reads the order's employeeName followed by the order_onservice string.
				viewHolder.tv_onservices_orderlistitem.setText(jarr.getJSONObject(position).getString("employeeName")+ctx);
			}
			else if(status.equals("F"))
			{
				viewHolder.btn_paypause_orderlistitem.setVisibility(View.VISIBLE);
				viewHolder.btn_orderconfirm_orderlistitem.setVisibility(View.VISIBLE);
				
				viewHolder.btn_paypause_orderlistitem.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						pausePayment(jobj_tmp);
					}
				});
				
				viewHolder.btn_orderconfirm_orderlistitem.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						confirmPayment(jobj_tmp);
					}
				});
			}
			else if(status.equals("P"))
			{
				viewHolder.btn_orderconfirm_orderlistitem.setVisibility(View.VISIBLE);
				viewHolder.btn_orderconfirm_orderlistitem.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						confirmPayment(jobj_tmp);
					}
				});
			}
			else if(status.equals("PAY"))
			{
				// These last three statuses only make a control visible; no listener is attached
				// to them here.
				viewHolder.btn_common_orderlistitem.setVisibility(View.VISIBLE);
			}
			else if(status.equals("C"))
			{
				viewHolder.btn_hascommon_orderlistitem.setVisibility(View.VISIBLE);
			}
			else if(status.equals("R"))
			{
				viewHolder.btn_hasreply_orderlistitem.setVisibility(View.VISIBLE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Needed for newly inflated rows, whose holder is only attached here; for recycled rows it
		// sets the same holder again.
		convertView.setTag(viewHolder);
		return convertView;
	}
	
	/**
	 * Unlike the other helpers, sends the whole order as JSON text under "orderinfo" in a String
	 * map through sendUpdateMsg.
	 */
	private void carWashOrderUpdate(JSONObject jobj_tmp) {
		Map<String,String> params=new HashMap<String, String>();
		params.put("orderinfo", jobj_tmp.toString());
		((OrderList) context).sendUpdateMsg(105, params);
	}
	
	/**
	 * If orderId or version is missing, the error is only printed and sendMsg still runs with
	 * whatever keys were added, possibly none.
	 */
	private void carWashOrderCancel(JSONObject jobj_tmp) {
		Map<String,Integer> params=new HashMap<String, Integer>();
		try {
			params.put("orderId", jobj_tmp.getInt("orderId"));
			params.put("version", jobj_tmp.getInt("version"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((OrderList) context).sendMsg(101, params);
	}
	
	/**
	 * Also passes the row position along with orderId and version.
	 */
	private void carWashOrderPayCallBack(JSONObject jobj_tmp, int position) {
		Map<String,Integer> params=new HashMap<String, Integer>();
		try {
			params.put("orderId", jobj_tmp.getInt("orderId"));
			params.put("version", jobj_tmp.getInt("version"));
			params.put("position", position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((OrderList) context).sendMsg(102, params);
	}
	
	/**
	 * Builds the same orderId and version map as cancel; only the message code differs.
	 */
	private void confirmPayment(JSONObject jobj_tmp) {
		Map<String,Integer> params=new HashMap<String, Integer>();
		try {
			params.put("orderId", jobj_tmp.getInt("orderId"));
			params.put("version", jobj_tmp.getInt("version"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((OrderList) context).sendMsg(103, params);
	}
	
	/**
	 * Same map as confirmPayment, sent with its own code.
	 */
	private void pausePayment(JSONObject jobj_tmp) {
		Map<String,Integer> params=new HashMap<String, Integer>();
		try {
			params.put("orderId", jobj_tmp.getInt("orderId"));
			params.put("version", jobj_tmp.getInt("version"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((OrderList) context).sendMsg(104, params);
	}
	
	/**
	 * Caches a row's child views so findViewById runs once per inflated row; the btn_ fields are
	 * TextViews in the layout and are cast as such.
	 */
	public class ViewHolder {
		TextView tv_ordercode_orderlistitem, tv_ordertime_orderlistitem, tv_carnumber_orderlistitem,tv_address_orderlistitem,
					tv_onservices_orderlistitem;
		TextView btn_ordercancel_orderlistitem, btn_orderedit_orderlistitem, btn_pay_orderlistitem,btn_paypause_orderlistitem,
					btn_orderconfirm_orderlistitem, btn_common_orderlistitem, btn_hascommon_orderlistitem,btn_hasreply_orderlistitem;
	}

}
