/*
 * Wraps the fragment_assets layout, whose root must be a FrameLayout, in a binding that exposes
 * only that root. inflate builds the view tree and hands it to bind, which does the null check and
 * the cast.
 */
package chat.beagle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import chat.beagle.R;

public final class FragmentAssetsBinding implements ViewBinding {
  private final FrameLayout rootView;

  private FragmentAssetsBinding(FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static FragmentAssetsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, because it is dereferenced to add the
   * view.
   */
  public static FragmentAssetsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_assets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentAssetsBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view class fails here with ClassCastException.
    return new FragmentAssetsBinding((FrameLayout) rootView);
  }
}
