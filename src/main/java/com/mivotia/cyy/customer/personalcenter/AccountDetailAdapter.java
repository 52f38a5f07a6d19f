/*
 * Turns a JSON array of wallet transactions into list rows. Each row shows the entry's tradeType
 * as its title, its tradeAmt as formatted money and its tradeTime text as given. Row views are
 * recycled through a ViewHolder stored in each view's tag.
 */
package com.mivotia.cyy.customer.personalcenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.PublicComm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钱包收支信息加载
 *
 */
public class AccountDetailAdapter extends BaseAdapter {
	Context context;
	JSONArray jarr;

	public AccountDetailAdapter(Context context, JSONArray jarr) {
		this.context = context;
		this.jarr = jarr;
		inflater = LayoutInflater.from(context);
	}

	LayoutInflater inflater;

	@Override
	public int getCount() {
		return jarr.length();
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject obj = null;
		try {
			obj = jarr.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null when the entry can't be read as a JSON object.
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
			// New rows get a holder here, and their tag is set after binding; a recycled view
			// brings its holder back through getTag.
			convertView = inflater.inflate(R.layout.accountdetaillistitem,
					null);
			viewHolder = new ViewHolder();
			viewHolder.tv_title_accountdetail = (TextView) convertView
					.findViewById(R.id.tv_title_accountdetail);
			viewHolder.tv_number_accountdetail = (TextView) convertView
					.findViewById(R.id.tv_number_accountdetail);
			viewHolder.tv_datetime_accountdetail = (TextView) convertView
					.findViewById(R.id.tv_datetime_accountdetail);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A missing field stops binding at that point, leaving the rest of the row as the recycled
		// view had it.
		try {
			JSONObject jobj_tmp = jarr.getJSONObject(position);
			viewHolder.tv_title_accountdetail.setText(jobj_tmp
					.getString("tradeType"));
			double tradeAmt = jobj_tmp.getDouble("tradeAmt");
			viewHolder.tv_number_accountdetail
					.setText(PublicComm.getCompleteMoneyString(tradeAmt,
							context));
			viewHolder.tv_datetime_accountdetail.setText(jobj_tmp
					.getString("tradeTime"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Setting the tag on every call is harmless for reused views, which already carry this
		// same holder.
		convertView.setTag(viewHolder);
		return convertView;
	}

	public class ViewHolder {
		TextView tv_title_accountdetail;
		TextView tv_number_accountdetail;
		TextView tv_datetime_accountdetail;
	}
	
}
