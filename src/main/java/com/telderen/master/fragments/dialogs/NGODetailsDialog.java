/*
 * Shows one NGO's name, description and logo, and closes on its OK button. setNGO must be called
 * before the dialog is shown. onCreateDialog picks the Arabic or default text by Globals.isArabic
 * and starts the logo download into the image view.
 */
package com.telderen.master.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.data.NgoData;
import com.telderen.master.utilities.Globals;
import com.telderen.master.views.RoundRectangle;

public class NGODetailsDialog extends DialogFragment {

    /**
     * Stays null until setNGO is called.
     */
    NgoData theNGO = null;

    public NGODetailsDialog() {
    }

    public void setNGO(NgoData ngo) {
        this.theNGO = ngo;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (theNGO == null) {
            // made again by the system (rotation, restore) without its NGO: it closes
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_ngo_details_dialog, null);

        TextView title = (TextView) v.findViewById(R.id.ngo_title_tv);
        title.setTypeface(Globals.boldFont);
        // Globals.isArabic picks name_ar and desc_ar over name and desc, and both texts follow the
        // same flag.
        title.setText(Globals.isArabic ? theNGO.name_ar : theNGO.name);

        TextView desc = (TextView) v.findViewById(R.id.ngo_descs_tv);
        desc.setTypeface(Globals.lightFont);
        desc.setText(Globals.isArabic ? theNGO.desc_ar : theNGO.desc);

        ImageView logo = (ImageView) v.findViewById(R.id.ngo_picture_inDialog);

        // The logo is fetched from ngoImagePath followed by the logo name and ".png".
        Globals.imageDownloader.downloadImage(Globals.ngoImagePath
                + theNGO.logo + ".png", logo, null, false);

        RoundRectangle ok_close = (RoundRectangle) v
                .findViewById(R.id.ok_close);
        ok_close.setColor(getActivity().getResources().getColor(
                R.color.dark_button_Selected));
        TextView ok_close_txt = (TextView) v.findViewById(R.id.ok_close_txt);
        ok_close_txt.setTypeface(Globals.boldFont);

        // This is the same ok_close view coloured above, and tapping it only dismisses the dialog.
        v.findViewById(R.id.ok_close).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        builder.setView(v);

        return builder.create();
    }
}
