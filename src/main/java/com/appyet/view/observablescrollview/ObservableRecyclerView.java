/*
 * Keeps a running vertical offset by adding up each scroll delta and reports it to one
 * ObservableScrollViewCallbacks listener. Touch events mark the start and end of a gesture.
 * ACTION_DOWN records the offset and sets dragging and firstScroll. Each onScrolled call reports
 * the offset and then clears firstScroll. ACTION_UP or ACTION_CANCEL compares the offset with the
 * recorded one to choose a ScrollState.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that tells its callbacks how far it scrolled and, when a touch ends, which way. */
public class ObservableRecyclerView extends RecyclerView {
    public ObservableScrollViewCallbacks callbacks;
    /**
     * Starts at 0 and only ever changes by adding dy, so it is measured from where the list stood
     * when the view was created.
     */
    public int scrollY;
    public int downScrollY;
    public boolean dragging;
    public boolean firstScroll;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY += dy;
        // Without a listener, firstScroll stays set until a listener is present to receive a
        // report.
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, dragging, firstScroll);
            firstScroll = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With no listener, touches change none of the gesture fields and only reach the
        // superclass.
        if (callbacks != null) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                dragging = firstScroll = true;
                downScrollY = scrollY;
                callbacks.onDownMotionEvent();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                // Example: down at 300 and up at 450 gives UP, up at 120 gives DOWN, and an
                // unchanged 300 gives STOP.
                callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                        : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
