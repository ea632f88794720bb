/*
 * Stand-in for XUI's TitleBar (com.xuexiang.xui), which no registry here serves: a row built in
 * code with a back button on the left, the title (android:text in a layout, or setTitle) in the
 * middle and the added actions on the right.
 */
package com.xuexiang.xui.widget.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleBar extends LinearLayout {

    private final TextView mLeft;
    private final TextView mTitle;
    private final LinearLayout mActions;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        mLeft = new TextView(context);
        mLeft.setText("\u2190");
        mLeft.setTextSize(20);
        mLeft.setPadding(pad, pad, pad, pad);
        addView(mLeft);
        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(18);
        mTitle.setSingleLine();
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        mTitle.setText(a.getText(0));
        a.recycle();
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mActions = new LinearLayout(context);
        mActions.setPadding(0, 0, pad, 0);
        addView(mActions);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setLeftClickListener(OnClickListener listener) {
        mLeft.setOnClickListener(listener);
    }

    public void addAction(Action action) {
        View view = action.makeView(getContext());
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(action::performAction);
        mActions.addView(view);
    }

    public abstract static class Action {
        abstract View makeView(Context context);

        public abstract void performAction(View view);
    }

    public abstract static class ImageAction extends Action {
        private final int mDrawable;

        public ImageAction(int drawable) {
            mDrawable = drawable;
        }

        @Override
        View makeView(Context context) {
            ImageView view = new ImageView(context);
            view.setImageResource(mDrawable);
            return view;
        }
    }

    public abstract static class TextAction extends Action {
        private final String mText;

        public TextAction(String text) {
            mText = text;
        }

        @Override
        View makeView(Context context) {
            TextView view = new TextView(context);
            view.setText(mText);
            return view;
        }
    }
}
