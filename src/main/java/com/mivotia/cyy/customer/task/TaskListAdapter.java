/*
 * Supplies rows from the task JSON array to a ListView. Each row view is inflated once, with a
 * ViewHolder stored as its tag, and is then reused. For each position getView reads the task
 * object and fills in the description, reward, end time and partake count. It also picks one of
 * four backgrounds by position, and shows the completed marker when the taken and finished counts
 * match.
 */
package com.mivotia.cyy.customer.task;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.PublicComm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskListAdapter extends BaseAdapter {

	TaskList context;
	JSONArray jarr;
	LayoutInflater inflater;
	
	/**
	 * Indexed by position modulo 4, so rows cycle through the four backgrounds.
	 */
	int[] bgdrawables = new int[]{
			R.drawable.tasklistitemconer0,R.drawable.tasklistitemconer1,R.drawable.tasklistitemconer2,R.drawable.tasklistitemconer3};
	
	public TaskListAdapter(TaskList context, JSONArray jarr) {
		super();
		this.context = context;
		this.jarr = jarr;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return jarr.length();
	}

	/**
	 * Returns null when the array has no object at that index, because the JSONException is only
	 * printed.
	 */
	public JSONObject getItem(int position) {
		JSONObject obj = null;
		try {
			obj = jarr.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * The row position serves as the id.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row view is inflated only when no recycled view is passed in; otherwise its holder
		// is taken from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tasklistitem,null);
			viewHolder = new ViewHolder();
			viewHolder.ll_taskcontent_tsklistitem = (LinearLayout)convertView.findViewById(R.id.ll_taskcontent_tsklistitem);
			viewHolder.tv_taskcontent_tsklistitem = (TextView)convertView.findViewById(R.id.tv_taskcontent_tsklistitem);
			viewHolder.tv_jianglicontent_tsklistitem = (TextView)convertView.findViewById(R.id.tv_jianglicontent_tsklistitem);
			viewHolder.tv_cpltcount_tsklistitem = (TextView)convertView.findViewById(R.id.tv_cpltcount_tsklistitem);
			viewHolder.tv_endtime_tsklistitem = (TextView)convertView.findViewById(R.id.tv_endtime_tsklistitem);
			viewHolder.tv_hascplt_tasklistitem = (TextView)convertView.findViewById(R.id.tv_hascplt_tasklistitem);
			
			
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// If a field is missing, the views set after it keep whatever a reused row last showed.
		try {
			
			JSONObject jobj_tmp = jarr.getJSONObject(position);
			
			int takeTimes = jobj_tmp.getInt("takeTimes");
			int finishTimes = jobj_tmp.getInt("finishTimes");
			// Visibility is set in both branches because a reused view keeps its old state. With
			// takeTimes 3 and finishTimes 3 the marker shows; with 3 and 2 it is hidden.
			if(takeTimes-finishTimes==0)
			viewHolder.tv_hascplt_tasklistitem.setVisibility(View.VISIBLE);
			else
			viewHolder.tv_hascplt_tasklistitem.setVisibility(View.GONE);
			
			// For example, position 6 gives 6 % 4 = 2, the third drawable.
			viewHolder.ll_taskcontent_tsklistitem.setBackgroundDrawable(context.getResources().
					getDrawable(bgdrawables[position%4]));
			
			String reward = PublicComm.getCompleteMoneyString(jobj_tmp.getDouble("reward"), context);
			String endTime = jobj_tmp.getString("endTime");
			String taskDesc = jobj_tmp.getString("taskDesc");
			// partakeTimes is read as a string, so it is shown exactly as the server sent it.
			String partakeTimes = jobj_tmp.getString("partakeTimes");
			viewHolder.tv_taskcontent_tsklistitem.setText(taskDesc);
			viewHolder.tv_jianglicontent_tsklistitem.setText(reward);
			viewHolder.tv_endtime_tsklistitem.setText(endTime);
			viewHolder.tv_cpltcount_tsklistitem.setText(context.getString(R.string.haspast0)+partakeTimes+ 
					context.getString(R.string.haspast1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Setting the tag on every call keeps the holder attached for the next reuse.
		convertView.setTag(viewHolder);
		return convertView;
	}
	
	public class ViewHolder{
		LinearLayout ll_taskcontent_tsklistitem;
		TextView tv_taskcontent_tsklistitem;
		TextView tv_cpltcount_tsklistitem;
		TextView tv_jianglicontent_tsklistitem;
		TextView tv_endtime_tsklistitem;//距结束
		TextView tv_hascplt_tasklistitem;
	}

}
