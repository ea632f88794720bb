/*
 * Stand-in for XUI's FullSpanUtils (com.xuexiang.xui), which no registry here serves: rows of the
 * given view type take a whole line in grid and staggered grid layouts; linear ones need nothing.
 */
package com.xuexiang.xui.adapter.recyclerview.sticky;

import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class FullSpanUtils {

    public static void onAttachedToRecyclerView(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, int fullSpanType) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) manager;
            GridLayoutManager.SpanSizeLookup old = grid.getSpanSizeLookup();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.getItemViewType(position) == fullSpanType ? grid.getSpanCount() : old.getSpanSize(position);
                }
            });
        }
    }

    public static void onViewAttachedToWindow(RecyclerView.ViewHolder holder, RecyclerView.Adapter<?> adapter, int fullSpanType) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params instanceof StaggeredGridLayoutManager.LayoutParams && holder.getItemViewType() == fullSpanType) {
            ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
        }
    }
}
