/*
 * Stand-in for ChatKit's MessagesListAdapter (com.stfalcon.chatkit), which no registry here
 * serves. Rows are built in code: the avatar (view id "messageUserAvatar" of the app's res) on
 * the left for incoming and on the right for outgoing messages (user id = senderId), the text,
 * and for a MessageContentType.Image with a URL an image view (id "image"); the ImageLoader
 * fills both. With selection enabled, a long press selects or unselects a message, and so does
 * a tap while any message is selected; the long-click listener still runs.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps a flat list of messages, newest at index 0, and binds each row straight from it; unlike
 * ChatKit, no date header rows are inserted between days, rows show no send time, and outgoing
 * rows still carry an avatar.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MessagesListAdapter.Holder> {

    private static final int OUTGOING = 1;

    private final String mSenderId;
    private final ImageLoader mImageLoader;
    private final List<MESSAGE> mItems = new ArrayList<>();
    private final List<MESSAGE> mSelected = new ArrayList<>();
    private final SparseArray<OnMessageViewClickListener<MESSAGE>> mViewClickListeners = new SparseArray<>();
    private SelectionListener mSelectionListener;
    private OnLoadMoreListener mLoadMoreListener;
    private OnMessageClickListener<MESSAGE> mClickListener;
    private OnMessageLongClickListener<MESSAGE> mLongClickListener;
    private RecyclerView mRecyclerView;
    private int mLoadedCount;
    private int mPage;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        mSenderId = senderId;
        mImageLoader = imageLoader;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        mItems.add(0, message);
        notifyItemInserted(0);
        if (scroll && mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    public void deleteById(String id) {
        for (int i = 0; i < mItems.size(); i++) {
            if (TextUtils.equals(id, mItems.get(i).getId())) {
                MESSAGE message = mItems.remove(i);
                notifyItemRemoved(i);
                if (mSelected.remove(message)) {
                    selectionChanged();
                }
                return;
            }
        }
    }

    public void deleteSelectedMessages() {
        mItems.removeAll(mSelected);
        unselectAllItems();
    }

    public void clear() {
        mItems.clear();
        unselectAllItems();
    }

    public void enableSelectionMode(SelectionListener listener) {
        mSelectionListener = listener;
    }

    /** Selected messages, newest first. */
    public ArrayList<MESSAGE> getSelectedMessages() {
        ArrayList<MESSAGE> selected = new ArrayList<>();
        for (MESSAGE message : mItems) {
            if (mSelected.contains(message)) {
                selected.add(message);
            }
        }
        return selected;
    }

    public void unselectAllItems() {
        mSelected.clear();
        notifyDataSetChanged();
        selectionChanged();
    }

    /** Texts of the selected messages, one a line; reverse puts the oldest first. */
    public String getSelectedMessagesText(Formatter<MESSAGE> formatter, boolean reverse) {
        List<MESSAGE> selected = getSelectedMessages();
        if (reverse) {
            Collections.reverse(selected);
        }
        List<String> texts = new ArrayList<>();
        for (MESSAGE message : selected) {
            texts.add(formatter == null ? message.getText() : formatter.format(message));
        }
        return TextUtils.join("\n", texts);
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void registerViewClickListener(int viewId, OnMessageViewClickListener<MESSAGE> listener) {
        mViewClickListeners.put(viewId, listener);
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> listener) {
        mClickListener = listener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> listener) {
        mLongClickListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        IUser user = mItems.get(position).getUser();
        return user != null && TextUtils.equals(mSenderId, user.getId()) ? OUTGOING : 0;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        float dp = context.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * dp);
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(pad, pad / 2, pad, pad / 2);
        row.setGravity(viewType == OUTGOING ? Gravity.END : Gravity.START);
        LinearLayout bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(pad, pad, pad, pad);
        bubble.setBackgroundColor(viewType == OUTGOING ? 0xFFD6ECFF : 0xFFEEEEEE);
        TextView text = new TextView(context);
        bubble.addView(text);
        ImageView image = new ImageView(context);
        image.setId(id(context, "image"));
        image.setAdjustViewBounds(true);
        bubble.addView(image, new LinearLayout.LayoutParams((int) (200 * dp), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(pad, 0, pad, 0);
        row.addView(bubble, params);
        ImageView avatar = new ImageView(context);
        avatar.setId(id(context, "messageUserAvatar"));
        row.addView(avatar, viewType == OUTGOING ? 1 : 0, new LinearLayout.LayoutParams((int) (40 * dp), (int) (40 * dp)));
        return new Holder(row, avatar, text, image);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MESSAGE message = mItems.get(position);
        IUser user = message.getUser();
        mImageLoader.loadImage(holder.avatar, user == null ? null : user.getAvatar(), null);
        holder.text.setText(message.getText());
        String url = message instanceof MessageContentType.Image ? ((MessageContentType.Image) message).getImageUrl() : null;
        holder.image.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(url)) {
            mImageLoader.loadImage(holder.image, url, null);
        }
        holder.itemView.setBackgroundColor(mSelected.contains(message) ? 0x3300AAFF : 0);
        for (int i = 0; i < mViewClickListeners.size(); i++) {
            OnMessageViewClickListener<MESSAGE> listener = mViewClickListeners.valueAt(i);
            View view = holder.itemView.findViewById(mViewClickListeners.keyAt(i));
            if (view != null) {
                view.setOnClickListener(v -> listener.onMessageViewClick(v, message));
            }
        }
        holder.itemView.setOnClickListener(v -> {
            if (!mSelected.isEmpty()) {
                toggleSelection(message);
            } else if (mClickListener != null) {
                mClickListener.onMessageClick(message);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (mSelectionListener != null) {
                toggleSelection(message);
            }
            // ChatKit calls the long-click listener only when selection mode is off and otherwise
            // just starts selecting; here it runs in both cases, after the toggle.
            if (mLongClickListener != null) {
                mLongClickListener.onMessageLongClick(message);
            }
            return true;
        });
        // Reaching the oldest message asks for more, once per list size.
        if (mLoadMoreListener != null && position == mItems.size() - 1 && mItems.size() != mLoadedCount) {
            // ChatKit asks for more from a scroll listener on the layout manager; here the request
            // comes from binding the last position, and since mPage starts at 0 the first request
            // carries page 1.
            mLoadedCount = mItems.size();
            mLoadMoreListener.onLoadMore(++mPage, mLoadedCount);
        }
    }

    private void toggleSelection(MESSAGE message) {
        if (!mSelected.remove(message)) {
            mSelected.add(message);
        }
        notifyItemChanged(mItems.indexOf(message));
        selectionChanged();
    }

    private void selectionChanged() {
        if (mSelectionListener != null) {
            mSelectionListener.onSelectionChanged(mSelected.size());
        }
    }

    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView text;
        final ImageView image;

        Holder(View itemView, ImageView avatar, TextView text, ImageView image) {
            super(itemView);
            this.avatar = avatar;
            this.text = text;
            this.image = image;
        }
    }

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageViewClickListener<MESSAGE extends IMessage> {
        void onMessageViewClick(View view, MESSAGE message);
    }

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMessageLongClickListener<MESSAGE extends IMessage> {
        void onMessageLongClick(MESSAGE message);
    }

    public interface Formatter<MESSAGE> {
        String format(MESSAGE message);
    }
}
