/*
 * Holds references to the header widgets of each title layout. TitleCommon.titleExChange fills
 * them and screens read them through the getters; a getter returns null until its layout has been
 * shown once.
 */
package com.mivotia.cyy.customer.common;

import android.widget.EditText;
import android.widget.TextView;

/**
 * 标题控件集合
 */
public class TitleHolder {
	/**
	 * 返回键，白底
	 */
	private TextView tv_back_back;
	/**
	 * 搜索框，白底
	 */
	private EditText et_search_back;
	/**
	 * Search-layout widgets, bound when ll_editsearch is shown; et_search also carries the
	 * 50-character text filter and the search IME action.
	 */
	private EditText et_search;
	private TextView tv_search_left; 
	private TextView tv_search_right;
	
	/**
	 * 返回键，白底
	 * @return
	 */
	public TextView getTv_back_back() {
		return tv_back_back;
	}
	/**
	 * Set from the ll_submit_back layout together with et_search_back.
	 */
	public void setTv_back_back(TextView tv_back_back) {
		this.tv_back_back = tv_back_back;
	}
	/**
	 * 普通标题
	 */
	private TextView tv_title;
	/**
	 * 添加类型标题
	 */
	private EditText et_add;
	/**
	 * Bound together with et_add when ll_add is shown.
	 */
	private TextView tv_next_text_add; 
	public TextView getTv_search_right() {
		return tv_search_right;
	}
	public EditText getEt_search_back() {
		return et_search_back;
	}
	public void setEt_search_back(EditText et_search_back) {
		this.et_search_back = et_search_back;
	}
	public void setTv_search_right(TextView tv_search_right) {
		this.tv_search_right = tv_search_right;
	}
	public TextView getTv_search_left() {
		return tv_search_left;
	}
	public void setTv_search_left(TextView tv_search_left) {
		this.tv_search_left = tv_search_left;
	}
	/**
	 * Account-layout widgets: the center, left and right text are bound together when rl_account
	 * is shown.
	 */
	private TextView tv_account_center;
	private TextView tv_account_left;
	public TextView getTv_account_left() {
		return tv_account_left;
	}
	public void setTv_account_left(TextView tv_account_left) {
		this.tv_account_left = tv_account_left;
	}
	public TextView getTv_account_center() {
		return tv_account_center;
	}
	public void setTv_account_center(TextView tv_account_center) {
		this.tv_account_center = tv_account_center;
	}
	private TextView tv_account_right;
	public TextView getTv_account_right() {
		return tv_account_right;
	}
	public void setTv_account_right(TextView tv_account_right) {
		this.tv_account_right = tv_account_right;
	}
	public EditText getEt_search() {
		return et_search;
	}
	public void setEt_search(EditText et_search) {
		this.et_search = et_search;
	}

	/**
	 * 第一种类型标题
	 */
	//左边文字
	private TextView tv_back;
	/**
	 * 第一种类型标题右边文字
	 */
	private TextView tv_next_text; 
	//标题栏标题
	private TextView tv_back_title;
	
	//左边文字------
	public TextView getTv_back() {
		return tv_back;
	}
	/**
	 * The ll_submit layout binds this together with tv_next_text and tv_back_title.
	 */
	public void setTv_back(TextView tv_back) {
		this.tv_back = tv_back;
	}
	//右边文字------
	public TextView getTv_next_text() {
		return tv_next_text;
	}
	public void setTv_next_text(TextView tv_next_text) {
		this.tv_next_text = tv_next_text;
	}
	//标题栏标题------
	public TextView getTv_back_title() {
		return tv_back_title;
	}
	public void setTv_back_title(TextView tv_back_title) {
		this.tv_back_title = tv_back_title;
	}
	/**
	 * tv_title is the only widget bound from ll_normal.
	 */
	public TextView getTv_title() {
		return tv_title;
	}
	public void setTv_title(TextView tv_title) {
		this.tv_title = tv_title;
	}
	/**
	 * 添加类型标题输入框
	 * @return
	 */
	public EditText getEt_add() {
		return et_add;
	}
	public void setEt_add(EditText et_add) {
		this.et_add = et_add;
	}
	public TextView getTv_next_text_add() {
		return tv_next_text_add;
	}
	public void setTv_next_text_add(TextView tv_next_text_add) {
		this.tv_next_text_add = tv_next_text_add;
	}

}
