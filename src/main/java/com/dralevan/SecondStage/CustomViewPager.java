/*
 * A ViewPager that, when its flag is on, tells a registered SwipeOutListener about drags that go
 * past its first or last page. On ACTION_DOWN it records the start x only when the touch lands in
 * the outer 30% of the screen width stored in shared preferences. On ACTION_MOVE it compares the
 * current x with that start and with the current page to pick a callback. Drags that start in the
 * middle band are not intercepted, so the page's own views keep them.
 */
package com.dralevan.SecondStage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.R;
import unnamed.AppUtils;

public class CustomViewPager extends ViewPager {
    String layout;
    //flag for detecting swipes past the first and last pages
    boolean disableScroll = false;
    /**
     * Start x of the current drag, or -1 when the drag began in the middle band; set on each
     * ACTION_DOWN while the flag is on.
     */
    float mStartDragX;
    SwipeOutListener mListener;

    public interface SwipeOutListener {
        public void onSwipeOutFirst();
        public void onSwipeOutLast();
    }

    /**
     * Callbacks are skipped when no listener has been set.
     */
    private void notifySwipeOutFirst() {
        if (mListener != null) mListener.onSwipeOutFirst();
    }

    private void notifySwipeOutLast() {
        if (mListener != null) mListener.onSwipeOutLast();
    }

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Width is read from preferences under "screenWidth", falling back to 720 when it was
        // never stored.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getContext().getString(R.string.KEY), Context.MODE_PRIVATE);
        if (disableScroll) {

            final float x = event.getX();

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    AppUtils.logEvent("onInterceptTouchEvent", "ACTION_DOWN");
                    // only drags that start near the left or right edge can swipe out
                    if (x < sharedPreferences.getInt("screenWidth", 720) * 0.3 ||
                            x > sharedPreferences.getInt("screenWidth", 720) * 0.7) {
                        mStartDragX = x;
                    } else {
                        mStartDragX = -1;
                    }
                    AppUtils.logEvent("mStartDragX", mStartDragX + "");
                    break;

                case MotionEvent.ACTION_MOVE:

                    // Returning false leaves the move with the child views instead of letting the
                    // pager take it.
                    if (mStartDragX == -1)
                        return false;

                    // Moving right on page 0, or left on the last page, fires a callback on every
                    // such move event, not just once per drag.
                    if (mStartDragX < x && getCurrentItem() == 0) {
                        notifySwipeOutFirst();
                    } else if (mStartDragX > x && getCurrentItem() == this.getAdapter().getCount() - 1) {
                        notifySwipeOutLast();
                    }
                    break;
            }
        }
        // The pager still runs its normal intercept logic, so paging works whether or not the flag
        // is set.
        return super.onInterceptTouchEvent(event);
    }

    /**
     * True turns swipe-out detection on: drags that start in the middle band are left to the page's
     * own views, and drags past the first or last page reach the SwipeOutListener.
     */
    public void setDisableScroll(boolean disableScroll) {
        this.disableScroll = disableScroll;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setOnSwipeOutListener(SwipeOutListener listener) {
        mListener = listener;
    }
}
