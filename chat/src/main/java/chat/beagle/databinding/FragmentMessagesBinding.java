package chat.beagle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import chat.beagle.R;

import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.xuexiang.xui.widget.actionbar.TitleBar;

public final class FragmentMessagesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MessageInput input;

  @NonNull
  public final MessagesList messagesList;

  @NonNull
  public final TitleBar titleBarMessages;

  /**
   * Private and reached only from bind after every lookup succeeded.
   */
  private FragmentMessagesBinding(@NonNull LinearLayout rootView, @NonNull MessageInput input,
      @NonNull MessagesList messagesList, @NonNull TitleBar titleBarMessages) {
    this.rootView = rootView;
    this.input = input;
    this.messagesList = messagesList;
    this.titleBarMessages = titleBarMessages;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added afterwards. If attachToParent is true, parent must
    // be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMessagesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Lookups run as input, messagesList, titleBar_messages. If both input and titleBar_messages
    // are missing, only input is reported.
    missingId: {
      id = R.id.input;
      MessageInput input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.messagesList;
      MessagesList messagesList = ViewBindings.findChildViewById(rootView, id);
      if (messagesList == null) {
        break missingId;
      }

      id = R.id.titleBar_messages;
      TitleBar titleBarMessages = ViewBindings.findChildViewById(rootView, id);
      if (titleBarMessages == null) {
        break missingId;
      }

      // The root cast follows the lookups, so a root that is not a LinearLayout throws
      // ClassCastException only when all ids resolved.
      return new FragmentMessagesBinding((LinearLayout) rootView, input, messagesList,
          titleBarMessages);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
