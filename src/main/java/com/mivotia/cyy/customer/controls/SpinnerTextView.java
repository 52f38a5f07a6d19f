/*
 * A text view that, when tapped, lists the entries of a JSON array in a dialog and, after a pick,
 * shows the entry's text and keeps its text and value. The array comes either from an asset file
 * named by the jsonfile XML attribute or from setSelectedJSON, which replaces the click listener.
 * Both paths reuse one lazily created AlertDialog filled by a WeekSelecterAdapter keyed by itemCm
 * and itemNo. The optional callback runs after a pick, before the dialog is dismissed.
 */
package com.mivotia.cyy.customer.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.common.WeekSelecterAdapter;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class SpinnerTextView extends TextView {

    Context context;
    String jsonfile;
    String itemCm, itemNo;
    String returntext, returnvalue;
    /**
     * Namespace URI under which the jsonfile, itemCm and itemNo attributes are read.
     */
    private final String nameSpace = "http://com.mivotia.android";
    AlertDialog myDialog;
    JSONArray jarr;
    IafterSelectedCallBack icallBack = null;

    /**
     * No attributes are read here, so the keys stay null and no click listener exists until
     * setSelectedJSON is called.
     */
    public SpinnerTextView(Context context) {
        super(context);
        this.context = context;
    }

    public SpinnerTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        jsonfile = attributeSet.getAttributeValue(nameSpace, "jsonfile");

        itemCm = attributeSet.getAttributeValue(nameSpace, "itemCm");
        itemNo = attributeSet.getAttributeValue(nameSpace, "itemNo");

        returntext = "";
        returnvalue = "";
        this.context = context;

        // Missing or empty key attributes fall back to the literal key names "itemCm" and
        // "itemNo".
        if (itemCm == null || itemCm.length() == 0)
            itemCm = "itemCm";

        if (itemNo == null || itemNo.length() == 0)
            itemNo = "itemNo";

        // Without a jsonfile attribute no listener is installed here; setSelectedJSON can still
        // attach one later.
        if (jsonfile == null || jsonfile.length() == 0)
            return;

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (jsonfile.length() > 0)
                    bindSpinner(jsonfile, SpinnerTextView.this.context);
            }
        });
    }

    /**
     * Stores the array and keys and replaces any existing click listener. An empty array shows a
     * toast with an empty message instead of the dialog.
     */
    public void setSelectedJSON(final JSONArray jarr_tmp, String itemCm, String itemNo) {

        jarr = jarr_tmp;

        this.itemCm = itemCm;
        this.itemNo = itemNo;

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (jarr_tmp.length() == 0)
                    ToastUtil.show(context, "");
                else
                    bindSpinnerByJson(context);
            }
        });

    }

    /**
     * Works like the three-argument form, except that the empty-array toast shows nodata.
     */
    public void setSelectedJSON(final JSONArray jarr_tmp, String itemCm, String itemNo, final String nodata) {

        jarr = jarr_tmp;

        this.itemCm = itemCm;
        this.itemNo = itemNo;

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (jarr_tmp.length() == 0)
                    ToastUtil.show(context, nodata);
                else
                    bindSpinnerByJson(context);
            }
        });

    }

    public void setAfterSelected(IafterSelectedCallBack iBack) {
        this.icallBack = iBack;
    }

    /**
     * The dialog is created once and reused. show() comes before setContentView so the new content
     * replaces the layout the AlertDialog installs when shown, and the list and adapter are
     * rebuilt on each tap.
     */
    private void bindSpinnerByJson(Context context) {
        if (myDialog == null)
            myDialog = new AlertDialog.Builder(context).create();

        myDialog.show();
        myDialog.getWindow().setContentView(R.layout.weekselecter);

        ListView lv_weekselecter = (ListView) myDialog.getWindow()
                .findViewById(R.id.lv_weekselecter);

        WeekSelecterAdapter wsa = new WeekSelecterAdapter(myDialog.getContext(),
                jarr, itemCm, itemNo);
        lv_weekselecter.setAdapter(wsa);

        lv_weekselecter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int which,
                                    long arg3) {
                // The position which is also the array index, since the adapter has one row per
                // element. If only the value key is missing, returntext is updated but the
                // displayed text is not.
                try {
                    returntext = jarr.getJSONObject(which).getString(itemCm);
                    returnvalue = jarr.getJSONObject(which).getString(itemNo);
                    setText(returntext);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (icallBack != null) {

                    icallBack.afterSelected(SpinnerTextView.this);

                }

                myDialog.dismiss();
            }
        });
    }

    private void bindSpinner(String txtName, Context context) {
        if (myDialog == null)
            myDialog = new AlertDialog.Builder(context).create();

        myDialog.show();
        myDialog.getWindow().setContentView(R.layout.weekselecter);

        ListView lv_weekselecter = (ListView) myDialog.getWindow()
                .findViewById(R.id.lv_weekselecter);

        try {

            // The asset is read and parsed again on every tap. On a read or parse failure no
            // adapter is set, the list stays empty, and jarr keeps its earlier contents.
            jarr = new JSONArray(PublicComm.streamToString(getResources()
                    .getAssets().open(txtName)));

            WeekSelecterAdapter wsa = new WeekSelecterAdapter(myDialog.getContext(), jarr,
                    itemCm, itemNo);
            lv_weekselecter.setAdapter(wsa);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        lv_weekselecter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int which,
                                    long arg3) {
                try {
                    returntext = jarr.getJSONObject(which).getString(itemCm);
                    returnvalue = jarr.getJSONObject(which).getString(itemNo);
                    setText(returntext);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (icallBack != null) {

                    icallBack.afterSelected(SpinnerTextView.this);

                }

                myDialog.dismiss();
            }
        });
    }

    public interface IafterSelectedCallBack {
        public void afterSelected(View itemView);
    }

    /**
     * Holds the last picked entry's text. Before any pick it is an empty string after XML
     * inflation and null with the one-argument constructor; returnvalue behaves the same.
     */
    public String getReturntext() {
        return returntext;
    }

    public void setReturntext(String returntext) {
        this.returntext = returntext;
    }

    public String getReturnvalue() {
        return returnvalue;
    }

    public void setReturnvalue(String returnvalue) {
        this.returnvalue = returnvalue;
    }

}
