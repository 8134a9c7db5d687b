/*
 * Shows one loyalty reward: its item's name, description and picture, an editable note for the
 * item's first order, and two buttons whose meaning depends on whether the reward is being added
 * or edited. setItem must be called before the dialog is shown, since onCreateDialog and
 * addActionButtons read the reward, mode and order it stores. The save or edit tap copies the note
 * back into that order before calling the listener. Dismissal is reported through onDismiss, and
 * taps do nothing while no listener is set.
 */
package com.telderen.master.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.data.LoyailtyPointsData;
import com.telderen.master.data.OrderItem;
import com.telderen.master.utilities.Globals;
import com.telderen.master.views.RoundRectangle;

public class LoyalityItemDialog extends DialogFragment {

    TextView title, disc, note_tv;
    RoundRectangle note;

    ImageView itemIMG;

    LoyalityItemDialogLisener lisener;

    LoyailtyPointsData loy;

    /**
     * The first order of the reward's item. The note typed in the dialog is written into this same
     * object on save or edit.
     */
    OrderItem curOrder;

    /**
     * Chooses the button labels and which listener methods the two buttons call.
     */
    Type type;

    /**
     * In NEW mode the buttons read add and keep the layout's cancel text. In EDIT mode they read
     * edit and remove.
     */
    public enum Type {
        EDIT, NEW
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (lisener != null) {
            lisener.dismissed();
        }
        super.onDismiss(dialog);
    }


    public void setLisener(LoyalityItemDialogLisener lis) {
        lisener = lis;
    }

    /**
     * Takes orders.get(0), so the reward's item needs at least one order, or this throws
     * IndexOutOfBoundsException.
     */
    public void setItem(Type type, LoyailtyPointsData item) {
        this.loy = item;
        this.type = type;
        curOrder = item.mItem.getOrders().get(0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (loy == null) {
            // made again by the system (rotation, restore) without its gift and listener: it closes
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final RelativeLayout v = (RelativeLayout) inflater.inflate(
                R.layout.fragment_item_attributes_dialog, null);

        title = (TextView) v.findViewById(R.id.item_title_tv);
        title.setText(loy.mItem.getName());
        title.setTypeface(Globals.boldFont);

        disc = (TextView) v.findViewById(R.id.item_descsss_tv);
        disc.setText(loy.mItem.getDesc());
        disc.setTypeface(Globals.boldFont);

        itemIMG = (ImageView) v.findViewById(R.id.item_picture_inDialog);

        // A photo field holding the text "null" means there is no picture, so the image view is
        // hidden. Otherwise the picture comes from menuItemsImagesPath followed by the photo name
        // and ".png"; a photo "12" loads the path ending in 12.png.
        if (!loy.mItem.photo.equals("null")) {
            Globals.imageDownloader.downloadImage(Globals.menuItemsImagesPath
                            + loy.mItem.photo + ".png", itemIMG, null,
                    false);
        } else {
            itemIMG.setVisibility(View.GONE);
        }

        LinearLayout tmp = (LinearLayout) v.findViewById(R.id.scroll_view_list);

        // The button row is appended into the scroll_view_list layout, after whatever that layout
        // already holds.
        addActionButtons(tmp);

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

        builder.setView(v);

        return builder.create();
    }

    /**
     * Inflates the button row, colours both buttons and the note box, labels them by type and
     * wires the clicks. It reads curOrder and type, so setItem must have run first.
     */
    private void addActionButtons(LinearLayout v) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_action_button, null);

        RoundRectangle done_rec = (RoundRectangle) layout
                .findViewById(R.id.done_rec);
        done_rec.setColor(getResources().getColor(
                R.color.dark_button_Selected));

        RoundRectangle cancel_rec = (RoundRectangle) layout
                .findViewById(R.id.cancel_rec);
        cancel_rec.setColor(getResources().getColor(
                R.color.dark_button_Selected));

        TextView save, cancel;

        save = (TextView) layout.findViewById(R.id.save_button);
        cancel = (TextView) layout.findViewById(R.id.cancel_button);

        save.setTypeface(Globals.boldFont);
        cancel.setTypeface(Globals.boldFont);
        note = (RoundRectangle) layout.findViewById(R.id.note_layout);
        note_tv = (TextView) layout.findViewById(R.id.note);
        // An empty note leaves the note view with its layout text.
        if (!curOrder.note.isEmpty()) {
            note_tv.setText(curOrder.note);
        }
        note.setColor(Color.WHITE);
        if (type == Type.NEW) {
            save.setText(getResources().getString(R.string.add));
        } else {
            save.setText(getResources().getString(R.string.edit));
            cancel.setText(getResources().getString(R.string.remove));
        }

        done_rec.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (lisener != null) {
                    // The note is stored into curOrder before either callback, so the listener
                    // receives the order with the edited note.
                    curOrder.note = note_tv.getText().toString();

                    if (type == Type.NEW) {
                        lisener.saveClicked(curOrder, loy);

                    } else {
                        lisener.editClicked(curOrder, loy);
                    }
                }
            }
        });

        // In NEW mode this button cancels; in EDIT mode it removes the reward through
        // deleteClicked. Neither button closes the dialog itself.
        cancel_rec.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (lisener != null) {
                    if (type == Type.NEW) {
                        lisener.cancelClicked();
                    } else {
                        lisener.deleteClicked(loy);
                    }
                }
            }
        });

        v.addView(layout);
    }

    /**
     * Callbacks for the dialog's buttons and its dismissal. saveClicked and cancelClicked come
     * from NEW mode, and editClicked and deleteClicked from EDIT mode.
     */
    public interface LoyalityItemDialogLisener {
        public void saveClicked(OrderItem item, LoyailtyPointsData rewardItem);

        public void deleteClicked(LoyailtyPointsData rewardItem);

        public void editClicked(OrderItem item, LoyailtyPointsData rewardItem);

        public void cancelClicked();

        public void dismissed();
    }

}
