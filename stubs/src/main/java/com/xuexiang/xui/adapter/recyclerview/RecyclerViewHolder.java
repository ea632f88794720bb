/*
 * Stand-in for XUI's RecyclerViewHolder (com.xuexiang.xui), which no registry here serves: sets
 * texts and text colours of the row's views by id.
 */
package com.xuexiang.xui.adapter.recyclerview;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int id) {
        return (V) itemView.findViewById(id);
    }

    public RecyclerViewHolder text(int id, CharSequence text) {
        TextView view = getView(id);
        view.setText(text);
        return this;
    }

    public RecyclerViewHolder textColorId(int id, int colorRes) {
        TextView view = getView(id);
        view.setTextColor(ContextCompat.getColor(itemView.getContext(), colorRes));
        return this;
    }
}
