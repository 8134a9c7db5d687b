/*
 * Feeds branch rows to a list. A fresh row is inflated for every position, filled with the
 * branch's name, address and distance, tagged with its BranchData, and given one shared click
 * listener. The listener can therefore recover the clicked branch through getTag. setItems swaps
 * in the caller's list and posts the refresh to the UI thread.
 */
package com.telderen.master.fragments.dialogs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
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

class BranchesAdapter extends BaseAdapter{
	Activity holdingActivity;
	ArrayList<BranchData> items;
	View.OnClickListener lisener;
	public BranchesAdapter(Activity context,View.OnClickListener lisener) {
		this.holdingActivity = context;
		this.items = new ArrayList<BranchData>();
		this.lisener = lisener;
	}
	/**
	 * The list reference is kept as given, not copied. The notification is posted through
	 * runOnUiThread, so this may be called from a background thread.
	 */
	public void setItems(ArrayList<BranchData> items){
		this.items = items;
		holdingActivity.runOnUiThread(new Runnable() {


			@Override
			public void run() {
				BranchesAdapter.this.notifyDataSetChanged();				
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

	@Override
	public long getItemId(int index) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		BranchData item = (BranchData) this.getItem(index);
		View row = null;
		ViewHolder holder = null;

		LayoutInflater vi = holdingActivity.getLayoutInflater();
		row = vi.inflate(R.layout.branches_row, null);
		holder = new ViewHolder();
		
		try{
			
			// The mask drawable is looked up by name. If it does not exist, getIdentifier gives 0,
			// getDrawable throws, and the catch falls back to the white-stroke circle.
			Drawable branches_image_mask = row.getResources().getDrawable(row.getResources().getIdentifier("checkout_branch_imagemask","drawable", row.getContext().getPackageName()));  
			if(branches_image_mask==null){
				((ImageView)row.findViewById(R.id.branch_image)).setBackgroundResource((R.drawable.circle_with_white_stroke));
			}else{
				((ImageView)row.findViewById(R.id.branch_image)).setBackgroundResource(row.getResources().getIdentifier("checkout_branch_imagemask","drawable", row.getContext().getPackageName()));
			}
		}catch(Exception e){

			((ImageView)row.findViewById(R.id.branch_image)).setBackgroundResource((R.drawable.circle_with_white_stroke));
		}
		
		holder.branchName = (TextView)row.findViewById(R.id.bransh_name);
		holder.branchAddress = (TextView)row.findViewById(R.id.bransh_adress);
		holder.branchDistance = (TextView)row.findViewById(R.id.branch_distance2);



		row.setTag(holder);

		holder.branchName.setText(item.name);
		holder.branchName.setTypeface(Globals.boldFont);

		holder.branchAddress.setText(item.getAddress());
		holder.branchAddress.setTypeface(Globals.lightFont);
		
		// One decimal place in the default locale; for example, a distance of 2.345 shows as "2.3
		// KM".
		holder.branchDistance.setText(String.format("%.1f", item.distance)+" KM");
		holder.branchDistance.setTypeface(Globals.lightFont);
		
		RoundRectangle distance_btn = (RoundRectangle) row.findViewById(R.id.branch_distance_btn);
		distance_btn.setColor(row.getResources().getColor(R.color.third_button_color));
		// Replaces the holder tag set above, so the shared click listener reads the BranchData
		// back from getTag.
		row.setTag(item);
		row.setOnClickListener(lisener);
		
		return row;

	}
	private static class ViewHolder {
		public BranchData branch;
		public TextView branchName,branchAddress,branchDistance;
	}

}
