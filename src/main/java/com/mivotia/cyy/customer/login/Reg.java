/*
 * Registers a new customer with a phone number, an SMS verification code and a password, and opens
 * the user agreement. initControl binds the views, highlights the agreement title and creates the
 * handler. A click on the complete button checks the three fields and starts a worker that posts
 * to the custReg endpoint. The worker keeps the raw reply in rv and posts the reply's code, and
 * MyHandler parses rv again on the UI thread: 0 stores the new user and closes the screen, and any
 * other code shows the reply's info text.
 */
package com.mivotia.cyy.customer.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import com.mivotia.cyy.customer.personalcenter.ShowHTML;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Reg extends BaseSubmitActivity {
    Button btn_complete_reg;
    ReciprocalButton btn_reg_getvcode;
    EditText et_phone_reg, et_vcode_reg, et_pwd_reg;
    String rv;
    TextView tv_xieyi_reg;
    /**
     * The handler is assigned in initControl, after the views and listeners; the worker only
     * reaches it after the complete button is clicked.
     */
    MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.reg, R.string.reg);
    }

    class MyHandler extends Handler {
        public MyHandler() {
        }

        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0: //请求接口返回数据
                        JSONObject jso;
                        try {
                            // rv is parsed here again, because the worker passes only the code; a
                            // parse failure is only logged, so the screen stays open.
                            jso = new JSONObject(rv);
                            ToastUtil.show(Reg.this, getResources().getString(R.string.regsuc));
                            PublicComm.appUserId = jso.getJSONObject("data").getInt("customerId");
                            String userinfo = jso.getString("data");
                            PublicComm.updateUserInfo(userinfo);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Every code other than 0 ends up here, both the server's own error codes and
                    // the -1 from a failed request, and the info field of rv supplies the message.
                    default://错误信息
                        try {
                            jso = new JSONObject(rv);
                            if (jso != null)
                                ToastUtil.show(Reg.this, jso.getString("info"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    private void sendMsg(int flag) {
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }

    @Override
    public void initControl() {
        btn_complete_reg = (Button) this
                .findViewById(R.id.btn_complete_reg);
        et_phone_reg = (EditText) this.findViewById(R.id.et_phone_reg);
        et_vcode_reg = (EditText) this.findViewById(R.id.et_vcode_reg);
        et_pwd_reg = (EditText) this.findViewById(R.id.et_pwd_reg);
        btn_reg_getvcode = (ReciprocalButton) this
                .findViewById(R.id.btn_reg_getvcode);
        tv_xieyi_reg = (TextView) this.findViewById(R.id.tv_xieyi_reg);
        // The agreement text holds the token xieyititle, which is replaced by the agreement title
        // in red before the HTML is rendered.
        String xieyititle = getString(R.string.xieyi).replace("xieyititle",
                "<font color='red'>" + getString(R.string.xieyititle) + "</font>");
        tv_xieyi_reg.setText(Html.fromHtml(xieyititle));
        btn_complete_reg.setOnClickListener(this);
        btn_reg_getvcode.setOnClickListener(this);
        tv_xieyi_reg.setOnClickListener(this);
        handler = new MyHandler();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reg_getvcode://获取验证码
                // An empty number and a number that PublicComm.isMobileNO rejects get different
                // toasts; only a number that passes is handed with flag 2 to the ReciprocalButton.
                if (et_phone_reg.getText().toString().length() == 0) {
                    ToastUtil.show(this, getResources().getString(R.string.tel_notnull));
                    break;
                } else {
                    if (PublicComm.isMobileNO(et_phone_reg.getText().toString())) {
                        btn_reg_getvcode.sendMsg(2, et_phone_reg.getText().toString(), this);
                    } else {
                        ToastUtil.show(this, getResources().getString(R.string.telnull));
                    }
                }
                break;
            case R.id.tv_xieyi_reg:
                Intent it_xieyi = new Intent(this, ShowHTML.class);
                // The agreement page is loaded from the app's bundled assets and shown in ShowHTML
                // under its own title.
                it_xieyi.putExtra("html", "file:///android_asset/agreement.html");
                it_xieyi.putExtra("title", getString(R.string.xieyititle1));
                startActivity(it_xieyi);
                break;
            case R.id.btn_complete_reg:
                final String tel = et_phone_reg.getText().toString();
                final String password = et_pwd_reg.getText().toString();
                final String verifyCode = et_vcode_reg.getText().toString();
                // The checks run in a fixed order, phone format, then code present, then password
                // rule, and only the first failure is shown.
                if (!PublicComm.isMobileNO(tel)) {
                    ToastUtil.show(this, getResources().getString(R.string.telnull));
                    break;
                }
                if (verifyCode.length() == 0) {
                    ToastUtil.show(this, getResources().getString(R.string.vcodenull));
                    break;
                }
                if (!PublicComm.matchPwd(password)) {
                    ToastUtil.show(this, getResources().getString(R.string.password_length));
                    break;
                }
                Thread tr = new Thread() {
                    public void run() {
                        String url = getResources().getString(R.string.interfacebase) + "custReg";
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("tel", tel);
                        params.put("password", PublicComm.stringToMD5(password).toLowerCase());
                        params.put("verifyCode", verifyCode);
                        try {
                            rv = RequestByHttpPost.doPost(params, url, Reg.this);
                            JSONObject jso = new JSONObject(rv);
                            // The server's code goes to the handler unchanged, so any nonzero code
                            // goes to the error branch.
                            sendMsg(jso.getInt("code"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // rv is replaced with a small JSON object whose only key is info, so
                            // the error branch can read it like a server reply; with an error text
                            // of "Network error" it becomes {"info":"Network error"}.
                            rv = "{\"info\":\"" + getString(R.string.networkerror) + "\"}";
                            sendMsg(-1);
                        }
                    }
                };
                tr.start();
                break;
            // The title bar's back view simply closes registration.
            case R.id.tv_back:
                this.finish();
                break;
            default:
                break;
        }
    }
}
