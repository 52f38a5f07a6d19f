/*
 * Feeds a merchant array to a ListView by letting MercListAdapter build each row and then adding a
 * tap listener that reports the row's merchant. Count and items come from the same array given to
 * MercListAdapter, so positions match in both. The context must be an IllegalQueryResultList,
 * because taps are delivered through its sendMsg.
 */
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
import com.mivotia.cyy.customer.merclist.MercListAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IllegalQueryResultListAdapter extends BaseAdapter{
    LayoutInflater inflater;
    Context context;
    JSONArray jarr;
    /**
     * Must match IllegalQueryResultList's merchantSelectedTAG for the tap to be handled.
     */
    int merchantSelectedTAG=100;
    MercListAdapter rows;
    public IllegalQueryResultListAdapter(Context context,JSONArray jarr,String domain){
        this.context=context;
        this.jarr=jarr;
        inflater=LayoutInflater.from(context);
        rows=new MercListAdapter(context,jarr,domain);
    }

    @Override
    public int getCount() {
        return jarr.length();
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject obj=null;
        try {
            // An out-of-range position makes getJSONObject throw; the exception is printed and
            // null is returned.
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
        // the merchant list's row; a tap hands the merchant back to the result list
        View view=rows.getView(position, convertView, parent);
        final Map<String,Integer> params=new HashMap<String,Integer>();
        // optInt yields 0 when the entry has no merchantId, so such a tap reports merchant 0.
        params.put("merchantId", getItem(position).optInt("merchantId"));
        // The listener is set again on every getView call, so a recycled row always reports its
        // current position's merchant.
        view.findViewById(R.id.ll_merclistitem).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ((IllegalQueryResultList)context).sendMsg(merchantSelectedTAG, params);
            }
        });
        return view;
    }

    public class ViewHolder{
        LinearLayout ll_merclistitem;
        RatingBar ratingbar_merclist;
        TextView tv_mercname_merclist,tv_distance_merclist,tv_alwaysgo_merclist,tv_mercpic_merclist,tv_addr_merclist;
        Button btn_order_merlist;
    }
}
