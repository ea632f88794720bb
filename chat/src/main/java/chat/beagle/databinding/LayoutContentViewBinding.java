/*
 * Gives typed access to the views of the content-view layout: a recycler view inside a
 * swipe-to-refresh layout. inflate builds the tree from the layout and hands its root to bind.
 * bind requires the recycler view and the refresh layout and throws, naming the first missing id.
 */
package chat.beagle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import chat.beagle.R;

public final class LayoutContentViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView callRecordRecyclerView;

  @NonNull
  public final SwipeRefreshLayout callRecordRefreshLayout;

  /**
   * The same object as rootView: bind fills both from the root view itself.
   */
  @NonNull
  public final LinearLayout llContent;

  private LayoutContentViewBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView callRecordRecyclerView,
      @NonNull SwipeRefreshLayout callRecordRefreshLayout, @NonNull LinearLayout llContent) {
    this.rootView = rootView;
    this.callRecordRecyclerView = callRecordRecyclerView;
    this.callRecordRefreshLayout = callRecordRefreshLayout;
    this.llContent = llContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutContentViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutContentViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that the explicit addView below controls attachment; parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_content_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutContentViewBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.call_record_recycler_view;
      RecyclerView callRecordRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (callRecordRecyclerView == null) {
        break missingId;
      }

      id = R.id.call_record_refresh_layout;
      SwipeRefreshLayout callRecordRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (callRecordRefreshLayout == null) {
        break missingId;
      }

      // No lookup for llContent because it is the root itself, so this cast fails with
      // ClassCastException if the layout's root is not a LinearLayout.
      LinearLayout llContent = (LinearLayout) rootView;

      return new LayoutContentViewBinding((LinearLayout) rootView, callRecordRecyclerView,
          callRecordRefreshLayout, llContent);
    }
    // Reached only by a break, with id holding the first id not found, checked in the order
    // recycler view then refresh layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
