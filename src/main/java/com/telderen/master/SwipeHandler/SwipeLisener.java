/*
 * Callback that receives the direction SwipeHandler detects when a gesture ends.
 */
package com.telderen.master.SwipeHandler;

public interface SwipeLisener {

	void swipeFinished(SwipeHandler.SwipeAction action);

}
