/*
 * Turns a JSON array of objects into list rows for a selection dialog, one row per element. Each
 * row shows the string under the title key given at construction. The value key's string goes into
 * a hidden text view and the arrow image is hidden, so only the title is visible.
 */
package com.mivotia.cyy.customer.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;

import org.json.JSONArray;
import org.json.JSONException;

public class WeekSelecterAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Keys looked up in every array element; the caller chooses them, for example the itemCm and
     * itemNo names configured on SpinnerTextView.
     */
    String itemCm, itemNo;
    JSONArray jarr;

    public WeekSelecterAdapter(Context context, JSONArray jarr, String itemCm,
                               String itemNo) {
        super();

        this.context = context;

        this.jarr = jarr;
        this.itemCm = itemCm;
        this.itemNo = itemNo;

        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return jarr.length();
    }

    /**
     * Returns an empty string for every position; the selection code reads the chosen row from the
     * JSON array by position instead.
     */
    public String getItem(int position) {
        return "";
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call rather than reusing convertView, so the views are
        // looked up anew below.
        convertView = inflater.inflate(R.layout.cityselecteritem, null);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.tv_csitem_title = (TextView) convertView
                .findViewById(R.id.tv_csitem_title);
        viewHolder.tv_csitem_value = (TextView) convertView
                .findViewById(R.id.tv_csitem_value);
        viewHolder.iv_csitem_next = (ImageView) convertView
                .findViewById(R.id.iv_csitem_next);

        String itemCmvalue = "", itemNovalue = "";

        // Both reads share one try block. If the title key is missing, neither string is set and
        // the row shows empty text. If only the value key is missing, the title still appears.
        try {
            itemCmvalue = jarr.getJSONObject(position).getString(itemCm);
            itemNovalue = jarr.getJSONObject(position).getString(itemNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        viewHolder.tv_csitem_title.setText(itemCmvalue);

        viewHolder.tv_csitem_value.setVisibility(View.GONE);
        viewHolder.tv_csitem_value.setText(itemNovalue);

        viewHolder.iv_csitem_next.setVisibility(View.GONE);

        return convertView;
    }

    public class ViewHolder {
        TextView tv_csitem_title;
        TextView tv_csitem_value;
        ImageView iv_csitem_next;
    }

}
