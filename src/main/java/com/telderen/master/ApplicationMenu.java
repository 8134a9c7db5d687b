/*
 * Slides a menu view up to hide it and down to show it in response to swipe gestures. The slide
 * distance is the top offset of a separate bar view. Callers must assign _appMenuView and _barView
 * before any swipe arrives, because both animation paths read them. Above Honeycomb it uses the
 * view property animator. Below that it runs a one-second translate animation and then re-lays out
 * the view at its end position, because a translate animation alone moves only the drawing and not
 * the view's bounds.
 */
package com.telderen.master;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telderen.master.SwipeHandler.ActivitySwipeDetector;
import com.telderen.master.utilities.Globals;

@SuppressLint("NewApi")
public class ApplicationMenu implements ActivitySwipeDetector.SwipeLisener {
	public LinearLayout _appMenuView;
	public RelativeLayout _barView;
	public Globals.MenuState _menuState;
	Activity activity;

	public ApplicationMenu(Activity activity) {
		this.activity = activity;
		_menuState = Globals.MenuState.CLOSED;
	}

	public void animateMenuClosed() {

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

			// Moves the menu's top edge up by the bar's top offset; with the bar at top 120 the
			// menu ends at y = -120.
			_appMenuView.animate().y(-getMenuTop());

		} else {

			TranslateAnimation scrollUp = new TranslateAnimation(0, 0, 0, -getMenuTop());
			scrollUp.setDuration(1000);
			scrollUp.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// Makes the slide permanent by placing the bounds where the animation ended;
					// with height 400 and menu top 120 the view spans -120 to 280.
					_appMenuView.layout(0, -getMenuTop(), _appMenuView.getMeasuredWidth(),
							_appMenuView.getMeasuredHeight() - getMenuTop());
				}
			});

			_appMenuView.startAnimation(scrollUp);

		}

	}

	public void animateMenuOpen() {

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

			_appMenuView.animate().y(0);

		} else {

			// Translates down by the bar's top offset from the current position, undoing the
			// closing slide.
			TranslateAnimation scrollDown = new TranslateAnimation(0, 0, 0, getMenuTop());
			scrollDown.setDuration(1000);
			scrollDown.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Puts the bounds back at the origin so the open menu stays where the
					// animation left it.
					_appMenuView.layout(0, 0, _appMenuView.getMeasuredWidth(), _appMenuView.getMeasuredHeight());
				}
			});

			_appMenuView.startAnimation(scrollDown);

		}

	}

	/**
	 * Returns the bar's top within its parent, which is the hide distance for both animations; it
	 * reads 0 until the bar has been laid out.
	 */
	public int getMenuTop() {
		
		return _barView.getTop();
	}

	public int getMenuHeight() {
		
		// Adds a fixed 10 pixels to the bar's height; nothing in this class calls it.
		return _barView.getHeight() + 10;
	}
	
	
	@Override
	public void swipeUp() {
		animateMenuClosed();
		
	}
	
	@Override
	public void swipeDown() {
		animateMenuOpen();
		
	}
}
