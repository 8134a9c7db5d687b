/*
 * Builds menu rows from ItemData, showing a photo, title, description, price bubble, stock state
 * and a per-item count read from Globals.item_count. Rows are recycled through a ViewHolder.
 * setItems swaps the list and posts a refresh to the UI thread. Tapping the price bubble calls the
 * optional clickablePrice listener with the row's position. The listener is read at click time, so
 * it can be set before or after rows exist.
 */
package com.telderen.master.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.data.ItemData;
import com.telderen.master.utilities.Globals;
import com.telderen.master.views.RoundRectangle;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter{

	Activity holdingActivity;
	ArrayList<ItemData> items;
	/**
	 * May stay null; clicks are then ignored.
	 */
	clickablePrice lisener;

	public MenuAdapter(Activity a) {
		holdingActivity = a;
		items = new ArrayList<ItemData>();

	}

	public void setLisener(clickablePrice lis){
		lisener = lis;
	}

	/**
	 * Implemented by the host so it can show a dialog for the tapped item's price.
	 */
	public interface clickablePrice{
		public void showDialogFromPrice(View btn , int position);
	}

	public void setItems(ArrayList<ItemData> items) {
		this.items = items;
		holdingActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v("Mabrouk", "notifying");
				notifyDataSetChanged();
			}
		});

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return items.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return items.get(arg0).id;
	}

	@Override
	public View getView(final int position, View v, ViewGroup arg2) {
		ItemData item = items.get(position);

		ViewHolder holder;
		if (v == null) {
			// On first inflation the row also gets fixed styling: the price bubble color, and
			// selection turned off on the bubble. Recycled rows keep these settings.
			v = holdingActivity.getLayoutInflater().inflate(R.layout.row_menu, null);
			holder = new ViewHolder();
			holder.itemPhoto = (ImageView) v.findViewById(R.id.thump);
			holder.price_layout = (RoundRectangle) v.findViewById(R.id.price_layout);
			holder.price = (TextView) v.findViewById(R.id.price);
			holder.desc = (TextView) v.findViewById(R.id.description);
			holder.outofStockText = (TextView)v.findViewById(R.id.outOfStockText);

            holder.imgLayout  = (FrameLayout)v.findViewById(R.id.thump_layout);
            holder.countLayout = (LinearLayout)v.findViewById(R.id.count_layout);
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.count = (TextView) v.findViewById(R.id.count);
			holder.plusSign = (TextView) v.findViewById(R.id.plus_sign);
			holder.price_layout.setColor(v.getResources().getColor(R.color.price_bubble));
			holder.price_layout.enable_selection = false;
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// A missing photo is marked by the literal string "null". A Java null here would throw on
		// equals.
		if (!item.photo.equals("null")) {

            holder.imgLayout.setBackgroundResource(R.drawable.circle);
			holder.itemPhoto.setVisibility(View.VISIBLE);
			// The URL is Globals.menuItemsImagesPath followed by the photo name and ".png"; for
			// example, photo "soup" ends in "soup.png".
			Globals.imageDownloader.downloadImage(Globals.menuItemsImagesPath + item.photo+".png",
					holder.itemPhoto, Globals.mask,true);
		}else {
            // Looks up a drawable by name. A missing resource gives id 0 and getDrawable throws,
            // so both the null check and the catch fall back to circle.
            try {
                Drawable d = v.getResources().getDrawable(v.getResources()
                        .getIdentifier("test_image_in_eclipse", "drawable", v.getContext().getPackageName()));
                if (d == null) {
                    holder.imgLayout.setBackgroundResource(R.drawable.circle);
                } else {
                    holder.imgLayout.setBackgroundResource(v.getResources().getIdentifier("test_image_in_eclipse",
                            "drawable", v.getContext().getPackageName()));
                }
            } catch (Exception e) {
                holder.imgLayout.setBackgroundResource(R.drawable.circle);
            }
			// The photo view is hidden so that only the background of the layout shows.
			holder.itemPhoto.setVisibility(View.GONE);
		}

		// A new listener is attached on every bind and replaces the previous one, so a recycled
		// row reports its current position rather than the one it was inflated for.
		holder.price_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes the bubble's parent view, not the bubble, to the host.
				if(lisener!= null) lisener.showDialogFromPrice((View)view.getParent() , position);
			}
		});
		// Always shows two decimals; for example, 12.5 becomes "12.50".
		holder.price.setText(String.format("%.2f", item.price));
		holder.price.setTypeface(Globals.boldFont);
		holder.desc.setText(item.getDesc());
		holder.desc.setTypeface(Globals.lightFont);

		holder.title.setText(item.getName());
		holder.title.setTypeface(Globals.boldFont);

		// Both branches set both views because a recycled row may carry the visibility left by a
		// previous item.
		if(item.isOutOfStock){
			holder.outofStockText.setVisibility(View.VISIBLE);
			holder.outofStockText.setTypeface(Globals.boldFont);
			holder.countLayout.setVisibility(View.GONE);
		}else {
			holder.outofStockText.setVisibility(View.GONE);
			holder.countLayout.setVisibility(View.VISIBLE);
		}

		int cnt = 0;
		// An item with no entry in the map counts as 0. Example: a count of 2 shows "2" on
		// count_circle_counted, while 0 shows "0" on count_circle.
		if(Globals.item_count.containsKey(item.id)) cnt = Globals.item_count.get(item.id);
		if (cnt > 0) {
			holder.count.setBackgroundResource(R.drawable.count_circle_counted);
		} else {
			holder.count.setBackgroundResource(R.drawable.count_circle);
		}
			holder.count.setText(String.format("%d", cnt));
			holder.plusSign.setVisibility(View.VISIBLE);

        return v;
    }

    /**
     * Cached child views of one row, stored in the row's tag.
     */
    private static class ViewHolder {
        public TextView title;
        public TextView desc;
		public LinearLayout countLayout;
		public TextView price;
		public TextView count;
		public TextView plusSign;
		public ImageView itemPhoto;
		public RoundRectangle price_layout;
		public TextView outofStockText;
        FrameLayout imgLayout;
    }

}
