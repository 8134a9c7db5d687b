/*
 * Turns one touch gesture into a swipe direction by saving where the finger went down and
 * comparing it with where it came up. The horizontal distance is tested before the vertical one,
 * so a diagonal drag that passes the threshold on both axes counts as horizontal and is only
 * logged. Only vertical swipes reach the nested SwipeLisener: a downward drag calls swipeDown and
 * an upward drag calls swipeUp.
 */
package com.telderen.master.SwipeHandler;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ActivitySwipeDetector implements View.OnTouchListener {

    /**
     * The down values persist between calls and are read when the next ACTION_UP arrives.
     */
    private float downX, downY, upX, upY;
    /**
     * Called without a null check, so it must be set before any vertical swipe happens.
     */
    private SwipeLisener lisener;

    public ActivitySwipeDetector(SwipeLisener l){
        lisener = l;
    }

    public void onRightToLeftSwipe(){
        Log.i(logTag, "RightToLeftSwipe!");
    }

    public void onLeftToRightSwipe(){
        Log.i(logTag, "LeftToRightSwipe!");
    }

    public void onTopToBottomSwipe(){
        Log.i(logTag, "onTopToBottomSwipe!");
        lisener.swipeDown();
    }

    public void onBottomToTopSwipe(){
        Log.i(logTag, "onBottomToTopSwipe!");
        lisener.swipeUp();
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            // Returning true on the down event is what makes the view deliver the rest of the
            // gesture, including ACTION_UP, to this listener.
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Deltas are down minus up, so a negative deltaX means the finger moved right and
                // a negative deltaY means it moved down, since screen y grows downward. Example:
                // down at (100,200) and up at (30,210) gives deltaX 70, which is above 40 and
                // positive, so it is a right-to-left swipe.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // swipe horizontal?
                if(Math.abs(deltaX) > MIN_DISTANCE){
                    // left or right
                    if(deltaX < 0) { this.onLeftToRightSwipe(); return true; }
                    if(deltaX > 0) { this.onRightToLeftSwipe(); return true; }
                }
                else {
                    // Reached when the horizontal distance is 40 or less; control then falls
                    // through to the vertical test.
                    Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                }

                // swipe vertical?
                if(Math.abs(deltaY) > MIN_DISTANCE){
                    // top or down
                    if(deltaY < 0) { this.onTopToBottomSwipe(); return true; }
                    // A positive deltaY means the up point is higher on screen than the down
                    // point, so the finger moved upward.
                    if(deltaY > 0) { this.onBottomToTopSwipe(); return true; }
                }
                else {
                    Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    // A gesture that is short on both axes leaves the up event unconsumed.
                    return false; // We don't consume the event
                }

                return false;
            }
        }
        // Other actions, such as ACTION_MOVE, are not consumed.
        return false;
    }

    static final String logTag = "ActivitySwipeDetector";
    /**
     * Compared with a strict greater-than, so a distance of exactly 40 does not count as a swipe.
     */
    static final int MIN_DISTANCE = 40;

    /**
     * Separate from the top-level SwipeLisener in the same package, so an implementation of one
     * does not satisfy the other.
     */
    public interface SwipeLisener{
        public void swipeUp();
        public void swipeDown();
    }
}
