/*
 * Binds each car object of a JSON array to a row showing plate (prefix plus plate) and model, with
 * a red area that opens a delete confirmation. Confirming posts code 107 with that row's carId and
 * version to the owning CarList, which runs the delete and reloads. Rows are reused through a
 * ViewHolder kept as the view's tag.
 */
package com.mivotia.cyy.customer.car;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarListAdapter extends BaseAdapter {

	LayoutInflater inflater;
	JSONArray jarr;
	CarList context;

	/**
	 * Keeps the array by reference; CarList's choose listener reads the same array by position.
	 */
	public CarListAdapter(CarList context, JSONArray jarr) {
		this.context = context;
		this.jarr = jarr;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return jarr.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Returns null when the element at the position is not an object or is out of range.
		JSONObject obj = null;
		try {
			obj = jarr.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is refetched.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final int nowpsi = position;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.carlistitem, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_platenocontent_carlistitem = (TextView)convertView.findViewById(R.id.tv_platenocontent_carlistitem);
			viewHolder.tv_carname_carlistitem = (TextView)convertView.findViewById(R.id.tv_carname_carlistitem);
			viewHolder.rl_red = (RelativeLayout)convertView.findViewById(R.id.rl_red);
		}else{
			// A reused row carries the holder set as its tag on an earlier bind.
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		try {
			viewHolder.tv_platenocontent_carlistitem.setText(jarr.getJSONObject(position).getString("licensePrefix") + jarr.getJSONObject(position).getString("licensePlate"));
			viewHolder.tv_carname_carlistitem.setText(jarr.getJSONObject(position).getString("model"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The listener is replaced on every bind, so a reused row deletes the car now at its
		// position, not the one it first showed.
		viewHolder.rl_red.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog(nowpsi);
			}
		});
		
		// Set on every bind so new rows carry their holder for reuse.
		convertView.setTag(viewHolder);
		
		return convertView;

	}
	
	public class ViewHolder{
		TextView tv_platenocontent_carlistitem;
		TextView tv_carname_carlistitem;
		RelativeLayout rl_red;
	}
	
	protected void dialog(final int nowpsi) {
		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(context.getString(R.string.confirmdelete))
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								Map<String,Integer> params = new HashMap<String,Integer>();
								try {
									params.put("carId", jarr.getJSONObject(nowpsi).getInt("carId"));
									params.put("version",jarr.getJSONObject(nowpsi).getInt("version"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The dialog only forwards the request; the network call runs in
								// CarList.
								context.sendMsg(107,params);
							}
	
						})
	
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
	
						}).create().show();
	
	}
}
