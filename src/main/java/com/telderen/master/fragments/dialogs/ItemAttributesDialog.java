/*
 * Builds a dialog in which the user picks options for one menu item and then adds it to the order,
 * or changes or removes an existing order line. setItem must run before the dialog is shown: it
 * stores the item and builds curOrder, either fresh or copied from the chosen line, and every view
 * then reads and writes that object. onCreateDialog builds a size row, single-pick rows for
 * required attribute values and a counter for each optional value, then the quantity stepper, the
 * note field and the action buttons. Picking a size reprices and re-sorts the values and repaints
 * the rows. The action buttons check the picks and hand curOrder to the listener.
 */
package com.telderen.master.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.data.AttributeData;
import com.telderen.master.data.AttributeData.AttributeValueData;
import com.telderen.master.data.ItemData;
import com.telderen.master.data.OrderItem;
import com.telderen.master.data.OrderValue;
import com.telderen.master.data.SizeData;
import com.telderen.master.utilities.Utilities;
import com.telderen.master.views.RoundRectangle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.telderen.master.utilities.Globals.boldFont;
import static com.telderen.master.utilities.Globals.icon;
import static com.telderen.master.utilities.Globals.imageDownloader;
import static com.telderen.master.utilities.Globals.isArabic;
import static com.telderen.master.utilities.Globals.menuItemsImagesPath;
import static com.telderen.master.utilities.Globals.menuValuesImagesPath;

/**
 * Holds its state in fields rather than arguments, so it only works when setItem, setLisener and
 * setExtraData are called on the instance before it is shown; a fragment rebuilt by the system has
 * none of them.
 */
public class ItemAttributesDialog extends DialogFragment {
    /**
     * NEW builds a fresh line and reports it through saveClicked; EDIT works on a copy of the line
     * at orderIndex and reports through editClicked or deleteClicked.
     */
    public enum Type {
        EDIT,
        NEW
    }

    /**
     * Receives the outcome of the dialog; the view and position given to setExtraData come back
     * unchanged in the first four callbacks.
     */
    public interface ItemAttribuesDialogLisener {

        /**
         * Called from the add button with the new line, once a size is set and every required row
         * has a pick.
         */
        void saveClicked(View view, int extraPosition, OrderItem curOrder2);

        /**
         * Called instead of saveClicked in EDIT mode; orderIndex is the index that was given to
         * setItem.
         */
        void editClicked(View view, int extraPosition,
                         OrderItem curOrder, int orderIndex);

        /**
         * Called from the second action button in NEW mode.
         */
        void cancelClicked(View view, int extraPosition);

        /**
         * Called from the second action button in EDIT mode, where that button is labelled as
         * remove.
         */
        void deleteClicked(View view, int extraPosition, int orderIndex);

        /**
         * Called from onDismiss whenever the fragment's dialog is dismissed, if a listener is set.
         */
        void dismissed();
    }

    /**
     * Position of the edited line in mItem.getOrders(); only read in EDIT mode and passed back to
     * the listener.
     */
    int orderIndex;
    /**
     * Working line that every picker writes to; in EDIT mode it is a separate OrderItem from the
     * stored line.
     */
    OrderItem curOrder;
    ItemData mItem;
    /**
     * View and position from setExtraData, handed back to the listener untouched.
     */
    View extraView;
    int extraPosition;
    RoundRectangle note;
    TextView note_tv;
    /**
     * Value shown between the minus and plus buttons; starts at 1, is copied from the line in EDIT
     * mode, and is written to curOrder only when the add or edit button is tapped.
     */
    int itemQuantity = 1;
    ItemAttribuesDialogLisener lisener = null;
    Type type;
    /**
     * Shared flag for the style of the required row being built or handled: true means text
     * buttons, false means photo tiles. Several methods set it just before they branch on it, so
     * it only describes the latest row touched.
     */
    boolean noPhoto = false;
    ImageView itemIMG;
    TextView title, disc;
    /**
     * Size buttons, each tagged with its SizeData; setSelectedSize scans them to mark the pick.
     */
    ArrayList<RoundRectangle> buttons = new ArrayList<>();
    /**
     * One list per required row of the views that carry an AttributeValueData tag: the whole tile
     * in photo style, or the inner RoundRectangle in button style. Rows are appended in the same
     * call as selectedSideItems and horLayoutViews, so one row index addresses all three and is
     * also the key into curOrder.values_chossen.
     */
    ArrayList<ArrayList<View>> sideItems = new ArrayList<>();
    /**
     * Per row, the picked column in sideItems or -1; the add or edit button builds curOrder.values
     * from it.
     */
    ArrayList<Integer> selectedSideItems = new ArrayList<>();
    /**
     * Label of each optional value, repainted by update with its count and total price.
     */
    HashMap<AttributeValueData, TextView> extra_text_views = new HashMap<>();
    /**
     * Row containers of the required questions, tagged "hor" plus the row number. SideItemClicked
     * finds a click's row by this tag, and the list's size is the number of picks the save button
     * demands.
     */
    ArrayList<View> horLayoutViews = new ArrayList<>();

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener hears of the dismissal before the fragment's own handling runs.
        if (lisener != null)
            lisener.dismissed();
        super.onDismiss(dialog);
    }

    public void setLisener(ItemAttribuesDialogLisener listener) {
        lisener = listener;
    }

    /**
     * Must run before the dialog is created, since onCreateDialog reads mItem, type and curOrder.
     * In EDIT mode index must be a valid position in item.getOrders().
     */
    public void setItem(Type type, ItemData item, int index) {
        mItem = item;
        this.type = type;
        this.orderIndex = index;
        // A NEW line gets only what the OrderItem constructor gives it, and its quantity comes
        // from itemQuantity, which stays at 1.
        if (type == Type.NEW)
            curOrder = new OrderItem(mItem.priceVariations);
        else {
            // a copy of the line: the basket's line changes only when Edit is tapped
            OrderItem line = mItem.getOrders().get(index);
            curOrder = new OrderItem(mItem.priceVariations);
            curOrder.quantity = line.quantity;
            curOrder.size_id = line.size_id;
            curOrder.note = line.note;
            curOrder.price = line.price;
            // The lists and maps are copied entry by entry, so adding or removing entries here
            // leaves the stored line's collections alone; the value objects inside them are
            // shared.
            curOrder.values.addAll(line.values);
            curOrder.extra_values.addAll(line.extra_values);
            curOrder.extra_values_cnt.putAll(line.extra_values_cnt);
            curOrder.values_chossen.putAll(line.values_chossen);
            // Seeds the stepper so it starts at the line's quantity.
            itemQuantity = curOrder.quantity;
        }
        if (item.sizable && curOrder.size_id != -1)
            setSelectedSize(curOrder.size_id);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (mItem == null) {
            // made again by the system (rotation, restore) without its item and listener: it closes
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        Builder builder = new AlertDialog.Builder(getActivity());
        // The layout is inflated without a parent; the dialog frame around it is made transparent
        // after the first layout pass, further down.
        final RelativeLayout v = (RelativeLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_item_attributes_dialog, null);
        title = (TextView) v.findViewById(R.id.item_title_tv);
        title.setText(mItem.getName());
        title.setTypeface(boldFont);
        disc = (TextView) v.findViewById(R.id.item_descsss_tv);
        disc.setText(mItem.getDesc());
        disc.setTypeface(boldFont);
        itemIMG = (ImageView) v.findViewById(R.id.item_picture_inDialog);
        // The literal text "null" marks an item without a photo; the image view is then removed
        // from the layout instead of being left empty.
        if (!mItem.photo.equals("null")) {
            imageDownloader.downloadImage(menuItemsImagesPath
                    + mItem.photo + ".png", itemIMG, null, false);
        } else {
            itemIMG.setVisibility(View.GONE);
        }
        LinearLayout tmp = (LinearLayout) v.findViewById(R.id.scroll_view_list);
        // Items without sizes are priced at their default size, so for them the size check on save
        // passes as long as defaultSizeId is not -1.
        if (!mItem.sizable) {
            curOrder.size_id = mItem.defaultSizeId;
        }
        // The size row is only shown for sizable items that have at least one price variation.
        if (mItem.priceVariations.size() > 0) {
            if (mItem.sizable) {
                addSizeSizeQuestion(tmp, isArabic ? "\ufffd\ufffd\ufffd\ufffd\ufffd" : "SIZE");
            }
        }
        // In EDIT mode the stored size gets its check mark again now that the size buttons exist.
        if (mItem.sizable && type == Type.EDIT && curOrder.size_id != -1) {
            setSelectedSize(curOrder.size_id);
        }
        // One flag per attribute, set once its question has been grouped, so attributes that share
        // a question are turned into rows only once.
        ArrayList<Boolean> itemAttributesCounted = new ArrayList<Boolean>();
        for (int l = 0; l < mItem.attributes.size(); l++) {
            itemAttributesCounted.add(false);
        }
        int sideRequiredCount = 0;
        // Groups attributes by question text. A unique question becomes one row; if several
        // attributes share it, the attribute at i is shown that many times with -1, -2 and so on
        // appended, and the others get no rows of their own. Example: required A and B both asking
        // Sauce and optional C asking Extras: i = 0 counts 2 and adds Sauce-1 as row 0 and Sauce-2
        // as row 1; i then jumps to 2, where C is added as an optional question.
        for (int i = 0; i < mItem.attributes.size(); i++) {
            int count = 0;
            for (int j = 0; j < mItem.attributes.size(); j++) {
                ArrayList<AttributeValueData> tmpValue = new ArrayList<>();
                // Every attribute's values get their chosenPrice for the current size and are
                // re-sorted on each outer pass, before any view is made, so rows are laid out in
                // sorted order.
                for(int mm = 0 ; mm < mItem.attributes.get(j).attributeValues.size() ; mm++) {
                    mItem.attributes.get(j).attributeValues.get(mm).chosenPrice
                            = mItem.attributes.get(j).attributeValues.get(mm).getPrice(curOrder.size_id);
                    tmpValue.add(mItem.attributes.get(j).attributeValues.get(mm));
                }
                Collections.sort(tmpValue);
                mItem.attributes.get(j).attributeValues = tmpValue;
                if (mItem.attributes.get(i).question.equals(mItem.attributes.get(j).question)) {
                    count++;
                    itemAttributesCounted.set(j, true);
                }
            }
            // Required rows are numbered by sideRequiredCount, which equals the index the new row
            // gets in sideItems, selectedSideItems and horLayoutViews; optional questions pass i,
            // which addIsRequeriedQuestion does not use for them.
            if (count == 1) {
                if (mItem.attributes.get(i).isRequired) {
                    addQuestion(tmp, mItem.attributes.get(i), sideRequiredCount);
                    sideRequiredCount++;
                } else {
                    addQuestion(tmp, mItem.attributes.get(i), i);
                }

            } else {
                for (int k = 0; k < count; k++) {
                    String questionTmp = mItem.attributes.get(i).question;
                    // The suffix stays on the shared attribute only for one addQuestion call, and
                    // the original question is put back right after.
                    mItem.attributes.get(i).question = mItem.attributes.get(i).question + "-" + (k + 1);
                    addQuestion(tmp, mItem.attributes.get(i), sideRequiredCount);
                    // Only required copies take a row index, so optional copies reuse the current
                    // count.
                    if(mItem.attributes.get(i).isRequired)
                        sideRequiredCount++;
                    mItem.attributes.get(i).question = questionTmp;
                }
            }
            // continue with the first attribute whose question has not been counted yet
            for (int n = 0; n < itemAttributesCounted.size(); n++) {
                if (!itemAttributesCounted.get(n)) {
                    // n - 1 becomes n after the for loop's increment; if every flag is set, i is
                    // left at the attribute count and the outer loop ends.
                    i = n - 1;
                    break;
                } else
                    i = mItem.attributes.size();
            }
        }
        // Fills the optional value labels with their counts and totals now that all of them are
        // registered.
        update();
        addActionButtons(tmp);

        v.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Runs once: the listener removes itself on the first layout pass, using
                        // the method name available on the running API level.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            v.getViewTreeObserver().removeOnGlobalLayoutListener(
                                    this);
                        } else {
                            v.getViewTreeObserver().removeGlobalOnLayoutListener(
                                    this);
                        }
                        ((View) v.getParent()).setBackgroundColor(Color.TRANSPARENT);
                        // The dialog's frames around the layout are cleared to transparent so only
                        // the layout's own background shows; the grandparent is checked for null
                        // first.
                        if (((View) v.getParent()).getParent() != null) {
                            View view = (View) ((View) v.getParent()).getParent();
                            view.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                });

        builder.setView(v);
        return builder.create();
    }

    /**
     * Appends the quantity stepper, the note field and the two action buttons at the bottom of the
     * list, after all question rows.
     */
    private void addActionButtons(LinearLayout v) {
        final View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_action_button, null);
        TextView q = (TextView) layout.findViewById(R.id.quantity_txt);
        q.setTypeface(boldFont);
        q.setText(isArabic ? "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" : "Quantity");

        RoundRectangle done_rec = (RoundRectangle) layout.findViewById(R.id.done_rec);
        done_rec.setColor(getResources().getColor(R.color.dark_button_Selected));
        RoundRectangle cancel_rec = (RoundRectangle) layout.findViewById(R.id.cancel_rec);
        cancel_rec.setColor(getResources().getColor(R.color.dark_button_Selected));
        TextView save = (TextView) layout.findViewById(R.id.save_button);

        TextView cancel = (TextView) layout.findViewById(R.id.cancel_button);
        save.setTypeface(boldFont);
        cancel.setTypeface(boldFont);
        note = (RoundRectangle) layout.findViewById(R.id.note_layout);
        note_tv = (TextView) layout.findViewById(R.id.note);
        // A non-empty note from the copied line is shown so editing keeps it; whatever the field
        // holds is saved back on tap.
        if (!curOrder.note.isEmpty())
            note_tv.setText(curOrder.note);
        note.setColor(Color.WHITE);
        final TextView atitle = (TextView) layout.findViewById(R.id.extra_name);
        if (!isArabic)
            atitle.setTypeface(boldFont);
        atitle.setText("" + itemQuantity);
        layout.findViewById(R.id.extra_p).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                itemQuantity++;
                atitle.setText("" + itemQuantity);
            }
        });
        layout.findViewById(R.id.extra_m).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The quantity never drops below 1; the plus side has no upper bound here.
                if (itemQuantity > 1) {
                    itemQuantity--;
                    atitle.setText("" + itemQuantity);
                }
            }
        });
        // In EDIT mode the second button becomes a remove button and reports deleteClicked instead
        // of cancelClicked.
        if (type == Type.NEW) {
            save.setText(getResources().getString(R.string.add));
        } else {
            save.setText(getResources().getString(R.string.edit));
            cancel.setText(getResources().getString(R.string.remove));
        }

        done_rec.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens without a listener. The size is checked first, then the picks
                // are rebuilt from selectedSideItems, so after a tap curOrder.values holds exactly
                // the rows picked on screen.
                if (lisener != null) {
                    if (curOrder.size_id == -1) {
                        Utilities.showErrorMessage(getActivity(),
                                getActivity().getResources().getString(R.string.select_size));
                    } else {
                        curOrder.values.clear();
                        for (int i = 0; i < selectedSideItems.size(); i++) {
                            int selected = selectedSideItems.get(i);
                            // Rows left at -1 add nothing, which makes values shorter than
                            // horLayoutViews and leads to the error below. Example: three required
                            // rows with picks at columns 2, -1 and 0 give two values against three
                            // rows.
                            if (selected != -1) {
                                AttributeValueData sData = (AttributeValueData) sideItems.get(i).get(selected).getTag();
                                OrderValue orderValue = new OrderValue(sData, curOrder.size_id);
                                curOrder.values.add(orderValue);
                            }
                        }
                        // Note and quantity are written to curOrder before the modifier check, so
                        // they stay set even when that check shows an error.
                        curOrder.note = note_tv.getText().toString();
                        curOrder.quantity = itemQuantity;
                        // Every required row must have a pick; optional counters play no part in
                        // this check.
                        if(curOrder.values.size() == horLayoutViews.size()){
                            if (type == Type.NEW) {
                                // The dialog does not close itself here; curOrder is handed over
                                // as the same object this dialog keeps writing to.
                                lisener.saveClicked(extraView, extraPosition, curOrder);
                            } else {
                                lisener.editClicked(extraView, extraPosition, curOrder, orderIndex);
                            }
                        }else{
                            Utilities.showErrorMessage(getActivity(),
                                    getActivity().getResources().getString(R.string.add_all_modifiers));
                        }
                    }
                }
            }
        });

        cancel_rec.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also needs a listener; no checks are made before calling it.
                if (lisener != null) {
                    if (type == Type.NEW) {
                        lisener.cancelClicked(extraView, extraPosition);
                    } else {
                        lisener.deleteClicked(extraView, extraPosition, orderIndex);
                    }
                }
            }
        });
        v.addView(layout);
    }

    /**
     * Required questions also restore an earlier pick from curOrder.values_chossen under the same
     * row key, or clear the row with -1 when none is stored; the marker style follows the noPhoto
     * value that addIsRequeriedQuestion has just set.
     */
    private void addQuestion(LinearLayout v, AttributeData att, int row) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_selection_layout, null);
        if (att.isRequired) {
            addIsRequeriedQuestion(v, att, att.isRequired, layout, row);
            int index = -1;
            if(curOrder.values_chossen.containsKey(row))
                 index = curOrder.values_chossen.get(row);
            if (noPhoto) {
                setSideItemSelectedBtn(row, index);
            }
            else {
                setSideItemSelected(row, index);
            }
        } else {
            addIsRequeriedQuestion(v, att, att.isRequired, layout, row);
        }
    }

    /**
     * Builds one question block: required values go in the horizontal container as single-pick
     * tiles or buttons, optional ones in the vertical container as counters. Only required
     * questions are registered in sideItems, selectedSideItems and horLayoutViews, under horNumb.
     */
    private void addIsRequeriedQuestion(LinearLayout v, AttributeData att
            , boolean isRequired, View layout, int horNumb) {
        final ArrayList<View> curRow = new ArrayList<>();
        TextView qtitle = (TextView) layout.findViewById(R.id.layout_title);
        String t;
        if (isArabic) {
            t = att.question_ar;
        } else {
            t = att.question;
        }
        qtitle.setText(t);
        qtitle.setTypeface(boldFont);
        LinearLayout hor;
        if (isRequired)
            hor = (LinearLayout) layout.findViewById(R.id.hor_layout);
        else
            hor = (LinearLayout) layout.findViewById(R.id.ver_layout);

        // The first value decides the style of the whole required row, so the list must not be
        // empty: get(0) on an empty list throws IndexOutOfBoundsException.
        if (att.attributeValues.get(0).photo.equals("null") && isRequired) {
            noPhoto = true;
        } else
            noPhoto = false;

        for (int i = 0; i < att.attributeValues.size(); i++) {
            if (isRequired) {
                addValueView(att, curRow, hor, i);

            } else {
                addExtraView(att, curRow, hor, i);
            }

        }
        if (isRequired) {
            // This tag is what SideItemClicked matches to find the row again.
            hor.setTag("hor" + horNumb);
            sideItems.add(curRow);
            selectedSideItems.add(-1);
            horLayoutViews.add(hor);
        }
        v.addView(layout);
    }

    /**
     * Adds a counter for one optional value; counts live in curOrder.extra_values_cnt keyed by the
     * value object, and the label is registered in extra_text_views for update.
     */
    private void addExtraView(AttributeData att, final ArrayList<View> curRow, LinearLayout hor, int i) {
        final AttributeValueData value = att.attributeValues.get(i);
        final View item = getActivity().getLayoutInflater().inflate(R.layout.extra_item_view, null);
        final TextView atitle = (TextView) item.findViewById(R.id.extra_name);
        if (!isArabic) {
            atitle.setText(value.valueBody);
            atitle.setTypeface(boldFont);
        } else {
            atitle.setText(value.valueBody_ar);
        }
        extra_text_views.put(value, atitle);
        item.findViewById(R.id.extra_p).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Out-of-stock values can be counted down but not up.
                if (value.outOfStock) {
                    showOutOfStockMSG(v.getContext());
                } else {
                    int cnt = 0;
                    if (curOrder.extra_values_cnt.containsKey(value)) {
                        cnt = curOrder.extra_values_cnt.get(value);
                    }
                    // A maxQuantity of -1 means no limit. Example: with maxQuantity 2 and a stored
                    // count of 2, cnt + 1 = 3 exceeds it and the error is shown instead.
                    if (cnt + 1 > value.maxQuantity && value.maxQuantity != -1) {
                        Utilities.showErrorMessage(getActivity(),
                                getActivity().getResources().getString(R.string.max_quantitiy));
                    } else {
                        // After each count change load_extraValues is called on the order and the
                        // labels are repainted.
                        curOrder.extra_values_cnt.put(value, cnt + 1);
                        curOrder.load_extraValues();
                        update();
                    }
                }
            }
        });
        item.findViewById(R.id.extra_m).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int cnt = 0;
                if (curOrder.extra_values_cnt.containsKey(value)) {
                    cnt = curOrder.extra_values_cnt.get(value);
                }
                // Counts stop at 0; a value taken back to 0 stays in the map with that count.
                if (cnt >= 1) {
                    curOrder.extra_values_cnt.put(value, cnt - 1);
                    curOrder.load_extraValues();
                    update();
                }
            }
        });
        item.setPadding(0, 0, 10, 0);
        hor.addView(item);
        curRow.add(item);
    }

    void update() {
        for (Map.Entry<AttributeValueData, TextView> pairs : extra_text_views.entrySet()) {
            AttributeValueData data = pairs.getKey();
            int cnt = 0;
            if (curOrder.extra_values_cnt.containsKey(data)) {
                cnt = curOrder.extra_values_cnt.get(data);
            }
            String s = isArabic ? data.valueBody_ar : data.valueBody;
            pairs.getValue().setText(String.format("%s \n %d x (%.2f) ", s, cnt,
                    cnt * data.getPrice(curOrder.size_id)));
        }
    }

    /**
     * Adds one single-pick value in the style given by noPhoto. In photo style the whole inflated
     * tile is tagged, clickable and put in curRow; in button style only the inner RoundRectangle
     * is, which is why other methods step to a parent or grandparent depending on the style.
     */
    private void addValueView(AttributeData att, final ArrayList<View> curRow, LinearLayout hor, int i) {
        final AttributeValueData value = att.attributeValues.get(i);
        final View item = getActivity().getLayoutInflater().inflate(R.layout.selection_item_view, null);
        ImageView img = (ImageView) item.findViewById(R.id.selection_image);
        TextView selectedCheck = (TextView) item.findViewById(R.id.side_item_selected_check);
        selectedCheck.setTypeface(icon);
        TextView selectedCheck2 = (TextView) item.findViewById(R.id.side_item_selected_check_2);
        selectedCheck2.setTypeface(icon);
        RoundRectangle sideValue = (RoundRectangle) item.findViewById(R.id.side_item_btn);
        sideValue.setColor(getResources().getColor(R.color.dark_button_Selected));
        sideValue.setEnableSelection(false);
        TextView sideValueTxt = (TextView) item.findViewById(R.id.side_item_btn_txt);
        TextView atitle = (TextView) item.findViewById(R.id.selection_title);
        TextView atitle2 = (TextView) item.findViewById(R.id.selection_title_2);
        if (!noPhoto) {
            sideValue.setVisibility(View.GONE);
            atitle2.setVisibility(View.GONE);
            selectedCheck.setVisibility(View.GONE);
            selectedCheck2.setVisibility(View.GONE);
            imageDownloader.downloadImage(menuValuesImagesPath
                    + value.photo + ".png", img, null, false);

            // Sizable items price the value at the size already on curOrder, others at
            // defaultSizeId; a price of 0 shows the name alone.
            if (mItem.sizable) {
                if (value.getPrice(curOrder.size_id) == 0) {
                    atitle.setText(value.getValue());
                } else {
                    atitle.setText(value.getValue()
                            + String.format("\n%.2f", value.getPrice(curOrder.size_id)));
                }

            } else {
                if (value.getPrice(mItem.defaultSizeId) == 0) {
                    atitle.setText(value.getValue());
                } else {
                    atitle.setText(value.getValue()
                            + String.format("\n%.2f", value.getPrice(mItem.defaultSizeId)));
                }
            }
            item.setTag(value);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AttributeValueData item = (AttributeValueData) view.getTag();
                    if (item.outOfStock) {
                        showOutOfStockMSG(view.getContext());
                    } else {
                        SideItemClicked(view);
                    }
                }
            });

            curRow.add(item);

        } else {
            // Button style hides the image and both masks; the check mark is INVISIBLE rather than
            // GONE, so it keeps its space for when it is shown.
            img.setVisibility(View.GONE);
            atitle.setVisibility(View.GONE);
            item.findViewById(R.id.selected_mask).setVisibility(View.GONE);
            selectedCheck2.setVisibility(View.GONE);
            item.findViewById(R.id.unselected_mask).setVisibility(View.GONE);
            sideValueTxt.setText(value.getValue());
            selectedCheck.setVisibility(View.INVISIBLE);
            if (mItem.sizable) {
                if (value.getPrice(curOrder.size_id) != 0) {
                    atitle2.setText(String.format("\n%.2f", value.getPrice(curOrder.size_id)));
                } else {
                    atitle2.setVisibility(View.GONE);
                }
            } else {
                if (value.getPrice(mItem.defaultSizeId) != 0) {
                    atitle2.setText(String.format("\n%.2f", value.getPrice(mItem.defaultSizeId)));
                } else {
                    atitle2.setVisibility(View.GONE);
                }
            }
            sideValue.setTag(value);

            sideValue.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AttributeValueData item = (AttributeValueData) view.getTag();
                    if (item.outOfStock) {
                        showOutOfStockMSG(view.getContext());
                    } else {
                        SideItemClicked(view);
                    }
                }
            });
            curRow.add(sideValue);
        }
        atitle.setTypeface(boldFont);
        atitle2.setTypeface(boldFont);
        sideValueTxt.setTypeface(boldFont);
        hor.addView(item);

    }

    /**
     * Shows a titled out-of-stock error through the fragment's activity, in the current language.
     */
    void showOutOfStockMSG(Context context) {
        Utilities.showErrorMessageWithTitle(getActivity(),
                isArabic ? "\ufffd\ufffd\ufffd\ufffd! \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd." : "Sorry! This item is out of stock.",
                isArabic ? "\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd" : "Out of Stock");
    }

    /**
     * Works out the row and column of a clicked value and marks it. A photo tile's parent is the
     * tagged row container; a button's parent is the untagged tile root, so the grandparent is
     * taken, which relies on the button sitting directly inside the tile's root view. The row is
     * the one whose container tag matches, defaulting to 0, and the column is the first entry in
     * that row with the clicked value's id, also defaulting to 0.
     */
    private void SideItemClicked(View view) {
        View parent = (View) view.getParent();
        if (parent.getTag() == null) {
            parent = (View) view.getParent().getParent();
            // The flag is reset from the clicked style so the matching marker method is used
            // below.
            noPhoto = true;
        } else {
            noPhoto = false;
        }
        int row = 0;
        int col = 0;
        for (int j = 0; j < horLayoutViews.size(); j++) {
            if (parent.getTag().equals(horLayoutViews.get(j).getTag()))
                row = j;
        }
        AttributeValueData cur = (AttributeValueData) view.getTag();
        for (int i = 0; i < sideItems.get(row).size(); i++) {
            AttributeValueData avd = (AttributeValueData) sideItems.get(row).get(i).getTag();
            if (avd.id == cur.id) {
                col = i;
                break;
            }
        }
        if (noPhoto)
            setSideItemSelectedBtn(row, col);
        else
            setSideItemSelected(row, col);
    }

    /**
     * Marks column col in a button-style row and stores it under row in values_chossen; -1 clears
     * the row in both values_chossen and selectedSideItems. Only the check marks change; the
     * buttons keep their color.
     */
    private void setSideItemSelectedBtn(int row, int col) {

        if(col != -1){
            curOrder.values_chossen.put(row, col);
        }else{
            curOrder.values_chossen.put(row, -1);
            selectedSideItems.set(row, -1);
        }

        for (int i = 0; i < sideItems.get(row).size(); i++) {
            if (col == i) {
                selectedSideItems.set(row, col);
                setSelectedSizeItemViewbtn(sideItems.get(row).get(col), true);
            } else {
                setSelectedSizeItemViewbtn(sideItems.get(row).get(i), false);
            }
        }
    }

    /**
     * Same bookkeeping as setSideItemSelectedBtn for photo rows, where the selected and unselected
     * masks are swapped instead of a check mark.
     */
    private void setSideItemSelected(int row, int col) {

        if(col != -1){
            curOrder.values_chossen.put(row, col);
        }else{
            curOrder.values_chossen.put(row, -1);
            selectedSideItems.set(row, -1);
        }

        for (int i = 0; i < sideItems.get(row).size(); i++) {
            if (col == i) {
                selectedSideItems.set(row, col);
                setSelectedSizeItemView(sideItems.get(row).get(col), true);
            } else {
                setSelectedSizeItemView(sideItems.get(row).get(i), false);
            }
        }
    }

    /**
     * view is the button, so the check mark is looked up in its parent, the tile root.
     */
    private void setSelectedSizeItemViewbtn(View view, boolean selected) {

        View parent = (View) view.getParent();
        if (!selected) {
            ((TextView) parent.findViewById(R.id.side_item_selected_check)).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) parent.findViewById(R.id.side_item_selected_check)).setVisibility(View.VISIBLE);

        }
    }

    /**
     * view is the whole photo tile, which holds both masks and the second check mark.
     */
    private void setSelectedSizeItemView(View view, boolean selected) {
        if (!selected) {
            view.findViewById(R.id.selected_mask).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.side_item_selected_check_2).setVisibility(View.GONE);
            view.findViewById(R.id.unselected_mask).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.selected_mask).setVisibility(View.VISIBLE);
            view.findViewById(R.id.side_item_selected_check_2).setVisibility(View.VISIBLE);
            view.findViewById(R.id.unselected_mask).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds one button per price variation in the horizontal container, each tagged with its
     * SizeData and showing its name and price; no check is visible until setSelectedSize runs. The
     * buttons are kept in buttons for that method.
     */
    @SuppressLint("NewApi")
    private void addSizeSizeQuestion(LinearLayout v, String question) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_selection_layout, null);
        TextView title = (TextView) layout.findViewById(R.id.layout_title);
        title.setText(question);
        title.setTypeface(boldFont);
        LinearLayout hor = (LinearLayout) layout.findViewById(R.id.hor_layout);
        for (int i = 0; i < mItem.priceVariations.size(); i++) {
            final SizeData d = mItem.priceVariations.get(i);
            RelativeLayout sizeLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.button_size_layout, null);
            RoundRectangle button = (RoundRectangle) sizeLayout.findViewById(R.id.size_item_btn);
            button.setTag(d);
            button.setEnableSelection(false);
            button.setColor(getResources().getColor(R.color.dark_button_Selected));
            TextView buttonTxt = (TextView) sizeLayout.findViewById(R.id.size_item_btn_txt);
            buttonTxt.setTypeface(boldFont);
            buttonTxt.setText(isArabic ? String.format("%s", d.sizeNameAR) : String.format("%s", d.sizeName));
            TextView text = (TextView) sizeLayout.findViewById(R.id.size_selection_title);
            text.setTypeface(boldFont);
            text.setText(String.format("%.2f", d.price));
            TextView check = (TextView) sizeLayout.findViewById(R.id.size_item_selected_check);
            check.setTypeface(icon);
            check.setVisibility(View.INVISIBLE);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedSize(((SizeData) v.getTag()).sizeId);
                }
            });
            buttons.add(button);
            hor.addView(sizeLayout);
        }
        v.addView(layout);
    }

    /**
     * Marks the button whose SizeData has this sizeId and hides every other check. Only on a match
     * does it set curOrder.size_id and reprice the attribute rows and optional labels, so an
     * unknown id just clears all checks and keeps the old size.
     */
    private void setSelectedSize(int selectedSizeId) {

        for (int i = 0; i < buttons.size(); i++) {
            View parent = (View) buttons.get(i).getParent();
            if (selectedSizeId == ((SizeData) buttons.get(i).getTag()).sizeId) {
                curOrder.size_id = selectedSizeId;
                parent.findViewById(R.id.size_item_selected_check).setVisibility(View.VISIBLE);
                updateAttPrice(selectedSizeId);
                update();
            } else {
                parent.findViewById(R.id.size_item_selected_check).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reprices each required row for the new size and re-sorts its values, then hands the sorted
     * values to the existing views in order instead of rebuilding them. The pick is kept by value
     * id, not position: if the picked value with id 7 sat in column 2 and sorts to column 0,
     * values_chossen for that row becomes 0, so the mark follows the value.
     */
    private void updateAttPrice(int sizeAttupID) {

        for (int i = 0; i < sideItems.size(); i++) {
            ArrayList<AttributeValueData> tmp = new ArrayList<>();
            for (int j = 0; j < sideItems.get(i).size(); j++) {
                AttributeValueData sData = (AttributeValueData) sideItems.get(i).get(j).getTag();
                sData.chosenPrice = sData.getPrice(sizeAttupID);
                tmp.add(sData);

            }
            Collections.sort(tmp);
            int index = -1;
            if(curOrder.values_chossen.containsKey(i))
                index = curOrder.values_chossen.get(i);
            AttributeValueData test = null;
            // The picked value is read before any tag is replaced, since the loop below overwrites
            // the tags it is read from.
            if(index != -1)
                test = (AttributeValueData) sideItems.get(i).get(index).getTag();
            for (int n = 0; n < sideItems.get(i).size(); n++) {
                // The sorted list was built from this row's own tags, so it has one value per
                // view.
                sideItems.get(i).get(n).setTag(tmp.get(n));
                if(test != null)
                if(tmp.get(n).id == test.id) {
                    curOrder.values_chossen.put(i, n);
                }
            }
        }
        // The views now carry new tags but still show old text and images until they are
        // repainted.
        redrawAndChange();
    }

    /**
     * Repaints every required row from its views' current tags and then re-applies the stored
     * pick. A view whose parent has no tag is a button in button style; otherwise it is a photo
     * tile whose parent is the row container.
     */
    private void redrawAndChange() {
        for (int i = 0; i < sideItems.size(); i++) {
            for (int j = 0; j < sideItems.get(i).size(); j++) {
                AttributeValueData sData = (AttributeValueData) sideItems.get(i).get(j).getTag();
                View p = (View) sideItems.get(i).get(j).getParent();
                if (p.getTag() == null) {
                    TextView selectedCheck = (TextView) p.findViewById(R.id.side_item_selected_check);
                    selectedCheck.setTypeface(icon);
                    RoundRectangle sideValue = (RoundRectangle) p.findViewById(R.id.side_item_btn);
                    sideValue.setColor(getResources().getColor(R.color.dark_button_Selected));
                    sideValue.setEnableSelection(false);
                    TextView sideValueTxt = (TextView) p.findViewById(R.id.side_item_btn_txt);
                    sideValueTxt.setText(sData.getValue());
                    selectedCheck.setVisibility(View.GONE);
                    TextView atitle = (TextView) p.findViewById(R.id.selection_title_2);
                    // A price of 0 hides the price label; any other price makes it visible again,
                    // since an earlier size may have hidden it.
                    if (sData.chosenPrice == 0) {
                        atitle.setVisibility(View.GONE);
                    } else {
                        atitle.setVisibility(View.VISIBLE);
                        atitle.setText(String.format("\n%.2f", sData.chosenPrice));
                    }
                    // noPhoto ends up describing the last view of the row, which picks the marker
                    // method below.
                    noPhoto = true;
                } else {
                    ImageView img = (ImageView) sideItems.get(i).get(j).findViewById(R.id.selection_image);
                    imageDownloader.downloadImage(menuValuesImagesPath
                            + sData.photo + ".png", img, null, false);
                    TextView atitle = (TextView) sideItems.get(i).get(j).findViewById(R.id.selection_title);
                    if (sData.chosenPrice == 0) {
                        atitle.setText(sData.getValue());
                    } else {
                        atitle.setText(sData.getValue()
                                + String.format("\n%.2f", sData.chosenPrice));
                    }
                    noPhoto = false;
                }
            }
            // Rows with no stored key keep whatever marks they had; a stored -1 clears the row.
            if(curOrder.values_chossen.containsKey(i)) {
                if (noPhoto) {
                    setSideItemSelectedBtn(i, curOrder.values_chossen.get(i));
                } else {
                    setSideItemSelected(i, curOrder.values_chossen.get(i));
                }
            }
        }
    }

    /**
     * Stores a view and position for the listener callbacks; the dialog never reads them itself.
     */
    public void setExtraData(View view, int position) {
        extraView = view;
        extraPosition = position;
    }

}
