/*
 * Shows each element of a JSON array as a single text row in the packingedititem layout, reusing
 * recycled rows through a ViewHolder stored as the row tag. It reads the array it was given on
 * every call, so changes its owner makes to that array in place show on the next redraw.
 */
package com.mivotia.cyy.customer.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackingListAdapter extends BaseAdapter {
	
	Context context;
	JSONArray jarr;
	LayoutInflater inflater;
	

	public PackingListAdapter(Context context, JSONArray jarr) {
		super();
		this.context = context;
		this.jarr = jarr;
		this.inflater=LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return jarr.length();
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject obj=null;
		try {
			obj = jarr.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.packingedititem, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_packing_packingedititem=(TextView)convertView.findViewById(R.id.tv_packing_packingedititem);		
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		try {
			// If this throws, the error is only printed and a recycled row keeps its previous
			// text.
			viewHolder.tv_packing_packingedititem.setText(jarr.getString(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		convertView.setTag(viewHolder);
		return convertView;
	}
	
	public class ViewHolder {
		TextView tv_packing_packingedititem;
	}

}
