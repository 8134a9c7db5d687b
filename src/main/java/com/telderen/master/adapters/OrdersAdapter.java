/*
 * Lists past orders, each with a thumbnail from its first item, a relative age label, the order
 * number and a total that includes taxes and delivery charges. The activity is held through a
 * WeakReference, and getView dereferences it while inflating, so it must still be alive when rows
 * are first built. Each row's remove button carries its order id in its tag and passes it to
 * Utilities.removeFromFavs. setOrdersList, removeOrderWithId and addOrder only change the list and
 * do not notify the view.
 */
package com.telderen.master.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.data.OrderData;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;
import com.telderen.master.views.RoundButton;
import com.telderen.master.views.RoundRectangle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class OrdersAdapter extends BaseAdapter {
    
	ArrayList<OrderData> orders;
	public OrdersAdapter(Activity activity) {
		orders = new ArrayList<OrderData>();
		actRef = new WeakReference<Activity>(activity);
	}
	WeakReference<Activity> actRef;
	
	/**
	 * The list is stored by reference with no notifyDataSetChanged call, so the caller refreshes
	 * the view.
	 */
	public void setOrdersList(ArrayList<OrderData> orders_t){
		orders = orders_t;
	}
	
	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return orders.get(position).id;
	}
	 /**
	  * Unit names are indexed in step with ivalue, from index 0 (seconds) up to 5 (years); the _ar
	  * arrays hold the forms shown when Globals.isArabic is set.
	  */
	 String[] svalue = {"seconds","minutes","hours","days","months","years"};
	 String[] value = {"second","minute","hour","day","month","year"};
	String[] svalue_ar = {"\ufffd\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd\u0242",
			"\ufffd\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\ufffd"}, value_ar = {"\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd",
			"\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd"};
	 /**
	  * ivalue[i] is how many of unit i make one of unit i+1. The last entry is large, so years are
	  * not divided any further.
	  */
	 int[] ivalue = {60,60,24,30,12,1000000};
	 
	/**
	 * Recursively divides by the unit ratios until the value fits below the next ratio. Integer
	 * division truncates the value. Example: 7500 s becomes 125 min, then 2 h, and 2 is below 24,
	 * so the result is "2 hours".
	 */
	String getLastTime(int ind , Long timestamp){
		String s;
		if(timestamp < ivalue[ind]) {
			String arb ;
			// For the localized form, counts 0 and 2 to 10 take svalue_ar, while 1 and counts
			// above 10 take value_ar. The English form is singular only for exactly 1.
			if (timestamp <= 10 && timestamp != 1) {
				arb = svalue_ar[ind];
			} else  arb = value_ar[ind];
			s = String.format("%d %s", timestamp , Globals.isArabic? arb : timestamp== 1 ? value[ind]:svalue[ind]);
		}
		else {
			 s = getLastTime(ind + 1, timestamp /ivalue[ind]);
		}
		return s;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup arg2) {
		final OrderData order = orders.get(position);

		ViewHolder holder;
		if (v == null) {
			v = actRef.get().getLayoutInflater().inflate(R.layout.row_order, null);
			holder = new ViewHolder();
			holder.thum = (ImageView) v.findViewById(R.id.thum);
			holder.priceOnThum = (RoundRectangle) v.findViewById(R.id.total_layout);
			holder.priceOnThum.setColor(actRef.get().getResources().getColor(R.color.third_button_color));
			holder.thumpLayout = (FrameLayout)v.findViewById(R.id.thum_layout);
			holder.orderDate = (TextView) v.findViewById(R.id.order_date);
            holder.orderDate.setTypeface(Globals.lightFont);

			holder.orderDescription = (TextView) v.findViewById(R.id.order_description);
            holder.orderDescription.setTypeface(Globals.lightFont);
			holder.orderNo = (TextView) v.findViewById(R.id.order_no);
			holder.orderNo.setTypeface(Globals.boldFont);
			holder.orderNo.setTextColor(actRef.get().getResources().getColor(R.color.title_color));
			holder.orderTotal = (TextView) v.findViewById(R.id.total);
			holder.orderTotal.setTypeface(Globals.boldFont);
			holder.removeButton = (RoundButton)v.findViewById(R.id.remove_button);
			holder.removeButton.setText(actRef.get().getResources().getString(R.string.remove));
			// Attached once per inflated row. It reads the order id from the button's tag, which
			// getView refreshes on each bind, so a recycled row removes its current order. Inside
			// onClick, v is the button, not the row.
			holder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long orderId = (Long)v.getTag();
					Utilities.removeFromFavs(orderId, (FragmentActivity) actRef.get(),null,false);
				}
			});
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// Any binding error is printed and the row is returned partly filled instead of breaking
		// the list.
		try {
            // An order with no items, or a first item whose photo is "null", hides the image and
            // shows a by-name drawable. If that drawable cannot be found, circle_with_white_stroke
            // is shown instead.
            if (order.orders.isEmpty() || order.orders.get(0).photo.equals("null")) {
                holder.thum.setVisibility(View.GONE);
                try {
                    Drawable d = v.getResources().getDrawable(v.getResources()
                            .getIdentifier("test_image_in_eclipse", "drawable", v.getContext().getPackageName()));
                    if (d == null) {
                        holder.thumpLayout.setBackgroundResource(R.drawable.circle_with_white_stroke);
                    } else {
                        holder.thumpLayout.setBackgroundResource(v.getResources().getIdentifier("test_image_in_eclipse",
                                "drawable", v.getContext().getPackageName()));
                    }
                }
                catch (Exception e){
                    holder.thumpLayout.setBackgroundResource(R.drawable.circle_with_white_stroke);
                }
            } else {
                Globals.imageDownloader.downloadImage(Globals.menuItemsImagesPath  + order.orders.get(0).photo +".png",
                        holder.thum, Globals.mask,true);
            }
            // The age in seconds is the current time in ms divided by 1000, minus order.timeStamp.
            // The " ago " suffix is added only to the English text.
            holder.orderNo.setText(getLastTime(0, new Date().getTime()/1000 - order.timeStamp) +( Globals.isArabic?"": " ago "));
            holder.orderDescription.setText(order.orderDetails);
            holder.orderDate.setText( Globals.isArabic? "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd: #"+order.id : "Order Number: #"+order.id);
            // calcTotal runs before total is read. The displayed sum adds taxes and delivery
            // charges; for example, 20 + 1.5 + 3 shows "24.50".
            order.calcTotal();
            holder.orderTotal.setText(String.format("%.2f" ,order.total + order.taxes + order.deliveryCharges));
            // The remove listener casts this tag to Long.
            holder.removeButton.setTag(order.id);
        }
        catch (Exception e){
            e.printStackTrace();
        }
		return v;
	}
	private class ViewHolder {
		public ImageView thum;
		public RoundButton removeButton;
		public RoundRectangle priceOnThum;
		public TextView orderDescription;
		public TextView orderDate;
		public TextView orderNo;
		public TextView orderTotal;
        FrameLayout thumpLayout;
    }
	/**
	 * Removes orders whose id matches; the caller must refresh the view afterwards.
	 */
	public void removeOrderWithId(long id) {
		
		for(int i =0 ; i< orders.size() ;i++){
			if(orders.get(i).id == id){
				orders.remove(i);
			}
		}		
		
	}
	/**
	 * Inserts at index 0 so the newest order is listed first.
	 */
	public void addOrder(OrderData order) {
		orders.add(0, order);
		
	}

	/**
	 * Recomputes each order's charges before summing totalAfterOtherCahrges. An empty list gives
	 * 0.
	 */
	public double getAllOrdersCost() {
		double cost =0;
		for(OrderData d  : orders) {d.computeTotalAfterCharges();cost += d.totalAfterOtherCahrges; }
		return cost;
	}

}
