/*
 * Stand-in for XUI's SuperTextView (com.xuexiang.xui), which no registry here serves: a row built
 * in code with a left label (android:text), a right text and a right icon (android:src); the
 * centre EditText is added the first time it is asked for.
 */
package com.xuexiang.xui.widget.textview.supertextview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SuperTextView extends LinearLayout {

    private final TextView mRightText;
    private final ImageView mRightIcon;
    private EditText mCenterEdit;

    public SuperTextView(Context context) {
        this(context, null);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        // Attributes in ascending id order, as obtainStyledAttributes needs.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text});
        TextView left = new TextView(context);
        // The label comes from android:text; the library's SuperTextView takes its own attributes,
        // such as sLeftTextString, instead.
        left.setText(a.getText(1));
        left.setPadding(0, 0, pad, 0);
        addView(left);
        mRightText = new TextView(context);
        mRightText.setGravity(Gravity.END);
        mRightText.setSingleLine();
        mRightText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addView(mRightText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mRightIcon = new ImageView(context);
        mRightIcon.setImageDrawable(a.getDrawable(0));
        addView(mRightIcon);
        a.recycle();
    }

    public EditText getCenterEditText() {
        if (mCenterEdit == null) {
            mCenterEdit = new EditText(getContext());
            mCenterEdit.setSingleLine();
            addView(mCenterEdit, 1, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        return mCenterEdit;
    }

    public String getCenterEditValue() {
        return getCenterEditText().getText().toString();
    }

    public TextView getRightTextView() {
        return mRightText;
    }

    public ImageView getRightIconIV() {
        return mRightIcon;
    }

    public void setOnSuperTextViewClickListener(OnSuperTextViewClickListener listener) {
        setOnClickListener(v -> listener.onClick(this));
    }

    public interface OnSuperTextViewClickListener {
        void onClick(SuperTextView superTextView);
    }
}
