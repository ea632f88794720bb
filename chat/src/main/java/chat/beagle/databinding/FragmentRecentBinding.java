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

import com.xuexiang.xui.widget.actionbar.TitleBar;
import com.xuexiang.xui.widget.statelayout.StatefulLayout;

public final class FragmentRecentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final StatefulLayout recentStateful;

  @NonNull
  public final TitleBar titleBarRecent;

  private FragmentRecentBinding(@NonNull LinearLayout rootView,
      @NonNull StatefulLayout recentStateful, @NonNull TitleBar titleBarRecent) {
    this.rootView = rootView;
    this.recentStateful = recentStateful;
    this.titleBarRecent = titleBarRecent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added afterwards. With attachToParent true, parent must be non-null,
    // or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_recent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      // recent_stateful is checked before titleBar_recent. If both are missing, the message names
      // recent_stateful.
      id = R.id.recent_stateful;
      StatefulLayout recentStateful = ViewBindings.findChildViewById(rootView, id);
      if (recentStateful == null) {
        break missingId;
      }

      id = R.id.titleBar_recent;
      TitleBar titleBarRecent = ViewBindings.findChildViewById(rootView, id);
      if (titleBarRecent == null) {
        break missingId;
      }

      // The cast to LinearLayout runs only after both lookups succeeded.
      return new FragmentRecentBinding((LinearLayout) rootView, recentStateful, titleBarRecent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
