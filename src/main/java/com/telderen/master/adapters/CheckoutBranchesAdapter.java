/*
 * Reuses BranchesAdapter unchanged, except that rows are inflated from checkout_branches_row.
 */
package com.telderen.master.adapters;

import android.app.Activity;

import com.telderen.master.R;

public class CheckoutBranchesAdapter extends BranchesAdapter{
    public CheckoutBranchesAdapter(Activity a) {
        super(a);
        this.layout_id = R.layout.checkout_branches_row;
    }
}
