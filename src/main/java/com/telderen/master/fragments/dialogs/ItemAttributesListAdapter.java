/*
 * Shows a list of orders as rows of a ListView, each row with the same fixed title and that
 * order's own description. The owning dialog supplies the click listener and the title. Each row
 * is tagged with its position so the listener can tell which order was tapped.
 */
package com.telderen.master.fragments.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.data.OrderItem;
import com.telderen.master.utilities.Globals;

import java.util.ArrayList;

class ItemAttributesListAdapter extends BaseAdapter {

    ArrayList<OrderItem> items;

    View.OnClickListener lisener;

    Activity holdingActivity;

    String name_;

    public ItemAttributesListAdapter(Activity activity,
                                     View.OnClickListener lisen, String name) {
        this.holdingActivity = activity;
        this.items = new ArrayList<OrderItem>();
        lisener = lisen;
        this.name_ = name;
    }

    /**
     * Keeps the caller's list itself rather than a copy. The redraw is posted to the UI thread, so
     * this may be called from a background thread.
     */
    public void setItems(ArrayList<OrderItem> items) {
        this.items = items;
        this.holdingActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    /**
     * Every row reports id 0. Callers go by the position stored in each row's tag instead.
     */
    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int ind, View view, ViewGroup par) {
        final OrderItem data = (OrderItem) getItem(ind);

        // A row is inflated only when there is no recycled view to reuse. Either way, the text
        // views are looked up and filled below.
        if (view == null) {
            view = holdingActivity.getLayoutInflater().inflate(
                    R.layout.item_att_row, null);

            TextView name, details;

            name = (TextView) view.findViewById(R.id.order_name);
            details = (TextView) view.findViewById(R.id.order_details);

            name.setTypeface(Globals.boldFont);
            details.setTypeface(Globals.lightFont);
        }

        TextView name, details;

        name = (TextView) view.findViewById(R.id.order_name);
        details = (TextView) view.findViewById(R.id.order_details);

        name.setTypeface(Globals.boldFont);
        details.setTypeface(Globals.lightFont);

        // The title is the adapter's name_ on every row, not anything taken from the order.
        name.setText(name_);
        details.setText(data.getDescription());

        name.setTextColor(holdingActivity.getResources().getColor(
                R.color.title_color));
        details.setTextColor(holdingActivity.getResources().getColor(
                R.color.description_color));

        // The tag is the row position as an Integer, e.g. 2 for the third row.
        // ItemAttributesListDialog.onClick casts it back to Integer.
        view.setTag(ind);

        view.setOnClickListener(lisener);

        return view;
    }
}
