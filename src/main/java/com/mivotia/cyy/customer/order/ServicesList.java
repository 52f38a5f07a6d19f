/*
 * Lets the user tick services from a JSON array passed in the "serviceslist" extra, and returns
 * the count, total cost and per-row checked flags to the caller. initControl reads any earlier
 * selection, cost and count from the intent and creates the handler. initServicesList then parses
 * the list and posts a message. MyHandler shows an error toast for -1, builds the list and its
 * click handling for 0, and refreshes the two total labels for 707. Each handled row click updates
 * poschecked, cost and countservices together.
 */
package com.mivotia.cyy.customer.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class ServicesList extends BaseSubmitActivity {
	ListView lv_serviceslist_serviceslist;
	TextView tv_totalservices_serviceslist,tv_totalprice_serviceslist;
	Button btn_confirm_serviceslist;
	boolean[] poschecked;
	int sendno=-1;
	String rv;
	int countservices=0;
    MyHandler handler;
    JSONArray jarr;
    double cost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.serviceslist,R.string.store_order);
		// sendMsg needs handler, which initControl creates, to exist before this runs.
		initServicesList();
	}

	private void initServicesList() {
		String serviceslist=this.getIntent().getStringExtra("serviceslist");
		try {
			// A missing or unparsable extra, or an empty array, takes the error path, which posts
			// -1 directly from this thread.
			jarr=new JSONArray(serviceslist);
			if(jarr.length()==0){
				rv=getString(R.string.error);
				sendno=-1;	
			}
			else{
				sendno =0;
			}
		} catch (JSONException e) {
			rv=getString(R.string.error);
			sendno=-1;
			e.printStackTrace();
		}
		if(sendno==-1){
			sendMsg(sendno);
		}
		else{
			// The non-empty case posts 0 from a new thread; MyHandler is bound to the thread that
			// created it in initControl, so the message is handled there, not on this worker.
			Thread tr = new Thread() {
				public void run() {
					try {
						sendMsg(sendno);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			tr.start();
		}
	}
	
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_confirm_serviceslist:
			Intent it=new Intent();
			try {
				// Returns selectmodel 2 with the same three extras initControl reads, so passing
				// them back in restores this selection.
				it.putExtra("selectmodel", 2);
				it.putExtra("cost", cost);
				it.putExtra("countservices", countservices);
				it.putExtra("poschecked", poschecked);
				setResult(RESULT_OK, it);
			} catch (Exception e) {
				e.printStackTrace();
				setResult(RESULT_CANCELED);
			}
			finish();
			break;
		case R.id.tv_back:
			finish();
			break;
		}
	}

	@Override
	public void initControl() {
		lv_serviceslist_serviceslist=(ListView)findViewById(R.id.lv_serviceslist_serviceslist);
		tv_totalservices_serviceslist=(TextView)findViewById(R.id.tv_totalservices_serviceslist);
		tv_totalprice_serviceslist=(TextView)findViewById(R.id.tv_totalprice_serviceslist);
		btn_confirm_serviceslist=(Button)findViewById(R.id.btn_confirm_serviceslist);
		btn_confirm_serviceslist.setOnClickListener(this);
		// Null when the caller sends no earlier selection; message 0 then creates an all-false
		// array sized to the list.
		poschecked=this.getIntent().getBooleanArrayExtra("poschecked");
		cost=this.getIntent().getDoubleExtra("cost", 0.0);
		countservices=this.getIntent().getIntExtra("countservices", 0);
		handler=new MyHandler();
	}
	
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			// Messages are ignored while the handling thread is flagged as interrupted.
			if(!Thread.currentThread().isInterrupted())
			{
				switch (msg.what) {
				case -1: 
					ToastUtil.show(ServicesList.this, rv);
					break;
				case 0:
					if (poschecked == null) {
						poschecked = new boolean[jarr.length()];
					}
					// Shows the count and cost carried over from the intent before any click.
					sendMsg(707);
					ServicesListAdapter pa = new ServicesListAdapter(ServicesList.this, jarr, poschecked);
					lv_serviceslist_serviceslist.setAdapter(pa);
					lv_serviceslist_serviceslist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						public void onItemClick(AdapterView<?> arg0, View v,
								int position, long arg3) {
							TextView tv_checked_slistitem=(TextView)v.findViewById(R.id.tv_checked_slistitem);
							CheckBox cb_checked_slistitem=(CheckBox)v.findViewById(R.id.cb_checked_slistitem);
							// Flips the row's checkbox and records it, then moves the totals by
							// that row's "cost". Example: cost 30.0 with two services, ticking a
							// 15 row gives 45.0 and three, unticking it gives 30.0 and two again.
							// If the row has no numeric cost, neither total changes.
							cb_checked_slistitem.setChecked(!cb_checked_slistitem.isChecked());
							poschecked[position]=cb_checked_slistitem.isChecked();
							if(cb_checked_slistitem.isChecked())
							{
								tv_checked_slistitem.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_checked));
								try {
									cost+=jarr.getJSONObject(position).getDouble("cost");
									countservices+=1;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							else{
								tv_checked_slistitem.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_notchecked));
								try {
									cost-=jarr.getJSONObject(position).getDouble("cost");
									countservices-=1;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							sendMsg(707);
						}
					});
				break;
				case 707:
					tv_totalservices_serviceslist.setText(countservices+getString(R.string.countservices));
					// The total is formatted through PublicComm.getCompleteMoneyString.
					tv_totalprice_serviceslist.setText(PublicComm.getCompleteMoneyString(cost,ServicesList.this));
					break;
				default: ;
				}
				super.handleMessage(msg);
			}
		}
	}
}
