/*
 * Feeds a list of service items, each a JSON object with itemName and cost, into list rows, and
 * marks each row checked or not from a boolean array indexed by position. getView recycles row
 * views through a ViewHolder kept in each view's tag, and redraws the name, formatted price and
 * check state on every call. The array is held by reference, so the caller can flip entries and
 * refresh the list to change what the rows show.
 */
package com.mivotia.cyy.customer.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.PublicComm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云修列表加载
 */
public class ServicesListAdapter  extends BaseAdapter{

	Context context;
	JSONArray jarr;
	/**
	 * One flag per position; it must be at least as long as jarr, or getView throws on the rows
	 * past its end.
	 */
	boolean[] poschecked;
	
	public ServicesListAdapter(Context context,JSONArray jarr,boolean[] poschecked){
		this.context=context;
		this.jarr=jarr;
		this.poschecked=poschecked;
		inflater = LayoutInflater.from(context);
	}
	
	LayoutInflater inflater;
	
	@Override
	public int getCount() {
		return jarr.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Returns null when the entry can't be read as a JSON object, so callers must check the
		// result.
		JSONObject obj=null;
		try {
			obj=jarr.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflated without a parent; the holder is built once per new view and stored in its
			// tag, so recycled views skip the findViewById lookups.
			convertView = inflater.inflate(R.layout.serviceslistitem, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_serviceprojname_slistitem = (TextView) convertView
					.findViewById(R.id.tv_serviceprojname_slistitem);
			viewHolder.tv_serviceprojprice_slistitem = (TextView) convertView
					.findViewById(R.id.tv_serviceprojprice_slistitem);
			viewHolder.tv_checked_slistitem = (TextView) convertView
					.findViewById(R.id.tv_checked_slistitem);
			viewHolder.cb_checked_slistitem = (CheckBox) convertView
					.findViewById(R.id.cb_checked_slistitem);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		try {
			
			// If a field is missing, the catch below leaves the later widgets as a recycled row
			// left them, for example a new name beside an old price.
			viewHolder.tv_serviceprojname_slistitem.setText(jarr.getJSONObject(position).getString("itemName"));
			double d=jarr.getJSONObject(position).getDouble("cost");
			viewHolder.tv_serviceprojprice_slistitem.setText(PublicComm.getCompleteMoneyString(d,context));
			// Both the drawn check image and the real CheckBox are set, so they stay in step with
			// poschecked.
			if(poschecked[position]){
				viewHolder.tv_checked_slistitem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_checked));
				viewHolder.cb_checked_slistitem.setChecked(true);
			}else{
				viewHolder.tv_checked_slistitem.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_notchecked));
				viewHolder.cb_checked_slistitem.setChecked(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	public class ViewHolder {
		TextView tv_serviceprojname_slistitem;
		TextView tv_serviceprojprice_slistitem;
		TextView tv_checked_slistitem;
		CheckBox cb_checked_slistitem;
	}

}
