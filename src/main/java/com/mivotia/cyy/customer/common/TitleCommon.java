/*
 * Switches a window's header among the layouts listed in lls: the chosen one is shown and every
 * other one is set GONE. The chosen layout's child views are bound into the static TitleHolder th,
 * where other code reads them. Call titleExChange only once the window's content holds all six
 * layouts.
 */
package com.mivotia.cyy.customer.common;

import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;

/**
 * 页面头管理类，标题是全页面统一的保留为全局变量，需要操作的控件在启用时进行注册
 */
public class TitleCommon {

	/**
	 * Created on first use and kept across windows; fields for layouts not chosen in the latest
	 * call still point to views from earlier windows.
	 */
	public static TitleHolder th = null;
	
	/**
	 * 所有可切换的标题布局
	 */
	static int[] lls = {
		R.id.ll_submit_back,
		R.id.ll_editsearch,
		R.id.ll_normal,
		R.id.ll_submit,
		R.id.ll_add,
		R.id.rl_account
	};
	
	/**
	 * 标题切换
	 * @param window
	 * @param showllid
	 */
	public static void titleExChange(Window window,int showllid) {
		if (null == th) {
			th = new TitleHolder();
		}
		for (int tmp : lls) {
			if (tmp == showllid) {
				switch (showllid) {
				case R.id.ll_submit_back:
					th.setTv_back_back((TextView)window.findViewById(R.id.tv_back_back));
					th.setEt_search_back((EditText)window.findViewById(R.id.et_search_back));
					break;
				case R.id.ll_editsearch:
					th.setEt_search((EditText)window.findViewById(R.id.et_search));
					th.setTv_search_left((TextView)window.findViewById(R.id.tv_search_left));
					th.setTv_search_right((TextView)window.findViewById(R.id.tv_search_right));
					// The search box gets a 50-character limit and the setValTextET watcher; each
					// call for this layout adds one more watcher to it.
					PublicComm.setValTextET(th.getEt_search(), 50);
					th.getEt_search().setImeOptions (EditorInfo.IME_ACTION_SEARCH);
					break;
				case R.id.ll_normal:
					th.setTv_title((TextView)window.findViewById(R.id.tv_title));
					break;
				case R.id.ll_submit:
					th.setTv_back((TextView)window.findViewById(R.id.tv_back));
					th.setTv_next_text((TextView)window.findViewById(R.id.tv_next_text));
					th.setTv_back_title((TextView)window.findViewById(R.id.tv_back_title));
					break;
				case R.id.ll_add:
					th.setEt_add((EditText)window.findViewById(R.id.et_add));
					th.setTv_next_text_add((TextView)window.findViewById(R.id.tv_next_text_add));
					break;
				case R.id.rl_account:
					th.setTv_account_center((TextView)window.findViewById(R.id.tv_account_center));
					th.setTv_account_right((TextView)window.findViewById(R.id.tv_account_right));
					th.setTv_account_left((TextView)window.findViewById(R.id.tv_account_left));
					break;
				}
				
				window.findViewById(tmp).setVisibility(View.VISIBLE);
			}
			else {
				// Every id in lls is looked up, so one missing from the layout throws
				// NullPointerException; an id not in lls hides all six.
				window.findViewById(tmp).setVisibility(View.GONE);
			}
		}
	}
}
