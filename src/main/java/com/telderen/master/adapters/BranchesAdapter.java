/*
 * Supplies one list row per BranchData and reuses inflated rows through a ViewHolder kept in the
 * row's tag. SetBranches swaps the backing list and posts notifyDataSetChanged to the UI thread,
 * so it can be called from a worker thread. layout_id is protected so a subclass can change the
 * row layout, but that layout must contain the same view ids. The distance text depends on both
 * Globals coordinates being nonzero.
 */
package com.telderen.master.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.data.BranchData;
import com.telderen.master.utilities.Globals;
import com.telderen.master.views.RoundRectangle;

import java.util.ArrayList;

public class BranchesAdapter extends BaseAdapter {

    /**
     * Read when getView inflates a row, so a subclass has to set it in its constructor before any
     * row is built.
     */
    protected int layout_id = R.layout.branches_row;
    Activity holdingActivity;
    ArrayList<BranchData> branches;

    public BranchesAdapter(Activity a) {
        holdingActivity = a;
        branches = new ArrayList<BranchData>();
    }

    public void SetBranches(ArrayList<BranchData> branches) {
        // The list is kept by reference, so changes the caller makes to it later alter what the
        // adapter reports.
        this.branches = branches;
        holdingActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getCount() {
        return branches.size();
    }

    @Override
    public Object getItem(int arg0) {
        return branches.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Row ids come from BranchData.id.
        return branches.get(arg0).id;
    }

    @Override
    public View getView(int arg0, View v, ViewGroup arg2) {
        BranchData b = (BranchData) getItem(arg0);

        ViewHolder holder;
        if (v == null) {
            v = holdingActivity.getLayoutInflater().inflate(layout_id, null);
            holder = new ViewHolder();

            holder.branchName = (TextView) v.findViewById(R.id.bransh_name);
            holder.branchAddress = (TextView) v.findViewById(R.id.bransh_adress);
            holder.branchDistance = (TextView) v.findViewById(R.id.branch_distance2);
            // The button color is set only when the row is first inflated; recycled rows keep it.
            RoundRectangle rr = (RoundRectangle)v.findViewById(R.id.branch_distance_btn);
            rr.setColor(v.getResources().getColor(R.color.third_button_color));
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Looks up a drawable by name at runtime. If the name is not found, getIdentifier returns
        // 0 and getDrawable throws, so the catch falls back to circle_with_white_stroke.
        try {
            Drawable d = v.getResources().getDrawable(
                    v.getResources().getIdentifier("checkout_branch_imagemask", "drawable",
                            v.getContext().getPackageName()));
            if (d == null) {
                ((ImageView) v.findViewById(R.id.branch_image)).setBackgroundResource(R.drawable.circle_with_white_stroke);
            } else {
                ((ImageView) v.findViewById(R.id.branch_image)).setBackgroundResource(v.getResources().getIdentifier(
                        "checkout_branch_imagemask", "drawable", v.getContext().getPackageName()));
            }
        } catch (Exception e) {
            ((ImageView) v.findViewById(R.id.branch_image)).setBackgroundResource(R.drawable.circle_with_white_stroke);
        }

        holder.branchName.setText(b.name);
        holder.branchName.setTypeface(Globals.boldFont);
        holder.branchAddress.setText(b.getAddress());
        holder.branchAddress.setTypeface(Globals.lightFont);
        // Example: a distance of 3.456 shows "3.5 KM". When either Globals coordinate is 0, only "
        // KM" is shown. The format uses the default locale for the decimal separator.
        if(Globals.lan != 0 && Globals.lat!=0) holder.branchDistance.setText(String.format("%.1f",b.distance)+" KM");
        else holder.branchDistance.setText(" KM");
        holder.branchDistance.setTypeface(Globals.lightFont);

        return v;
    }

    /**
     * Caches the three text views so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public TextView branchName;
        public TextView branchAddress;
        public TextView branchDistance;
    }

}
