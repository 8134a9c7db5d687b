/*
 * Shows one charity page inside a slider and lets the user attach a donation to the current order.
 * The page's index arrives as a string argument and is looked up in Globals.ngoesList. A page
 * whose transaction type is "money" offers buttons that round the order total up to a chosen step.
 * Any other type offers a meal counter priced by meals_price. Both paths call calcTotal, write
 * donation and toNGO into Globals.currentOrder, refresh the summary line, and then call
 * OrderSummaryLayout.changeTotalAfterDonation.
 */
package com.telderen.master.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.data.NgoData;
import com.telderen.master.fragments.dialogs.NGODetailsDialog;
import com.telderen.master.utilities.Globals;
import com.telderen.master.views.OrderSummaryLayout;
import com.telderen.master.views.RoundRectangle;

import java.util.ArrayList;

public class NGOSliderFragment extends Fragment{
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	
	TextView atitle;
	TextView totalAfter;
	
	int numberOfMeals = 0;
	
	/**
	 * Format for the meal summary, filled in order with the meal count, the unit word, the charity
	 * name, the total plus donation, and the currency.
	 */
	String txt = Globals.isArabic ? "<b>%d</b> %s \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd %s. <br/>\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd <b>%.2f %s</b>." : "<b>%d</b> %s will go to %s. <br/> Your total price now is <b>%.2f %s</b>.";
	
	/**
	 * Holds only the rounding buttons that were actually added, each tagged with its Integer step;
	 * it stays empty on meal pages.
	 */
	ArrayList<RoundRectangle> buttons;
	
	NgoData onpage;
	
	public NGOSliderFragment(){
		
	}
	
	/**
	 * The argument must be a decimal index into Globals.ngoesList, because onCreateView parses it
	 * with Integer.parseInt; a non-numeric string throws NumberFormatException there.
	 */
	public static final NGOSliderFragment newInstance(String src){
		NGOSliderFragment f = new NGOSliderFragment();
        Bundle bdl = new Bundle(1);
        bdl.putString(EXTRA_MESSAGE, src);
        f.setArguments(bdl);
        return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState){
		
		String message = getArguments().getString(EXTRA_MESSAGE);
		buttons = new ArrayList<RoundRectangle>();
		// An index outside the list throws when the view is created.
		onpage = Globals.ngoesList.get(Integer.parseInt(message));
		
		View v = inflater.inflate(R.layout.slider_ngo_fragment_money, container, false);
		
		TextView name = ((TextView) v.findViewById(R.id.ngo_name));
		name.setTypeface(Globals.boldFont);
		name.setText(Globals.isArabic ? onpage.name_ar : onpage.name);
		
		TextView round_note = ((TextView) v.findViewById(R.id.ngo_rounding_note));
		round_note.setTypeface(Globals.lightFont);
		round_note.setText(Globals.isArabic ? "\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd:" : "Round up to the next:");
		
		TextView msg = ((TextView) v.findViewById(R.id.ngo_message));
		msg.setTypeface(Globals.boldFont);
		msg.setText(Globals.isArabic ? onpage.msg_ar : onpage.msg);
		
		totalAfter = ((TextView) v.findViewById(R.id.total_after_percentage));
		totalAfter.setTypeface(Globals.lightFont);
		
		ImageView logo = (ImageView) v.findViewById(R.id.ngo_logo);
		// The logo URL is the image path, then the logo name, then ".png".
		Globals.imageDownloader.downloadImage(Globals.ngoImagePath+onpage.logo+".png", logo, null, false);
		logo.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				NGODetailsDialog dialog = new NGODetailsDialog();
				dialog.setNGO(onpage);
				dialog.show(getActivity().getSupportFragmentManager(), "ngo");
			}
			
		});
		
		LinearLayout percentage_layout = ((LinearLayout) v.findViewById(R.id.percentage_layout));
		
		//Generate Percentage buttons
		if(onpage.transaction_type.equals("money")){
			// The loop runs once more than there are rounding options, so that case 0 adds the
			// always-present 0 button. Option k then decides step button k, mapping to 5, 10 and
			// 50. Indices past 3 match no case and add nothing. For example, options
			// [true,false,true] give the buttons 0, 5 and 50.
			for(int i = 0;  i < onpage.rounding_options.size()+1; i++) {
				RelativeLayout la = (RelativeLayout) inflater.inflate(R.layout.button_size_layout, null);
				
				RoundRectangle button = ((RoundRectangle) la.findViewById(R.id.size_item_btn));
				button.setEnableSelection(false);
				button.setColor(la.getResources().getColor(R.color.dark_button_Selected));
				
				TextView T_title = (TextView) la.findViewById(R.id.size_item_btn_txt);
				T_title.setTypeface(Globals.boldFont);
				
				la.findViewById(R.id.size_selection_title).setVisibility(View.GONE);
				
				TextView T_selection = ((TextView) la.findViewById(R.id.size_item_selected_check));
				T_selection.setTypeface(Globals.boldFont);
				// The check mark starts hidden; selectPercentage shows it only on the chosen
				// button.
				T_selection.setVisibility(View.INVISIBLE);
				
				button.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The tag holds the step value set in the switch below, so the click
						// passes 0, 5, 10 or 50.
						selectPercentage((Integer) v.getTag());
					}
				});
				
				switch(i){
					case 0:
						T_title.setText(String.format("%d", 0));
						button.setTag(0);
						buttons.add(button);
						percentage_layout.addView(la);
						break;
					case 1:
						if(onpage.rounding_options.get(i-1)){
							T_title.setText(String.format("%d", 5));
							button.setTag(5);
							buttons.add(button);
							percentage_layout.addView(la);
						}
						break;
					case 2:
						if(onpage.rounding_options.get(i-1)){
							T_title.setText(String.format("%d", 10));
							button.setTag(10);
							buttons.add(button);
							percentage_layout.addView(la);
						}
						break;
					case 3:
						if(onpage.rounding_options.get(i-1)){
							T_title.setText(String.format("%d", 50));
							button.setTag(50);
							buttons.add(button);
							percentage_layout.addView(la);
						}
						break;
				}
			}
			// Starting on step 0 clears any donation and target left on the shared order and fills
			// the summary text.
			selectPercentage(0);
		}else{
			round_note.setVisibility(View.GONE);
			
			RelativeLayout la = (RelativeLayout) inflater.inflate(R.layout.extra_item_view, null);
			
			atitle = ((TextView) la.findViewById(R.id.extra_name));
			atitle.setTypeface(Globals.boldFont);
			atitle.setText(Globals.isArabic ? String.format("%d %s", numberOfMeals, "\ufffd\ufffd\ufffd\ufffd") : String.format("%d %s", numberOfMeals, numberOfMeals == 1 ? "Meal" : "Meals"));
			
			// The summary is filled once before any click, using whatever donation the order
			// already holds, since the counter starts at 0.
			Globals.currentOrder.calcTotal();
			totalAfter.setText(Html.fromHtml(String.format(txt, numberOfMeals, Globals.isArabic ? "\ufffd\ufffd\ufffd\ufffd" : numberOfMeals == 1 ? "meal" : "meals", Globals.isArabic ? onpage.name_ar : onpage.name, (Globals.currentOrder.total + Globals.currentOrder.donation), Globals.currency)));
			OrderSummaryLayout.changeTotalAfterDonation();
			
			la.findViewById(R.id.extra_p).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					numberOfMeals++;
					
					atitle.setText(Globals.isArabic ? String.format("%d %s", numberOfMeals, "\ufffd\ufffd\ufffd\ufffd") : String.format("%d %s", numberOfMeals, numberOfMeals == 1 ? "Meal" : "Meals"));
					
					Globals.currentOrder.calcTotal();
					// The donation is recomputed from the count rather than added to, so 3 meals
					// at a meals_price of 2.5 give 7.5.
					Globals.currentOrder.donation = numberOfMeals*onpage.meals_price;

					Globals.currentOrder.toNGO = onpage;
					
					totalAfter.setText(Html.fromHtml(String.format(txt, numberOfMeals, Globals.isArabic ? "\ufffd\ufffd\ufffd\ufffd" : numberOfMeals == 1 ? "meal" : "meals", Globals.isArabic ? onpage.name_ar : onpage.name, (Globals.currentOrder.total + Globals.currentOrder.donation), Globals.currency)));
					
					OrderSummaryLayout.changeTotalAfterDonation();
				}
			});
			
			la.findViewById(R.id.extra_m).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The guard keeps the count from going below zero, so a minus click at 0
					// changes nothing.
					if(numberOfMeals>0){
						numberOfMeals--;
						
						atitle.setText(Globals.isArabic ? String.format("%d %s", numberOfMeals, "\ufffd\ufffd\ufffd\ufffd") : String.format("%d %s", numberOfMeals, numberOfMeals == 1 ? "Meal" : "Meals"));
						
						Globals.currentOrder.calcTotal();
						Globals.currentOrder.donation = numberOfMeals*onpage.meals_price;
						
						Globals.currentOrder.toNGO = onpage;
						
						totalAfter.setText(Html.fromHtml(String.format(txt, numberOfMeals, Globals.isArabic ? "\ufffd\ufffd\ufffd\ufffd" : numberOfMeals == 1 ? "meal" : "meals", Globals.isArabic ? onpage.name_ar : onpage.name, (Globals.currentOrder.total + Globals.currentOrder.donation), Globals.currency)));
						
						OrderSummaryLayout.changeTotalAfterDonation();
					}
					
					
				}
			});
			
			percentage_layout.addView(la);
		}
		
		return v;
	}
	
	/**
	 * Resets the meal counter and removes the donation and its target from the shared order.
	 * atitle is assigned only in the non-money branch of onCreateView, so this needs that view to
	 * have been built first.
	 */
	public void updateifMeal(){
		Globals.currentOrder.calcTotal();
		Globals.currentOrder.donation = 0;
		Globals.currentOrder.toNGO = null;

		numberOfMeals = 0;
		
		atitle.setText(Globals.isArabic ? String.format("%d %s", numberOfMeals, "\ufffd\ufffd\ufffd\ufffd") : String.format("%d %s", numberOfMeals, numberOfMeals == 1 ? "Meal" : "Meals"));
		
		totalAfter.setText(Html.fromHtml(String.format(txt, numberOfMeals, Globals.isArabic ? "\ufffd\ufffd\ufffd\ufffd" : numberOfMeals == 1 ? "meal" : "meals", Globals.isArabic ? onpage.name_ar : onpage.name, (Globals.currentOrder.total + Globals.currentOrder.donation), Globals.currency)));
		
		OrderSummaryLayout.changeTotalAfterDonation();
	}
	
	/**
	 * Marks the button whose tag equals percent and hides the check mark on every other button.
	 * For the match, it sets the order's donation to the amount needed to reach the next multiple
	 * of percent. A percent that matches no tag only hides marks and leaves the order untouched.
	 */
	public void selectPercentage(int percent){
		for(int i = 0; i < buttons.size(); i++) {
			// The button's parent is searched for its check mark view.
			View la = (View) buttons.get(i).getParent();
			if(percent == (Integer) buttons.get(i).getTag()){
				la.findViewById(R.id.size_item_selected_check).setVisibility(View.VISIBLE);

				Globals.currentOrder.calcTotal();
				
				double totalAftershouldbe;
				 
				if(percent>0){
					// Example: a total of 37.30 with step 5 gives ceil(7.46) = 8, so 8 × 5 = 40.00
					// and a donation of 2.70. A total that is already a multiple gives a donation
					// of 0.
					totalAftershouldbe = Math.ceil(Globals.currentOrder.total/percent)*percent;
					Globals.currentOrder.donation = totalAftershouldbe - Globals.currentOrder.total;

					// The target charity is assigned only when rounding actually adds money.
					if(Globals.currentOrder.donation != 0){
						Globals.currentOrder.toNGO = onpage;
					}
				}else{
					// Step 0 means no donation, so the displayed total is the order total and the
					// target is cleared.
					totalAftershouldbe = Globals.currentOrder.total;
					Globals.currentOrder.donation = 0;
					Globals.currentOrder.toNGO = null;
				}
				
				if(Globals.isArabic){
					totalAfter.setText(Html.fromHtml(String.format("<b>%.2f</b> \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd %s.<br/>\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd <b>%.2f %s</b>.", Globals.currentOrder.donation, onpage.name_ar, totalAftershouldbe, Globals.currency)));
				}else{
					totalAfter.setText(Html.fromHtml(String.format("<b>%.2f %s</b> will go to %s. <br/> Your total price now is <b>%.2f %s</b>.", Globals.currentOrder.donation, Globals.currency, onpage.name, totalAftershouldbe, Globals.currency)));
				}

				// The summary layout is notified only for the selected button, after the order
				// fields are updated.
				OrderSummaryLayout.changeTotalAfterDonation();
			}else la.findViewById(R.id.size_item_selected_check).setVisibility(View.INVISIBLE);
		}
	}
}
