package com.mivotia.cyy.customer.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IllegalQueryResultListAdapter extends BaseAdapter{
    LayoutInflater inflater;
    Context context;
    JSONArray jarr;
    int merchantSelectedTAG=100;
    public IllegalQueryResultListAdapter(Context context,JSONArray jarr){
        this.context=context;
        this.jarr=jarr;
        inflater=LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return jarr.length();
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject obj=null;
        try {
            obj=jarr.getJSONObject(position);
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
        View view=convertView;
        if(view==null){
            view=inflater.inflate(R.layout.merclistitem, null);
       }
        return view;
    }

    public class ViewHolder{
        LinearLayout ll_merclistitem;
        RatingBar ratingbar_merclist;
        TextView tv_mercname_merclist,tv_distance_merclist,tv_alwaysgo_merclist,tv_mercpic_merclist,tv_addr_merclist;
        Button btn_order_merlist;
    }
}
