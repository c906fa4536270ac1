/*
 * Binds the push_function_setting_layout resource, a LinearLayout of switches, text fields and
 * option labels, to typed final fields. Both inflate overloads parse the layout, optionally add it
 * to a parent, and pass its root to bind. bind then looks up every child id in a fixed order and
 * constructs the binding only after all of them resolve. A missing id breaks out of the lookups
 * and causes a NullPointerException naming that id, so callers never receive a binding with a null
 * field.
 */
package com.alivc.live.commonui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alivc.live.commonui.R;

public final class PushFunctionSettingLayoutBinding implements ViewBinding {
  /**
   * Top view of the bound layout; getRoot returns it with the LinearLayout type that bind casts
   * to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch asyncSwitch;

  @NonNull
  public final EditText authTime;

  @NonNull
  public final Switch autofocusSwitch;

  @NonNull
  public final Switch beautyOnSwitch;

  @NonNull
  public final Switch cameraSwitch;

  @NonNull
  public final Switch externVideo;

  @NonNull
  public final TextView localLog;

  @NonNull
  public final Switch logSwitch;

  @NonNull
  public final TextView mainOrientation;

  @NonNull
  public final Switch musicModeSwitch;

  @NonNull
  public final Switch networkImage;

  @NonNull
  public final Switch pauseImage;

  @NonNull
  public final Switch previewMirrorSwitch;

  /**
   * An EditText, like authTime, retryCount and retryInterval; the binding only holds the widgets
   * and does not read or check their text.
   */
  @NonNull
  public final EditText privacyKey;

  @NonNull
  public final Switch pushMirrorSwitch;

  @NonNull
  public final TextView pushMode;

  @NonNull
  public final EditText retryCount;

  @NonNull
  public final EditText retryInterval;

  /**
   * The field name is the camel-case form of the id setting_camera_capture_output_preference
   * looked up in bind.
   */
  @NonNull
  public final TextView settingCameraCaptureOutputPreference;

  @NonNull
  public final TextView settingDisplayMode;

  @NonNull
  public final TextView waterPosition;

  @NonNull
  public final Switch watermarkSwitch;

  private PushFunctionSettingLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Switch asyncSwitch, @NonNull EditText authTime, @NonNull Switch autofocusSwitch,
      @NonNull Switch beautyOnSwitch, @NonNull Switch cameraSwitch, @NonNull Switch externVideo,
      @NonNull TextView localLog, @NonNull Switch logSwitch, @NonNull TextView mainOrientation,
      @NonNull Switch musicModeSwitch, @NonNull Switch networkImage, @NonNull Switch pauseImage,
      @NonNull Switch previewMirrorSwitch, @NonNull EditText privacyKey,
      @NonNull Switch pushMirrorSwitch, @NonNull TextView pushMode, @NonNull EditText retryCount,
      @NonNull EditText retryInterval, @NonNull TextView settingCameraCaptureOutputPreference,
      @NonNull TextView settingDisplayMode, @NonNull TextView waterPosition,
      @NonNull Switch watermarkSwitch) {
    this.rootView = rootView;
    this.asyncSwitch = asyncSwitch;
    this.authTime = authTime;
    this.autofocusSwitch = autofocusSwitch;
    this.beautyOnSwitch = beautyOnSwitch;
    this.cameraSwitch = cameraSwitch;
    this.externVideo = externVideo;
    this.localLog = localLog;
    this.logSwitch = logSwitch;
    this.mainOrientation = mainOrientation;
    this.musicModeSwitch = musicModeSwitch;
    this.networkImage = networkImage;
    this.pauseImage = pauseImage;
    this.previewMirrorSwitch = previewMirrorSwitch;
    this.privacyKey = privacyKey;
    this.pushMirrorSwitch = pushMirrorSwitch;
    this.pushMode = pushMode;
    this.retryCount = retryCount;
    this.retryInterval = retryInterval;
    this.settingCameraCaptureOutputPreference = settingCameraCaptureOutputPreference;
    this.settingDisplayMode = settingDisplayMode;
    this.waterPosition = waterPosition;
    this.watermarkSwitch = watermarkSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view passed to bind, already narrowed to LinearLayout.
    return rootView;
  }

  @NonNull
  public static PushFunctionSettingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent given, the root gets no container layout parameters and is not attached; the
    // caller must place it later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PushFunctionSettingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build the root's layout parameters; false is always passed so
    // that inflate returns the layout's own root, which bind needs.
    View root = inflater.inflate(R.layout.push_function_setting_layout, parent, false);
    // Attaching happens only here, and a true attachToParent needs a non-null parent, because
    // addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PushFunctionSettingLayoutBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // After a break, id still holds the id whose lookup returned null, which the code after the
    // block reports.
    missingId: {
      id = R.id.async_switch;
      // The generic lookup result is cast when it is assigned, so a view of the wrong class under
      // an id throws ClassCastException instead of the missing-view error.
      Switch asyncSwitch = ViewBindings.findChildViewById(rootView, id);
      if (asyncSwitch == null) {
        break missingId;
      }

      id = R.id.auth_time;
      EditText authTime = ViewBindings.findChildViewById(rootView, id);
      if (authTime == null) {
        break missingId;
      }

      id = R.id.autofocus_switch;
      Switch autofocusSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autofocusSwitch == null) {
        break missingId;
      }

      // The id keeps the mixed-case spelling beautyOn_switch, which becomes the field
      // beautyOnSwitch.
      id = R.id.beautyOn_switch;
      Switch beautyOnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (beautyOnSwitch == null) {
        break missingId;
      }

      id = R.id.camera_switch;
      Switch cameraSwitch = ViewBindings.findChildViewById(rootView, id);
      if (cameraSwitch == null) {
        break missingId;
      }

      id = R.id.extern_video;
      Switch externVideo = ViewBindings.findChildViewById(rootView, id);
      if (externVideo == null) {
        break missingId;
      }

      id = R.id.local_log;
      TextView localLog = ViewBindings.findChildViewById(rootView, id);
      if (localLog == null) {
        break missingId;
      }

      id = R.id.log_switch;
      Switch logSwitch = ViewBindings.findChildViewById(rootView, id);
      if (logSwitch == null) {
        break missingId;
      }

      id = R.id.main_orientation;
      TextView mainOrientation = ViewBindings.findChildViewById(rootView, id);
      if (mainOrientation == null) {
        break missingId;
      }

      id = R.id.music_mode_switch;
      Switch musicModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (musicModeSwitch == null) {
        break missingId;
      }

      id = R.id.network_image;
      Switch networkImage = ViewBindings.findChildViewById(rootView, id);
      if (networkImage == null) {
        break missingId;
      }

      id = R.id.pause_image;
      Switch pauseImage = ViewBindings.findChildViewById(rootView, id);
      if (pauseImage == null) {
        break missingId;
      }

      id = R.id.preview_mirror_switch;
      Switch previewMirrorSwitch = ViewBindings.findChildViewById(rootView, id);
      if (previewMirrorSwitch == null) {
        break missingId;
      }

      id = R.id.privacy_key;
      EditText privacyKey = ViewBindings.findChildViewById(rootView, id);
      if (privacyKey == null) {
        break missingId;
      }

      id = R.id.push_mirror_switch;
      Switch pushMirrorSwitch = ViewBindings.findChildViewById(rootView, id);
      if (pushMirrorSwitch == null) {
        break missingId;
      }

      id = R.id.push_mode;
      TextView pushMode = ViewBindings.findChildViewById(rootView, id);
      if (pushMode == null) {
        break missingId;
      }

      id = R.id.retry_count;
      EditText retryCount = ViewBindings.findChildViewById(rootView, id);
      if (retryCount == null) {
        break missingId;
      }

      id = R.id.retry_interval;
      EditText retryInterval = ViewBindings.findChildViewById(rootView, id);
      if (retryInterval == null) {
        break missingId;
      }

      id = R.id.setting_camera_capture_output_preference;
      TextView settingCameraCaptureOutputPreference = ViewBindings.findChildViewById(rootView, id);
      if (settingCameraCaptureOutputPreference == null) {
        break missingId;
      }

      id = R.id.setting_display_mode;
      TextView settingDisplayMode = ViewBindings.findChildViewById(rootView, id);
      if (settingDisplayMode == null) {
        break missingId;
      }

      id = R.id.water_position;
      TextView waterPosition = ViewBindings.findChildViewById(rootView, id);
      if (waterPosition == null) {
        break missingId;
      }

      id = R.id.watermark_switch;
      Switch watermarkSwitch = ViewBindings.findChildViewById(rootView, id);
      if (watermarkSwitch == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the root must be a LinearLayout, or this cast
      // throws ClassCastException.
      return new PushFunctionSettingLayoutBinding((LinearLayout) rootView, asyncSwitch, authTime,
          autofocusSwitch, beautyOnSwitch, cameraSwitch, externVideo, localLog, logSwitch,
          mainOrientation, musicModeSwitch, networkImage, pauseImage, previewMirrorSwitch,
          privacyKey, pushMirrorSwitch, pushMode, retryCount, retryInterval,
          settingCameraCaptureOutputPreference, settingDisplayMode, waterPosition, watermarkSwitch);
    }
    // getResourceName gives the full package:type/entry name of the failed id for the message, and
    // throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
