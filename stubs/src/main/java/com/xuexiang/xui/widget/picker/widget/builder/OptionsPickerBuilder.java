/*
 * Stand-in for XUI's OptionsPickerBuilder (com.xuexiang.xui), which no registry here serves:
 * collects the title and the preset option for an OptionsPickerView.
 */
package com.xuexiang.xui.widget.picker.widget.builder;

import android.content.Context;

import com.xuexiang.xui.widget.picker.widget.OptionsPickerView;

public class OptionsPickerBuilder {

    private final Context mContext;
    private final OptionsPickerView.OnOptionsSelectListener mListener;
    private String mTitle;
    private int mSelected;

    public OptionsPickerBuilder(Context context, OptionsPickerView.OnOptionsSelectListener listener) {
        mContext = context;
        mListener = listener;
    }

    public OptionsPickerBuilder setTitleText(String title) {
        mTitle = title;
        return this;
    }

    public OptionsPickerBuilder setSelectOptions(int option) {
        mSelected = option;
        return this;
    }

    public OptionsPickerView build() {
        return new OptionsPickerView(mContext, mListener, mTitle, mSelected);
    }
}
