/*
 * Builds three kinds of dialog for one context and forwards button presses to callbacks the caller
 * registers. The pause-pay and password dialogs use custom layouts with one text field, and they
 * hand that field's current text to the value callback. The message dialog is an AlertDialog and
 * reports presses to the callback without a value. The custom dialogs never close themselves: the
 * dialog object is passed to the callback, so the caller decides whether to dismiss it.
 */
package com.mivotia.cyy.customer.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.PublicComm;

public class MyDialog {

    Context context;

    public MyDialog(Context context) {
        this.context = context;
    }

    /**
     * Both callbacks are read at click time, so setting one after a dialog is shown still takes
     * effect. If a callback is left null, presses are ignored and a custom dialog stays open.
     */
    IDialogButtonPressedCallBack icallBack = null;
    IDialogButtonPressedWithValueCallBack icallBackWithValue = null;

    public void setDialogButtonPressed(IDialogButtonPressedCallBack iBack) {
        this.icallBack = iBack;
    }

    public void setDialogButtonPressedWithValue(IDialogButtonPressedWithValueCallBack iBack) {
        this.icallBackWithValue = iBack;
    }

    /**
     * Confirm and cancel both deliver whatever reason text was typed, which may be empty; the
     * callback tells them apart only by which method is called.
     */
    public void pausePayDialog() {
        final Dialog mPausePayDialog = new Dialog(context);

        mPausePayDialog.setContentView(R.layout.pausepaydialog);

        mPausePayDialog.setTitle(context.getString(R.string.pausepay));

        final EditText reasonEdit = (EditText) mPausePayDialog
                .findViewById(R.id.et_pausepayreson_pausepaydialog);
        PublicComm.setValTextET(reasonEdit, 70);

        Button cancelButton = (Button) mPausePayDialog
                .findViewById(R.id.btn_cancel_pausepaydialog);
        Button okButton = (Button) mPausePayDialog
                .findViewById(R.id.btn_confirm_pausepaydialog);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (icallBackWithValue != null) {
                    icallBackWithValue.cancelPressed(mPausePayDialog, reasonEdit.getText().toString());
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (icallBackWithValue != null) {
                    icallBackWithValue.confirmPressed(mPausePayDialog, reasonEdit.getText().toString());
                }
            }
        });
        mPausePayDialog.show();
    }

    /**
     * Follows the same pattern as pausePayDialog but uses the password layout. The entered text is
     * passed as a plain string to both callback methods.
     */
    public void resetPwdDialog() {

        final Dialog mPwdDialog = new Dialog(context);

        mPwdDialog.setContentView(R.layout.pwddialog);

        mPwdDialog.setTitle(context.getString(R.string.pleaseinputpaypwd));

        final EditText pswEdit = (EditText) mPwdDialog
                .findViewById(R.id.FactRstDialogPsw);

        Button cancelButton = (Button) mPwdDialog
                .findViewById(R.id.FactRstDialogCancel);
        Button okButton = (Button) mPwdDialog
                .findViewById(R.id.FactRstDialogCertain);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (icallBackWithValue != null) {
                    icallBackWithValue.cancelPressed(mPwdDialog, pswEdit.getText().toString());
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (icallBackWithValue != null) {
                    icallBackWithValue.confirmPressed(mPwdDialog, pswEdit.getText().toString());
                }
            }
        });

        mPwdDialog.show();
    }

    /**
     * Positive and negative AlertDialog buttons dismiss the dialog after their listener runs.
     * Callbacks here therefore need not dismiss it, and it closes even with no callback set.
     */
    public void newDialog(String title, String msg, String confirmText, String cancelText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);

        builder.setPositiveButton(confirmText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (icallBack != null) {
                            icallBack.confirmPressed(dialog);
                        }
                    }
                });

        builder.setNegativeButton(cancelText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (icallBack != null) {
                            icallBack.cancelPressed(dialog);
                        }
                    }
                });

        builder.create().show();
    }

    public interface IDialogButtonPressedCallBack {
        public void confirmPressed(DialogInterface dialog);

        public void cancelPressed(DialogInterface dialog);
    }

    /**
     * Used by the two text-entry dialogs; value is the field's text at the moment of the press.
     */
    public interface IDialogButtonPressedWithValueCallBack {
        public void confirmPressed(DialogInterface dialog, String value);

        public void cancelPressed(DialogInterface dialog, String value);
    }

}
