/*
 * Tracks horizontal drags and reports each finished one to a SwipeLisener as a SwipeAction. Once
 * the finger travels more than 80 px sideways, move events are consumed so the view underneath
 * stops handling them. On ACTION_UP, a drag longer than 150 px reports its direction, and a NONE
 * follows if the move events had been consumed.
 */
package com.telderen.master.SwipeHandler;

import android.view.MotionEvent;
import android.view.View;

public class SwipeHandler implements View.OnTouchListener {
	SwipeLisener lis;
	public SwipeHandler(SwipeLisener l) {
		lis = l;
	}

	public enum SwipeAction {

		LEFT_TO_RIGHT, RIGHT_TO_LEFT, NONE

	}
	private static final int minDistance = 150;

	private static final int scroll_stop_distance = 80;

	private double downX, upX, moveX;
	/**
	 * Set during a move and cleared on up, so it carries state across the events of one gesture.
	 */
	boolean hor =false;
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			return false;
		}
		case MotionEvent.ACTION_MOVE:
			moveX = event.getX();
			if(Math.abs(moveX - downX) > scroll_stop_distance  ) {
				hor = true;
				return true;
			}
			// a short move is no swipe yet
			break;
		case MotionEvent.ACTION_UP: {
			upX = event.getX();
			boolean ret  = false;
			// Example: down at 300 and up at 100 gives -200, which is beyond 150 and negative, so
			// RIGHT_TO_LEFT is reported.
			double deltaX = upX - downX;
			if (Math.abs(deltaX) > minDistance) {
				// left or right
				if (deltaX > 0) {
					if(lis != null )
						lis.swipeFinished(SwipeAction.LEFT_TO_RIGHT);

				} else {

					if(lis != null)
						lis.swipeFinished(SwipeAction.RIGHT_TO_LEFT);
				}
			}
			if(hor){
				hor = false;
				if(lis != null)
					lis.swipeFinished(SwipeAction.NONE);
				ret= true;
			}
			return ret;

		}
		// Other actions, such as ACTION_CANCEL, report NONE.
		default:
			if(lis != null)
				lis.swipeFinished(SwipeAction.NONE);
			break;

		}

		return false;
	}

}
