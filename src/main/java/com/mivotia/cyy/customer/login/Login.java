/*
 * Logs a customer in with a phone number and password, then registers the push alias and tags.
 * Clicks on the login button check the fields and start a worker thread that posts to the
 * custLogin endpoint. The worker leaves its result in the shared fields rv and userinfo and posts
 * a message code. MyHandler, created on the UI thread, reads those fields: code 0 stores the
 * session and closes the screen, and -1 shows rv as a toast. The other views open registration or
 * password reset, or close the screen.
 */
package com.mivotia.cyy.customer.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseActivity;
import com.mivotia.cyy.customer.common.Config;
import com.mivotia.cyy.customer.common.FileUtils;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Login extends BaseActivity implements View.OnClickListener {
    Button btn_login_login;
    Button btn_reg_login;
    EditText mPhone;
    EditText mPwd;
    Bundle bdl;
    String rv;
    String userinfo;
    TextView tv_forgetpwd_login, tv_back_login;
    MyHandler handler;
    /**
     * Pushed as tags once login succeeds; they are copied into a LinkedHashSet so they keep this
     * order.
     */
    String[] tags = {"customer"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置不需要title  
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置全屏  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The no-title and fullscreen window settings above must be applied before the content
        // view is set.
        setContentView(R.layout.login);
        JPushInterface.setDebugMode(false);
        // The push SDK is set up here with the application context, before the handler can set any
        // alias or tags on success.
        JPushInterface.init(getApplicationContext());
        btn_login_login = (Button) this.findViewById(R.id.btn_login_login);
        btn_reg_login = (Button) this.findViewById(R.id.btn_reg_login);
        tv_forgetpwd_login = (TextView) this.findViewById(R.id.tv_forgetpwd_login);
        mPhone = (EditText) this.findViewById(R.id.et_phone_login);
        mPwd = (EditText) this.findViewById(R.id.et_pwd_login);
        tv_back_login = (TextView) this.findViewById(R.id.tv_back_login);
        btn_login_login.setOnClickListener(this);
        btn_reg_login.setOnClickListener(this);
        tv_forgetpwd_login.setOnClickListener(this);
        tv_back_login.setOnClickListener(this);
        // The handler is created on the UI thread, so handleMessage runs there even when the login
        // worker posts to it.
        handler = new MyHandler();
    }

    class MyHandler extends Handler {
        public MyHandler() {
        }

        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0: //请求接口返回数据
                        // isxianhao is true only when the marker file isreminderxianhao is missing
                        // from Config.SOFT_DIR.
                        PublicComm.isxianhao = !FileUtils.checkFile(Config.SOFT_DIR, "isreminderxianhao");
                        PublicComm.isLogin = true;
                        PublicComm.updateUserInfo(userinfo);
                        Set<String> tagSet = new LinkedHashSet<String>();
                        for (String sTagItme : tags) {
                            tagSet.add(sTagItme);
                        }
                        // The alias is "customer_" followed by the tel that the worker stored from
                        // the response, and the tags go out in a separate call after it.
                        JPushInterface.setAliasAndTags(getApplicationContext(), "customer_" + PublicComm.tel, null, null);
                        //设置标签
                        JPushInterface.setAliasAndTags(getApplicationContext(), null, tagSet, null);
                        finish();
                        break;
                    case -1://错误信息
                        // rv holds either a local validation message or the text the worker set
                        // before posting -1.
                        ToastUtil.show(Login.this, rv);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Every outcome, including the local field checks, goes through this handler, so toasts and UI
     * changes always happen on the UI thread.
     */
    private void sendMsg(int flag) {
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back_login:
                this.finish();
                break;
            case R.id.btn_login_login://登陆
                // An empty phone number or password stops here with a -1 message, and no request
                // is sent.
                if (mPhone.getText().toString().length() == 0) {
                    rv = getString(R.string.warningtel);
                    sendMsg(-1);
                    break;
                }
                if (mPwd.getText().toString().length() == 0) {
                    rv = getString(R.string.warningpwd);
                    sendMsg(-1);
                    break;
                }
                final Thread tr = new Thread() {
                    public void run() {
                        String url = getResources().getString(R.string.interfacebase) + "custLogin";
                        Map<String, String> params = new HashMap<String, String>();
                        // The password is never sent as typed; its MD5 is lower-cased before the
                        // post.
                        params.put("password", PublicComm.stringToMD5(mPwd.getText().toString()).toLowerCase());
                        params.put("tel", mPhone.getText().toString());
                        try {
                            rv = RequestByHttpPost.doPost(params, url, Login.this);
                            // A null or empty body counts as a network error; otherwise a nonzero
                            // code shows the server's info text, and code 0 continues with the
                            // data object.
                            if (rv != null && rv.length() != 0) {
                                JSONObject jso = new JSONObject(rv);
                                if (jso.getInt("code") != 0) {
                                    rv = jso.getString("info");
                                    sendMsg(-1);
                                } else {
                                    // userinfo and the PublicComm fields are all set before
                                    // sendMsg(0), so the handler sees the complete profile.
                                    userinfo = jso.getString("data");
                                    PublicComm.appUserId = jso.getJSONObject("data").getInt("customerId");
                                    PublicComm.nickName = jso.getJSONObject("data").getString("nickName");
                                    PublicComm.tel = jso.getJSONObject("data").getString("tel");
                                    PublicComm.genderTxt = jso.getJSONObject("data").getString("genderTxt");
                                    sendMsg(0);
                                }
                            } else {
                                rv = getResources().getString(R.string.networkerror);
                                sendMsg(-1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            rv = getString(R.string.networkerror);
                            sendMsg(-1);
                        }
                    }
                };
                tr.start();
                break;
            case R.id.btn_reg_login:
                Intent it = new Intent(this, Reg.class);
                startActivity(it);
                break;
            case R.id.tv_forgetpwd_login:
                Intent it_rpwd = new Intent(this, ResetPassword.class);
                startActivity(it_rpwd);
                break;
            default:
                break;
        }
    }
}
