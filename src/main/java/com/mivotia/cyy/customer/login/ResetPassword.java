/*
 * Lets a user reset their password by phone number, an SMS verification code and a new password,
 * then signs them in from the server's reply. onClick checks the form and starts a worker thread
 * that posts to the updatePassword endpoint. The worker stores the raw reply in rv and posts the
 * reply's code to MyHandler, which shows a toast and, on code 0, stores the returned user data and
 * closes the screen. initControl must run before any send, because it creates the handler.
 */
package com.mivotia.cyy.customer.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.controls.ReciprocalButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends BaseSubmitActivity{
    EditText et_vcode_reg,et_phone_reg,et_pwd_reg;
    TextView tv_xieyi_reg;
    Button btn_complete_reg;
    ReciprocalButton btn_reg_getvcode;

    MyHandler handler;
    /**
     * Shared between threads: the worker writes the raw reply here before posting a message, and
     * MyHandler parses it again, so each assignment must come before the sendMsg that reports it.
     */
    String rv;
    /**
     * Sent unchanged as the passwordType field of every reset request.
     */
    String PWDTYPE="PASSWORD";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.reg, R.string.resetpwd);
    }
    /**
     * handler is only assigned in initControl, so calling this before that runs throws a
     * NullPointerException.
     */
    private void sendMsg(int flag) {
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btn_reg_getvcode:
                // An empty number gets its own message before the format check, so the two
                // failures read differently to the user.
                if(et_phone_reg.getText().toString().length()==0)
                    ToastUtil.show(ResetPassword.this, getResources().getString(R.string.tel_notnull));
                else if(!PublicComm.isMobileNO(et_phone_reg.getText().toString()))
                    ToastUtil.show(ResetPassword.this, getResources().getString(R.string.telnull));
                else{
                    // 2: verification code for password reset
                    btn_reg_getvcode.sendMsg(2,et_phone_reg.getText().toString(),ResetPassword.this );
                }
                break;
            case R.id.btn_complete_reg:
                final String tel=et_phone_reg.getText().toString();
                final String password=et_pwd_reg.getText().toString();
                final String verifyCode=et_vcode_reg.getText().toString();
                // Checks run in the order number, code, password; the first failure shows its
                // toast and nothing is sent until all three pass.
                if(!PublicComm.isMobileNO(tel))
                    ToastUtil.show(ResetPassword.this,getResources().getString(R.string.telnull));
                else if(verifyCode.length()==0)
                    ToastUtil.show(ResetPassword.this, getResources().getString(R.string.vcodenull));
                else if(!PublicComm.matchPwd(password)){
                    ToastUtil.show(ResetPassword.this, getResources().getString(R.string.password_length));
                }else{
                    Thread tr=new Thread(){
                        public void run(){
                            String url=getResources().getString(R.string.interfacebase)+"updatePassword";
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("tel", tel);
                            // The typed password is not sent; the server receives its MD5 digest,
                            // lowercased.
                            params.put("password",PublicComm.stringToMD5(password).toLowerCase());
                            params.put("passwordType", PWDTYPE);
                            params.put("verifyCode", verifyCode);
                            try {
                                rv = RequestByHttpPost.doPost(params,url,ResetPassword.this);
                                JSONObject jso=new JSONObject(rv);
                                // The reply's code becomes the message number; a reply that lacks
                                // code or is not JSON throws and falls into the catch below.
                                sendMsg(jso.getInt("code"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The fallback is built as JSON with an info field so MyHandler's
                                // default branch can parse it the same way as a server error.
                                rv = "{\"info\":\"" + getString(R.string.networkerror) + "\"}";
                                sendMsg(-1);
                            }

                        };
                    };
                    tr.start();
                }
                break;
            case R.id.tv_back:
                finish();
                break;
        }
    }

    @Override
    public void initControl() {
        btn_complete_reg=(Button)findViewById(R.id.btn_complete_reg);
        et_phone_reg=(EditText)findViewById(R.id.et_phone_reg);
        et_vcode_reg=(EditText)findViewById(R.id.et_vcode_reg);
        et_pwd_reg=(EditText)findViewById(R.id.et_pwd_reg);
        btn_reg_getvcode=(ReciprocalButton)findViewById(R.id.btn_reg_getvcode);
        tv_xieyi_reg=(TextView)findViewById(R.id.tv_xieyi_reg);
        tv_xieyi_reg.setVisibility(View.GONE);
        et_pwd_reg.setHint(getString(R.string.newpassword));

        btn_complete_reg.setOnClickListener(this);
        btn_reg_getvcode.setOnClickListener(this);
        handler=new MyHandler();
    }

    class MyHandler extends Handler{
        public void handleMessage(Message msg) {
            if(!Thread.currentThread().isInterrupted()){
                switch(msg.what){
                case 0:
                    try {
                        JSONObject jso=new JSONObject(rv);
                        ToastUtil.show(ResetPassword.this,getString(R.string.updatepwdsuc));
                        // The success toast is shown first; if data or customerId is missing, the
                        // JSONException is only printed and finish is never reached.
                        PublicComm.appUserId=jso.getJSONObject("data").getInt("customerId");
                        String userinfo=jso.getString("data");
                        PublicComm.updateUserInfo(userinfo);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Any non-zero code lands here, e.g. a reply {"code":3,"info":"..."} arrives as
                // what 3 and toasts its info text.
                default:
                    try {
                        JSONObject jso=new JSONObject(rv);
                        if(jso!=null)
                            ToastUtil.show(ResetPassword.this,jso.getString("info"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                super.handleMessage(msg);
            }

        }
    }
}
