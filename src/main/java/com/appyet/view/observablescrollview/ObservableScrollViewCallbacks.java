/*
 * Receives the scroll offset while scrolling, plus the start and end of each touch gesture.
 */
package com.appyet.view.observablescrollview;

public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean dragging, boolean firstScroll);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
