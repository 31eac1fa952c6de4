/*
 * Lets the refresh gesture start only when every listed child that is shown is already at its top.
 * SwipeRefreshLayout calls canChildScrollUp before starting a refresh, and this override checks
 * the ids set through setSwipeableChildren.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A pull to refresh layout that starts only when none of its swipeable children can scroll up. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Empty by default, so a refresh can always start until ids are set.
     */
    public int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildren) {
            View view = findViewById(id);
            // Missing or hidden children are ignored, so only visible ones decide; -1 asks whether
            // a view can still scroll toward its top.
            if (view != null && view.isShown() && view.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
