/*
 * Stand-in for XUI's XLinearLayoutManager (com.xuexiang.xui), which no registry here serves: a
 * vertical LinearLayoutManager.
 */
package com.xuexiang.xui.adapter.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class XLinearLayoutManager extends LinearLayoutManager {

    public XLinearLayoutManager(Context context) {
        super(context);
    }
}
