/*
 * Stand-in for XUI's OptionsPickerView (com.xuexiang.xui), which no registry here serves: a
 * dialog listing the options with the preset one checked; choosing one calls the listener, and
 * the dialog closes unless the listener returns true.
 */
package com.xuexiang.xui.widget.picker.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class OptionsPickerView {

    private final Context mContext;
    private final OnOptionsSelectListener mListener;
    private final String mTitle;
    private final int mSelected;
    private String[] mOptions = new String[0];

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title, int selected) {
        mContext = context;
        mListener = listener;
        mTitle = title;
        mSelected = selected;
    }

    public void setPicker(String[] options) {
        mOptions = options;
    }

    public void show() {
        new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setSingleChoiceItems(mOptions, mSelected, (dialog, which) -> {
                    View list = ((AlertDialog) dialog).getListView();
                    // The listener runs on each tap, with the second and third options always 0;
                    // the library's wheel picker calls it only on confirm.
                    if (!mListener.onOptionsSelect(list, which, 0, 0)) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public interface OnOptionsSelectListener {
        boolean onOptionsSelect(View view, int options1, int options2, int options3);
    }
}
