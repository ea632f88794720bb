/*
 * Gives typed access to the views of the settings fragment layout. inflate builds the view tree
 * and passes its root to bind. bind looks up each required child by id in a fixed order, then
 * either builds the binding or throws, naming the first id it could not find. The private
 * constructor runs only after every lookup has succeeded, so no field of a finished binding is
 * null, and the fields never change afterwards.
 */
package chat.beagle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import chat.beagle.R;

import com.xuexiang.xui.widget.actionbar.TitleBar;
import com.xuexiang.xui.widget.layout.ExpandableLayout;
import com.xuexiang.xui.widget.textview.supertextview.SuperTextView;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Also the view that getRoot hands back. bind casts the given root to LinearLayout only after
   * all lookups pass, so a root of another type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView ivQrcode;

  @NonNull
  public final SuperTextView settingAddress;

  @NonNull
  public final TextView settingAddressContent;

  @NonNull
  public final ExpandableLayout settingAddressExpandableLayout;

  @NonNull
  public final SuperTextView settingId;

  @NonNull
  public final TextView settingIdContent;

  @NonNull
  public final ExpandableLayout settingIdExpandableLayout;

  @NonNull
  public final SuperTextView settingName;

  @NonNull
  public final TitleBar titleBarSettings;

  /**
   * Only bind calls this, and only with views it has already found.
   */
  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull AppCompatImageView ivQrcode,
      @NonNull SuperTextView settingAddress, @NonNull TextView settingAddressContent,
      @NonNull ExpandableLayout settingAddressExpandableLayout, @NonNull SuperTextView settingId,
      @NonNull TextView settingIdContent, @NonNull ExpandableLayout settingIdExpandableLayout,
      @NonNull SuperTextView settingName, @NonNull TitleBar titleBarSettings) {
    this.rootView = rootView;
    this.ivQrcode = ivQrcode;
    this.settingAddress = settingAddress;
    this.settingAddressContent = settingAddressContent;
    this.settingAddressExpandableLayout = settingAddressExpandableLayout;
    this.settingId = settingId;
    this.settingIdContent = settingIdContent;
    this.settingIdExpandableLayout = settingIdExpandableLayout;
    this.settingName = settingName;
    this.titleBarSettings = titleBarSettings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater ignores the root's own layout width and height attributes,
    // since it has no parent to build layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params from it. Inflating with false and
    // calling addView next means the root, not the parent, goes to bind. With attachToParent true,
    // parent must not be null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // Each failed lookup leaves its id in id and breaks out of this block; reaching the return
    // means all nine views were found.
    missingId: {
      id = R.id.iv_qrcode;
      AppCompatImageView ivQrcode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrcode == null) {
        break missingId;
      }

      id = R.id.setting_address;
      SuperTextView settingAddress = ViewBindings.findChildViewById(rootView, id);
      if (settingAddress == null) {
        break missingId;
      }

      id = R.id.setting_address_content;
      TextView settingAddressContent = ViewBindings.findChildViewById(rootView, id);
      if (settingAddressContent == null) {
        break missingId;
      }

      id = R.id.setting_address_expandable_layout;
      ExpandableLayout settingAddressExpandableLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingAddressExpandableLayout == null) {
        break missingId;
      }

      id = R.id.setting_id;
      SuperTextView settingId = ViewBindings.findChildViewById(rootView, id);
      if (settingId == null) {
        break missingId;
      }

      id = R.id.setting_id_content;
      TextView settingIdContent = ViewBindings.findChildViewById(rootView, id);
      if (settingIdContent == null) {
        break missingId;
      }

      id = R.id.setting_id_expandable_layout;
      ExpandableLayout settingIdExpandableLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingIdExpandableLayout == null) {
        break missingId;
      }

      id = R.id.setting_name;
      SuperTextView settingName = ViewBindings.findChildViewById(rootView, id);
      if (settingName == null) {
        break missingId;
      }

      id = R.id.titleBar_settings;
      TitleBar titleBarSettings = ViewBindings.findChildViewById(rootView, id);
      if (titleBarSettings == null) {
        break missingId;
      }

      return new FragmentSettingsBinding((LinearLayout) rootView, ivQrcode, settingAddress,
          settingAddressContent, settingAddressExpandableLayout, settingId, settingIdContent,
          settingIdExpandableLayout, settingName, titleBarSettings);
    }
    // getResourceName turns the recorded id into its full resource name for the message. For
    // example, if setting_id is absent but iv_qrcode and the three address views exist, id still
    // holds R.id.setting_id, that name is reported, and later views are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
