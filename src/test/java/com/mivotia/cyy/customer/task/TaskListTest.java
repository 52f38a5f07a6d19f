package com.mivotia.cyy.customer.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mivotia.cyy.customer.AppTest;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.personalcenter.Account;
import com.mivotia.cyy.customer.personalcenter.AccountTest;

import org.junit.Test;

/** The task list, from the wallet's row. */
public class TaskListTest extends AppTest {

    @Test
    public void tasksShowTextRewardTimesDoneMarkAndBackgrounds() {
        Account a = AccountTest.wallet();
        click(a, R.id.tv_tasklist_account);
        TaskList t = follow(a);
        ListView lv = (ListView) t.findViewById(R.id.lv_tasklist_tasklist);
        waitFor("tasks", () -> lv.getAdapter() != null);
        ListAdapter ad = lv.getAdapter();
        assertEquals(5, ad.getCount());
        String[] texts = {"本月洗车满3次\n¥10.00元\n已有128人参与\n2025-12-31\n",
                "首次使用余额支付\n¥5.00元\n已有356人参与\n2025-12-31\n已完成\n"};
        int[] bgs = {R.drawable.tasklistitemconer0, R.drawable.tasklistitemconer1, R.drawable.tasklistitemconer2,
                R.drawable.tasklistitemconer3, R.drawable.tasklistitemconer0};
        boolean[] done = {false, true, false, true, false};
        View recycled = null;
        for (int i = 0; i < 5; i++) {
            // rows are bound in turn into one recycled view, as a scrolled list does
            View row = ad.getView(i, recycled, lv);
            recycled = row;
            String text = texts(row);
            if (i < 2) {
                assertEquals(texts[i], text);
            }
            assertEquals(text, done[i], text.contains("已完成"));
            assertEquals(bgs[i], shadowOf(row.findViewById(R.id.ll_taskcontent_tsklistitem).getBackground())
                    .getCreatedFromResId());
        }
        assertTrue(screen(t), screen(t).contains(texts[0]));
    }

    private static String texts(View row) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.tv_taskcontent_tsklistitem, R.id.tv_jianglicontent_tsklistitem,
                R.id.tv_cpltcount_tsklistitem, R.id.tv_endtime_tsklistitem, R.id.tv_hascplt_tasklistitem}) {
            View v = row.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) {
                sb.append(((android.widget.TextView) v).getText()).append('\n');
            }
        }
        return sb.toString();
    }
}
