/*
 * Shows a searchable merchant list and returns the merchant the user taps to the activity that
 * started it. onCreate sets up the custom title and loads the list at once; pressing search in the
 * title's field reloads it using the typed keywords. initMercList posts to the merchantList
 * endpoint on a worker thread and reports the reply's code to MyHandler, which fills the ListView
 * through IllegalQueryResultListAdapter. A row tap comes back through the public sendMsg as
 * merchantSelectedTAG, and the handler returns that merchant's id as the activity result.
 */
package com.mivotia.cyy.customer.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.TitleCommon;
import com.mivotia.cyy.customer.common.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IllegalQueryResultList extends BaseActivity implements View.OnClickListener{
    ListView lv_merclist_merclist;
    JSONArray jarr;
    MyHandler handler;
    String rv;
    /**
     * Must equal merchantSelectedTAG in IllegalQueryResultListAdapter, which sends this number
     * when a row is tapped.
     */
    private final int merchantSelectedTAG=100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.merclist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.yct_title);
        TitleCommon.titleExChange(getWindow(),R.id.ll_submit_back);
        TitleCommon.th.getTv_back_back().setOnClickListener(this);
        TitleCommon.th.getEt_search_back().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //这是Enter键触发的方法
                if(actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_SEARCH){
                    // A hardware Enter also fires on key up; reloading only on a null event or
                    // ACTION_DOWN keeps one key press to one request.
                    if(event == null || event.getAction() == KeyEvent.ACTION_DOWN){//软键盘的搜索键不带KeyEvent
                        initMercList();
                    }
                }
                // The keyboard is hidden for every editor action, not only search; returning false
                // leaves the event to the default handling.
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        lv_merclist_merclist=(ListView)findViewById(R.id.lv_merclist_merclist);
        handler=new MyHandler();
        initMercList();
    }

    /**
     * Sends the logged-in user's id and the search field's current text as keywords; the reply's
     * code becomes the message number.
     */
    private void initMercList(){
        Thread tr=new Thread(){
            public void run(){
                String url=getResources().getString(R.string.interfacebase)+"merchantList";
                Map<String, String> params = new HashMap<String, String>();
                params.put("customerId", PublicComm.appUserId+"");
                params.put("keywords", TitleCommon.th.getEt_search_back().getText().toString());
                try {
                    rv = RequestByHttpPost.doPost(params, url,IllegalQueryResultList.this );
                    JSONObject jso=new JSONObject(rv);
                    sendMsg(jso.getInt("code"));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Here rv is plain text for the toast, while on success it holds the JSON
                    // reply that case 0 parses.
                    rv=getString(R.string.networkerror);
                    sendMsg(-1);
                }
            };
        };
        tr.start();
    }

    /**
     * Copies each entry into the message's Bundle so the handler can read it back with getInt; the
     * adapter uses this overload to report a tapped merchant.
     */
    public void sendMsg( int flag,Map<String,Integer> params)
    {
        Message msg = new Message();
        msg.what = flag;
        Bundle bdl=new Bundle();
        for(Map.Entry<String, Integer> entry : params.entrySet())
            bdl.putInt(entry.getKey(), entry.getValue());
        msg.setData(bdl);
        handler.sendMessage(msg);
    }
    private void sendMsg( int flag) {
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        default:
            break;
        }
    }

    class MyHandler extends Handler{
        public void handleMessage(Message msg) {
            if(!Thread.currentThread().isInterrupted()){
                JSONObject json;
                switch(msg.what){
                case -1:
                    ToastUtil.show(IllegalQueryResultList.this, rv);
                    break;
                case 0:
                    try {
                        json = new JSONObject(rv);
                        // A successful reply must hold data.list and data.domain; if either is
                        // missing, the list keeps its previous adapter and only a stack trace is
                        // printed.
                        jarr=json.getJSONObject("data").getJSONArray("list");
                        IllegalQueryResultListAdapter pa=new IllegalQueryResultListAdapter(IllegalQueryResultList.this, jarr, json.getJSONObject("data").getString("domain"));
                        lv_merclist_merclist.setAdapter(pa);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case merchantSelectedTAG:
                    // The chosen id goes back to the caller with selectmodel 4 and RESULT_OK, and
                    // then this screen closes.
                    int merchantId=msg.getData().getInt("merchantId");

                    Intent it=new Intent();
                    it.putExtra("merchantId", merchantId);
                    it.putExtra("selectmodel", 4);
                    setResult(RESULT_OK, it);
                    finish();
                    break;
                default:
                    break;
                }
                super.handleMessage(msg);
            }
        }
    }
}
