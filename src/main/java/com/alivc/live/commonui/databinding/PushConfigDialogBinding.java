/*
 * Binds the push_config_dialog layout: a ConstraintLayout root with cancel and confirm text views,
 * a divider view and an OptionSelectorView. inflate parses the layout, attaches it only on
 * request, and hands the root to bind, which checks each child id in turn. The first id with no
 * view stops bind, and its resource name goes into a NullPointerException.
 */
package com.alivc.live.commonui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alivc.live.commonui.R;
import com.alivc.live.commonui.configview.OptionSelectorView;

public final class PushConfigDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final TextView confirmButton;

  /**
   * Typed as plain View, so any view class under the div id passes the lookup without a cast
   * failure.
   */
  @NonNull
  public final View div;

  @NonNull
  public final OptionSelectorView optionSelectorView;

  private PushConfigDialogBinding(@NonNull ConstraintLayout rootView, @NonNull TextView cancel,
      @NonNull TextView confirmButton, @NonNull View div,
      @NonNull OptionSelectorView optionSelectorView) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.confirmButton = confirmButton;
    this.div = div;
    this.optionSelectorView = optionSelectorView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PushConfigDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PushConfigDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters, but attaching happens only through the addView call
    // below, and only when the caller asks.
    View root = inflater.inflate(R.layout.push_config_dialog, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PushConfigDialogBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      TextView confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.div;
      View div = ViewBindings.findChildViewById(rootView, id);
      if (div == null) {
        break missingId;
      }

      id = R.id.optionSelectorView;
      // The assignment casts the found view to OptionSelectorView, so a different class under this
      // id throws ClassCastException.
      OptionSelectorView optionSelectorView = ViewBindings.findChildViewById(rootView, id);
      if (optionSelectorView == null) {
        break missingId;
      }

      // All four lookups succeeded; the root must be a ConstraintLayout for this cast to pass.
      return new PushConfigDialogBinding((ConstraintLayout) rootView, cancel, confirmButton, div,
          optionSelectorView);
    }
    // The failed id is turned into its full resource name for the message before the exception is
    // thrown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
