/*
 * Looks up traffic violations for one vehicle from its plate, plate type, engine number and frame
 * number. Logged-in users can also fill the plate by picking a car in CarList, which returns
 * through onActivityResult. submitquery validates the form and calls the query URL on a worker
 * thread, then writes the text to show into rv. sendMsg passes only a success or failure number to
 * MyHandler, which shows rv as a toast.
 */
package com.mivotia.cyy.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.car.CarList;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.controls.SpinnerTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IllegalQuery extends BaseSubmitActivity{
    Button btn_confirm_iquery;
    EditText et_carno_iquery,et_engineno_iquery,et_frameno_iquery;//车牌，发动机号，车架号
    TextView tv_carnoselect_iquery;
    SpinnerTextView stv_notype_iquery;
    MyHandler handler;
    String rv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.illegalquery,R.string.weizhangchaxun);

    }

    @Override
    public void initControl() {
        et_carno_iquery=(EditText)findViewById(R.id.et_carno_iquery);
        et_engineno_iquery=(EditText)findViewById(R.id.et_engineno_iquery);
        et_frameno_iquery=(EditText)findViewById(R.id.et_frameno_iquery);
        tv_carnoselect_iquery=(TextView)findViewById(R.id.tv_carnoselect_iquery);
        stv_notype_iquery=(SpinnerTextView)findViewById(R.id.stv_notype_iquery);
        btn_confirm_iquery=(Button)findViewById(R.id.btn_confirm_iquery);
        handler=new MyHandler();
        btn_confirm_iquery.setOnClickListener(this);
        // The plate picker is only shown and wired for logged-in users; otherwise the plate must
        // be typed.
        if(PublicComm.isLogin)
        {
          tv_carnoselect_iquery.setVisibility(View.VISIBLE);
          tv_carnoselect_iquery.setOnClickListener(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        String carno="";
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without selectmodel leave the plate field untouched; only
        // selectmodel 1, sent back by the car picker, fills it.
        if(resultCode==RESULT_CANCELED) return;
        int selectmodel=data.getIntExtra("selectmodel", -1);
        if(selectmodel==-1) return;
        switch (selectmodel) {
        case 1://选择车牌返回
            carno=data.getStringExtra("licensePlate");
            et_carno_iquery.setText(carno);
            break;
            default:
		break;
        }
    }

    /**
     * Starts a new thread on each call; every path ends in exactly one sendMsg, with rv already
     * holding the text to display.
     */
    private void submitquery(){
        Thread tr=new Thread(){
            public void run(){
                String url=getString(R.string.illegalqueryurl);
                // Fields are checked in the order plate, plate type, engine, frame; the first
                // empty one puts its error text in rv and reports -1 without contacting the
                // server.
                if(et_carno_iquery.getText().length()==0)
                {
                    rv=getString(R.string.platenoiqueryerror);
                    sendMsg(-1);
                    return;
                }
                if(stv_notype_iquery.getReturnvalue().length()==0)
                {
                    rv=getString(R.string.notypeiqueryerror);
                    sendMsg(-1);
                    return;
                }
                if(et_engineno_iquery.getText().length()==0)
                {
                    rv=getString(R.string.enginenoiqueryerror);
                    sendMsg(-1);
                    return;
                }
                if(et_frameno_iquery.getText().length()==0)
                {
                    rv=getString(R.string.framenoiqueryerror);
                    sendMsg(-1);
                    return;
                }
                Map<String,String> params=new HashMap<String,String>();
                String carno=et_carno_iquery.getText().toString();

                // carorg is sent as the fixed value chengdu whatever plate is entered.
                params.put("carorg","chengdu");
                // The plate is split after its first character, e.g. "X1234" gives lsprefix "X"
                // and lsnum "1234"; the emptiness check above ensures substring(0, 1) has a
                // character to take.
                params.put("lsprefix",carno.substring(0, 1));
                params.put("lsnum",carno.substring(1));
                params.put("lstype",stv_notype_iquery.getReturnvalue());
                params.put("engineno",et_engineno_iquery.getText().toString());
                params.put("frameno",et_frameno_iquery.getText().toString());
                try {
                    rv = RequestByHttpPost.doPost(params,url,IllegalQuery.this);
                    JSONObject jso=new JSONObject(rv);
                    // A non-zero code replaces rv with the server's info text, which the handler
                    // then shows.
                    if(jso.getInt("code")!=0) {
                        rv=jso.getString("info");
                    } else {//查询成功：每条违章记录一行
                        JSONArray list=jso.getJSONObject("data").getJSONArray("list");
                        // rv starts as the no-result text, so an empty list still shows a message;
                        // the first record overwrites it and each later one is appended after a
                        // newline, so two records give line1\nline2.
                        rv=getString(R.string.noresultiquery);
                        for(int i=0;i<list.length();i++) {
                            JSONObject item=list.getJSONObject(i);
                            rv=(i==0?"":rv+"\n")+getString(R.string.resultiquery,item.getString("date"),item.getString("addr"),item.getString("reason"),item.getString("fine"),item.getString("point"));
                        }
                    }
                    sendMsg(jso.getInt("code"));
                } catch (Exception e) {
                    // Network failures and malformed or incomplete replies, such as a record
                    // without fine, all end here with the generic network error.
                    e.printStackTrace();
                    rv=getString(R.string.networkerror);
                    sendMsg(-1);
                }

            }
        };
        tr.start();
    }


    private void sendMsg(int flag) {
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.tv_carnoselect_iquery://选择车牌
            Intent it_carselect=new Intent(IllegalQuery.this,CarList.class);
            it_carselect.putExtra("ischoose", true);
            // Request code 1 is not checked in onActivityResult, which relies on the selectmodel
            // extra instead.
            startActivityForResult(it_carselect,1);
            break;
        case R.id.btn_confirm_iquery:
            submitquery();
            break;
        default:
            break;
        }
    }
     class MyHandler extends Handler{
        public void handleMessage(Message msg) {
            if(!Thread.currentThread().isInterrupted()){
                // Both branches show rv; the message number only separates success from failure,
                // and the text was already prepared on the worker thread.
                switch(msg.what){
                case 0:
                    ToastUtil.show(IllegalQuery.this, rv);
                    break;
                default:
                    ToastUtil.show(IllegalQuery.this, rv);
                    break;
                }
                super.handleMessage(msg);
            }

        }
    }

}
