/*
 * Shows the current order as a horizontal strip of item tiles above a total, and lets the user
 * edit or delete an item's order entries through dialogs. On the first layout pass it looks up its
 * views and builds one tile per entry of Globals.currentOrder.orders. Tile list, orders list and
 * strip children therefore share one index. Tapping a tile opens a list dialog when the item has
 * several entries, otherwise the attributes dialog directly. The dialog callbacks update item
 * counts, the order total and the total text, then notify the registered OnOrderSummaryItemUpdated
 * listener.
 */
package com.telderen.master.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.data.ItemData;
import com.telderen.master.data.OrderItem;
import com.telderen.master.fragments.dialogs.ItemAttributesDialog;
import com.telderen.master.fragments.dialogs.ItemAttributesListDialog;
import com.telderen.master.utilities.Globals;

import java.util.ArrayList;

public class OrderSummaryLayout extends RelativeLayout implements ItemAttributesDialog.ItemAttribuesDialogLisener, ItemAttributesListDialog.ItemAttributesSelectedItemLisener {

    PublicScrollView scrollView;
    LinearLayout scrollViewLayout;
    /**
     * Static so the static changeTotalAfterDonation can reach it. It holds the TextView of the
     * instance that last ran findViews and stays null until one has.
     */
    static TextView totalDue;
    RoundRectangle checkListBtn;
    View.OnClickListener listener;
    /**
     * Kept in the same order as Globals.currentOrder.orders and as the tile children of the strip,
     * so one index addresses all three.
     */
    ArrayList<ChecklistItemLayout> items;
    /**
     * Blocks a second dialog while one is pending. The cancel, edit, delete and dismissed
     * callbacks clear it.
     */
    boolean isClicked = false;
    /**
     * The tile last tapped, kept so onItemSelected can open the attributes dialog for it once the
     * list dialog closes.
     */
    View currentView;
    ItemAttributesDialog dialog;
    ItemAttributesListDialog list_dialog;

    //interface to bubble back events to parent
    public interface OnOrderSummaryItemUpdated {
        void setMenuFree(boolean free);
        void refreshMenu();
    }

    OnOrderSummaryItemUpdated lisner;

    public void setLisner(OnOrderSummaryItemUpdated lisner) {
        this.lisner = lisner;
    }

    /**
     * Adds any non-zero donation to the total and formats it with two decimals in the default
     * locale. For example, a total of 12.5 and a donation of 2 show as 14.50. Needs findViews to
     * have set totalDue.
     */
    public static void changeTotalAfterDonation() {
        if (Globals.currentOrder.donation != 0.0)
        {
            totalDue.setText(String.format("%.2f", Globals.currentOrder.total + Globals.currentOrder.donation));
        }
        else {
            totalDue.setText(String.format("%.2f", Globals.currentOrder.total));
        }
    }

    public OrderSummaryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children declared in XML are added only after this constructor returns, so lookup waits
        // for the first global layout. The listener removes itself, so findViews runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Before API 16 the removal method has the older name; the SuppressLint covers the
                // newer call on the other branch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                findViews();
            }
        });
        listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isClicked) {
                    isClicked = true;
                    currentView = v;
                    ItemData item = ((ChecklistItemLayout) v).getItem();
                    // Several order entries mean the user first picks which entry to edit; a
                    // single entry goes straight to index 0.
                    if (item.getOrders().size() > 1) {
                        showListDialog(item);
                    } else {
                        showDialog(v, 0);
                    }
                }
            }
        };
    }

    /**
     * Needs the context to be a FragmentActivity, since the cast fails otherwise.
     */
    private void showListDialog(ItemData item) {
        list_dialog = new ItemAttributesListDialog(item);
        list_dialog.setLisener(this);
        list_dialog.show(((FragmentActivity)getContext()).getSupportFragmentManager(),
                "item_attributes_list");
    }

    /**
     * Opens the edit dialog for order entry ind of the tile's item. The tile goes in as extra
     * data, and the callbacks below cast their view argument back to ChecklistItemLayout.
     */
    private void showDialog(View v, int ind) {
        dialog = new ItemAttributesDialog();
            dialog.setItem(ItemAttributesDialog.Type.EDIT,  ((ChecklistItemLayout) v).getItem(), ind);
        dialog.setExtraData(v, -1);
        dialog.setLisener(this);
        dialog.show(((FragmentActivity)getContext()).getSupportFragmentManager(),
                "item_attributes");
    }

    private void findViews() {
        scrollView = (PublicScrollView) findViewById(R.id.horizontalScrollView1);
        scrollViewLayout = (LinearLayout) findViewById(R.id.sv_layout);
        // A blank spacer one item wide is added first. Tiles are then inserted at index
        // items.size(), which keeps the spacer as the last child, so child i is still tile i.
        scrollViewLayout.addView(new View(getContext()), new RelativeLayout.LayoutParams((int) getResources().getDimension(
                R.dimen.order_summary_item_width), 
                    RelativeLayout.LayoutParams.FILL_PARENT));
        totalDue = (TextView) findViewById(R.id.total_due);
        totalDue.setTypeface(Globals.boldFont);
        checkListBtn = (RoundRectangle) findViewById(R.id.check_list_btn);
        items = new ArrayList<ChecklistItemLayout>();
        if (Globals.currentOrder.donation != 0.0) {
            totalDue.setText(String.format("%.2f", Globals.currentOrder.total + Globals.currentOrder.donation));
        } else {
            totalDue.setText(String.format("%.2f", Globals.currentOrder.total));
        }
        for (ItemData item : Globals.currentOrder.orders) {
            ChecklistItemLayout itemLayout = (ChecklistItemLayout) ((LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_order_summary,
                    null);
            itemLayout.setItem(item);
            itemLayout.setOnClickListener(listener);
            scrollViewLayout.addView(itemLayout, items.size(), new RelativeLayout.LayoutParams((int)getResources().getDimension(
                    R.dimen.order_summary_item_width), 
                        RelativeLayout.LayoutParams.FILL_PARENT));
            items.add(itemLayout);
        }
    }

    /**
     * Returns the x position, relative to the visible part of the strip, where the item's tile is
     * or will be. A new item takes the slot after the last tile. With a 100 px item width, 3 tiles
     * and a 250 px view, 300 >= 250, so the strip scrolls by one item and 150, the last visible
     * slot, is returned.
     */
    public int getItemLeft(ItemData item) {
        int index = Globals.currentOrder.orders.indexOf(item);
        int m;
        if (index != -1) {
            m = locationOfExistingItem(index);
        } else {
            m = (int) (items.size() * getResources().getDimension(R.dimen.order_summary_item_width));
            if (m >= scrollView.getWidth()) {
                scrollView.smoothScrollBy((int)getResources().getDimension(R.dimen.order_summary_item_width), 0);
                m = (int) (scrollView.getWidth() - getResources().getDimension(R.dimen.order_summary_item_width));
            }
        }
        return m;
    }

    /**
     * Compares the child's left edge in strip coordinates with the current scroll offset. A tile
     * counts as displayed when its left edge lies inside the viewport, even if its right part is
     * cut off. A displayed tile at x 300 with offset 200 returns 100.
     */
    private int locationOfExistingItem(int index) {
        int x = scrollViewLayout.getChildAt(index).getLeft();
        int scrollOffset = scrollView.getScrollOffset();
        boolean isDisplayed = x >= scrollOffset
                && x < scrollOffset + scrollView.getWidth();
        Log.i("OrderSummary", "scrolloffset: " + scrollOffset + "; x: " + x);
        int m = 0;
        int itemWidth = (int) getResources().getDimension(R.dimen.order_summary_item_width);
        if (isDisplayed) {
            m = x - scrollOffset;
        } else {
            // scroll the item into view, then report its left edge relative to the visible area
            if (x < scrollOffset) {
                Log.d("OrderSummary","smoothscrollto: "+(index*itemWidth));
                scrollView.smoothScrollTo(index * itemWidth, 0);
            } else {
                scrollView.smoothScrollTo((index + 1) * itemWidth
                        - scrollView.getWidth(), 0);
                Log.d("OrderSummary","smoothscrollto: "+((index + 1) * itemWidth
                        - scrollView.getWidth()));
                m = (int) (scrollView.getWidth() - getResources().getDimension(
                        R.dimen.order_summary_item_width));
            }
        }
        return m;
    }

    /**
     * A tile is created only for an item not yet in the order, so adding the same item again only
     * updates the order. The quantity passed on is that of the item's last order entry, so the
     * item needs at least one entry.
     */
    public void addItem(ItemData item) {
        if (Globals.currentOrder.orders.indexOf(item) == -1) {
            ChecklistItemLayout itemLayout = (ChecklistItemLayout) ((LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_order_summary,
                    null);
            itemLayout.setItem(item);
            itemLayout.setOnClickListener(listener);
            scrollViewLayout.addView(itemLayout, items.size(), new RelativeLayout.LayoutParams((int)getResources().getDimension(
                    R.dimen.order_summary_item_width), 
                        RelativeLayout.LayoutParams.FILL_PARENT));
            items.add(itemLayout);
        }
        Globals.currentOrder.addItem(item,
                item.getOrders().get(item.getOrders().size() - 1).quantity);
        if (Globals.currentOrder.donation != 0.0)
        {
            totalDue.setText(String.format("%.2f", Globals.currentOrder.total + Globals.currentOrder.donation));
        }
        else
        {
            totalDue.setText(String.format("%.2f", Globals.currentOrder.total));
        }
    }

    /**
     * Removes the tile, the list entry and the order entry at one shared index, relying on the
     * three lists staying aligned. An item not in the order is ignored, and the total text is left
     * for the caller.
     */
    public void removeItem(ItemData item) {
        int index = Globals.currentOrder.orders.indexOf(item);
        if (index != -1) {
            scrollViewLayout.removeViewAt(index);
            items.remove(index);
            Globals.currentOrder.orders.remove(index);
            Globals.currentOrder.removeItem(item, 0);
        }
    }

    /**
     * Closes the attributes dialog without changing any order data.
     */
    @Override
    public void cancelClicked(View view, int position) {
        isClicked = false;
        if (dialog != null) {
            dialog.dismiss();
            if (lisner != null) {
                lisner.refreshMenu();
                lisner.setMenuFree(true);
            }
        }
    }

    /**
     * Closes the dialog and notifies the owner; no order data is changed here.
     */
    @Override
    public void saveClicked(View view, int position, OrderItem curOrder) {
        if (dialog != null) {
            dialog.dismiss();
            if (lisner != null) {
                lisner.refreshMenu();
                lisner.setMenuFree(true);
            }
        }
    }

    /**
     * Replaces entry orderIndex with curOrder and recounts the item as the sum of all entry
     * quantities (entries of 2 and 3 give 5). It stores that count in orderCount and in
     * Globals.item_count, then recalculates the order total before refreshing the text.
     */
    @Override
    public void editClicked(View view, int position, OrderItem curOrder,
            int orderIndex) {
        isClicked = false;
        if (dialog != null) {
            dialog.dismiss();
            ItemData item = ((ChecklistItemLayout)view).getItem();
            item.getOrders().set(orderIndex, curOrder);
            int cnt = 0;
            for (int i = 0; i < item.getOrders().size(); i++) {
                cnt += item.getOrders().get(i).quantity;
            }
            item.orderCount = cnt;
            Globals.item_count.put(item.id, cnt);
            Globals.currentOrder.calcTotal();
            if (Globals.currentOrder.donation != 0.0)
            {
                totalDue.setText(String.format("%.2f", Globals.currentOrder.total + Globals.currentOrder.donation));
            }
            else
            {
                totalDue.setText(String.format("%.2f", Globals.currentOrder.total));
            }
            if (lisner != null) {
                lisner.refreshMenu();
                lisner.setMenuFree(true);
            }
        }
    }

    /**
     * index is the entry picked in the list dialog. The attributes dialog opens next for that
     * entry on currentView, so the owner gets setMenuFree(false) here.
     */
    @Override
    public void onItemSelected(int index) {
        if (list_dialog != null) {
            list_dialog.dismiss();
            if (lisner != null) {
                lisner.refreshMenu();
                lisner.setMenuFree(false);
            }
            showDialog(currentView, index);
        }
    }

    /**
     * With a single entry the whole item leaves the order and its count is dropped. Otherwise the
     * deleted entry's quantity is subtracted from the stored count, so 5 minus a 2-quantity entry
     * leaves 3, which also goes to currentOrder.removeItem.
     */
    @Override
    public void deleteClicked(View view, int position, int orderIndex) {
        isClicked = false;
        if (dialog != null) {
            dialog.dismiss();
            ItemData item = ((ChecklistItemLayout)view).getItem();
            // Unboxed into an int, so item_count must hold a value for item.id.
            int cnt = Globals.item_count.get(item.id);
            if (item.getOrders().size() == 1) {
                removeItem(item);
                Globals.item_count.remove(item.id);
            } else {
                Globals.item_count
                        .put(item.id,
                                cnt
                                        - item.getOrders().get(orderIndex).quantity);
                Globals.currentOrder.removeItem(item,
                        cnt - item.getOrders().get(orderIndex).quantity);
            }
            // Runs only after the entry's quantity has been read above.
            item.getOrders().remove(orderIndex);
            Globals.currentOrder.calcTotal();
            if (Globals.currentOrder.donation != 0.0)
            {
                totalDue.setText(String.format("%.2f", Globals.currentOrder.total + Globals.currentOrder.donation));
            }
            else
            {
                totalDue.setText(String.format("%.2f", Globals.currentOrder.total));
            }
        }
        // The owner is notified even when no dialog was open.
        if (lisner != null) {
            lisner.refreshMenu();
            lisner.setMenuFree(true);
        }
    }
    
    /**
     * Clears the tap guard and notifies the owner; no order data changes.
     */
    @Override
    public void dismissed() {
        isClicked = false;
        if (lisner != null) {
            lisner.refreshMenu();
            lisner.setMenuFree(true);
        }
    }
}
