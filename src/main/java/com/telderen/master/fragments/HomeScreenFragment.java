/*
 * Drives the home screen. It shows promotion images in an auto-advancing ViewPager, the signed-in
 * user's last order and a branch picker, and it sends the user to the menu or to a summary of the
 * last order. onCreateView binds the views and reads promotion paths from the cached JSON in
 * Globals. It then calls requestUserData, which chains network calls for the user profile, the
 * last order and, when Globals.modifyPerBranch is set, the branch nearest to Globals.lat and
 * Globals.lan. Picking a branch other than Globals.nearestBranch clears Globals and downloads that
 * branch's menu with getJson. State is shared through static fields in Globals, MainActivity,
 * SplashActivity, OrderListFragment and the static choosenBranch here, and each callback closes
 * whichever progress indicator is in use.
 */
package com.telderen.master.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.SplashActivity;
import com.telderen.master.SwipeHandler.FixedSpeedScroller;
import com.telderen.master.adapters.SliderAdapter;
import com.telderen.master.data.BranchData;
import com.telderen.master.data.CategoryData;
import com.telderen.master.data.ItemData;
import com.telderen.master.data.KeyValuePair;
import com.telderen.master.data.OrderData;
import com.telderen.master.data.UserAccount;
import com.telderen.master.fragments.dialogs.BranchesListDialog;
import com.telderen.master.network.NetworkOperation;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;
import com.telderen.master.views.RoundRectangle;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenFragment extends Fragment
{
    /**
     * Static, so the chosen branch outlives a recreated fragment and is shared by every instance.
     * It starts as Globals.nearestBranch and is replaced by the picker dialog or by the
     * nearest-branch lookup.
     */
    public static BranchData choosenBranch;
    TextView confirmMSG;
    RoundRectangle chooseBranch;
    RelativeLayout lastOrderLayout;
    RelativeLayout noOrderLayout;
    FragmentManager mFragmentSwitcher;
    TextView lastDayOrder, lastOrderPrice,
            status,
            chooseBranchText,
            orderDesc,
            orderNumberText,
            orderDaysAgo;
    RoundRectangle startOrdering, reorderBtn;
    RelativeLayout reorderLayout, socialMediaLayout;
    ProgressBar profileProgressBar, branchBar;
    /**
     * Blocking spinner dialog that showProgressBar builds anew on each call. The callbacks dismiss
     * whichever dialog this field holds last.
     */
    Dialog progressBar;
    /**
     * Only its layout params are used, to size the spinner placed in the progressBar dialog.
     */
    ProgressBar progressBarr;
    ImageView FBicon, TWicon, arrow;
    /**
     * Image identifiers for the pager, one per page. parseJson fills it; the adapter and the
     * auto-slider read its size to find the last page.
     */
    List<String> promotionsPath;
    ViewPager pager;
    SliderAdapter pageAdapter;
    /**
     * Timer behind autoSlider. onPause cancels it and sets it to null, which tells onResume to
     * start a new one.
     */
    Timer swipeTimer;
    BranchesListDialog dialog;
    /**
     * Page indicator images, index-aligned with promotionsPath. indOFF holds the dim marks and
     * indON the lit marks stacked over them.
     */
    List<ImageView> indOFF;
    List<ImageView> indON;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept for the later fragment transactions that replace R.id.content_frame.
        mFragmentSwitcher = getActivity().getSupportFragmentManager();
        // Pushes the content below the menu bar by the menu's height. This is skipped when the
        // frame is absent from the activity.
        if (getActivity().findViewById(R.id.content_frame) != null)
            getActivity().findViewById(R.id.content_frame).setPadding(0, MainActivity.mMenu.getMenuHeight(), 0, 0);
        promotionsPath = new ArrayList<String>();
        // Reports a screen view to Google Analytics each time the fragment is created.
        Tracker v3EasyTracker = EasyTracker.getInstance(getActivity());
        v3EasyTracker.set(Fields.SCREEN_NAME, "Home/Promotions Screen Android");
        v3EasyTracker.send(MapBuilder.createAppView().build());
    }

    /**
     * Fills promotionsPath from the cached JSON. When Globals.promotions is set, the base path
     * comes from paths.promotions and every element of the promotions array adds its photo_guid.
     * Otherwise a single homescreen_photo is used with paths.homescreen. A JSONException is only
     * printed, so the list keeps any entries added before the failing key.
     */
    protected void parseJson(String result)
    {
        try
        {
            final JSONObject jsonObject = new JSONObject(result);
            final JSONObject paths = jsonObject.getJSONObject("paths");
            if (Globals.promotions)
            {
                Globals.promotionsImagePath = paths.getString("promotions");
                JSONArray promo_json = jsonObject.getJSONArray("promotions");
                for (int i = 0; i < promo_json.length(); i++)
                {
                    promotionsPath.add(promo_json.getJSONObject(i).getString("photo_guid"));
                }
            }
            else
            {
                Globals.promotionsImagePath = paths.getString("homescreen");
                promotionsPath.add(jsonObject.getString("homescreen_photo"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the menu in Globals from a service-provider response. Globals.itemsMap and
     * Globals.categories are replaced with empty containers before parsing. A JSONException
     * therefore leaves them empty or partly filled and returns false, which getJson treats as a
     * failed download.
     */
    protected boolean parseMenuJson(String result)
    {
        try
        {
            final JSONObject jsonObject = new JSONObject(result);
            Globals.itemsMap = new HashMap<>();
            final JSONArray arr = jsonObject.getJSONArray("categories");
            Globals.categories = new ArrayList<CategoryData>();
            getMenuItems(arr);
            return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Parses each category with its array position as its index and appends it to
     * Globals.categories. Its items are indexed by id in Globals.itemsMap, and an id seen twice
     * keeps the later item. The flat list of all items is assigned to Globals.menuItems only after
     * the loop, so a thrown JSONException leaves the old list in place.
     */
    private void getMenuItems(final JSONArray arr) throws JSONException
    {
        ArrayList<ItemData> items = new ArrayList<ItemData>();
        for (int i = 0; i < arr.length(); i++)
        {
            CategoryData cat = CategoryData.parse(arr.getJSONObject(i), i);
            Globals.categories.add(cat);
            for (ItemData item : cat.items)
            {
                Globals.itemsMap.put(item.id, item);
            }
            items.addAll(cat.items);
        }
        Globals.menuItems = items;
    }

    /**
     * Downloads the menu of Globals.nearestBranch, so callers set nearestBranch and show the
     * progress dialog first. On success, fromStartOrdering true opens the menu fragment; false
     * fetches and shows the last order through getOrderGoToSummary.
     */
    private void getJson(final boolean fromStartOrdering)
    {
        final String url = Globals.baseUrl + "/serviceprovider/" + Globals.nearestBranch.id;
        NetworkOperation menuOperation = new NetworkOperation(NetworkOperation.Method.GET, null, url)
        {
            @Override
            public void operationFinished(String result)
            {
                // The raw response is handed to Globals before parsing, whether or not parsing
                // then succeeds.
                Globals.setJson(result, getActivity());
                if (!parseMenuJson(result))
                {
                    // A response that is not valid menu JSON takes the same error path as a
                    // network failure, with response code 0.
                    operationFailed(result, 0);
                    return;
                }
                // Closes the dialog the caller showed before calling getJson.
                progressBar.dismiss();
                if (fromStartOrdering)
                    mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, new MenuFragment()).commit();
                else
                    getOrderGoToSummary();
                // Static flag shared with OrderListFragment, set once navigation has been started.
                OrderListFragment.gotJson = true;
            }

            @Override
            public void operationFailed(String errorMessage, int responseCode)
            {
                Log.e("Dorvan", "faild to download data");
                showErorr();
                progressBar.dismiss();
            }
        };
        // Requests gzip encoding in addition to the X-ApiKey header sent with every request here.
        menuOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
        menuOperation.addRequestHeader("Accept-Encoding", "gzip");
        menuOperation.execute();
    }

    /**
     * Tells the user the menu could not be loaded, in Arabic or English depending on
     * Globals.isArabic. Pressing OK calls System.exit(0), which ends the whole process instead of
     * returning to the screen.
     */
    private void showErorr()
    {
        AlertDialog.Builder msg = new AlertDialog.Builder(getActivity());
        msg.setCancelable(true);
        String text = Globals.isArabic ? "\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \n \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd."
                                         : "Faild to download data, please check your network connection!";
        msg.setMessage(text);
        msg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1)
            {
                System.exit(0);
            }
        });
        msg.show();
    }

    /**
     * Unit names for getLastTime, plural and singular, index-aligned with ivalue.
     */
    String[] svalue = { "seconds", "minutes", "hours", "days", "months", "years" };
    String[] value = { "second", "minute", "hour", "day", "month", "year" };


    /**
     * Arabic counterparts. getLastTime chooses between value_ar and svalue_ar by its own count
     * rule.
     */
    String[] svalue_ar = new String[] { "\ufffd\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd\u0242", "\ufffd\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd\ufffd" };
    String[] value_ar = new String[] { "\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd" };
    /**
     * ivalue[i] is how many of unit i make one of unit i+1: 60 seconds per minute, 24 hours per
     * day, and a month counted as 30 days. The last entry only bounds the years, so the recursion
     * stops there.
     */
    int[] ivalue = { 60, 60, 24, 30, 12, 1000000 };

    /**
     * Builds the view in a fixed order. The fields are bound first because requestUserData, called
     * near the end, and its callbacks write to them. The pager is set up last, and autoSlider
     * starts its timer before the view is returned.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Overwrites the static choosenBranch only when a nearest branch is known, so an earlier
        // pick survives when it is null.
        if (Globals.nearestBranch != null)
        {
            choosenBranch = Globals.nearestBranch;
        }
        // Marks the home screen as the current location in Globals.
        Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
        MainActivity.setBackgroundBack(container);
        container.setBackgroundResource(R.color.checkout_loyalitySched_background);
        // Inflated without a parent, so sizing comes from the layout itself.
        View v = inflater.inflate(R.layout.home_fragment, null);
        v.setTag(MainActivity.tag);
        progressBarr = (ProgressBar)v.findViewById(R.id.homeProgressBar);
        profileProgressBar = (ProgressBar)v.findViewById(R.id.profile_progress_bar_home);
        reorderLayout = (RelativeLayout)v.findViewById(R.id.order_last_whole_layout);
        reorderBtn = (RoundRectangle)v.findViewById(R.id.reorder_last_order);
        arrow = (ImageView)v.findViewById(R.id.arrow_home);
        socialMediaLayout = (RelativeLayout)v.findViewById(R.id.social_media_layout);
        FBicon = (ImageView)v.findViewById(R.id.facebook_social_media_link);
        TWicon = (ImageView)v.findViewById(R.id.twitter_social_media_link);
        FBicon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Opens the link stored in resources with any app that handles ACTION_VIEW for
                // that URI.
                String link = (String)getActivity().getResources().getText(R.string.fb_social_media_link);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(myIntent);
            }
        });
        TWicon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                String link = (String)getActivity().getResources().getText(R.string.tw_social_media_link);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(myIntent);
            }
        });
        lastOrderLayout = (RelativeLayout)v.findViewById(R.id.last_order_details);
        noOrderLayout = (RelativeLayout)v.findViewById(R.id.no_order_layout);
        orderDesc = (TextView)v.findViewById(R.id.order_description);
        orderDaysAgo = (TextView)v.findViewById(R.id.date_of_order);
        lastDayOrder = (TextView)v.findViewById(R.id.last_order_day);
        lastOrderPrice = (TextView)v.findViewById(R.id.last_order_price);
        status = (TextView)v.findViewById(R.id.reordering);
        confirmMSG = (TextView)v.findViewById(R.id.confirm_msg);
        orderNumberText = (TextView)v.findViewById(R.id.title_of_order);
        chooseBranchText = (TextView)v.findViewById(R.id.choose_branch_text);
        // Hidden until a branch is known; the branch callbacks show it together with the name.
        chooseBranchText.setVisibility(View.GONE);
        branchBar = (ProgressBar)v.findViewById(R.id.bransh_loading);
        // Must run before the pager and indicators are built below, since both depend on how many
        // paths it adds.
        parseJson(Globals.getJson(getActivity()));
        startOrdering = (RoundRectangle)v.findViewById(R.id.start_ordering);
        startOrdering.setColor(getResources().getColor(R.color.dark_button_Selected));
        startOrdering.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Without per-branch menus, the already loaded menu is used as is. Otherwise the
                // pick is compared by id with Globals.nearestBranch. When they differ, or no
                // nearest branch is set, the pick becomes the nearest branch and Globals is
                // cleared. The branch's menu is then downloaded by getJson(true), which opens the
                // menu when done.
                if (!Globals.modifyPerBranch)
                {
                    mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, new MenuFragment()).commit();
                }
                else
                {
                    if (Globals.nearestBranch != null)
                    {
                        if (choosenBranch.id != Globals.nearestBranch.id)
                        {
                            Globals.nearestBranch = choosenBranch;
                            showProgressBar();
                            Globals.clear(getActivity(), false);
                            getJson(true);
                        }
                        else
                        {
                            mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, new MenuFragment()).commit();
                        }
                    }
                    else
                    {
                        Globals.nearestBranch = choosenBranch;
                        showProgressBar();
                        Globals.clear(getActivity(), false);
                        getJson(true);
                    }
                }
            }
        });
        // The branch list is parsed from the cached JSON on first use. It is then sorted by
        // BranchData's natural ordering before the picker dialog shows it.
        if (Globals.branchesList == null)
        {
            Globals.parseBranchesJson(Globals.getJson(getActivity()));
        }
        Collections.sort(Globals.branchesList);
        dialog = new BranchesListDialog();
        // Runs when the user picks a branch: it shows the branch name, hides the loading bar and
        // enables the picker button. chooseBranch is assigned just below, before the button can be
        // clicked.
        dialog.setLis(new BranchesListDialog.BranchChoosedLisner() {

            @Override
            public void setSelectedBranch(BranchData branch)
            {
                choosenBranch = branch;
                chooseBranchText.setText(choosenBranch.name);
                chooseBranchText.setVisibility(View.VISIBLE);
                branchBar.setVisibility(View.GONE);
                chooseBranch.setEnableSelection(true);
                dialog.dismiss();
            }
        });
        chooseBranch = (RoundRectangle)v.findViewById(R.id.choose_branch);
        chooseBranch.setColor(getResources().getColor(R.color.third_button_color));
        // Stays disabled until one of the branch callbacks knows a branch.
        chooseBranch.setEnableSelection(false);
        chooseBranch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dialog.show(getActivity().getSupportFragmentManager(), "chosse_branch");
            }
        });
        // Placed after every view field that it and its callbacks touch has been bound.
        requestUserData();

        FrameLayout imgInFrame = (FrameLayout)v.findViewById(R.id.item_img_frame);
        try
        {
            // Looks the drawable up by name. getIdentifier returns 0 when no such drawable exists,
            // and getDrawable then throws Resources.NotFoundException. The catch and the null
            // check both fall back to the white-stroke circle.
            int resId = getResources().getIdentifier("test_image_in_eclipse", "drawable", v.getContext().getPackageName());
            Drawable draw = getResources().getDrawable(resId);
            if (draw == null)
            {
                imgInFrame.setBackgroundResource(R.drawable.circle_with_white_stroke);
            }
            else
            {
                imgInFrame.setBackgroundResource(resId);
            }
        }
        catch (Exception e)
        {
            imgInFrame.setBackgroundResource(R.drawable.circle_with_white_stroke);
        }

        // With per-branch selection off, the whole picker row is hidden.
        if (!Globals.modifyPerBranch)
            v.findViewById(R.id.choose_branch_layout).setVisibility(View.GONE);

        ((TextView)v.findViewById(R.id.no_last_order)).setTypeface(Globals.boldFont);
        ((TextView)v.findViewById(R.id.start_order_text)).setTypeface(Globals.boldFont);
        ((TextView)v.findViewById(R.id.choose_branch_label)).setTypeface(Globals.boldFont);

        ((RoundRectangle)v.findViewById(R.id.reorder_last_order)).setColor(getResources().getColor(R.color.dark_button_Selected));
        ((RoundRectangle)v.findViewById(R.id.last_order_price_layout)).setColor(getResources().getColor(R.color.price_bubble));
        status.setTypeface(Globals.boldFont);
        lastOrderPrice.setTypeface(Globals.boldFont);
        lastDayOrder.setTypeface(Globals.lightFont);
        orderDesc.setTypeface(Globals.lightFont);
        orderDaysAgo.setTypeface(Globals.lightFont);
        confirmMSG.setTypeface(Globals.boldFont);
        orderNumberText.setTypeface(Globals.boldFont);
        chooseBranchText.setTypeface(Globals.boldFont);

        indOFF = new ArrayList<ImageView>();
        indON = new ArrayList<ImageView>();
        // Indicators appear only for promotions with more than one image. The first off/on pair
        // comes from the layout, and each further image gets a new stacked pair with the lit image
        // hidden. For 3 images both lists therefore hold 3 entries, one per page.
        if (Globals.promotions && promotionsPath.size() > 1)
        {
            ((RelativeLayout)v.findViewById(R.id.indicators_layout)).setVisibility(View.VISIBLE);
            ImageView img1 = (ImageView)v.findViewById(R.id.imageview1);
            indOFF.add(img1);
            ImageView img2 = (ImageView)v.findViewById(R.id.imageview11);
            indON.add(img2);
            LinearLayout indicatorLayout = (LinearLayout)v.findViewById(R.id.indicators);
            for (int i = 1; i < promotionsPath.size(); i++)
            {
                RelativeLayout indicatorsimgs = new RelativeLayout(getActivity());
                ImageView indicatorOFF = new ImageView(getActivity());
                indicatorOFF.setBackgroundResource(R.drawable.indicator_off);
                ImageView indicatorON = new ImageView(getActivity());
                indicatorON.setBackgroundResource(R.drawable.indicator_on);
                indicatorON.setVisibility(View.INVISIBLE);
                indicatorsimgs.addView(indicatorOFF);
                indicatorsimgs.addView(indicatorON);
                indOFF.add(indicatorOFF);
                indON.add(indicatorON);
                // Padding is in pixels and spaces neighbouring indicators apart.
                indicatorsimgs.setPadding(5, 0, 5, 0);
                indicatorLayout.addView(indicatorsimgs);
            }
        }
        else
            ((RelativeLayout)v.findViewById(R.id.indicators_layout)).setVisibility(View.INVISIBLE);
        // The adapter also serves as the page-change listener and receives both indicator lists
        // along with the paths.
        pageAdapter = new SliderAdapter(mFragmentSwitcher, promotionsPath, indOFF, indON);
        pager = (ViewPager)v.findViewById(R.id.viewpager);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(pageAdapter);

        // Swap the pager's private scroller to control the slide animation
        try
        {
            // Each reflection exception is swallowed, leaving the pager with its stock scroller
            // and default slide speed.
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            Interpolator sInterpolator = new DecelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(), sInterpolator);
            mScroller.set(pager, scroller);
        }
        catch (NoSuchFieldException e)
        {
        }
        catch (IllegalArgumentException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        // Starts the auto-advance timer. onResume then skips starting another because swipeTimer
        // is no longer null.
        autoSlider();
        return v;
    }

    /**
     * Advances the pager one page every 5 seconds after a first delay of 10 seconds, wrapping from
     * the last page to the first. The Timer runs on its own thread, so each tick posts to a
     * Handler created here on the calling thread. The pager is therefore touched on the UI thread,
     * since onCreateView and onResume call this there.
     */
    private void autoSlider()
    {
        final Handler handler = new Handler();

        final Runnable Update = new Runnable()
        {
            public void run()
            {
                int currentPage = pager.getCurrentItem();
                // Example: with 3 images the pages go 0, 1, 2, 0. With one image, page 0 stays
                // selected.
                if (currentPage == promotionsPath.size() - 1)
                {
                    currentPage = 0;
                }
                else
                {
                    currentPage++;
                }
                // Passing true animates the move, using the replaced scroller when the reflection
                // above succeeded.
                pager.setCurrentItem(currentPage, true);
            }
        };

        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask()
        {

            @Override
            public void run()
            {
                handler.post(Update);

            }
        }, 10000, 5000);
    }

    /**
     * Fetches the full last order by the id saved in Globals and opens SummaryFragment in
     * LastOrder mode for that order's branch. It does nothing when Globals.lastOrder is null. A
     * persistent progress dialog is dismissed on success, parse failure and network failure alike.
     */
    public void getOrderGoToSummary()
    {
        if (Globals.lastOrder != null)
        {
            String url = Globals.baseUrl + "/orders/" + Globals.getLastOrderId();
            NetworkOperation operatoin = new NetworkOperation(NetworkOperation.Method.GET, null, url)
            {
                @Override
                public void operationFinished(String result)
                {
                    try
                    {
                        Globals.lastOrder = OrderData.parseJson(new JSONObject(result));
                        // delivery_charges is read separately from the same response and stored on
                        // the parsed order.
                        Globals.lastOrder.deliveryCharges = new JSONObject(result).getDouble("delivery_charges");
                        SummaryFragment f = new SummaryFragment();
                        f.setMode(SummaryFragment.Mode.LastOrder);
                        f.setOrder(Globals.lastOrder);
                        f.setBranchid(Globals.lastOrder.branchIDOfOrder);
                        Utilities.dismissPresistantProgressDialog();
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Utilities.dismissPresistantProgressDialog();
                    }
                }

                @Override
                public void operationFailed(String errorMessage, int responseCode)
                {
                    Utilities.dismissPresistantProgressDialog();
                }
            };
            // Shown before execute so it is already up when any callback dismisses it.
            Utilities.showPresistantProgressDialog(getActivity(), getResources().getString(R.string.loading_order));
            operatoin.addRequestHeader("X-ApiKey", Globals.apiKey);
            operatoin.execute();
        }
    }

    /**
     * Turns an age in seconds into a count and a unit by integer-dividing by ivalue until the
     * count falls below the unit's limit. Example: 7200 is not below 60, so it becomes 120
     * minutes; 120 is not below 60, so it becomes 2 hours; 2 is below 24, giving "2 hours". 90
     * seconds gives "1 minute", and a count of 1 takes the singular name. A negative age stays at
     * index 0 and prints as 0 seconds.
     */
    String getLastTime(int ind, Long timestamp)
    {
        String s;
        if (timestamp < ivalue[ind])
        {
            // Arabic uses value_ar for exactly 1 and for counts above 10, and svalue_ar for 0 and
            // for 2 to 10.
            String arb = (timestamp > 10 || timestamp == 1) ? value_ar[ind] : svalue_ar[ind];
            String lag = Globals.isArabic ? arb : ((timestamp == 1) ? value[ind] : svalue[ind]);
            s = String.format("%d %s", timestamp < 0 ? 0 : timestamp, lag);
        }
        else
            s = getLastTime(ind + 1, timestamp / ivalue[ind]);
        return s;
    }

    /**
     * Signed-in users, meaning a non-zero Globals.userId, always get a profile request. Before
     * SplashActivity.userUpdated is set, the inline spinner is hidden and the blocking dialog
     * shown instead, so the screen waits for the profile. Guests see the no-order layout at once.
     * With per-branch menus, the nearest branch is requested when none is chosen; otherwise the
     * chosen branch is shown and the picker enabled.
     */
    private void requestUserData()
    {
        if (Globals.userId != 0)
        {
            if (!SplashActivity.userUpdated)
            {
                profileProgressBar.setVisibility(View.INVISIBLE);
                showProgressBar();
            }
            else
            {
                if (Globals.modifyPerBranch)
                {
                    if (choosenBranch == null)
                    {
                        showProgressBar();
                        requestTheNearstBranch();
                    }
                    else
                    {
                        chooseBranchText.setText(choosenBranch.name);
                        chooseBranchText.setVisibility(View.VISIBLE);
                        chooseBranch.setEnableSelection(true);
                        branchBar.setVisibility(View.GONE);
                    }
                }
            }
            requestUserProfile();
        }
        else
        {
            noOrderLayout.setVisibility(View.VISIBLE);
            profileProgressBar.setVisibility(View.INVISIBLE);
            if (Globals.modifyPerBranch)
            {
                if (choosenBranch == null)
                {
                    showProgressBar();
                    requestTheNearstBranch();
                }
                else
                {
                    chooseBranchText.setText(choosenBranch.name);
                    chooseBranchText.setVisibility(View.VISIBLE);
                    chooseBranch.setEnableSelection(true);
                    branchBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Each call builds a new non-cancelable dialog holding a spinner sized by progressBarr's
     * layout params, so the user cannot dismiss it. The field keeps only the latest dialog, which
     * the callbacks dismiss.
     */
    public void showProgressBar()
    {
        progressBar = new Dialog(getActivity(), R.style.progress_bar_style);
        progressBar.addContentView(new ProgressBar(getActivity()), progressBarr.getLayoutParams());
        progressBar.setCancelable(false);
        progressBar.show();
    }

    /**
     * Loads the user from /users/<userId>, saves the parsed account and then fills the last-order
     * card. Both callbacks then finish the branch step or close the progress indicator.
     */
    public void requestUserProfile()
    {
        String url = Globals.baseUrl + "/users/" + Globals.userId;
        NetworkOperation operatoin = new NetworkOperation(NetworkOperation.Method.GET, null, url)
        {
            @Override
            public void operationFinished(String result)
            {
                Globals.userAccount = UserAccount.parseJson(result);
                save_();
                getLastOrderInfo(result);
                // getLastOrderInfo sets SplashActivity.userUpdated to true before anything in it
                // can throw, so here only Globals.modifyPerBranch decides the path.
                if (Globals.modifyPerBranch && SplashActivity.userUpdated)
                {
                    if (choosenBranch == null)
                    {
                        requestTheNearstBranch();
                    }
                    else
                    {
                        chooseBranchText.setText(choosenBranch.name);
                        chooseBranchText.setVisibility(View.VISIBLE);
                        chooseBranch.setEnableSelection(true);
                        branchBar.setVisibility(View.GONE);
                        // A visible inline spinner means it is the indicator in use; otherwise the
                        // blocking dialog from showProgressBar is the one to close.
                        if (profileProgressBar.getVisibility() == View.VISIBLE)
                        {
                            profileProgressBar.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            progressBar.dismiss();
                        }
                    }
                }
                else
                {
                    if (profileProgressBar.getVisibility() == View.VISIBLE)
                    {
                        profileProgressBar.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        progressBar.dismiss();
                    }
                }
            }

            @Override
            public void operationFailed(String errorMessage, int responseCode)
            {
                // A failed profile request still resolves the branch and closes the indicator, so
                // the screen stays usable without profile data.
                if (Globals.modifyPerBranch)
                {
                    if (choosenBranch == null)
                    {
                        requestTheNearstBranch();
                    }
                    else
                    {
                        chooseBranchText.setText(choosenBranch.name);
                        chooseBranchText.setVisibility(View.VISIBLE);
                        chooseBranch.setEnableSelection(true);
                        branchBar.setVisibility(View.GONE);
                        if (profileProgressBar.getVisibility() == View.VISIBLE)
                        {
                            profileProgressBar.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            progressBar.dismiss();
                        }
                    }
                }
                else
                {
                    if (profileProgressBar.getVisibility() == View.VISIBLE)
                    {
                        profileProgressBar.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        progressBar.dismiss();
                    }
                }
            }
        };
        operatoin.addRequestHeader("X-ApiKey", Globals.apiKey);
        operatoin.execute();
    }

    /**
     * Persists the account just parsed into Globals.userAccount, using the activity as context.
     */
    void save_()
    {
        Globals.userAccount.save(getActivity());
    }

    /**
     * Fills the last-order card from the profile JSON. A null last_order, or one that
     * OrderData.parseJsonHome returns as null, shows the no-order layout instead. Both click
     * targets get the same handler. With per-branch menus and a chosen branch whose id differs
     * from Globals.nearestBranch, the branch is switched and its menu reloaded with
     * getJson(false), which then calls getOrderGoToSummary. Otherwise the summary is fetched right
     * away.
     */
    private void getLastOrderInfo(String json)
    {
        JSONObject obj;
        try
        {
            // Set first, so the flag is true even if the JSON below fails to parse.
            SplashActivity.userUpdated = true;
            obj = new JSONObject(json);
            if (obj.isNull("last_order"))
            {
                lastOrderLayout.setVisibility(View.INVISIBLE);
                arrow.setVisibility(View.INVISIBLE);
                noOrderLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                JSONObject lastOrder = obj.getJSONObject("last_order");
                Globals.lastOrder = OrderData.parseJsonHome(lastOrder);
                if (Globals.lastOrder != null)
                {
                    lastOrderLayout.setVisibility(View.VISIBLE);
                    noOrderLayout.setVisibility(View.INVISIBLE);
                    arrow.setVisibility(View.VISIBLE);
                    // Saved so getOrderGoToSummary can build the order URL later.
                    Globals.setLastOrderId(Globals.lastOrder.id);
                    // timeStamp is compared with the current time in whole seconds. English
                    // appends " ago " and Arabic appends nothing.
                    orderDaysAgo.setText(getLastTime(0, new Date().getTime() / 1000 - Globals.lastOrder.timeStamp) + (Globals.isArabic ? "" : " ago "));
                    orderDesc.setText(Globals.lastOrder.orderDetails);
                    // Status 2 shows the order's confirmation message and status 4 its cancel
                    // reason, each only when non-empty. Any other status hides the message.
                    if (Globals.lastOrder.status_id == 2)
                    {
                        if (!Globals.lastOrder.confirmMSG.isEmpty())
                        {
                            confirmMSG.setText(Globals.lastOrder.confirmMSG);
                            confirmMSG.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            confirmMSG.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (Globals.lastOrder.status_id == 4)
                        {
                            if (!Globals.lastOrder.cancelReason.isEmpty())
                            {
                                confirmMSG.setText(Globals.lastOrder.cancelReason);
                                confirmMSG.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                confirmMSG.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            confirmMSG.setVisibility(View.GONE);
                        }
                    }
                    String m = "";
                    if (Globals.isArabic)
                        m += "\ufffd\ufffd\ufffd " + getLastTime(0, new Date().getTime() / 1000 - Globals.lastOrder.timeStamp) + " \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd";
                    else
                        m += "It has been " + getLastTime(0, new Date().getTime() / 1000 - Globals.lastOrder.timeStamp) + " since your last order.";
                    lastDayOrder.setText(m);
                    // Two decimals in the default locale, so 12.5 becomes "12.50".
                    lastOrderPrice.setText(String.format("%.2f", Globals.lastOrder.totalAfterOtherCahrges));
                    status.setText(Globals.lastOrder.status);
                    // Appends to the view's current text, giving the layout title followed by
                    // something like " #123".
                    orderNumberText.setText(orderNumberText.getText() + " #" + Globals.lastOrder.id);
                    reorderBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v)
                        {
                            if (Globals.modifyPerBranch)
                            {
                                if (Globals.nearestBranch != null)
                                {
                                    if (choosenBranch.id != Globals.nearestBranch.id)
                                    {
                                        Globals.nearestBranch = choosenBranch;
                                        showProgressBar();
                                        Globals.clear(getActivity(), false);
                                        getJson(false);
                                    }
                                    else
                                    {
                                        getOrderGoToSummary();
                                    }
                                }
                                else
                                {
                                    Globals.nearestBranch = choosenBranch;
                                    showProgressBar();
                                    Globals.clear(getActivity(), false);
                                    getJson(false);
                                }
                            }
                            else
                            {
                                getOrderGoToSummary();
                            }
                        }
                    });
                    reorderLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v)
                        {
                            if (Globals.modifyPerBranch)
                            {
                                if (Globals.nearestBranch != null)
                                {
                                    if (choosenBranch.id != Globals.nearestBranch.id)
                                    {
                                        Globals.nearestBranch = choosenBranch;
                                        showProgressBar();
                                        Globals.clear(getActivity(), false);
                                        getJson(false);
                                    }
                                    else
                                    {
                                        getOrderGoToSummary();
                                    }
                                }
                                else
                                {
                                    Globals.nearestBranch = choosenBranch;
                                    showProgressBar();
                                    Globals.clear(getActivity(), false);
                                    getJson(false);
                                }
                            }
                            else
                            {
                                getOrderGoToSummary();
                            }
                        }
                    });
                }
                else
                {
                    lastOrderLayout.setVisibility(View.INVISIBLE);
                    arrow.setVisibility(View.INVISIBLE);
                    noOrderLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the branch nearest to Globals.lat and Globals.lan, sending the request
     * only when no branch is chosen yet. The returned branch id is looked up in
     * Globals.branchesList; a match receives the zone id and zone charge from the response and
     * becomes choosenBranch. No match, a JSON error or a failed request all fall back to the first
     * branch in the list. Every path then shows the branch name, enables the picker and closes the
     * active progress indicator.
     */
    private void requestTheNearstBranch()
    {
        String url = Globals.baseUrl + "/orders/get_branch_by_location";
        ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
        params.add(new KeyValuePair("lat", String.valueOf(Globals.lat)));
        params.add(new KeyValuePair("lng", String.valueOf(Globals.lan)));
        // The list must exist before the callbacks search it.
        if (Globals.branchesList == null)
        {
            Globals.parseBranchesJson(Globals.getJson(getActivity()));
        }
        NetworkOperation operation = new NetworkOperation(NetworkOperation.Method.GET, params, url)
        {
            @Override
            public void operationFinished(String result)
            {
                try
                {
                    JSONObject branchObject = new JSONObject(result);
                    int id = branchObject.getJSONObject("branch").getInt("id");
                    boolean find = false;
                    for (int i = 0; i < Globals.branchesList.size(); i++)
                    {
                        if (Globals.branchesList.get(i).id == id)
                        {
                            // The response's top-level id is stored as the branch's zone id,
                            // separate from the nested branch.id.
                            Globals.branchesList.get(i).zone_id = branchObject.getInt("id");
                            Globals.branchesList.get(i).deliveryChargeofZone = branchObject.getDouble("zone_charge");
                            find = true;
                            choosenBranch = Globals.branchesList.get(i);
                            break;
                        }
                    }
                    if (!find)
                        choosenBranch = Globals.branchesList.get(0);
                    chooseBranchText.setText(choosenBranch.name);
                    chooseBranchText.setVisibility(View.VISIBLE);
                    branchBar.setVisibility(View.GONE);
                    chooseBranch.setEnableSelection(true);
                    if (profileProgressBar.getVisibility() == View.VISIBLE)
                    {
                        profileProgressBar.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        progressBar.dismiss();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    choosenBranch = Globals.branchesList.get(0);
                    chooseBranchText.setText(choosenBranch.name);
                    chooseBranchText.setVisibility(View.VISIBLE);
                    branchBar.setVisibility(View.GONE);
                    chooseBranch.setEnableSelection(true);
                    if (profileProgressBar.getVisibility() == View.VISIBLE)
                    {
                        profileProgressBar.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        progressBar.dismiss();
                    }
                }
            }

            @Override
            public void operationFailed(String errorMessage, int responseCode)
            {
                choosenBranch = Globals.branchesList.get(0);
                chooseBranchText.setText(choosenBranch.name);
                chooseBranchText.setVisibility(View.VISIBLE);
                branchBar.setVisibility(View.GONE);
                chooseBranch.setEnableSelection(true);
                if (profileProgressBar.getVisibility() == View.VISIBLE)
                {
                    profileProgressBar.setVisibility(View.INVISIBLE);
                }
                else
                {
                    progressBar.dismiss();
                }
            }
        };
        operation.addRequestHeader("X-ApiKey", Globals.apiKey);
        // Only this request sends an API version header, 1.1.
        operation.addRequestHeader("X-ApiVersion", "1.1");
        // Once a branch is chosen, the operation is built but never executed.
        if (choosenBranch == null)
            operation.execute();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Raises the include1 view above its siblings so the fragment's content does not cover it.
        getActivity().findViewById(R.id.include1).bringToFront();
    }

    /**
     * Stops auto-sliding while paused; the null tells onResume to start a new timer.
     */
    @Override
    public void onPause()
    {
        swipeTimer.cancel();
        swipeTimer = null;
        super.onPause();
    }

    /**
     * Cancels the timer if it is still running. When MainActivity.favoritesClicked is set and the
     * chosen branch is not the same object as Globals.nearestBranch, the choice is committed as
     * the nearest branch. OrderListFragment.gotJson is then cleared and the favorites flag reset.
     */
    @Override
    public void onDestroy()
    {
        if (swipeTimer != null)
        {
            swipeTimer.cancel();
            swipeTimer = null;
        }
        // Compared by reference here, while the click handlers compare branches by id.
        if (Globals.nearestBranch == null || Globals.nearestBranch != choosenBranch)
        {
            if (MainActivity.favoritesClicked)
            {
                Globals.nearestBranch = choosenBranch;
                OrderListFragment.gotJson = false;
                MainActivity.favoritesClicked = false;
            }
        }
        super.onDestroy();
    }

    /**
     * Restarts auto-sliding after onPause. Right after onCreateView the timer already exists, so
     * no second one is added.
     */
    @Override
    public void onResume()
    {
        if (swipeTimer == null)
        {
            autoSlider();
        }
        super.onResume();
    }
}
