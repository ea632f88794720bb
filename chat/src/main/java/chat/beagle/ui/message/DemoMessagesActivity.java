package chat.beagle.ui.message;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import chat.beagle.R;
import chat.beagle.model.Message;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

/**
 * Base activity for message lists, the twin of DemoMessagesFragment. The subclass builds
 * messagesAdapter itself; imageLoader is ready once onCreate has run here.
 */
public abstract class DemoMessagesActivity extends Activity
        implements MessagesListAdapter.SelectionListener,
                MessagesListAdapter.OnLoadMoreListener {

    /**
     * Built in onCreate here, so a subclass can use it only after calling super.onCreate.
     */
    protected ImageLoader imageLoader;
    protected MessagesListAdapter<Message> messagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Avatars are cropped to a circle, message images are not.
        imageLoader = (imageView, url, payload) -> {
            // A null or empty url shows the head icon straight away and starts no Glide request.
            if (TextUtils.isEmpty(url)) {
                imageView.setImageResource(R.drawable.user_head_icon);
                return;
            }
            // The head icon also stands in while loading and when loading fails.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.user_head_icon)
                    .error(R.drawable.user_head_icon);
            // Only a view whose id is R.id.image is left uncropped; any other view is cropped as
            // an avatar.
            Glide.with(imageView.getContext())
                    .load(url)
                    .apply(imageView.getId() == R.id.image ? options : options.circleCrop())
                    .into(imageView);
        };
    }

    /**
     * Both callbacks do nothing here; a subclass overrides them to page or to track selection.
     */
    @Override
    public void onLoadMore(int page, int totalItemsCount) {
    }

    @Override
    public void onSelectionChanged(int count) {
    }
}
