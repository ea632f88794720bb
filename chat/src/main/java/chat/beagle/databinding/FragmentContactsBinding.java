package chat.beagle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import chat.beagle.R;

import com.xuexiang.xui.widget.actionbar.TitleBar;

public final class FragmentContactsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout contactHeaderContainer;

  @NonNull
  public final RecyclerView contactListView;

  @NonNull
  public final TitleBar titleBarContacts;

  private FragmentContactsBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout contactHeaderContainer, @NonNull RecyclerView contactListView,
      @NonNull TitleBar titleBarContacts) {
    this.rootView = rootView;
    this.contactHeaderContainer = contactHeaderContainer;
    this.contactListView = contactListView;
    this.titleBarContacts = titleBarContacts;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added afterwards. When attachToParent is true, parent
    // must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Lookups run in the order contact_header_container, contact_list_view, titleBar_contacts. If
    // the first two are both missing, only contact_header_container is reported.
    missingId: {
      id = R.id.contact_header_container;
      FrameLayout contactHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (contactHeaderContainer == null) {
        break missingId;
      }

      id = R.id.contact_list_view;
      RecyclerView contactListView = ViewBindings.findChildViewById(rootView, id);
      if (contactListView == null) {
        break missingId;
      }

      id = R.id.titleBar_contacts;
      TitleBar titleBarContacts = ViewBindings.findChildViewById(rootView, id);
      if (titleBarContacts == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a ConstraintLayout throws
      // ClassCastException only after all three ids resolved.
      return new FragmentContactsBinding((ConstraintLayout) rootView, contactHeaderContainer,
          contactListView, titleBarContacts);
    }
    // The id is converted to its full resource name so the message identifies the layout id rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
