/*
 * Shows one car-wash order and offers the actions its status allows: cancel, pay, pause payment,
 * confirm payment, comment, edit, or dial the merchant. Each onResume reloads the order from the
 * current-order or the order-history endpoint. Every network call runs on its own worker thread,
 * puts its response or a message text in the shared field rv, and posts an integer code through
 * sendMsg to MyHandler. The handler turns that code into UI work: code 0 from a load feeds
 * bindData, the icon codes set the avatar, and most action codes toast rv and close the screen.
 * Action replies add a fixed tag to the server code so one switch can tell the requests apart, and
 * each request sends back the version taken from the last load.
 */
package com.mivotia.cyy.customer.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.controls.CircleImageView;
import com.mivotia.cyy.customer.controls.MyDialog;
import com.mivotia.cyy.customer.pay.Pay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail extends BaseSubmitActivity {

    /**
     * Shared between worker threads and the handler: a thread writes the raw response, or a
     * message to show, just before it posts a code, and the handler reads it when that code
     * arrives.
     */
    String rv;
    int orderId;
    /**
     * JSON text of the loaded order's "data" object, set in handler case 0 and handed on unchanged
     * to OrderEdit and Pay.
     */
    String orderdetail;
    /**
     * Order version from the last successful load, echoed to the server by comment, cancel, pause
     * and confirm, and passed to Pay.
     */
    int version;
    LinearLayout ll_ctrlarea;
    MyHandler handler;
    LinearLayout ll_pausereason_orderdetail;
    /**
     * The five action buttons filled in initControl, so hideAllButton can reset them together
     * before each rebind.
     */
    List<Button> lab;
    TextView tv_warning_orderdetail;
    TextView tv_pauseresoncontent_orderdetail;
    TextView tv_ordercodecontent_orderdetail;
    TextView tv_ordermoneycontent_orderdetail;
    TextView tv_orderplacecontent_orderdetail;
    TextView tv_ordertimecontent_orderdetail;
    TextView tv_platenocontent_orderdetail;
    TextView tv_servicescontent_orderdetail;
    TextView tv_serviceemployeecontent_orderdetail;
    TextView tv_mercplacetelcontent_orderdetail;
    CircleImageView ctv_custicon_orderdetail;
    TextView tv_orderstatus_orderdetail;
    Button btn_ordercancel_orderdetail;
    Button btn_orderedit_orderdetail;
    Button btn_pay_orderdetail;
    Button btn_paypause_orderdetail;
    Button btn_orderconfirm_orderdetail;
    //----completed order comment
    RelativeLayout rl_commonarea_orderdetail;
    RelativeLayout rl_hascommonarea_orderdetail;
    TextView tv_pingjia_orderdetail;
    EditText et_pingjia_orderdetail;
    RatingBar ratingbar_orderdetail;
    String serviceComment;
    double serviceScore;
    TextView tv_commonname_orderdetail;
    RatingBar ratingbar_hascommon_orderdetail;
    TextView tv_common_orderdetail;
    TextView tv_commondate_orderdetail;
    RelativeLayout rl_reply_orderdetail;
    TextView tv_replyname_orderdetail;
    TextView tv_reply_orderdetail;
    TextView tv_replydate_orderdetail;
    Button btn_commonconfirm_orderdetail;

    /**
     * hide all buttons at the begin of the current activity
     */
    private void hideAllButton() {
        // bindData only ever sets buttons VISIBLE, so onResume runs this first; otherwise a button
        // shown for an earlier status would stay after the order moves on.
        if (lab != null && lab.size() != 0) {
            for (int i = 0; i < lab.size(); i++) {
                lab.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handler codes for the avatar: 600 when the download gave a bitmap, 599 when the bundled
     * placeholder is used instead.
     */
    final int readImgTAG = 600;
    Bitmap bm = null;
    /**
     * Offsets added to the server's code for each action, so a code of 0 lands exactly on the tag,
     * for example 0 + 300 = 300 for a successful cancel, and any other code lands beside it.
     */
    final int orderCommentTAG = 200;
    final int orderCancelTAG = 300;
    final int orderPauseTAG = 400;
    final int orderConfirmTAG = 500;
    /**
     * Chooses which endpoint onResume loads the order from.
     */
    boolean ishistory = false;

    /**
     * Downloads the customer icon off the UI thread into the shared field bm; the handler shows it
     * only after the message arrives, so the view is never touched from this thread.
     */
    private void getHttpBitmap(final String url) {
        Thread tr = new Thread() {
            @Override
            public void run() {
                bm = RequestByHttpPost.getHttpBitmap(url, OrderDetail.this);
                // A failed download falls back to the bundled headsample image, so the avatar is
                // set in both cases, only through different codes.
                if (bm == null) {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.headsample);
                    sendMsg(599);
                } else
                    sendMsg(readImgTAG);
            }
        };
        tr.start();
    }

    @Override
    public void initControl() {
        // Read once here, so an activity started without the extra loads through
        // getCarWashOrderInfo.
        ishistory = getIntent().getBooleanExtra("ishistory", false);
        lab = new ArrayList<Button>();
        tv_warning_orderdetail = (TextView) findViewById(R.id.tv_warning_orderdetail);
        tv_pauseresoncontent_orderdetail = (TextView) findViewById(R.id.tv_pauseresoncontent_orderdetail);
        ll_pausereason_orderdetail = (LinearLayout) findViewById(R.id.ll_pausereason_orderdetail);
        tv_ordercodecontent_orderdetail = (TextView) findViewById(R.id.tv_ordercodecontent_orderdetail);
        tv_ordermoneycontent_orderdetail = (TextView) findViewById(R.id.tv_ordermoneycontent_orderdetail);
        tv_orderplacecontent_orderdetail = (TextView) findViewById(R.id.tv_orderplacecontent_orderdetail);
        tv_ordertimecontent_orderdetail = (TextView) findViewById(R.id.tv_ordertimecontent_orderdetail);
        tv_platenocontent_orderdetail = (TextView) findViewById(R.id.tv_platenocontent_orderdetail);
        tv_servicescontent_orderdetail = (TextView) findViewById(R.id.tv_servicescontent_orderdetail);
        tv_serviceemployeecontent_orderdetail = (TextView) findViewById(R.id.tv_serviceemployeecontent_orderdetail);
        tv_mercplacetelcontent_orderdetail = (TextView) findViewById(R.id.tv_mercplacetelcontent_orderdetail);
        ctv_custicon_orderdetail = (CircleImageView) findViewById(R.id.ctv_custicon_orderdetail);
        btn_ordercancel_orderdetail = (Button) findViewById(R.id.btn_ordercancel_orderdetail);
        btn_orderedit_orderdetail = (Button) findViewById(R.id.btn_orderedit_orderdetail);
        btn_pay_orderdetail = (Button) findViewById(R.id.btn_pay_orderdetail);
        btn_paypause_orderdetail = (Button) findViewById(R.id.btn_paypause_orderdetail);
        btn_orderconfirm_orderdetail = (Button) findViewById(R.id.btn_orderconfirm_orderdetail);
        // Order in this list does not matter; it is only walked to hide every button.
        lab.add(btn_ordercancel_orderdetail);
        lab.add(btn_orderedit_orderdetail);
        lab.add(btn_pay_orderdetail);
        lab.add(btn_paypause_orderdetail);
        lab.add(btn_orderconfirm_orderdetail);
        tv_orderstatus_orderdetail = (TextView) findViewById(R.id.tv_orderstatus_orderdetail);

        ll_ctrlarea = (LinearLayout) findViewById(R.id.ll_ctrlarea);
        // The no-argument Handler binds to the looper of the thread that builds it here, and every
        // sendMsg call needs this field to be set first.
        handler = new MyHandler();

        //init controls with completed order comment
        rl_commonarea_orderdetail = (RelativeLayout) findViewById(R.id.rl_commonarea_orderdetail);
        rl_hascommonarea_orderdetail = (RelativeLayout) findViewById(R.id.rl_hascommonarea_orderdetail);
        rl_reply_orderdetail = (RelativeLayout) findViewById(R.id.rl_reply_orderdetail);
        tv_pingjia_orderdetail = (TextView) findViewById(R.id.tv_pingjia_orderdetail);
        tv_commonname_orderdetail = (TextView) findViewById(R.id.tv_commonname_orderdetail);
        tv_common_orderdetail = (TextView) findViewById(R.id.tv_common_orderdetail);
        tv_commondate_orderdetail = (TextView) findViewById(R.id.tv_commondate_orderdetail);
        tv_replyname_orderdetail = (TextView) findViewById(R.id.tv_replyname_orderdetail);
        tv_reply_orderdetail = (TextView) findViewById(R.id.tv_reply_orderdetail);
        tv_replydate_orderdetail = (TextView) findViewById(R.id.tv_replydate_orderdetail);
        ratingbar_orderdetail = (RatingBar) findViewById(R.id.ratingbar_orderdetail);
        ratingbar_hascommon_orderdetail = (RatingBar) findViewById(R.id.ratingbar_hascommon_orderdetail);
        et_pingjia_orderdetail = (EditText) findViewById(R.id.et_pingjia_orderdetail);
        PublicComm.setValTextET(et_pingjia_orderdetail, 70);
        btn_commonconfirm_orderdetail = (Button) findViewById(R.id.btn_commonconfirm_orderdetail);

        // With no "orderId" extra the requests are sent with orderId -1.
        orderId = getIntent().getIntExtra("orderId", -1);

        // The merchant phone text gets its listener later, in bindData, so dialing works only once
        // an order has been bound.
        btn_commonconfirm_orderdetail.setOnClickListener(this);
        btn_orderedit_orderdetail.setOnClickListener(this);
        btn_ordercancel_orderdetail.setOnClickListener(this);
        btn_pay_orderdetail.setOnClickListener(this);

        btn_paypause_orderdetail.setOnClickListener(this);
        btn_orderconfirm_orderdetail.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Buttons are hidden before the reload starts, so nothing is clickable until the fresh
        // status has been bound.
        hideAllButton();
        if (ishistory)
            initCarWashOrderHisInfo();
        else
            initOrderDetail();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop frees the icon bitmap, after the view lets go of it, so that it is not drawn
        // recycled. The next onResume reloads the order, which downloads the icon again.
        if (bm != null && !bm.isRecycled()) {
            ctv_custicon_orderdetail.setImageDrawable(null);
            bm.recycle();//回收图片所占的内存
            bm = null;
            System.gc();//提醒系统及时回收
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.orderdetail, R.string.orderdetail);
    }

    private void initOrderDetail() {
        Thread tr = new Thread() {
            @Override
            public void run() {
                // The server's own "code" is posted as it is, so only 0 reaches bindData; any
                // other code goes to the handler's other cases with rv still holding the raw
                // response.
                String url = getResources().getString(R.string.interfacebase) + "getCarWashOrderInfo";
                Map<String, String> params = new HashMap<String, String>();
                params.put("orderId", orderId + "");
                try {
                    rv = RequestByHttpPost.doPost(params, url, OrderDetail.this);
                    // A network failure or a response that is not JSON toasts the network error
                    // through 399, and the screen stays.
                    JSONObject jso = new JSONObject(rv);
                    sendMsg(jso.getInt("code"));
                } catch (Exception e) {
                    e.printStackTrace();
                    rv = getString(R.string.networkerror);
                    sendMsg(399);
                }
            }
        };
        tr.start();
    }

    /**
     * Same request and error path as initOrderDetail, only against the history endpoint.
     */
    private void initCarWashOrderHisInfo() {
        Thread tr = new Thread() {
            @Override
            public void run() {
                String url = getResources().getString(R.string.interfacebase) + "getCarWashOrderHisInfo";
                Map<String, String> params = new HashMap<String, String>();
                params.put("orderId", orderId + "");
                try {
                    rv = RequestByHttpPost.doPost(params, url, OrderDetail.this);
                    JSONObject jso = new JSONObject(rv);
                    sendMsg(jso.getInt("code"));
                } catch (Exception e) {
                    e.printStackTrace();
                    rv = getString(R.string.networkerror);
                    sendMsg(399);
                }
            }
        };
        tr.start();
    }

    /**
     * send the processing result message to handler.handleMessage method
     *
     * @param flag the result code handled by MyHandler
     */
    private void sendMsg(int flag) {
        // The message carries only the code; any text the handler shows travels through rv, which
        // has to be written before this call.
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }

    /**
     * the message handler from sub thread to instruct the activity finish or continue.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The check runs on the handler's own thread and skips the message, including
            // super.handleMessage, when that thread is interrupted.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        try {
                            // Only the "data" object is kept; a reply without it, or without
                            // "version", is logged and leaves the screen blank, with no toast.
                            JSONObject jobj = new JSONObject(rv).getJSONObject("data");
                            orderdetail = jobj.toString();
                            version = jobj.getInt("version");
                            bindData(jobj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Both icon outcomes end here or in 599 with the same call, differing only in
                    // whether bm is the download or the placeholder.
                    case readImgTAG:
                        ctv_custicon_orderdetail.setImageBitmap(bm);
                        break;
                    case 100:
                        // Reached from onActivityResult after paystatus 0, with rv already holding
                        // the pay-success text.
                        ToastUtil.show(OrderDetail.this, rv);
                        finish();
                        break;
                    case orderCommentTAG:
                        // The success text replaces the response body in rv before it is shown.
                        rv = getString(R.string.commonsuccess);
                        ToastUtil.show(OrderDetail.this, rv);
                        finish();
                        break;
                    case 599:
                        ctv_custicon_orderdetail.setImageBitmap(bm);
                        break;
                    // Cancel, pause and confirm share one path; only pause stores a dialog in the
                    // field, so the dismiss matters for that case alone.
                    case orderCancelTAG:
                    case orderPauseTAG:
                    case orderConfirmTAG:
                        ToastUtil.show(OrderDetail.this, rv);
                        if (dialog != null)
                            dialog.dismiss();
                        finish();
                        break;
                    // Local input error for an empty pause reason or comment, or a network error.
                    // It only shows a toast and keeps the screen open. A pause refused with code
                    // -1 also gives 399.
                    case 399:
                        ToastUtil.show(OrderDetail.this, rv);
                        break;
                    // Covers -1 (payment failure) and every non-zero server code
                    // after its offset. All of them show rv, close a pause dialog still open and
                    // close the screen.
                    default:
                        ToastUtil.show(OrderDetail.this, rv);
                        if (dialog != null)
                            dialog.dismiss();
                        finish();
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }


    /**
     * result from payment callback interface
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_CANCELED reads "paystatus" from the returned intent,
        // defaulting to -1 when it is absent; -1 goes to the handler's default case and 0 to case
        // 100.
        if (resultCode != RESULT_CANCELED) {
            int paystatus = data.getIntExtra("paystatus", -1);
            switch (paystatus) {
                case -1:
                    rv = getString(R.string.payfaild);
                    sendMsg(-1);
                    break;
                case 0:
                    rv = getString(R.string.paysuccess);
                    sendMsg(100);
                    break;
                // Any other paystatus leaves the screen as it is, with no message.
                default:
                    break;
            }
        }
    }

    private void payYuyue() {
        Intent it_pay = new Intent(this, Pay.class);
        it_pay.putExtra("orderId", orderId);
        it_pay.putExtra("version", version);
        it_pay.putExtra("purpose", getString(R.string.purposeorder));
        it_pay.putExtra("orderdetail", orderdetail);
        // The request code is not checked in onActivityResult, which reads only the result code
        // and the "paystatus" extra.
        startActivityForResult(it_pay, 1);
    }

    private void bindData(JSONObject jobj) throws JSONException {
        tv_ordercodecontent_orderdetail.setText(jobj.getString("orderNo"));
        // The amount goes through PublicComm for display; the raw double is not shown.
        tv_ordermoneycontent_orderdetail.setText(PublicComm.getCompleteMoneyString(jobj.getDouble("totalAmt"), OrderDetail.this));
        tv_orderplacecontent_orderdetail.setText(jobj.getString("merchantName"));
        tv_ordertimecontent_orderdetail.setText(jobj.getString("created"));
        tv_platenocontent_orderdetail.setText(jobj.getString("carLicensePlate"));

        String services = jobj.getString("itemNames");
        tv_servicescontent_orderdetail.setText(services);

        // Falls back when the assigned name is an empty string, for example assignEmployee "" with
        // serviceEmployee set shows the serviceEmployee name.
        String employeename = jobj.getString("assignEmployee");
        if (employeename.length() == 0) {
            employeename = jobj.getString("serviceEmployee");
        }
        tv_serviceemployeecontent_orderdetail.setText(employeename);

        tv_mercplacetelcontent_orderdetail.setText(jobj.getString("merchantTel"));
        // Set here, once data exists, so a tap dials the number that was just bound.
        tv_mercplacetelcontent_orderdetail.setOnClickListener(this);

        // The icon URL is the two fields joined as they come, with no separator added.
        getHttpBitmap(jobj.getString("domain") + jobj.getString("customerIcon"));

        String status = jobj.getString("status");
        //将预约提交成功时的状态做初步判断
        if (status.equals("UNPAY")) {
            btn_ordercancel_orderdetail.setVisibility(View.VISIBLE);
            btn_pay_orderdetail.setVisibility(View.VISIBLE);
            tv_orderstatus_orderdetail.setText(getString(R.string.order_unpay));
        } else if (status.equals("PAY")) {
            ll_ctrlarea.setVisibility(View.GONE);
            tv_orderstatus_orderdetail.setText(getString(R.string.nocommon));
            rl_commonarea_orderdetail.setVisibility(View.VISIBLE);
            btn_commonconfirm_orderdetail.setVisibility(View.VISIBLE);
        }

        // Single-letter statuses pick their buttons and texts here; any other string, or an
        // unknown letter, leaves only the common fields filled.
        if (status.length() == 1) {
            char chrstatus = status.charAt(0);
            //下面是此预约后续状态的处理
            switch (chrstatus) {
                case 'O':
                    btn_ordercancel_orderdetail.setVisibility(View.VISIBLE);
                    tv_orderstatus_orderdetail.setText(getString(R.string.order_waitservice));
                    break;
                // Service finished: the customer may pause or confirm the payment.
                case 'F':
                    btn_paypause_orderdetail.setVisibility(View.VISIBLE);
                    btn_orderconfirm_orderdetail.setVisibility(View.VISIBLE);
                    tv_orderstatus_orderdetail.setText(getString(R.string.order_servicecomplete));
                    break;
                case 'N':
                    tv_orderstatus_orderdetail.setText(getString(R.string.order_canceled));
                    break;
                case 'S':
                    tv_orderstatus_orderdetail.setText(getString(R.string.order_onservice));
                    ll_ctrlarea.setVisibility(View.GONE);
                    break;
                // Shows the submitted comment read-only, with the name taken from
                // PublicComm.nickName and not from the order.
                case 'C':
                    ll_ctrlarea.setVisibility(View.GONE);
                    tv_orderstatus_orderdetail.setText(getString(R.string.hascommon));
                    rl_hascommonarea_orderdetail.setVisibility(View.VISIBLE);
                    tv_commonname_orderdetail.setText(PublicComm.nickName);
                    tv_common_orderdetail.setText(jobj.getString("serviceComment"));
                    Double ss = jobj.getDouble("serviceScore");
                    ratingbar_hascommon_orderdetail.setRating(ss.floatValue());
                    tv_commondate_orderdetail.setText(jobj.getString("commentTime"));
                    break;
                // Same as 'C' plus the merchant's reply block, named with merchantName from the
                // order.
                case 'R':
                    ll_ctrlarea.setVisibility(View.GONE);
                    tv_orderstatus_orderdetail.setText(getString(R.string.hasreply));
                    rl_hascommonarea_orderdetail.setVisibility(View.VISIBLE);
                    tv_commonname_orderdetail.setText(PublicComm.nickName);
                    tv_common_orderdetail.setText(jobj.getString("serviceComment"));
                    Double ss_r = jobj.getDouble("serviceScore");
                    ratingbar_hascommon_orderdetail.setRating(ss_r.floatValue());
                    tv_commondate_orderdetail.setText(jobj.getString("commentTime"));
                    //begin to show reply comment
                    rl_reply_orderdetail.setVisibility(View.VISIBLE);
                    tv_replyname_orderdetail.setText(jobj.getString("merchantName"));
                    tv_reply_orderdetail.setText(jobj.getString("commentReply"));
                    tv_replydate_orderdetail.setText(jobj.getString("replyTime"));
                    break;
                // Paused: only confirm stays offered, and the pause reason replaces the warning
                // text.
                case 'P':
                    btn_orderconfirm_orderdetail.setVisibility(View.VISIBLE);
                    tv_orderstatus_orderdetail.setText(getString(R.string.order_pause));
                    tv_warning_orderdetail.setVisibility(View.GONE);
                    tv_pauseresoncontent_orderdetail.setText(jobj.getString("pausePayReason"));
                    ll_pausereason_orderdetail.setVisibility(View.VISIBLE);
                default:
                    break;
            }
        }
    }

    private void orderUpdate() {
        Intent it_update = new Intent(this, OrderEdit.class);
        // The editor gets the JSON text of the order, not the id.
        it_update.putExtra("orderinfo", orderdetail);
        startActivity(it_update);
    }

    private void orderComment() {
        Thread tr = new Thread() {
            @Override
            public void run() {
                // An empty comment posts 399, which only shows the toast and keeps the form open.
                if (et_pingjia_orderdetail.getText().toString().length() == 0) {
                    rv = getString(R.string.pleaseinsertyourcommon);
                    sendMsg(399);
                } else {
                    // Text and rating are read on the worker thread and kept in fields before
                    // being posted.
                    serviceComment = et_pingjia_orderdetail.getText().toString();
                    serviceScore = ratingbar_orderdetail.getRating();
                    String url = getResources().getString(R.string.interfacebase) + "orderComment";
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("orderId", orderId + "");
                    // The float rating is widened to double and sent as its decimal text, for
                    // example 4.5 becomes "4.5" and 4 becomes "4.0".
                    params.put("serviceScore", serviceScore + "");
                    params.put("serviceComment", serviceComment);
                    params.put("version", version + "");
                    try {
                        rv = RequestByHttpPost.doPost(params, url, OrderDetail.this);
                        JSONObject jso = new JSONObject(rv);
                        // A code of 0 gives 200, the comment-success case; any other code lands
                        // elsewhere with rv still holding the raw response text.
                        sendMsg(jso.getInt("code") + orderCommentTAG);
                    } catch (Exception e) {
                        e.printStackTrace();
                        rv = getString(R.string.networkerror);
                        sendMsg(399);
                    }
                }
            }
        };
        tr.start();
    }

    private void confirmPayment() {
        Thread tr = new Thread() {
            @Override
            public void run() {
                // Sends only orderId and version; the server decides whether the payment may be
                // confirmed.
                String url = getResources().getString(R.string.interfacebase) + "confirmPayment";

                Map<String, String> params = new HashMap<String, String>();
                params.put("orderId", orderId + "");
                params.put("version", version + "");

                try {
                    rv = RequestByHttpPost.doPost(params, url, OrderDetail.this);
                    JSONObject jso = new JSONObject(rv);
                    // As in carWashOrderCancel, a non-zero code shows the server's "info" text
                    // instead of the success string.
                    rv = getString(R.string.payconfirmsuccess);
                    if (jso.getInt("code") != 0)
                        rv = jso.getString("info");
                    // For example code 0 gives 500, the shared success path; code 1 gives 501 and
                    // goes to the default case with the server's info text.
                    sendMsg(jso.getInt("code") + orderConfirmTAG);
                } catch (Exception e) {
                    e.printStackTrace();
                    rv = getString(R.string.networkerror);
                    sendMsg(399);
                }
            }
        };
        tr.start();
    }

    /**
     * Holds the pause dialog while its request runs, so the handler can close it when any reply
     * comes back.
     */
    DialogInterface dialog;

    /**
     * The reason is final so the worker thread can send it; empty reasons are caught in onClick
     * before this is called.
     */
    private void pausePayment(final String pausePayReason) {
        Thread tr = new Thread() {
            @Override
            public void run() {
                String url = getResources().getString(R.string.interfacebase) + "pausePayment";

                Map<String, String> params = new HashMap<String, String>();
                params.put("pausePayReason", pausePayReason);
                params.put("orderId", orderId + "");
                params.put("version", version + "");

                try {
                    rv = RequestByHttpPost.doPost(params, url, OrderDetail.this);
                    JSONObject jso = new JSONObject(rv);
                    // As in carWashOrderCancel, a non-zero code shows the server's "info" text
                    // instead of the success string.
                    rv = getString(R.string.paypausesuccess);
                    if (jso.getInt("code") != 0)
                        rv = jso.getString("info");
                    // Code 0 gives 400; any other code lands beside it, and -1 gives 399.
                    sendMsg(jso.getInt("code") + orderPauseTAG);
                } catch (Exception e) {
                    e.printStackTrace();
                    rv = getString(R.string.networkerror);
                    sendMsg(399);
                }
            }
        };
        tr.start();
    }

    private void carWashOrderCancel() {
        Thread tr = new Thread() {
            @Override
            public void run() {
                // Same request shape as confirmPayment, with no extra fields beyond orderId and
                // version.
                String url = getResources().getString(R.string.interfacebase) + "carWashOrderCancel";

                Map<String, String> params = new HashMap<String, String>();
                params.put("orderId", orderId + "");
                params.put("version", version + "");

                try {
                    rv = RequestByHttpPost.doPost(params, url, OrderDetail.this);
                    JSONObject jso = new JSONObject(rv);
                    // The success text is set first and replaced by "info" on any non-zero code,
                    // so rv always holds a readable message before the post.
                    rv = getString(R.string.ordercancelsuccess);
                    if (jso.getInt("code") != 0)
                        rv = jso.getString("info");
                    // For example code 0 gives 300, which toasts the success text and closes the
                    // screen.
                    sendMsg(jso.getInt("code") + orderCancelTAG);
                } catch (Exception e) {
                    e.printStackTrace();
                    rv = getString(R.string.networkerror);
                    sendMsg(399);
                }
            }
        };
        tr.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mercplacetelcontent_orderdetail:
                Intent it = new Intent();
                it.setAction(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the number filled in and needs no call
                // permission; the number is whatever text the view currently shows.
                it.setData(Uri.parse("tel:" + tv_mercplacetelcontent_orderdetail.getText().toString()));
                startActivity(it);
                break;
            case R.id.btn_commonconfirm_orderdetail:
                orderComment();
                break;

            case R.id.btn_ordercancel_orderdetail://订单取消
                // The confirm dialog is dismissed right after the request starts, so it is not
                // stored in the dialog field.
                MyDialog dig = new MyDialog(this);
                dig.newDialog(getString(R.string.tips), getString(R.string.ordercancelconfirm),
                        getString(R.string.confirm), getString(R.string.cancel));
                dig.setDialogButtonPressed(new MyDialog.IDialogButtonPressedCallBack() {
                    @Override
                    public void confirmPressed(DialogInterface dialog) {
                        carWashOrderCancel();
                        dialog.dismiss();
                    }

                    @Override
                    public void cancelPressed(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.btn_orderedit_orderdetail:
                orderUpdate();
                break;
            case R.id.btn_pay_orderdetail:
                payYuyue();
                break;

            case R.id.btn_paypause_orderdetail:
                MyDialog md = new MyDialog(this);
                md.setDialogButtonPressedWithValue(new MyDialog.IDialogButtonPressedWithValueCallBack() {
                    @Override
                    public void confirmPressed(DialogInterface dialog, String pausepaymentreson) {
                        // An empty reason only posts 399 for a toast and leaves this dialog open,
                        // so the user can type one.
                        if (pausepaymentreson.length() == 0) {
                            rv = getString(R.string.pausepayresonnull);
                            sendMsg(399);
                        } else {
                            // Stored before the request starts, so a reply of any code finds the
                            // dialog to close.
                            OrderDetail.this.dialog = dialog;
                            pausePayment(pausepaymentreson);
                        }
                    }

                    @Override
                    public void cancelPressed(DialogInterface dialog, String paypwd) {
                        dialog.dismiss();
                    }
                });
                // The listener is attached before the dialog is built and shown.
                md.pausePayDialog();
                break;
            case R.id.btn_orderconfirm_orderdetail:
                MyDialog dig_confirm = new MyDialog(this);
                dig_confirm.newDialog(getString(R.string.tips), getString(R.string.orderconfirmpayconfirm),
                        getString(R.string.confirm), getString(R.string.cancel));
                dig_confirm.setDialogButtonPressed(new MyDialog.IDialogButtonPressedCallBack() {
                    @Override
                    public void confirmPressed(DialogInterface dialog) {
                        // As with cancel, the dialog closes at once and the reply decides whether
                        // the screen finishes.
                        confirmPayment();
                        dialog.dismiss();
                    }

                    @Override
                    public void cancelPressed(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                break;
            // Back simply closes the screen; a request already running still posts its code to the
            // handler.
            case R.id.tv_back:
                finish();
                break;
            default:
                break;
        }
    }
}
