/*
 * Stand-in for XUI's StatefulLayout (com.xuexiang.xui), which no registry here serves: showEmpty
 * hides the content children and shows the text in their place; showContent brings them back.
 */
package com.xuexiang.xui.widget.statelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class StatefulLayout extends FrameLayout {

    private TextView mEmpty;

    public StatefulLayout(Context context) {
        this(context, null);
    }

    public StatefulLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showEmpty(int textRes) {
        if (mEmpty == null) {
            mEmpty = new TextView(getContext());
            mEmpty.setGravity(Gravity.CENTER);
            addView(mEmpty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mEmpty.setText(textRes);
        show(false);
    }

    public void showContent() {
        show(true);
    }

    private void show(boolean content) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility((child == mEmpty) != content ? VISIBLE : GONE);
        }
    }
}
