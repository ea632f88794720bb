/*
 * Stand-in for XUI's BaseRecyclerAdapter (com.xuexiang.xui), which no registry here serves: keeps
 * a list of items, inflates getItemLayoutId(viewType) for each holder, hands each item to
 * bindData and reports taps on a row with its position.
 */
package com.xuexiang.xui.adapter.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

    protected final List<T> mData = new ArrayList<>();
    private OnItemClickListener mClickListener;

    public void refresh(Collection<T> collection) {
        mData.clear();
        mData.addAll(collection);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(viewType), parent, false);
        RecyclerViewHolder holder = new RecyclerViewHolder(view);
        view.setOnClickListener(v -> {
            if (mClickListener != null) {
                mClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        bindData(holder, position, getItem(position));
    }

    protected abstract int getItemLayoutId(int viewType);

    protected abstract void bindData(@NonNull RecyclerViewHolder holder, int position, T item);

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }
}
