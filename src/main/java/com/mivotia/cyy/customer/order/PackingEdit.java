/*
 * Lets the user type a packing value or pick one from a stored recent list, then returns it to the
 * caller as the activity result. The recent list comes from PublicComm as a JSON array string and
 * is shown through PackingListAdapter. It is kept most recent first: the chosen value is moved or
 * inserted at the front, and the array is written back through PublicComm before the activity
 * finishes. Entries are removed and inserted by editing the JSONArray's internal list in place, so
 * the adapter, which holds the same array, sees the changes.
 */
package com.mivotia.cyy.customer.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.ToastUtil;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PackingEdit extends BaseSubmitActivity {
	EditText et_packing_pedit;
	Button btn_confirm_pedit;
	ScrollView sv_packinglist_packingedit;
	ListView lv_packinglist_pedit;
	JSONArray jarr_packing;
	String packing;
	String rv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.packingedit,R.string.packingedit);
	}

	@Override
	public void initControl() {
		et_packing_pedit=(EditText)findViewById(R.id.et_packing_pedit);
		btn_confirm_pedit=(Button)findViewById(R.id.btn_confirm_pedit);
		lv_packinglist_pedit=(ListView)findViewById(R.id.lv_packinglist_pedit);
		sv_packinglist_packingedit=(ScrollView)findViewById(R.id.sv_packinglist_packingedit);

		sv_packinglist_packingedit.setVisibility(View.VISIBLE);
		
		btn_confirm_pedit.setOnClickListener(this);

		// Prefills the box with the value the caller passed, if any.
		packing=this.getIntent().getStringExtra("packing");
		et_packing_pedit.setText(packing);
		PublicComm.setValTextET(et_packing_pedit,10);	
		bindPackings();
	}

	private void bindPackings() {
		String packingliststr=PublicComm.getPackingListInfo();
		try {
			// An empty stored string gives an empty list instead of a parse error; an unparsable
			// one is caught and no adapter is set.
			if(packingliststr.length()>0)
				jarr_packing=new JSONArray(packingliststr);
			else
				jarr_packing=new JSONArray();
			PackingListAdapter pla = new PackingListAdapter(this, jarr_packing);
			lv_packinglist_pedit.setAdapter(pla);
			lv_packinglist_pedit.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					try {
						packing=jarr_packing.getString(position);
						// Removing the picked entry first means savebindPackings won't find it and
						// simply reinserts it at index 0, moving it to the front.
						deleteJSONArray(position);
						returnPacking();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public void deleteJSONArray(int position) throws Exception {
		if (position >= 0) {
	         // Reaches JSONArray's private values list by reflection so the entry is removed in
	         // place; any reflection failure reaches the caller as an Exception.
	         Field valuesField = JSONArray.class.getDeclaredField("values");
	         valuesField.setAccessible(true);
	         List values = (List) valuesField.get(jarr_packing);
	         if (position < values.size()) {
	        	 values.remove(position);
	         }
	     }
	 }
	
	public void insertJSONArray(int position, String nowpacking) throws Exception {
		if (position >= 0) {
	         Field valuesField = JSONArray.class.getDeclaredField("values");
	         valuesField.setAccessible(true);
	         List values = (List) valuesField.get(jarr_packing);
	         // Together with position >= 0, this allows inserting at 0 even into an empty list,
	         // but not appending at index size when the list is not empty.
	         if (position < values.size() || position <= 0) {
	        	 values.add(position, nowpacking);
	         }
	     }
	 }
	
	private void savebindPackings() {
		try {
			String nowpacking=packing;
			// For lists of ten or fewer this keeps at most ten entries: a matching entry is
			// dropped to avoid a duplicate, or else the entry at index 9 is dropped. Example: ten
			// entries without the new value, i reaches 9 and that entry goes, then inserting at 0
			// gives ten again.
			for(int i=0;i<jarr_packing.length();i++)
			{
				String packing_tmp=jarr_packing.getString(i);
				if(nowpacking.equals(packing_tmp))
				{
					deleteJSONArray(i);
					break;
				}
				else if(i==9)
				{
					deleteJSONArray(i);
					break;
				}
			}
			insertJSONArray(0, nowpacking);	
			
			PublicComm.updatePackingListInfo(jarr_packing.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void returnPacking()
	{
		// Saving comes first, so the stored list is updated on both paths here, typed and picked.
		savebindPackings();
		Intent it=new Intent();
		try {
			// The result carries selectmodel 3 and the chosen packing string.
			it.putExtra("selectmodel", 3);
			it.putExtra("packing", packing);
			setResult(RESULT_OK, it);
		} catch (Exception e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_confirm_pedit:
			packing=et_packing_pedit.getText().toString();
			// Empty input shows the packingeditnull toast and leaves the activity open.
			if(packing.length()==0)
			{
				rv=this.getString(R.string.packingeditnull);
				ToastUtil.show(this, rv);
				return;
			}
			returnPacking();
			break;
		case R.id.tv_back:
			finish();
			break;
		}
	}
}
