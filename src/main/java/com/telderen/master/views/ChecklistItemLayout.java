/*
 * Shows one ItemData as its photo, its price with two decimals and its order count. The child
 * views may not be found yet when setItem is called, so the item is stored and applied again from
 * a global layout listener once the count view exists. A remote photo is downloaded unless
 * item.photo is the literal string "null". Otherwise a local drawable is used, or a default circle
 * if that fails.
 */
package com.telderen.master.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.data.ItemData;
import com.telderen.master.utilities.Globals;

public class ChecklistItemLayout extends RelativeLayout
{	
	/**
	 * The last item given to setItem; the layout listener applies it again.
	 */
	ItemData mItemData = null;
	TextView itemCount;
	
	public ChecklistItemLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The listener is not removed, so setItem runs again after each global layout pass.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				
				itemCount = (TextView)findViewById(R.id.count);
				if (mItemData != null) setItem(mItemData);
			}
		});
	}
	
	public ChecklistItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				
				itemCount = (TextView)findViewById(R.id.count);
				if (mItemData != null) setItem(mItemData);
			}
		});
	}

	public void setItem(ItemData item)
	{
		mItemData = item;
		// Until a layout pass has found the count view, only the item is stored.
		if (itemCount != null){
			// The literal string "null" marks an item with no remote photo.
			if(!item.photo.equals("null"))
				Globals.imageDownloader.downloadImage(Globals.menuItemsImagesPath + item.photo + ".png", ((ImageView)findViewById(R.id.item_photo)), Globals.mask2, true);
			else{
				try{
    			Drawable d = getResources().getDrawable(
    					getResources().getIdentifier("test_image_in_eclipse", "drawable", getContext().getPackageName()));

            		// Errors from a missing resource are caught below and give the same default
            		// circle.
            		if( d== null ){		
	    				((ImageView)findViewById(R.id.item_photo)).setBackgroundResource(
	    					R.drawable.circle_with_white_stroke);
	    			}
	    			else{
	    				((ImageView)findViewById(R.id.item_photo)).setBackgroundResource( getResources().getIdentifier("test_image_in_eclipse", "drawable", 
	    	    				getContext().getPackageName()));
	    			}
            	}
            	catch (Exception ee){
                    	
            		((ImageView)findViewById(R.id.item_photo)).setBackgroundResource(R.drawable.circle_with_white_stroke);
                }
			}
			((TextView)findViewById(R.id.item_price)).setText(String.format("%.2f", item.getPrice()));
			// Shows item.orderCount; later changes arrive through setOrderCount.
			itemCount.setText(String.valueOf(item.orderCount));
			
            ((TextView)findViewById(R.id.item_price)).setTypeface(Globals.boldFont);
		}
	}


	public ItemData getItem()
	{
		return mItemData;
	}


	public void setOrderCount(int newCount)
	{
		// Relies on itemCount having been found by a layout pass. Only the text changes, not
		// mItemData.
		itemCount.setText(String.valueOf(newCount));
	}

}
