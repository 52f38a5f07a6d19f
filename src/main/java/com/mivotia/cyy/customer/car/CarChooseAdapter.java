package com.mivotia.cyy.customer.car;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.RequestByHttpPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择车型适配器
 */
public class CarChooseAdapter extends BaseAdapter {
    LayoutInflater inflater;
    JSONArray jarr;
    Context context;
    /**
     * Wraps the models array of one brand, and each entry is expected to have a model string.
     */
    public CarChooseAdapter(Context context, JSONArray jarr) {
        this.context=context;
        this.jarr = jarr;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return jarr.length();// 这里返回需要显示数据的条数
    }

    @Override
    public JSONObject getItem(int position) {
        // Returns null instead of throwing when the entry is missing or not an object.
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
        ViewHolder viewHolder = null;
        // A new row gets a fresh holder, and a recycled row reuses the one in its tag, which
        // setTag below stores.
        if (convertView == null) {
            // 通过LayoutInflater实例化布局
            convertView = inflater.inflate(R.layout.carschooseitem, null);
            viewHolder = new ViewHolder();// 防止ListView数据错乱。
            viewHolder.tv_carname_ccitem = (TextView) convertView
                    .findViewById(R.id.tv_carname_ccitem);
            viewHolder.tv_carbrandicon_cbcitem = (TextView) convertView
                    .findViewById(R.id.tv_carbrandicon_cbcitem);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            JSONObject jobj_tmp = jarr.getJSONObject(position);
            // Only the model name is bound. The icon view keeps whatever the layout gives it.
            viewHolder.tv_carname_ccitem.setText(jobj_tmp.getString("model"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        convertView.setTag(viewHolder);
        return convertView;
    }

    private class ViewHolder {
        TextView tv_carname_ccitem,tv_carbrandicon_cbcitem;
    }
    private void sendIconMsg(int flag,MyHandler handler){
        Message msg=new Message();
        msg.what=flag;
        handler.sendMessage(msg);
    }
    /**
     * Loads the icon on a worker thread and posts to the handler, which sets it on the holder's
     * icon view on the handler's own thread.
     */
    private void getCarIcon(final String iconurl,final MyHandler handler){
        Thread tr=new Thread(){
            @Override
            public void run(){
                Drawable dw=new BitmapDrawable(RequestByHttpPost.getHttpBitmap(iconurl,context));
                if(dw==null){
                    dw=context.getResources().getDrawable(R.drawable.headsample);
                }
                handler.setDrawable(dw);
                sendIconMsg(0,handler);
            }
        };
        tr.start();
    }
    /**
     * Bound to one row holder. The drawable is stored before the message is sent, so handleMessage
     * sees it.
     */
    class MyHandler extends Handler{
        private ViewHolder vh;
        private Drawable dw;
        public MyHandler(ViewHolder vh){
            this.vh=vh;
        }
        public void setDrawable(Drawable dw){
            this.dw=dw;
        }
        @Override
        public void handleMessage(Message msg) {
            if(!Thread.currentThread().isInterrupted()){
                switch(msg.what){
                case 0:
                    vh.tv_carbrandicon_cbcitem.setBackgroundDrawable(dw);
                    break;
                }
                super.handleMessage(msg);
            }
        }
    }
}
