/*
 * Subclasses BottomSheetBehavior with the (Context, AttributeSet) constructor that layout
 * inflation calls, so a layout can name it in its layout_behavior attribute. It adds no behaviour
 * of its own.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The mini player's behaviour, set on MainActivity's bottom_sheet_frame. */
public class BottomSheetBehaviorEx extends BottomSheetBehavior<View> {
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
