/*
 * Stand-in for XUI's DividerItemDecoration (com.xuexiang.xui), which no registry here serves:
 * draws a 1px grey line after each row (orientation 1, vertical list) or column (0), kept
 * inset pixels away from both ends.
 */
package com.xuexiang.xui.adapter.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final boolean mVertical;
    private final int mInset;

    public DividerItemDecoration(Context context, int orientation, int inset) {
        mVertical = orientation == RecyclerView.VERTICAL;
        mInset = inset;
        mPaint.setColor(0xFFDDDDDD);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.set(0, 0, mVertical ? 0 : 1, mVertical ? 1 : 0);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (mVertical) {
                c.drawRect(parent.getPaddingLeft() + mInset, child.getBottom(),
                        parent.getWidth() - parent.getPaddingRight() - mInset, child.getBottom() + 1, mPaint);
            } else {
                c.drawRect(child.getRight(), parent.getPaddingTop() + mInset,
                        child.getRight() + 1, parent.getHeight() - parent.getPaddingBottom() - mInset, mPaint);
            }
        }
    }
}
