/*
 * Reverts typing that breaks a regex. beforeTextChanged saves the text. onTextChanged checks the
 * part from the change start with PublicComm.isValRegex, and on a mismatch restores the saved text
 * and puts the cursor at the end.
 */
package com.mivotia.cyy.customer.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MyTextWatcher implements TextWatcher {
	
	private String tmp;
	
	EditText et;
	
	String regex;
	
	public MyTextWatcher(EditText et,String regex) {
		this.et = et;
		this.regex = regex;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String currentTxt = s.toString();
		// Only text from the change start onward is checked, e.g. "12a" with start 2 checks "a";
		// an empty tail is never reverted.
		currentTxt = currentTxt.substring(start);
		
		if (currentTxt.length() > 0) {
			if (PublicComm.isValRegex(currentTxt, regex)) {
				return;
			}
			et.setText(tmp);
			et.setSelection(et.length());
		} 
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		tmp = s.toString();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

}
