/*
 * Base for the app's activities: each adds itself to the shared PublicComm.la list on create
 * (creating the list if needed) and removes itself on destroy. It also shows and closes progress
 * dialogs keyed by a uuid. sendProgress posts 100 to open a dialog and 101 with the same uuid to
 * close it. The handler is made on the UI thread in onCreate, so worker threads can call
 * sendProgress.
 */
package com.mivotia.cyy.customer.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.mivotia.cyy.customer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends Activity {
	
	Map<String,ProgressDialog> param = new HashMap<String,ProgressDialog>(); //用来存储uuid对应的ProgressDialog
	
	BaseHandler handler ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PublicComm.la == null) {
			PublicComm.la = new ArrayList<Activity>();
		}
		// Every activity registers in PublicComm.la, which is created on first use, until it is destroyed.
		PublicComm.la.add(this);
		// Created on the thread running onCreate, so messages are handled on the main thread.
		handler = new BaseHandler();
	}
	
	@Override
	protected void onDestroy() {
		PublicComm.la.remove(this);
		super.onDestroy();
	}
	
	/**
	 * Ignores layout and title; BaseSubmitActivity overrides this to use them.
	 */
	protected void onCreate(Bundle savedInstanceState,int layout, int title) {
		onCreate(savedInstanceState);
	}
	
	public void sendProgress(int flag, String uuid){
		Message msg = new Message();
		msg.what = flag;
		Bundle bdl = new Bundle();
		bdl.putString("uuid", uuid);
		msg.setData(bdl);
		
		handler.sendMessage(msg);
	}
	
	
	class BaseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// 判断此线程是否被中断，如果被中断，则不做用户交互处理
			{
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 100:
						// Indeterminate and not cancelable, so it stays until a 101 with its uuid
						// arrives.
						ProgressDialog progressDialog = ProgressDialog.show(BaseActivity.this,
								getString(R.string.atoperation), getString(R.string.pleasewait), true, false);
						String uuid = msg.getData().getString("uuid");
						param.put(uuid, progressDialog);
						break;
					case 101:
						String uuid_remove = msg.getData().getString("uuid");
						// A 101 must follow a 100 with the same uuid, since the dialog is looked
						// up by it.
						param.get(uuid_remove).dismiss();
						param.remove(uuid_remove);
						break;
					default:
						break;
					}
				} 
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Inflates the uploadimage layout and returns its pop_layout view, not attached to any parent.
	 */
	public RelativeLayout getUploadImageLayout(){
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.uploadimage, null).findViewById(R.id.pop_layout);
		return layout;
	}

}
