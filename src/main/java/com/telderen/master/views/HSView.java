/*
 * A horizontal strip of category buttons that snaps one button to the screen centre and reports
 * the selection to a listener. mLayout holds an empty spacer at each end, with one CategoryView
 * per Globals.categories entry between them. In Arabic mode the buttons are inserted in reverse
 * order, and zbatElIndex mirrors indices to match. The first global layout records the button
 * widths and sizes the spacers so the first and last buttons can be centred, then restores the
 * selection from the static curSelectedItem. Ending a drag or touching a button selects a button
 * and scrolls to it.
 */
package com.telderen.master.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.telderen.master.data.CategoryData;
import com.telderen.master.utilities.Globals;

public class HSView extends HorizontalScrollView implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Static, so the selection carries over to a newly created strip. The selected button sits at
     * layout child curSelectedItem + 1 because the leading spacer is child 0.
     */
    public static int curSelectedItem = 0;
    int startSpace = 0, endSpace = 0;
    boolean inScroll = false;
    currentCategoryChangedListener itemListener;
    LinearLayout mLayout;
    /**
     * Button widths in layout order, without the spacers. They stay empty until onGlobalLayout
     * runs, and several methods check the length to tell whether layout has happened.
     */
    int[] itemWidthes = new int[0];

    public HSView(Context context) {
        super(context);
        init(context);
    }

    public HSView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HSView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public int getSize() {
        return itemWidthes.length;
    }

    public void setCurrentItemValue(int ci) {
        if (ci >= 0)
            curSelectedItem = ci;
    }

    private void init(Context context) {
        mLayout = new LinearLayout(context);
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // empty spacer views at both ends, sized in onGlobalLayout
        mLayout.addView(new View(getContext()));
        mLayout.addView(new View(getContext()));

        if (Globals.categories != null && Globals.categories.size() > 0) {
            int ind = 0;
            for (CategoryData cat : Globals.categories) {
                CategoryView v = new CategoryView(getContext());
                v.setText(cat.getName());
                // Tags hold the logical index plus 2. In Arabic mode the order is reversed: with 3
                // categories the first gets tag 4 and the last gets tag 2.
                v.setTag(Globals.isArabic ? Globals.categories.size() - ind - 1 + 2 : ind + 2);
                ind++;
                v.setOnTouchListener(tl);
                // Otherwise each button goes before the trailing spacer, in order. In Arabic mode
                // each goes right after the leading spacer, ahead of the earlier ones.
                mLayout.addView(v, Globals.isArabic ? 1 : (mLayout.getChildCount() - 1));
            }
        }
        addView(mLayout, generateDefaultLayoutParams());

        // Before layout itemWidthes is empty, so in Arabic mode c maps to -1 - c here and back to
        // c in setCurrentItem. The value therefore stays unchanged until onGlobalLayout calls this
        // again.
        setCurrentItem(zbatElIndex(curSelectedItem));
    }

    @Override
    public void addView(View v) {
        // When only the two spacers exist, the first button added starts selected.
        if (mLayout.getChildCount() == 2 && v instanceof CategoryView)
            ((CategoryView) v).setSelected(true);
        mLayout.addView(v, Globals.isArabic ? 1 : (mLayout.getChildCount() - 1));
        v.setOnClickListener(listener);
        v.setOnTouchListener(tl);
    }

    public void addView(View v, AttributeSet attrs) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getContext(), attrs);
        if (mLayout.getChildCount() == 2 && v instanceof CategoryView)
            ((CategoryView) v).setSelected(true);
        mLayout.addView(v, Globals.isArabic ? 1 : (mLayout.getChildCount() - 1), params);
        v.setOnClickListener(listener);
        v.setOnTouchListener(tl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                inScroll = false;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                // Only a touch that moved snaps here; a plain tap falls through to the default
                // handling.
                if (inScroll && itemWidthes.length > 0) {
                    int position = computeHorizontalScrollOffset();
                    // Item i is chosen while the offset is below half of item 0's width plus the
                    // widths of items 1..i. It then scrolls to that sum minus half of item i's
                    // width. Example: widths {100, 80, 60} and offset 70 fail 70 < 50, then pass
                    // 70 < 130 and scroll to 90, which centres item 1.
                    int sum = itemWidthes[0] / 2;
                    for (int i = 0; i < itemWidthes.length - 1; i++) {
                        if (position < sum) {
                            sum -= itemWidthes[i] / 2;
                            smoothScrollTo(sum, 0);
                            if (curSelectedItem != i)
                                updateCurrentSelectedItem(i);
                            return true;
                        }
                        sum += itemWidthes[i + 1];
                    }
                    // Past every threshold, select the last item and scroll to the end.
                    updateCurrentSelectedItem(itemWidthes.length - 1);
                    smoothScrollTo(computeHorizontalScrollRange() - endSpace, 0);
                    inScroll = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                inScroll = true;
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void scrollToInd(int ind) {
        // The target is the sum of the widths of items 1..ind minus half of item ind's width. With
        // widths {100, 80, 60} and ind 1 that is 80 - 40 = 40.
        int sum = 0;
        for (int i = 0; i < itemWidthes.length; i++)
            if (ind == i) {
                sum -= itemWidthes[i] / 2;
                smoothScrollTo(sum, 0);
                if (curSelectedItem != i)
                    updateCurrentSelectedItem(i);
                break;
            } else if (i + 1 < itemWidthes.length)
                sum += itemWidthes[i + 1];
    }

    public void updateCurrentSelectedItem(int i) {
        // Negative indices are ignored. The old and new buttons are found at index + 1, past the
        // leading spacer. The listener gets the index mirrored back by zbatElIndex, plus the newly
        // selected view.
        if (i >= 0) {
            if (mLayout != null) {
                ((CategoryView) mLayout.getChildAt(curSelectedItem + 1)).setSelected(false);
                ((CategoryView) mLayout.getChildAt(i + 1)).setSelected(true);
            }

            setCurrentItemValue(i);
            if (itemListener != null)
                itemListener.onCurrentCategoryChanged(zbatElIndex(i), mLayout.getChildAt(curSelectedItem + 1));
        }
    }

    public void setCurrentItemChangedListener(currentCategoryChangedListener l) {
        itemListener = l;
    }

    public void setCurrentItem(int index) {
        // Before layout only the stored index changes.
        if (itemWidthes.length == 0)
            setCurrentItemValue(zbatElIndex(index));
        else {
            int offset = 0;
            index = zbatElIndex(index);
            if (index == curSelectedItem){
                mLayout.getChildAt(curSelectedItem + 1).setSelected(true);
            }
            else {
                // The offset is the sum of the widths of items 1..index: index 0 scrolls to 0, and
                // with widths {100, 80, 60} index 2 scrolls to 140.
                for (int i = 0; i < index; i++)
                    offset += itemWidthes[i + 1];


                mLayout.getChildAt(curSelectedItem + 1).setSelected(false);
                setCurrentItemValue(zbatElIndex(index));
                mLayout.getChildAt(curSelectedItem + 1).setSelected(true);

                smoothScrollTo(offset, 0);
                // Moves the selection to child index + 1 and notifies the listener.
                updateCurrentSelectedItem(index);
            }
        }
    }

    OnClickListener listener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.v("Orlan", "clicked");
            int ind = (Integer) v.getTag();
            setCurrentItem(zbatElIndex(ind));
        }
    };
    OnTouchListener tl = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.v("Orlan", "touch");
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Subtracting 2 undoes the tag offset. In Arabic mode the index is mirrored
                    // here and again inside setCurrentItem. Returning false lets the button's own
                    // handling continue.
                    int ind = ((Integer) v.getTag()) - 2;
                    ind = zbatElIndex(ind);
                    setCurrentItem(ind);
                    break;
            }
            return false;
        }
    };


    // mirrors the index for right-to-left (Arabic) layout
    private int zbatElIndex(int index) {
        // Example: with 5 widths, index 1 maps to 3 and 3 maps back to 1.
        if (Globals.isArabic)
            index = itemWidthes.length - 1 - index;
        return index;
    }

    public void scrollToEnd() {
        // Passes the full content width as the target, which HorizontalScrollView limits to its
        // last scroll position.
        scrollTo(computeHorizontalScrollRange(), 0);
    }

    public interface currentCategoryChangedListener {
        public void onCurrentCategoryChanged(int id, View yourView);
    }

    @Override
    public void onGlobalLayout() {
        // There is nothing to measure while only the two spacers exist.
        if (mLayout.getChildCount() - 2 == 0)
            return;
        itemWidthes = new int[mLayout.getChildCount() - 2];
        int width = mLayout.getChildAt(Globals.isArabic ? mLayout.getChildCount() - 2 : 1).getWidth();
        // The leading spacer is half the screen width minus half the first visible button's width,
        // so that button is centred at scroll 0. Screen 1080 and button 200 give 440. In Arabic
        // mode the first visible button is the child just before the trailing spacer.
        int space = (getResources().getDisplayMetrics().widthPixels - width) / 2;
        if (startSpace != space) {
            startSpace = space;
            mLayout.getChildAt(0).setMinimumWidth(startSpace);
        }
        // Skips the spacers at child 0 and child count - 1.
        for (int i = 1; i < mLayout.getChildCount() - 1; i++)
            itemWidthes[i - 1] = mLayout.getChildAt(i).getWidth();

        width = mLayout.getChildAt(Globals.isArabic ? 1 : mLayout.getChildCount() - 2).getWidth();
        // The trailing spacer is sized the same way for the last visible button, so it can be
        // centred too.
        space = (getResources().getDisplayMetrics().widthPixels - width) / 2;

        if (endSpace != space) {
            endSpace = space;
            mLayout.getChildAt(mLayout.getChildCount() - 1).setMinimumWidth(endSpace);
        }
        // Measuring happens once, on the first pass that has buttons. The stored selection is then
        // applied now that the widths exist.
        mLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        setCurrentItem(zbatElIndex(curSelectedItem));
    }
}
