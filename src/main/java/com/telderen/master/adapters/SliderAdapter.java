/*
 * Pages one SliderIMGFragment per image path. Because the adapter is also the pager's page-change
 * listener, it keeps a row of indicator dots in step with the visible page. Each position has one
 * "on" and one "off" image, and only the current page's "on" image is shown. Both indicator lists
 * are indexed in step with the pages, so they need at least as many entries as indicatorON has.
 * Because saveState returns null, no page state is kept.
 */
package com.telderen.master.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.telderen.master.fragments.SliderIMGFragment;

import java.util.List;

public class SliderAdapter extends FragmentStatePagerAdapter implements
        ViewPager.OnPageChangeListener {

    private List<ImageView> indicatorON;
    private List<ImageView> indicatorOFF;
    private List<String> imagePaths;

    public SliderAdapter(FragmentManager fm, List<String> imagePaths,
                         List<ImageView> indicatorOFF, List<ImageView> indicatorON) {
        super(fm);
        this.imagePaths = imagePaths;
        this.indicatorON = indicatorON;
        this.indicatorOFF = indicatorOFF;

    }

    @Override
    public Fragment getItem(int pos) {
        return SliderIMGFragment.newInstance(imagePaths.get(pos));
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    /**
     * arg0 is the index of the first visible page, so the dots follow it while dragging as well as
     * after a page settles. Example: with three dots and arg0 equal to 1, dot 1 shows "on" and
     * dots 0 and 2 show "off".
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

        // With no indicators, scrolling changes nothing.
        if (!indicatorON.isEmpty()) {
            for (int i = 0; i < indicatorON.size(); i++) {

                if (i == arg0) {
                    indicatorON.get(i).setVisibility(ImageView.VISIBLE);
                    indicatorOFF.get(i).setVisibility(ImageView.INVISIBLE);
                } else {
                    indicatorON.get(i).setVisibility(ImageView.INVISIBLE);
                    indicatorOFF.get(i).setVisibility(ImageView.VISIBLE);
                }

            }
        }

    }

    @Override
    public void onPageSelected(int arg0) {

    }

}
