package com.mivotia.cyy.customer.car;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.controls.SpinnerTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 车辆数据编辑
 */
public class CarEdit extends BaseSubmitActivity {
    TextView tv_carmodel_caredit;
    RelativeLayout rl_cartype_carlistitem;
    Button btn_submit_caredit;
    SpinnerTextView stv_licensePrefix_caredit,stv_atoz_caredit;
    /**
     * -1 means unset. For modelId that means no model chosen, and for carId it means adding a new
     * car rather than editing.
     */
    int modelId=-1,carId=-1,version;
    /**
     * rv holds either the raw response or a message to show. The handler's default case toasts it.
     */
    String model="",rv,licensePrefix="",licensePlate="";
    EditText et_licensePlate_caredit;
    MyHandler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.caredit, R.string.caradd);
    }
    /**
     * 车辆编辑
     */
    private void carEdit(){
        Thread tr=new Thread(){
            @Override
            public void run(){
                String url= getResources().getString(R.string.interfacebase) + "updateCar";
                Map<String,String> params = new HashMap<String, String>();
                params.put("carId", carId+"");
                params.put("modelId", modelId+"");
                params.put("licensePrefix", stv_licensePrefix_caredit.getReturnvalue());
                // The plate sent is the value of stv_atoz_caredit followed by the typed text.
                params.put("licensePlate", stv_atoz_caredit.getReturnvalue()+et_licensePlate_caredit.getText().toString().toUpperCase());
                params.put("version", version+"");
                try{
                    rv= RequestByHttpPost.doPost(params,url,CarEdit.this);
                    JSONObject jso=new JSONObject(rv);
                    if(jso.getInt("code")!=0){
                        rv=jso.getString("info");
                    }
                    // Update results are offset by 300, so update success (code 0) lands on case
                    // 300 and not on the add success case.
                    sendMsg(jso.getInt("code")+300);
                }catch(Exception e){
                    e.printStackTrace();
                    rv=getString(R.string.networkerror);
                    sendMsg(-1);
                }
            }
        };
        tr.start();
    }
    /**
     * 车辆添加
     */
    private void carAdd(){
        // Spaces are removed before counting, so the typed part must be exactly 5 characters. Its
        // leading character comes from stv_atoz_caredit instead.
        String carno=et_licensePlate_caredit.getText().toString().trim().replace(" ", "");
        // Each failed check sets rv first, because the handler toasts rv for any code other than 0
        // and 300.
        if(stv_licensePrefix_caredit.getReturnvalue().length()==0){
            rv=getString(R.string.warninglicenseplate);
            sendMsg(-1);
        }else if(carno.length()==0){
            rv=getString(R.string.warninglicenseplate);
            sendMsg(-1);
        }else if(carno.length()!=5){
            rv=getString(R.string.warninglicenseplate);
            sendMsg(-1);
        }else if(modelId==-1){
            rv=getString(R.string.warningcartype);
            sendMsg(-1);
        }else{
            // Validation is shared between both modes. An existing car id switches to updateCar
            // instead of addCar.
            if(carId!=-1){
                carEdit();//编辑车辆
                return;
            }
            Thread tr=new Thread(){
                @Override
                public void run(){
                    String url= getResources().getString(R.string.interfacebase) + "addCar";
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("customerId", PublicComm.appUserId+"");
                    params.put("modelId", modelId+"");
                    params.put("licensePrefix", stv_licensePrefix_caredit.getReturnvalue());
                    params.put("licensePlate", stv_atoz_caredit.getReturnvalue()+et_licensePlate_caredit.getText().toString().toUpperCase());
                    try{
                        rv= RequestByHttpPost.doPost(params,url,CarEdit.this);
                        JSONObject jso=new JSONObject(rv);
                        // On failure the server's info text replaces the raw response, so the
                        // toast shows it.
                        if(jso.getInt("code")!=0){
                            rv=jso.getString("info");
                        }
                        sendMsg(jso.getInt("code"));
                    }catch(Exception e){
                        e.printStackTrace();
                        rv=getString(R.string.networkerror);
                        sendMsg(-1);
                    }
                }
            };
            tr.start();
        }
    }
    class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if(!Thread.currentThread().isInterrupted()){
                switch(msg.what){
                case 0:
                    ToastUtil.show(CarEdit.this,getString(R.string.addsuc));
                    PublicComm.nowweek=-1;
                    finish();
                    break;
                case 300:
                    ToastUtil.show(CarEdit.this,getString(R.string.updatesuc));
                    PublicComm.nowweek=-1;
                    finish();
                    break;
                default:
                    ToastUtil.show(CarEdit.this,rv);
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }
    private void sendMsg(int flag){
        Message msg=new Message();
        msg.what=flag;
        handler.sendMessage(msg);
    }
    @Override
    public void onClick(View view) {
        Intent it_cbch;
        switch(view.getId()){
        case R.id.rl_cartype_carlistitem:
            it_cbch=new Intent(this,CarBrandsChoose.class);
            startActivityForResult(it_cbch, 1);
            break;
        case R.id.btn_submit_caredit:
            carAdd();
            break;
        case R.id.tv_back:
            finish();
            break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        // Any non-zero result is read as a model choice. Back from the picker returns 0, where
        // data may be null, so that case is skipped and the previous model is kept.
        if(resultCode!=RESULT_CANCELED){
            modelId=data.getIntExtra("modelId", -1);
            model=data.getStringExtra("model");
            tv_carmodel_caredit.setText(model);
        }
    }
    @Override
    public void initControl() {
        // carId decides the mode: -1 adds a new car, and any other value loads the passed fields
        // for editing.
        carId=getIntent().getIntExtra("carId", -1);
        rl_cartype_carlistitem=(RelativeLayout)findViewById(R.id.rl_cartype_carlistitem);
        rl_cartype_carlistitem.setOnClickListener(this);
        tv_carmodel_caredit=(TextView)findViewById(R.id.tv_carmodel_caredit);
        btn_submit_caredit=(Button)findViewById(R.id.btn_submit_caredit);
        btn_submit_caredit.setOnClickListener(this);
        stv_licensePrefix_caredit=(SpinnerTextView)findViewById(R.id.stv_licensePrefix_caredit);
        et_licensePlate_caredit=(EditText)findViewById(R.id.et_licensePlate_caredit);
        stv_atoz_caredit=(SpinnerTextView)findViewById(R.id.stv_atoz_caredit);
        // Both pickers get a default text and value, which carAdd sends unless the user picks
        // another.
        stv_licensePrefix_caredit.setReturntext(getString(R.string.defaultcarplate));
        stv_licensePrefix_caredit.setReturnvalue(getString(R.string.defaultcarplate));
        stv_atoz_caredit.setReturntext(getString(R.string.defaultatoz));
        stv_atoz_caredit.setReturnvalue(getString(R.string.defaultatoz));
        if(carId!=-1){
            licensePrefix=getIntent().getStringExtra("licensePrefix");
            licensePlate=getIntent().getStringExtra("licensePlate");
            modelId=getIntent().getIntExtra("modelId", -1);
            model=getIntent().getStringExtra("model");
            version=getIntent().getIntExtra("version", -1);
            stv_licensePrefix_caredit.setText(licensePrefix);
            stv_licensePrefix_caredit.setReturntext(licensePrefix);
            stv_licensePrefix_caredit.setReturnvalue(licensePrefix);
            // The stored plate is the letter and 5 characters: the letter goes to its picker.
            stv_atoz_caredit.setText(licensePlate.substring(0,1));
            stv_atoz_caredit.setReturntext(licensePlate.substring(0,1));
            stv_atoz_caredit.setReturnvalue(licensePlate.substring(0,1));
            et_licensePlate_caredit.setText(licensePlate.substring(1));
            tv_carmodel_caredit.setText(model);
        }
        // Created here on the main thread. Submits come only from clicks after initControl, so
        // sendMsg finds it set.
        handler=new MyHandler();
    }
}
