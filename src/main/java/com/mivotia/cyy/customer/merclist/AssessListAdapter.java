/*
 * Adapts a JSON array of comments into list rows: name, text, time, a score shown on a RatingBar,
 * and a head icon. The icon URL is the domain prefix joined with each row's customerIcon path. An
 * empty path falls back to a bundled sample image; any other path is loaded through xUtils
 * BitmapUtils. Rows are recycled through a ViewHolder kept in each row view's tag.
 */
package com.mivotia.cyy.customer.merclist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论复用器
 */
public class AssessListAdapter extends BaseAdapter {

	Context context;
	/** 评论详情 */
	JSONArray jarr;
	LayoutInflater inflater;
	/** 图片服务器域名，不是图片的全路径  */
	String domain;
	
	public AssessListAdapter(Context c,JSONArray _jarr,String _domain){
		context = c;
		jarr = _jarr;
		domain = _domain;
		lad = new HashMap<String,Drawable>();
		inflater = LayoutInflater.from(c);
		bitmapUtils = new BitmapUtils(c);
	}
	
	@Override
	public int getCount() {
		// The count follows the array given to the constructor, so a null array fails here.
		return jarr.length();
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject obj = null;
		try {
			// Returns null, after logging, when the position holds no JSON object.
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
	public View getView(int pos, View v, ViewGroup parent) {


		ViewHolder viewHolder;

		// A fresh row finds its child views once; a recycled row reuses the holder stored at the
		// end of the previous call.
		if (v == null) {
			v = inflater.inflate(R.layout.assesslistitem, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.tv_custicon_assesslistitem = (TextView) v.findViewById(R.id.tv_custicon_assesslistitem);
			viewHolder.tv_custname_assesslistitem = (TextView) v.findViewById(R.id.tv_custname_assesslistitem);
			viewHolder.tv_comment_assesslistitem = (TextView) v.findViewById(R.id.tv_comment_assesslistitem);
			viewHolder.tv_commtime_assesslistitem = (TextView) v.findViewById(R.id.tv_commtime_assesslistitem);
			viewHolder.ratingbar_assesslistitem = (RatingBar) v.findViewById(R.id.ratingbar_assesslistitem);

		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		
		try {
			JSONObject jobj_tmp = jarr.getJSONObject(pos);
			
			viewHolder.tv_custname_assesslistitem.setText(jobj_tmp.getString("customerName"));
			viewHolder.tv_comment_assesslistitem.setText(jobj_tmp.getString("serviceComment"));
			viewHolder.tv_commtime_assesslistitem.setText(jobj_tmp.getString("commentTime"));
			// serviceScore is read as a double and narrowed to float, e.g. 4.5 becomes 4.5f.
			Double score = jobj_tmp.getDouble("serviceScore");
			viewHolder.ratingbar_assesslistitem.setRating(score.floatValue());
			
			String headiconurl = domain + jobj_tmp.getString("customerIcon");
			viewHolder.tv_custicon_assesslistitem.setTag(headiconurl);
			
			// The URL equals the domain only when customerIcon is an empty string, so those rows
			// get the sample head.
			if(headiconurl.equals(domain)){
				viewHolder.tv_custicon_assesslistitem.setBackgroundResource(R.drawable.headsample);
			}else{
				bitmapUtils.display(viewHolder.tv_custicon_assesslistitem, headiconurl);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Saved after the fields are bound, so the next recycle of this view finds the same
		// holder.
		v.setTag(viewHolder);

		return v;

	}
	
	Map<String,Drawable> lad = null;
	BitmapUtils bitmapUtils;

	/**
	 * 封装内部类
	 */
	public class ViewHolder {
		TextView tv_custicon_assesslistitem;
		TextView tv_custname_assesslistitem;
		TextView tv_comment_assesslistitem;
		TextView tv_commtime_assesslistitem;
		TextView tv_assesscommant_assesslistitem;
		RatingBar ratingbar_assesslistitem;
	}
}
