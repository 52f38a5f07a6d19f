/*
 * Binds a JSON array of merchant records to list rows, filling each row's rating, name, address,
 * distance, hot marker and icon. Rows are reused through a ViewHolder kept in the view's tag.
 * Tapping a row sends the merchant id to a hosting MercList through sendMsg with tag 100; any
 * other host gets OrderEdit started with that id. The order button starts MercDetail for a result
 * with request code 1, so the context must be an Activity.
 */
package com.mivotia.cyy.customer.merclist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.order.OrderEdit;
import com.lidroid.xutils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MercListAdapter extends BaseAdapter {
	/**
	 * Message tag passed with the merchant id to MercList.sendMsg on row selection.
	 */
	int merchantSelectedTAG = 100;
	Map<String,Bitmap> lad = null;
	Context context;
	LayoutInflater inflater;
	JSONArray jarr;
	String domain;
	/**
	 * Loads remote icon images into the icon views by URL.
	 */
	BitmapUtils bitmapUtils;
	public MercListAdapter(Context context, JSONArray jarr, String domain) {
		this.context = context;
		this.jarr = jarr;
		this.domain = domain;
		this.lad = new HashMap<String,Bitmap>();
		this.inflater = LayoutInflater.from(context);
		this.bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		return jarr.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Stays null when the position holds no JSON object, since the JSONException is only
		// printed.
		JSONObject obj = null;
		try {
			obj = jarr.getJSONObject(position);
		} catch (JSONException e) {
			e .printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids are not stable across changes to jarr.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Captured for the click listeners, which read jarr again at click time rather than the
		// values bound here.
		final int nowpsi = position;
		ViewHolder viewHolder = null;
		if (convertView==null) {
			convertView = inflater.inflate(R.layout.merclistitem, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_mercpic_merclist = (TextView) convertView.findViewById(R.id.tv_mercpic_merclist);
			viewHolder.ratingbar_merclist = (RatingBar) convertView.findViewById(R.id.ratingbar_merclist);
			viewHolder.tv_mercname_merclist = (TextView) convertView.findViewById(R.id.tv_mercname_merclist);
			viewHolder.tv_addr_merclist = (TextView) convertView.findViewById(R.id.tv_addr_merclist);
			viewHolder.btn_order_merlist = (Button) convertView.findViewById(R.id.btn_order_merlist);
			viewHolder.tv_distance_merclist = (TextView)convertView.findViewById(R.id.tv_distance_merclist);
			viewHolder.ll_merclistitem = (LinearLayout)convertView.findViewById(R.id.ll_merclistitem);
			viewHolder.tv_alwaysgo_merclist = (TextView)convertView.findViewById(R.id.tv_alwaysgo_merclist);
		} else {
			// The holder was stored by setTag at the end of the first bind of this view.
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// A missing or mistyped key ends filling at that field; the listeners below are still
		// attached.
		try {
			JSONObject jso_tmp = jarr.getJSONObject(position);
			// The score comes as a string and is parsed to a float for the rating bar.
			viewHolder.ratingbar_merclist.setRating(Float.parseFloat(jso_tmp.getString("merchantScore")));
			viewHolder.tv_mercname_merclist.setText(jso_tmp.getString("name"));
			viewHolder.tv_addr_merclist.setText(jso_tmp.getString("addr"));
			viewHolder.tv_distance_merclist.setText(PublicComm.getDistanceString(jso_tmp.getInt("distance"),context));
			// A distance of 0 blanks the text set on the previous line.
			if(jso_tmp.getInt("distance")==0){
				viewHolder.tv_distance_merclist.setText("");
			}
			if (jso_tmp.getInt("isHot") == 1) {
				viewHolder.tv_alwaysgo_merclist.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the marker's layout space, so rows stay aligned.
				viewHolder.tv_alwaysgo_merclist.setVisibility(View.INVISIBLE);
			}
			String imgurl = domain+jso_tmp.getString("icon");
			// An empty icon leaves the URL equal to domain, so the bundled placeholder is used
			// instead of a network load.
			if (imgurl.equals(domain)) {
				viewHolder.tv_mercpic_merclist.setBackgroundResource(R.drawable.merclistpic);
			} else {
				bitmapUtils.display(viewHolder.tv_mercpic_merclist, imgurl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//点击某个item时的反馈
		viewHolder.ll_merclistitem.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try {
					// Looks up the id by position, so jarr must still hold this row when the click
					// happens.
					int merchantId = jarr.getJSONObject(nowpsi).getInt("merchantId");
					merchantSelected(merchantId); //代表的是id
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		//点击“点餐”按钮时的反馈
		viewHolder.btn_order_merlist.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent it = new Intent(context, MercDetail.class);
				try {
					// If the id lookup fails, MercDetail still starts, without the extra.
					it.putExtra("merchantId", jarr.getJSONObject(nowpsi).getInt("merchantId"));
				} catch (JSONException e) {e.printStackTrace();}
			    ((Activity)context).startActivityForResult(it, 1);
			}
		});
		// Set on every bind, both fresh and reused views.
		convertView.setTag(viewHolder);
		return convertView;
	}

	public void merchantSelected(int merchantId)
	{
		Map<String,Integer> params = new HashMap<String,Integer>();
		params.put("merchantId", merchantId);
		// Only a MercList host gets the message; other contexts open OrderEdit directly.
		if(!(context instanceof MercList)){
			context.startActivity(new Intent(context, OrderEdit.class).putExtra("merchantId", merchantId));
			return;
		}
		((MercList)context).sendMsg(merchantSelectedTAG, params);
	}
	public class ViewHolder {
		TextView tv_mercpic_merclist;
		RatingBar ratingbar_merclist;
		TextView tv_mercname_merclist;
		TextView tv_addr_merclist;
		Button btn_order_merlist;
		TextView tv_distance_merclist;
	    LinearLayout ll_merclistitem;
		TextView tv_alwaysgo_merclist;
	}
}
