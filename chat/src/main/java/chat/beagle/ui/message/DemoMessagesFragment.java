/*
 * Supplies the shared base for a message-list screen. onCreate builds an image loader that fetches
 * avatars and message images through Glide. onCreateView inflates the messages layout, finds the
 * list and then calls the subclass's initAdapter. Because onCreate runs before onCreateView,
 * imageLoader already exists when initAdapter builds messagesAdapter and attaches it to
 * messagesList. Load-more paging and selection changes are accepted but do nothing here.
 */
package chat.beagle.ui.message;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import chat.beagle.R;
import chat.beagle.model.Message;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.io.File;

/**
 * Demo Messages fragment
 */
public abstract class DemoMessagesFragment extends Fragment
        implements MessagesListAdapter.SelectionListener,
                MessagesListAdapter.OnLoadMoreListener {
    protected ImageLoader imageLoader;
    protected MessagesListAdapter<Message> messagesAdapter;
    protected MessagesList messagesList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every image the adapter shows passes through here; the view id tells a message image
        // (R.id.image) from an avatar, and only avatars are cropped to a circle.
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url, Object payload) {
                // Check if this is message image or avatar
                boolean isMessageImage = imageView.getId() == R.id.image;
                
                // The head icon serves as both placeholder and error image, so a failed load looks
                // the same as an empty one.
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.user_head_icon)
                        .error(R.drawable.user_head_icon);
                
                // Only apply circle crop for avatars, not message images
                if (!isMessageImage) {
                    requestOptions = requestOptions.circleCrop();
                }
                
                // Handle null or empty URLs
                if (TextUtils.isEmpty(url)) {
                    imageView.setImageResource(R.drawable.user_head_icon);
                    return;
                }
                
                // Handle different URL formats
                Object loadSource = url;
                // A string without an http, https or file scheme is treated as a filesystem path
                // and turned into a file Uri when that file exists; if it does not, the raw string
                // is handed to Glide unchanged.
                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
                    // Assume it's a local file path
                    File file = new File(url);
                    if (file.exists()) {
                        loadSource = Uri.fromFile(file);
                    }
                }
                
                Glide.with(imageView.getContext())
                        .load(loadSource)
                        .apply(requestOptions)
                        .into(imageView);
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        messagesList = view.findViewById(R.id.messagesList);
        initAdapter();

        return view;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
    }

    protected abstract void initAdapter();

    @Override
    public void onSelectionChanged(int count) {
    }
}
