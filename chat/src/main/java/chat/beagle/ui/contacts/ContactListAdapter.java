package chat.beagle.ui.contacts;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import chat.beagle.R;
import chat.beagle.model.ContactItem;
import chat.beagle.model.ContactWallet;
import chat.beagle.model.RuntimeData;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.adapter.recyclerview.sticky.FullSpanUtils;

import java.util.Locale;

/**
 * 联系人列表适配器
 */
public class ContactListAdapter extends BaseRecyclerAdapter<ContactItem> {
    /**
     * Public so callers building the list can recognise header rows; the value must differ from
     * TYPE_BODY.
     */
    public static final int TYPE_HEAD_STICKY = 1;

    private static final int TYPE_BODY = 2;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {//为类型为头部的Item设置占满RecyclerView的一行
        // Headers take a full row in grid or staggered layouts, keeping section titles from
        // sharing a line.
        FullSpanUtils.onAttachedToRecyclerView(recyclerView, this, TYPE_HEAD_STICKY);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerViewHolder holder) {
        FullSpanUtils.onViewAttachedToWindow(holder, this, TYPE_HEAD_STICKY);
    }

    @Override
    public int getItemViewType(int position) {
        ContactItem item = getItem(position);
        if (item.isHeadSticky()) {//头部类型
            return TYPE_HEAD_STICKY;
        } else {
            return TYPE_BODY;
        }
    }

    @Override
    protected void bindData(@NonNull RecyclerViewHolder holder, int position, ContactItem item) {
        if (item == null) {
            return;
        }
        if (item.isHeadSticky()) {//头部的处理
            holder.text(R.id.contact_title_view, item.getTitle());
        } else {//具体的联系人
            ContactWallet contact = item.getContact();
            holder.text(R.id.contact_item_name, contact.getName());
            holder.text(R.id.contact_item_id, contact.getId());
    
            // Set default text colors
            holder.textColorId(R.id.contact_item_name, R.color.contact_item_name);
            holder.textColorId(R.id.contact_item_id, R.color.contact_item_id);
    
            // Check online status and update UI accordingly
            if (RuntimeData.getInstance().isContactOnline(contact)) {
                holder.textColorId(R.id.contact_item_name, R.color.online_color);
                holder.textColorId(R.id.contact_item_id, R.color.online_color);
            }
    
            // Load contact avatar using CryptoPunk ID
            ImageView avatarView = holder.getView(R.id.iv_avatar);
            loadContactAvatar(avatarView, contact);
            
            // Handle unread message badge
            int totalUnread = contact.getTotalUnreadCount();
            if (totalUnread > 0) {
                holder.getView(R.id.contact_unread_badge).setVisibility(View.VISIBLE);
                // Counts above 99 are capped to "99+" to keep the badge short; zero or negative
                // hides it.
                if (totalUnread > 99) {
                    holder.text(R.id.contact_unread_badge, "99+");
                } else {
                    holder.text(R.id.contact_unread_badge, String.valueOf(totalUnread));
                }
            } else {
                // Hiding explicitly is required, since a recycled view may still show a previous
                // contact's badge.
                holder.getView(R.id.contact_unread_badge).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Load contact avatar using CryptoPunk service with CryptoPunks ID directly
     * @param imageView The ImageView to load the avatar into
     * @param contact The contact whose avatar to load
     */
    private void loadContactAvatar(ImageView imageView, ContactWallet contact) {
        String avatarId = contact.getIcon();
        String imageUrl;
        
        if (!TextUtils.isEmpty(avatarId)) {
            try {
                // Parse avatar ID directly as CryptoPunks ID
                int avatarIdInt = Integer.parseInt(avatarId);
                // Format ID as 4-digit string (e.g., 1 -> "0001", 8008 -> "8008")
                String formattedId = String.format(Locale.US, "%04d", avatarIdInt);
                imageUrl = "https://www.larvalabs.com/cryptopunks/cryptopunk" + formattedId + ".png";
                
                Log.d("ContactListAdapter", "🎭 Loading CryptoPunk avatar for " + contact.getName() + " with ID: " + avatarId + " from URL: " + imageUrl);
                
            } catch (NumberFormatException e) {
                // If avatar ID is not a number, fall back to hash-based approach
                Log.w("ContactListAdapter", "❌ Invalid avatar ID format: " + avatarId + " for contact: " + contact.getName());
                // Non-numeric icon values fall back to the same id-derived URL as an empty icon.
                imageUrl = buildDeterministicAvatarUrl(contact.getId());
            }
        } else {
            // If no avatar ID is set, use deterministic punk approach based on the contact's id
            imageUrl = buildDeterministicAvatarUrl(contact.getId());
            Log.d("ContactListAdapter", "👤 No avatar ID for contact: " + contact.getName() + ", using deterministic punk URL: " + imageUrl);
        }
        
        // Configure Glide options
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.user_head_icon)
                .error(R.drawable.user_head_icon)
                .circleCrop();
        
        // Load the avatar image
        Glide.with(imageView.getContext())
                .load(imageUrl)
                .apply(options)
                .into(imageView);
    }
    
    /**
     * Build a deterministic CryptoPunk avatar URL based on the contact's id,
     * so the same id always maps to the same punk.
     */
    private String buildDeterministicAvatarUrl(String id) {
        // Use a stable hash of lowercase trimmed id
        if (TextUtils.isEmpty(id)) {
            return "https://www.larvalabs.com/cryptopunks/cryptopunk0000.png";
        }
        // Trimming and lowercasing make ids that differ only in case or surrounding spaces map to
        // the same avatar.
        String normalized = id.trim().toLowerCase();
        // Hash to 4-digit range [0000, 9999]
        int hash = normalized.hashCode();
        // Masking with 0x7fffffff clears the sign bit so the modulo is never negative; for example
        // a hash of -1 becomes 2147483647, giving index 3647.
        int idx = (int) ((hash & 0x7fffffffL) % 10000L);
        String formatted = String.format(Locale.US, "%04d", idx);
        return "https://www.larvalabs.com/cryptopunks/cryptopunk" + formatted + ".png";
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        if (viewType == TYPE_HEAD_STICKY) {
            return R.layout.adapter_layout_contact_title_item;
        } else {
            return R.layout.adapter_layout_contact_item;
        }
    }
}
