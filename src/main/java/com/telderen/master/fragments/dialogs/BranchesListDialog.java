/*
 * Shows the saved branches in a list inside a dialog and reports a tapped branch to a registered
 * listener. onCreateDialog parses the branch data into Globals if it is not there yet, gives that
 * shared list to a BranchesAdapter on the ListView, and clears the window's background once the
 * view is laid out. Clicks come back through onClick, which reads the branch from the clicked
 * view's tag. setLis must be called first for those clicks to reach anyone.
 */
package com.telderen.master.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telderen.master.R;
import com.telderen.master.data.BranchData;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;

import java.util.ArrayList;

public class BranchesListDialog extends DialogFragment implements
        View.OnClickListener {

    ListView list;

    BranchesAdapter adapter = new BranchesAdapter(getActivity(), this);

    /**
     * Receives the chosen branch. It stays null until setLis is called, and clicks are dropped
     * until then.
     */
    BranchChoosedLisner lis;

    ArrayList<BranchData> branches;

    public BranchesListDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // loaded here, once attached: getJson needs the activity to read the saved data
        if (Globals.branchesList == null) {
            Globals.parseBranchesJson(Globals.getJson(getActivity()));
        }
        // This is the same list object as Globals.branchesList, not a copy, so later changes to
        // that shared list show up here.
        this.branches = Globals.branchesList;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final RelativeLayout v = (RelativeLayout) getActivity()
                .getLayoutInflater().inflate(R.layout.items_att_list, null);
        LinearLayout layout = (LinearLayout) v
                .findViewById(R.id.the_att_list_layout);
        list = (ListView) v.findViewById(R.id.att_list);
        adapter = new BranchesAdapter(getActivity(), this);
        // With no branches the list gets no adapter. The fragment is dismissed and the
        // no_branches_support message is shown instead.
        if (branches.isEmpty()) {
            dismiss();
            String errorMessage = getActivity().getResources().getString(
                    R.string.no_branches_support);
            Utilities.showErrorMessage(getActivity(), errorMessage);
        } else {
            adapter.setItems(branches);
            list.setAdapter(adapter);
        }
        builder.setView(v);
        // Make the dialog's window background transparent once laid out
        v.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN), so
                        // older devices use the older method name. Removing the listener makes the
                        // background change run on the first layout only.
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

    public interface BranchChoosedLisner {
        public void setSelectedBranch(BranchData branch);
    }

    public void setLis(BranchChoosedLisner lis) {
        this.lis = lis;
    }

    /**
     * The clicked view's tag is cast to BranchData, so rows wired to this fragment must be tagged
     * with their branch.
     */
    @Override
    public void onClick(View v) {
        BranchData branch = (BranchData) v.getTag();
        if (lis != null) {
            lis.setSelectedBranch(branch);
        }
    }

}
