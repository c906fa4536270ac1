/*
 * Binds the views of the push_args_setting_layout resource to typed final fields, so callers reach
 * each setting widget without searching the tree again. Callers either inflate the layout through
 * one of the inflate overloads, which both end in bind, or pass a view they already inflated
 * straight to bind. bind looks up the child ids in a fixed order and builds the binding only after
 * every lookup returns a view. The first id that finds nothing stops the lookups and is reported
 * by its resource name in a NullPointerException, so a partly filled binding is never returned.
 */
package com.alivc.live.commonui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alivc.live.commonui.R;
import com.alivc.live.commonui.configview.LivePushResolutionView;

/**
 * Instances are immutable and can only come from bind, because the constructor is private; every
 * field is set once and points at a view inside the tree under rootView.
 */
public final class PushArgsSettingLayoutBinding implements ViewBinding {
  /**
   * Top view of the bound layout, kept private and exposed only through getRoot with its
   * LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch advanceConfig;

  @NonNull
  public final LinearLayout advanceLayout;

  @NonNull
  public final EditText audioBitrate;

  @NonNull
  public final TextView audioChannel;

  @NonNull
  public final Switch audioHardenc;

  @NonNull
  public final TextView audioKbDesc;

  @NonNull
  public final TextView audioProfiles;

  @NonNull
  public final SeekBar audioRateSeekbar;

  @NonNull
  public final TextView audioRateText;

  @NonNull
  public final TextView bFrameNum;

  @NonNull
  public final Switch bitrateControl;

  @NonNull
  public final SeekBar fpsSeekbar;

  @NonNull
  public final TextView fpsText;

  @NonNull
  public final SeekBar gopSeekbar;

  @NonNull
  public final TextView gopText;

  @NonNull
  public final Switch hardSwitch;

  @NonNull
  public final EditText initRateEdit;

  @NonNull
  public final TextView initialKbDesc;

  @NonNull
  public final TextView kbDesc;

  @NonNull
  public final SeekBar minFpsSeekbar;

  @NonNull
  public final TextView minFpsText;

  @NonNull
  public final TextView minKbDesc;

  @NonNull
  public final EditText minRateEdit;

  @NonNull
  public final TextView qualityModes;

  /**
   * Custom view type from the configview package; bind casts whatever it finds under
   * resolution_view to this class.
   */
  @NonNull
  public final LivePushResolutionView resolutionView;

  @NonNull
  public final EditText targetRateEdit;

  @NonNull
  public final Switch variableResolution;

  @NonNull
  public final TextView videoEncoderType;

  /**
   * Stores the views bind has already found and does no checks of its own; the non-null contract
   * holds only because bind checks each lookup before calling this.
   */
  private PushArgsSettingLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Switch advanceConfig, @NonNull LinearLayout advanceLayout,
      @NonNull EditText audioBitrate, @NonNull TextView audioChannel,
      @NonNull Switch audioHardenc, @NonNull TextView audioKbDesc,
      @NonNull TextView audioProfiles, @NonNull SeekBar audioRateSeekbar,
      @NonNull TextView audioRateText, @NonNull TextView bFrameNum, @NonNull Switch bitrateControl,
      @NonNull SeekBar fpsSeekbar, @NonNull TextView fpsText, @NonNull SeekBar gopSeekbar,
      @NonNull TextView gopText, @NonNull Switch hardSwitch, @NonNull EditText initRateEdit,
      @NonNull TextView initialKbDesc, @NonNull TextView kbDesc, @NonNull SeekBar minFpsSeekbar,
      @NonNull TextView minFpsText, @NonNull TextView minKbDesc, @NonNull EditText minRateEdit,
      @NonNull TextView qualityModes, @NonNull LivePushResolutionView resolutionView,
      @NonNull EditText targetRateEdit, @NonNull Switch variableResolution,
      @NonNull TextView videoEncoderType) {
    this.rootView = rootView;
    this.advanceConfig = advanceConfig;
    this.advanceLayout = advanceLayout;
    this.audioBitrate = audioBitrate;
    this.audioChannel = audioChannel;
    this.audioHardenc = audioHardenc;
    this.audioKbDesc = audioKbDesc;
    this.audioProfiles = audioProfiles;
    this.audioRateSeekbar = audioRateSeekbar;
    this.audioRateText = audioRateText;
    this.bFrameNum = bFrameNum;
    this.bitrateControl = bitrateControl;
    this.fpsSeekbar = fpsSeekbar;
    this.fpsText = fpsText;
    this.gopSeekbar = gopSeekbar;
    this.gopText = gopText;
    this.hardSwitch = hardSwitch;
    this.initRateEdit = initRateEdit;
    this.initialKbDesc = initialKbDesc;
    this.kbDesc = kbDesc;
    this.minFpsSeekbar = minFpsSeekbar;
    this.minFpsText = minFpsText;
    this.minKbDesc = minKbDesc;
    this.minRateEdit = minRateEdit;
    this.qualityModes = qualityModes;
    this.resolutionView = resolutionView;
    this.targetRateEdit = targetRateEdit;
    this.variableResolution = variableResolution;
    this.videoEncoderType = videoEncoderType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that was passed to bind, already narrowed to LinearLayout by the cast
    // in bind.
    return rootView;
  }

  @NonNull
  public static PushArgsSettingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attachment, the returned root sits in no container and has no
    // layout parameters from one; the caller must add it to a parent later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PushArgsSettingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that the root's layout parameters are built against it, but false is
    // always given here, so inflate returns the layout's own root and not the parent; any
    // attaching is done by the addView step below.
    View root = inflater.inflate(R.layout.push_args_setting_layout, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflated and externally supplied roots go through the same lookups and the same failure
    // path.
    return bind(root);
  }

  @NonNull
  public static PushArgsSettingLayoutBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block lets any failed lookup jump to the error code with id still set to the id
    // that failed; a normal pass leaves the block through the return statement instead.
    missingId: {
      id = R.id.advance_config;
      // findChildViewById is generic, so assigning its result to Switch adds a runtime cast; a
      // view of another class under this id throws ClassCastException, not the missing-view error.
      Switch advanceConfig = ViewBindings.findChildViewById(rootView, id);
      if (advanceConfig == null) {
        break missingId;
      }

      id = R.id.advance_layout;
      LinearLayout advanceLayout = ViewBindings.findChildViewById(rootView, id);
      if (advanceLayout == null) {
        break missingId;
      }

      id = R.id.audio_bitrate;
      EditText audioBitrate = ViewBindings.findChildViewById(rootView, id);
      if (audioBitrate == null) {
        break missingId;
      }

      id = R.id.audio_channel;
      TextView audioChannel = ViewBindings.findChildViewById(rootView, id);
      if (audioChannel == null) {
        break missingId;
      }

      id = R.id.audio_hardenc;
      Switch audioHardenc = ViewBindings.findChildViewById(rootView, id);
      if (audioHardenc == null) {
        break missingId;
      }

      id = R.id.audio_kb_desc;
      TextView audioKbDesc = ViewBindings.findChildViewById(rootView, id);
      if (audioKbDesc == null) {
        break missingId;
      }

      id = R.id.audio_profiles;
      TextView audioProfiles = ViewBindings.findChildViewById(rootView, id);
      if (audioProfiles == null) {
        break missingId;
      }

      id = R.id.audio_rate_seekbar;
      SeekBar audioRateSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (audioRateSeekbar == null) {
        break missingId;
      }

      id = R.id.audio_rate_text;
      TextView audioRateText = ViewBindings.findChildViewById(rootView, id);
      if (audioRateText == null) {
        break missingId;
      }

      id = R.id.b_frame_num;
      TextView bFrameNum = ViewBindings.findChildViewById(rootView, id);
      if (bFrameNum == null) {
        break missingId;
      }

      id = R.id.bitrate_control;
      Switch bitrateControl = ViewBindings.findChildViewById(rootView, id);
      if (bitrateControl == null) {
        break missingId;
      }

      id = R.id.fps_seekbar;
      SeekBar fpsSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (fpsSeekbar == null) {
        break missingId;
      }

      id = R.id.fps_text;
      TextView fpsText = ViewBindings.findChildViewById(rootView, id);
      if (fpsText == null) {
        break missingId;
      }

      id = R.id.gop_seekbar;
      SeekBar gopSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (gopSeekbar == null) {
        break missingId;
      }

      id = R.id.gop_text;
      TextView gopText = ViewBindings.findChildViewById(rootView, id);
      if (gopText == null) {
        break missingId;
      }

      id = R.id.hard_switch;
      Switch hardSwitch = ViewBindings.findChildViewById(rootView, id);
      if (hardSwitch == null) {
        break missingId;
      }

      id = R.id.init_rate_edit;
      EditText initRateEdit = ViewBindings.findChildViewById(rootView, id);
      if (initRateEdit == null) {
        break missingId;
      }

      id = R.id.initial_kb_desc;
      TextView initialKbDesc = ViewBindings.findChildViewById(rootView, id);
      if (initialKbDesc == null) {
        break missingId;
      }

      id = R.id.kb_desc;
      TextView kbDesc = ViewBindings.findChildViewById(rootView, id);
      if (kbDesc == null) {
        break missingId;
      }

      id = R.id.min_fps_seekbar;
      SeekBar minFpsSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (minFpsSeekbar == null) {
        break missingId;
      }

      id = R.id.min_fps_text;
      TextView minFpsText = ViewBindings.findChildViewById(rootView, id);
      if (minFpsText == null) {
        break missingId;
      }

      id = R.id.min_kb_desc;
      TextView minKbDesc = ViewBindings.findChildViewById(rootView, id);
      if (minKbDesc == null) {
        break missingId;
      }

      id = R.id.min_rate_edit;
      EditText minRateEdit = ViewBindings.findChildViewById(rootView, id);
      if (minRateEdit == null) {
        break missingId;
      }

      id = R.id.quality_modes;
      TextView qualityModes = ViewBindings.findChildViewById(rootView, id);
      if (qualityModes == null) {
        break missingId;
      }

      id = R.id.resolution_view;
      // If resolution_view is found but is not a LivePushResolutionView, the cast in this
      // assignment fails with ClassCastException.
      LivePushResolutionView resolutionView = ViewBindings.findChildViewById(rootView, id);
      if (resolutionView == null) {
        break missingId;
      }

      id = R.id.target_rate_edit;
      EditText targetRateEdit = ViewBindings.findChildViewById(rootView, id);
      if (targetRateEdit == null) {
        break missingId;
      }

      id = R.id.variable_resolution;
      Switch variableResolution = ViewBindings.findChildViewById(rootView, id);
      if (variableResolution == null) {
        break missingId;
      }

      id = R.id.video_encoder_type;
      TextView videoEncoderType = ViewBindings.findChildViewById(rootView, id);
      if (videoEncoderType == null) {
        break missingId;
      }

      // Reached only when every lookup found a view; the cast of rootView needs the layout's top
      // element to be a LinearLayout, or a ClassCastException is thrown here.
      return new PushArgsSettingLayoutBinding((LinearLayout) rootView, advanceConfig, advanceLayout,
          audioBitrate, audioChannel, audioHardenc, audioKbDesc, audioProfiles, audioRateSeekbar,
          audioRateText, bFrameNum, bitrateControl, fpsSeekbar, fpsText, gopSeekbar, gopText,
          hardSwitch, initRateEdit, initialKbDesc, kbDesc, minFpsSeekbar, minFpsText, minKbDesc,
          minRateEdit, qualityModes, resolutionView, targetRateEdit, variableResolution,
          videoEncoderType);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for a readable
    // message; it throws Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers that do not catch it fail at bind time instead of
    // later on a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
