/*
 * Shows one merchant's detail page. A worker thread fetches merchantDetail, and MyHandler fills in
 * name, address, phone, description, score, hours and one sample comment. It then starts two more
 * threads to download the merchant photo and the commenter's icon. Message codes keep those
 * results apart: server codes 0 and 1, photo 99 or 100, icon 98 or 101, and anything else toasts
 * rv. Clicks dial the phone, open AssessList, or return the merchant to the caller with
 * selectmodel 1.
 */
package com.mivotia.cyy.customer.merclist;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MercDetail extends BaseSubmitActivity {
	
	Button btn_order_mercdetail;
	/** 电话 */
	TextView tv_makephonecall_mercdetail;
	/**
	 * Filled from the detail reply; dialing before that reply arrives uses a null number.
	 */
	String tel;
	
	String rv;
	
	JSONObject jobj;
	
	/** 服务商ID */
	int merchantId;
	TextView tv_mercname_mercdetail;
	TextView tv_address_mercdetail;
	TextView tv_custname_mercdetail;
	TextView tv_comment_mercdetail;
	TextView tv_commtime_mercdetail;
	TextView tv_mercdetailmemo_mercdetail;
	RatingBar ratingbar_merclistitem;
	TextView tv_custicon_mercdtail;
	RatingBar ratingbar_merclist;
	TextView tv_worktime_mercdetail;
	
	TextView tv_more_mercdetail;
	
	RelativeLayout rl_mercpic_mercdetail;
	RelativeLayout rl_detaultassess_mercdetail;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.mercdetail,R.string.mercdetail);

		initMercDetail();
	}
	
	MyHandler handler;
	private void initMercDetail() {
		// Built on the calling thread before the worker starts, so sendMsg never finds handler
		// unset.
		handler = new MyHandler();
		Thread tr = new Thread(){
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "merchantDetail";
				Map<String,String> params = new HashMap<String,String>();

				// merchantId is read in initControl and sent as text, "-1" when the intent had
				// none.
				params.put("merchantId", merchantId+"");
				try 
				{
					rv = RequestByHttpPost.doPost(params, url, MercDetail.this);

					JSONObject jso = new JSONObject(rv);
					int flag = jso.getInt("code");
					if(flag != 0){
						rv = jso.getString("info");
					}
					sendMsg(flag);
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.error);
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
	
	/**
	 * A final int with a constant initializer, so it can serve as a case label in MyHandler.
	 */
	final int readImgTAG = 100;
	/**
	 * 下载图片；失败时发送 99-type，成功时发送 100+type
	 */
	private void getHttpBitmap(final String url,final int type){

		Thread tr = new Thread(){

			@Override
			public void run() {
				Bitmap bm = RequestByHttpPost.getHttpBitmap(url,MercDetail.this,2);
				if(bm==null){
					// A null bitmap means the download failed, and 99-type picks the fallback
					// image case.
					sendMsg(99-type);
				}else{
					// each thread hands its own bitmap on with its message
					handler.obtainMessage(readImgTAG+type, bm).sendToTarget();
				}
			}

		};
		tr.start();
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.tv_makephonecall_mercdetail:
			Intent it = new Intent();
			it.setAction(Intent.ACTION_DIAL);
			it.setData(Uri.parse("tel:"+tel));
			startActivity(it);
			break;
			
		case R.id.tv_more_mercdetail:
			Intent it_assesslist = new Intent(this,AssessList.class);
			it_assesslist.putExtra("merchantId", merchantId);
			// Passes the score shown after loading so AssessList's header matches; before loading
			// it is the bar's initial rating.
			it_assesslist.putExtra("merchantScore",ratingbar_merclist.getRating());
			startActivity(it_assesslist);
			break; 
			
		case R.id.btn_order_mercdetail:
			Intent it_order = new Intent();
			// Result read by the list screen, where selectmodel 1 means a merchant was chosen for
			// ordering.
			it_order.putExtra("merchantId", merchantId);
			it_order.putExtra("selectmodel", 1);
			setResult(RESULT_OK,it_order);
			finish();
			break;

		case R.id.tv_back:
			finish();
			break;

		default:
			break;
		}
	}

	/****
	 * 控件初始化
	 */
	@Override
	public void initControl() {
		
		// Read before the detail request starts, since initMercDetail sends this id.
		merchantId = getIntent().getIntExtra("merchantId",-1);

		
		tv_makephonecall_mercdetail = (TextView) this.findViewById(R.id.tv_makephonecall_mercdetail);
		tv_makephonecall_mercdetail.setOnClickListener(this);
		btn_order_mercdetail = (Button) this.findViewById(R.id.btn_order_mercdetail);
		btn_order_mercdetail.setOnClickListener(this);
		tv_mercname_mercdetail = (TextView) this.findViewById(R.id.tv_mercname_mercdetail);
		tv_address_mercdetail = (TextView) this.findViewById(R.id.tv_address_mercdetail);
		tv_mercdetailmemo_mercdetail = (TextView) this.findViewById(R.id.tv_mercdetailmemo_mercdetail);
		ratingbar_merclist = (RatingBar) this.findViewById(R.id.ratingbar_merclist);
		tv_worktime_mercdetail = (TextView) this.findViewById(R.id.tv_worktime_mercdetail);
		
		rl_mercpic_mercdetail = (RelativeLayout) this.findViewById(R.id.rl_mercpic_mercdetail);
		rl_detaultassess_mercdetail = (RelativeLayout) this.findViewById(R.id.rl_detaultassess_mercdetail);
		tv_custname_mercdetail = (TextView) this.findViewById(R.id.tv_custname_mercdetail);
		tv_comment_mercdetail = (TextView) this.findViewById(R.id.tv_comment_mercdetail);
		tv_commtime_mercdetail = (TextView) this.findViewById(R.id.tv_commtime_mercdetail);
		
		tv_more_mercdetail = (TextView) this.findViewById(R.id.tv_more_mercdetail);

		tv_custicon_mercdtail = (TextView) this.findViewById(R.id.tv_custicon_mercdtail);
		ratingbar_merclistitem = (RatingBar) this.findViewById(R.id.ratingbar_merclistitem);
		
		tv_more_mercdetail.setOnClickListener(this);
	}
	
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()){
				switch (msg.what) {
				case 0:
					try {
						JSONObject json = new JSONObject(rv);
						jobj = json.getJSONObject("data");
						
						tv_mercname_mercdetail.setText(jobj.getString("name"));
						tv_address_mercdetail.setText(jobj.getString("addr"));
						tel = jobj.getString("tel");
						// Two ideographic spaces indent the first line of the description.
						tv_mercdetailmemo_mercdetail.setText("　　" + jobj.getString("merchantDesc"));
						ratingbar_merclist.setRating((float) jobj.getDouble("merchantScore"));
						tv_worktime_mercdetail.setText(jobj.getString("businessTime"));
						
						// Hides the sample comment and disables the more link when serviceComment
						// is absent, JSON null, the text "null" in any case, or empty.
						if(!jobj.has("serviceComment") || jobj.isNull("serviceComment") || jobj.getString("serviceComment").toLowerCase().equals("null") || jobj.getString("serviceComment").length()==0){
							rl_detaultassess_mercdetail.setVisibility(View.GONE);
							tv_more_mercdetail.setText(getString(R.string.noassess));
							tv_more_mercdetail.setOnClickListener(null);
						}else{
							
							tv_custname_mercdetail.setText(jobj.getString("customerName"));
							tv_comment_mercdetail.setText(jobj.getString("serviceComment"));

							tv_commtime_mercdetail.setText(jobj.getString("commentTime"));
							
							ratingbar_merclistitem.setRating((float) jobj.getDouble("serviceScore"));
						}

						// Both images are fetched only after the text fields are set; a missing
						// key above skips both downloads.
						String imgurl = jobj.getString("domain") + jobj.getString("photo");
						// Type 0 routes to cases 99 and 100, the background of
						// rl_mercpic_mercdetail.
						getHttpBitmap(imgurl,0);

						String usericonimgurl = jobj.getString("domain") + jobj.getString("customerIcon");
						// Type 1 routes to cases 98 and 101, tv_custicon_mercdtail.
						getHttpBitmap(usericonimgurl,1);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// A server code of 1 is swallowed with no toast.
				case 1:
					break;
				case 98:
					tv_custicon_mercdtail.setBackgroundDrawable(getResources().getDrawable(R.drawable.headsample));
					break;
				case 99:
					rl_mercpic_mercdetail.setBackgroundDrawable(getResources().getDrawable(R.drawable.mercpic));
					break;
				case readImgTAG:
					// The bitmap travels in msg.obj from the download thread.
					BitmapDrawable bd = new BitmapDrawable(getResources() , (Bitmap) msg.obj);
					rl_mercpic_mercdetail.setBackgroundDrawable(bd);
					break;

				case 101:
					BitmapDrawable bd1 = new BitmapDrawable(getResources() , (Bitmap) msg.obj);
					tv_custicon_mercdtail.setBackgroundDrawable(bd1);
					break;
				default:
					// Other codes toast the server's info, or the error text.
					ToastUtil.show(MercDetail.this,rv);
					break;
				}
				super.handleMessage(msg);
			}
		}
	}
}
