package chat.beagle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import chat.beagle.R;

import com.xuexiang.xui.widget.alpha.XUIAlphaButton;

import org.webrtc.SurfaceViewRenderer;

/**
 * The constructor is private, so bind is the only way to obtain an instance, and the instance
 * never changes after that.
 */
public final class FragmentCallBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot, which narrows the ViewBinding return type to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The declared class must match the view the layout puts under R.id.btn_call_status_select.
   * Otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final XUIAlphaButton btnCallStatusSelect;

  /**
   * Each field maps to the id with the same words in snake_case, for example callBtnAnswer to
   * R.id.call_btn_answer.
   */
  @NonNull
  public final ImageButton callBtnAnswer;

  @NonNull
  public final ImageButton callBtnCancel;

  @NonNull
  public final ImageButton callBtnHangup;

  /**
   * The three button containers are found by id like any other view. The binding stores each view
   * on its own and does not record which container holds which button.
   */
  @NonNull
  public final LinearLayout callBtnLayoutCalling;

  @NonNull
  public final LinearLayout callBtnLayoutInvite;

  @NonNull
  public final LinearLayout callBtnLayoutReject;

  @NonNull
  public final ImageButton callBtnMute;

  @NonNull
  public final ImageButton callBtnRecall;

  @NonNull
  public final ImageButton callBtnReject;

  @NonNull
  public final ImageButton callBtnSpeaker;

  @NonNull
  public final LinearLayout callContent;

  @NonNull
  public final TextView callContentBigTitle;

  @NonNull
  public final TextView callContentSubtitle;

  @NonNull
  public final TextView callContentTitle;

  @NonNull
  public final LinearLayout callLogContainer;

  @NonNull
  public final ScrollView callLogScroll;

  @NonNull
  public final TextView centeredCallLogView;

  /**
   * localVideoView and remoteVideoView are only located here. This class does no renderer setup on
   * them.
   */
  @NonNull
  public final SurfaceViewRenderer localVideoView;

  @NonNull
  public final SurfaceViewRenderer remoteVideoView;

  @NonNull
  public final LinearLayout testLayout;

  @NonNull
  public final ImageButton toolBtnCamera;

  @NonNull
  public final LinearLayout toolBtnLayout;

  @NonNull
  public final ImageButton toolBtnMessage;

  @NonNull
  public final ImageButton toolBtnSwitchCamera;

  /**
   * Called only from bind after all 25 lookups returned non-null, which is what keeps the field
   * annotations true. The arguments follow the field order.
   */
  private FragmentCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull XUIAlphaButton btnCallStatusSelect, @NonNull ImageButton callBtnAnswer,
      @NonNull ImageButton callBtnCancel, @NonNull ImageButton callBtnHangup,
      @NonNull LinearLayout callBtnLayoutCalling, @NonNull LinearLayout callBtnLayoutInvite,
      @NonNull LinearLayout callBtnLayoutReject, @NonNull ImageButton callBtnMute,
      @NonNull ImageButton callBtnRecall, @NonNull ImageButton callBtnReject,
      @NonNull ImageButton callBtnSpeaker, @NonNull LinearLayout callContent,
      @NonNull TextView callContentBigTitle, @NonNull TextView callContentSubtitle,
      @NonNull TextView callContentTitle, @NonNull LinearLayout callLogContainer,
      @NonNull ScrollView callLogScroll, @NonNull TextView centeredCallLogView,
      @NonNull SurfaceViewRenderer localVideoView, @NonNull SurfaceViewRenderer remoteVideoView,
      @NonNull LinearLayout testLayout, @NonNull ImageButton toolBtnCamera,
      @NonNull LinearLayout toolBtnLayout, @NonNull ImageButton toolBtnMessage,
      @NonNull ImageButton toolBtnSwitchCamera) {
    this.rootView = rootView;
    this.btnCallStatusSelect = btnCallStatusSelect;
    this.callBtnAnswer = callBtnAnswer;
    this.callBtnCancel = callBtnCancel;
    this.callBtnHangup = callBtnHangup;
    this.callBtnLayoutCalling = callBtnLayoutCalling;
    this.callBtnLayoutInvite = callBtnLayoutInvite;
    this.callBtnLayoutReject = callBtnLayoutReject;
    this.callBtnMute = callBtnMute;
    this.callBtnRecall = callBtnRecall;
    this.callBtnReject = callBtnReject;
    this.callBtnSpeaker = callBtnSpeaker;
    this.callContent = callContent;
    this.callContentBigTitle = callContentBigTitle;
    this.callContentSubtitle = callContentSubtitle;
    this.callContentTitle = callContentTitle;
    this.callLogContainer = callLogContainer;
    this.callLogScroll = callLogScroll;
    this.centeredCallLogView = centeredCallLogView;
    this.localVideoView = localVideoView;
    this.remoteVideoView = remoteVideoView;
    this.testLayout = testLayout;
    this.toolBtnCamera = toolBtnCamera;
    this.toolBtnLayout = toolBtnLayout;
    this.toolBtnMessage = toolBtnMessage;
    this.toolBtnSwitchCamera = toolBtnSwitchCamera;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same ConstraintLayout that bind received, so the binding and whatever displays
    // the root share one view tree.
    return rootView;
  }

  @NonNull
  public static FragmentCallBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params from the XML are not resolved against any
    // container. Use the three-argument form when a parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and adds the view afterwards. Passing parent still
    // lets the inflater build layout params for the root from it. If attachToParent is true,
    // parent must be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing id throws only after the root has already
    // been added to parent.
    return bind(root);
  }

  /**
   * Checks ids in a fixed order and stops at the first absent one. If a layout lacks both
   * call_btn_mute and tool_btn_camera, only call_btn_mute is reported, and tool_btn_camera shows
   * up only after the first is restored.
   */
  @NonNull
  public static FragmentCallBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Each break skips the constructor and lands just after this block, with id still holding the
    // lookup that failed. The String named missingId further down does not clash with this label,
    // because Java keeps labels and variables in separate namespaces.
    missingId: {
      id = R.id.btn_call_status_select;
      // findChildViewById returns null when no view below the root has this id. The generic result
      // is cast to the declared type at the assignment, so a view of another class under this id
      // throws ClassCastException instead of breaking.
      XUIAlphaButton btnCallStatusSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnCallStatusSelect == null) {
        break missingId;
      }

      id = R.id.call_btn_answer;
      ImageButton callBtnAnswer = ViewBindings.findChildViewById(rootView, id);
      if (callBtnAnswer == null) {
        break missingId;
      }

      id = R.id.call_btn_cancel;
      ImageButton callBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (callBtnCancel == null) {
        break missingId;
      }

      id = R.id.call_btn_hangup;
      ImageButton callBtnHangup = ViewBindings.findChildViewById(rootView, id);
      if (callBtnHangup == null) {
        break missingId;
      }

      id = R.id.call_btn_layout_calling;
      LinearLayout callBtnLayoutCalling = ViewBindings.findChildViewById(rootView, id);
      if (callBtnLayoutCalling == null) {
        break missingId;
      }

      id = R.id.call_btn_layout_invite;
      LinearLayout callBtnLayoutInvite = ViewBindings.findChildViewById(rootView, id);
      if (callBtnLayoutInvite == null) {
        break missingId;
      }

      id = R.id.call_btn_layout_reject;
      LinearLayout callBtnLayoutReject = ViewBindings.findChildViewById(rootView, id);
      if (callBtnLayoutReject == null) {
        break missingId;
      }

      id = R.id.call_btn_mute;
      ImageButton callBtnMute = ViewBindings.findChildViewById(rootView, id);
      if (callBtnMute == null) {
        break missingId;
      }

      id = R.id.call_btn_recall;
      ImageButton callBtnRecall = ViewBindings.findChildViewById(rootView, id);
      if (callBtnRecall == null) {
        break missingId;
      }

      id = R.id.call_btn_reject;
      ImageButton callBtnReject = ViewBindings.findChildViewById(rootView, id);
      if (callBtnReject == null) {
        break missingId;
      }

      id = R.id.call_btn_speaker;
      ImageButton callBtnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (callBtnSpeaker == null) {
        break missingId;
      }

      id = R.id.call_content;
      LinearLayout callContent = ViewBindings.findChildViewById(rootView, id);
      if (callContent == null) {
        break missingId;
      }

      id = R.id.call_content_big_title;
      TextView callContentBigTitle = ViewBindings.findChildViewById(rootView, id);
      if (callContentBigTitle == null) {
        break missingId;
      }

      id = R.id.call_content_subtitle;
      TextView callContentSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (callContentSubtitle == null) {
        break missingId;
      }

      id = R.id.call_content_title;
      TextView callContentTitle = ViewBindings.findChildViewById(rootView, id);
      if (callContentTitle == null) {
        break missingId;
      }

      id = R.id.call_log_container;
      LinearLayout callLogContainer = ViewBindings.findChildViewById(rootView, id);
      if (callLogContainer == null) {
        break missingId;
      }

      id = R.id.call_log_scroll;
      ScrollView callLogScroll = ViewBindings.findChildViewById(rootView, id);
      if (callLogScroll == null) {
        break missingId;
      }

      id = R.id.centered_call_log_view;
      TextView centeredCallLogView = ViewBindings.findChildViewById(rootView, id);
      if (centeredCallLogView == null) {
        break missingId;
      }

      // This is the nineteenth lookup. If the first 18 succeed and local_video_view is absent, id
      // is left at R.id.local_video_view when the break fires.
      id = R.id.local_video_view;
      SurfaceViewRenderer localVideoView = ViewBindings.findChildViewById(rootView, id);
      if (localVideoView == null) {
        break missingId;
      }

      id = R.id.remote_video_view;
      SurfaceViewRenderer remoteVideoView = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideoView == null) {
        break missingId;
      }

      id = R.id.test_layout;
      LinearLayout testLayout = ViewBindings.findChildViewById(rootView, id);
      if (testLayout == null) {
        break missingId;
      }

      id = R.id.tool_btn_camera;
      ImageButton toolBtnCamera = ViewBindings.findChildViewById(rootView, id);
      if (toolBtnCamera == null) {
        break missingId;
      }

      id = R.id.tool_btn_layout;
      LinearLayout toolBtnLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolBtnLayout == null) {
        break missingId;
      }

      id = R.id.tool_btn_message;
      ImageButton toolBtnMessage = ViewBindings.findChildViewById(rootView, id);
      if (toolBtnMessage == null) {
        break missingId;
      }

      // This is the last of the 25 lookups. Reaching the return below means every id resolved.
      id = R.id.tool_btn_switch_camera;
      ImageButton toolBtnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (toolBtnSwitchCamera == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups. A root that is not a ConstraintLayout
      // therefore surfaces as ClassCastException only when the layout is otherwise complete.
      return new FragmentCallBinding((ConstraintLayout) rootView, btnCallStatusSelect,
          callBtnAnswer, callBtnCancel, callBtnHangup, callBtnLayoutCalling, callBtnLayoutInvite,
          callBtnLayoutReject, callBtnMute, callBtnRecall, callBtnReject, callBtnSpeaker, callContent,
          callContentBigTitle, callContentSubtitle, callContentTitle, callLogContainer,
          callLogScroll, centeredCallLogView, localVideoView, remoteVideoView, testLayout,
          toolBtnCamera, toolBtnLayout, toolBtnMessage, toolBtnSwitchCamera);
    }
    // getResourceName turns the numeric id into its full package:type/entry name. The message then
    // reads like one ending in id/call_btn_mute rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
