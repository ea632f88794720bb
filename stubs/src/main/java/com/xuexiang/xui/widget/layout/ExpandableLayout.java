/*
 * Stand-in for XUI's ExpandableLayout (com.xuexiang.xui), which no registry here serves: starts
 * collapsed; toggle() shows or hides its children at once and reports fraction 1 or 0 with
 * state 1 (expanded) or 0 (collapsed).
 */
package com.xuexiang.xui.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    private boolean mExpanded;
    private OnExpansionChangedListener mListener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void toggle() {
        mExpanded = !mExpanded;
        // This switches at once, while the library animates the size and reports the fractions in
        // between.
        setVisibility(mExpanded ? VISIBLE : GONE);
        if (mListener != null) {
            mListener.onExpansionChanged(mExpanded ? 1f : 0f, mExpanded ? 1 : 0);
        }
    }

    public void setOnExpansionChangedListener(OnExpansionChangedListener listener) {
        mListener = listener;
    }

    public interface OnExpansionChangedListener {
        void onExpansionChanged(float expansionFraction, int state);
    }
}
