/*
 * Lists the orders of one ItemData and tells a listener which row was tapped and when the dialog
 * goes away. The item must be given through the ItemData constructor. onCreateDialog builds an
 * ItemAttributesListAdapter titled with the item's name, fills it from the item's orders, then
 * clears the window's background after the first layout. Row clicks arrive in onClick as a row
 * position, and onDismiss reports closing; both reach the listener only if setLisener was called.
 */
package com.telderen.master.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telderen.master.R;
import com.telderen.master.data.ItemData;

@SuppressLint("ValidFragment")
public class ItemAttributesListDialog extends DialogFragment implements
        View.OnClickListener {

    ListView att_list;

    /**
     * Receives row positions and dismissal. It stays null until setLisener is called.
     */
    ItemAttributesSelectedItemLisener lis;

    ItemAttributesListAdapter adapter;

    ItemData item;

    public ItemAttributesListDialog() {
        if (item != null)
            adapter = new ItemAttributesListAdapter(getActivity(), this,
                    item.getName());

    }

    public ItemAttributesListDialog(ItemData it) {
        item = it;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (item == null) {
            // made again by the system (rotation, restore) without its item and listener: it closes
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final RelativeLayout v = (RelativeLayout) getActivity()
                .getLayoutInflater().inflate(R.layout.items_att_list, null);
        att_list = (ListView) v.findViewById(R.id.att_list);
        // The adapter is made here, before setItems below, because setItems writes into it.
        adapter = new ItemAttributesListAdapter(getActivity(), this,
                item.getName());
        att_list.setAdapter(adapter);
        builder.setView(v);
        setItems(item);
        // Make the dialog's window background transparent once laid out
        v.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN), so
                        // older devices use the older name. Removing it keeps the background
                        // change to the first layout.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                            v.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        else
                            v.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        ((View) v.getParent()).setBackgroundColor(Color.TRANSPARENT);
                        if (((View) v.getParent()).getParent() != null) {
                            View view = (View) ((View) v.getParent())
                                    .getParent();
                            view.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                });
        return builder.create();
    }

    /**
     * When the item is already set, an adapter is built against the newly attached activity.
     * onCreateDialog later replaces it with a fresh one.
     */
    @Override
    public void onAttach(Activity activity) {
        if (item != null)
            adapter = new ItemAttributesListAdapter(activity, this, item.getName());
        super.onAttach(activity);
    }

    public interface ItemAttributesSelectedItemLisener {

        public void onItemSelected(int position);

        public void dismissed();

    }

    /**
     * Needs the adapter to exist, so it works only after onAttach with an item set, or from
     * onCreateDialog. The adapter receives the item's order list itself.
     */
    public void setItems(ItemData it) {
        item = it;
        adapter.setItems(it.getOrders());
    }

    public void setLisener(ItemAttributesSelectedItemLisener aLisener) {
        lis = aLisener;
    }

    /**
     * The listener hears of the dismissal before the base class handles it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (lis != null) {
            lis.dismissed();
        }
        super.onDismiss(dialog);
    }

    /**
     * The tag is the row position set by ItemAttributesListAdapter, so tapping the third row
     * reports onItemSelected(2).
     */
    @Override
    public void onClick(View v) {
        if (lis != null) {
            lis.onItemSelected((Integer) v.getTag());
        }
    }

}
