/*
 * Shows a scrollable A-to-Z list of car brands, one row per brand, with a letter header at the
 * start of each run of brands that share a letter. getView reuses recycled rows through a
 * ViewHolder, decides from the previous brand whether to show a header, and hands each icon URL to
 * BitmapUtils to load. getPositionForSection lets an index bar find where a letter's brands start
 * in the same list that feeds the rows.
 */
package com.mivotia.cyy.customer.controls.atozchooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.lidroid.xutils.BitmapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Only the reference is stored, so rows follow whatever the caller's list holds; one header
     * per letter comes out only when equal letters sit next to each other, because getView
     * compares each brand with the one before it.
     */
    private List<CarBrand> list = null;
    private Context mContext;
    private int nowiconcount = 0;
    Map<Integer, Drawable> list_icon = null;
    private SectionIndexer mIndexer;
    /**
     * One loader is built in the constructor from the adapter's context and serves every row.
     */
    private BitmapUtils mBitmapUtils;

    public MyAdapter(Context mContext, List<CarBrand> list) {
        this.mContext = mContext;
        this.list = list;
        list_icon = new HashMap<Integer, Drawable>();
        mBitmapUtils = new BitmapUtils(mContext);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row inflates the item layout once and keeps its three views in a ViewHolder stored
        // as the row's tag, so a recycled row can skip the findViewById lookups.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.carbrandschooseitem, null);
            viewHolder.tv_carbrandicon_cbcitem = (TextView) view
                    .findViewById(R.id.tv_carbrandicon_cbcitem);
            viewHolder.tv_carbrandname_cbcitem = (TextView) view
                    .findViewById(R.id.tv_carbrandname_cbcitem);
            viewHolder.tv_catalog_cbcitem = (TextView) view
                    .findViewById(R.id.tv_catalog_cbcitem);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
            // A recycled row still shows the last brand's icon as its background; clearing it
            // stops that icon from appearing on the new brand, and the icon stays empty when the
            // new brand has no URL.
            viewHolder.tv_carbrandicon_cbcitem.setBackgroundDrawable(null);
        }
        CarBrand mContent = list.get(position);
        // The first row always gets a header; any later row gets one only when its letter differs
        // from the row above, e.g. letters A, A, B give headers on rows 0 and 2 and hide the
        // header on row 1.
        if (position == 0) {
            viewHolder.tv_catalog_cbcitem.setVisibility(View.VISIBLE);
            viewHolder.tv_catalog_cbcitem.setText(mContent.getLetter());
        } else {
            String lastCatalog = list.get(position - 1).getLetter();
            if (mContent.getLetter().equals(lastCatalog)) {
                viewHolder.tv_catalog_cbcitem.setVisibility(View.GONE);
            } else {
                viewHolder.tv_catalog_cbcitem.setVisibility(View.VISIBLE);
                viewHolder.tv_catalog_cbcitem.setText(mContent
                        .getLetter());
            }
        }
        String cariconurl = mContent.getIcon();
        // Only a non-null URL is handed to BitmapUtils; with null the icon view keeps the empty
        // background set above.
        if (cariconurl != null)
            mBitmapUtils.display(viewHolder.tv_carbrandicon_cbcitem, cariconurl);
        viewHolder.tv_carbrandname_cbcitem.setText(this.list.get(position).getName());
        view.setTag(viewHolder);
        return view;
    }

    public static class ViewHolder {
        TextView tv_carbrandicon_cbcitem;
        TextView tv_carbrandname_cbcitem;
        TextView tv_catalog_cbcitem;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getSectionForPosition(int position) {

        return 0;
    }

    /**
     * '!' maps to the top of the list; any other section is compared with the upper-cased first
     * character of each brand's letter in list order, so section 'B' matches a brand whose letter
     * starts with "b" or "B", and no match gives -1.
     */
    @Override
    public int getPositionForSection(int section) {
        if (section == '!')
            return 0;
        for (int i = 0; i < this.getCount(); i++) {
            CarBrand mContent = list.get(i);
            String letter = mContent.getLetter();
            char firstChar = letter.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i + 1;
            }
        }
        return -1;
    }

    class MyHandler extends Handler {
        private ViewHolder vh;
        private Drawable dw;
        private int position;

        public MyHandler(ViewHolder vh) {
            this.vh = vh;
        }

        public void setDrawable(Drawable dw, int position) {
            this.dw = dw;
            this.position = position;
        }

        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        vh.tv_carbrandicon_cbcitem
                                .setBackgroundDrawable(this.dw);
                        if (list_icon.get(this.position) == null)
                            list_icon.put(this.position, this.dw);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    private void sendIconMsg(int flag, MyHandler handler) {
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }

    private void getCarBrandIcon(final String iconurl, final MyHandler handler,
                                 final int position) {
        Thread tr = new Thread() {
            public void run() {
                if (list_icon.get(position) != null) {
                    handler.setDrawable(list_icon.get(position), position);
                    sendIconMsg(0, handler);
                } else {
                    Bitmap bm = RequestByHttpPost.getHttpBitmap(iconurl, mContext);
                    Drawable dw = new BitmapDrawable(bm);
                    if (bm == null)
                        dw = new BitmapDrawable();
                    handler.setDrawable(dw, position);
                    sendIconMsg(0, handler);
                }
            }
        };
        tr.start();
    }
}
