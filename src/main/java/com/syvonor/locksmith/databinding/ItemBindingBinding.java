/*
 * Wraps one row of the item_binding layout, a LinearLayout holding six TextViews, so a caller can
 * fill the row through fields instead of id lookups. inflate builds the row and passes it to bind,
 * which checks the six ids in declaration order and throws on the first one absent; the private
 * constructor only stores what bind found.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvonor.locksmith.R;

public final class ItemBindingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a TextView despite its prefix, so bind's lookup requires only a TextView or a
   * subclass at this id; click handling goes through the listener methods TextView inherits from
   * View.
   */
  @NonNull
  public final TextView btnUnbind;

  @NonNull
  public final TextView tvDistrict;

  @NonNull
  public final TextView tvFirstCompleted;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTimeoutMiss;

  private ItemBindingBinding(@NonNull LinearLayout rootView, @NonNull TextView btnUnbind,
      @NonNull TextView tvDistrict, @NonNull TextView tvFirstCompleted, @NonNull TextView tvPhone,
      @NonNull TextView tvStatus, @NonNull TextView tvTimeoutMiss) {
    this.rootView = rootView;
    this.btnUnbind = btnUnbind;
    this.tvDistrict = tvDistrict;
    this.tvFirstCompleted = tvFirstCompleted;
    this.tvPhone = tvPhone;
    this.tvStatus = tvStatus;
    this.tvTimeoutMiss = tvTimeoutMiss;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBindingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent only supplies LayoutParams to the inflater; attaching is left to addView below, where
   * true with a null parent throws NullPointerException.
   */
  @NonNull
  public static ItemBindingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_binding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBindingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If, for example, tvPhone is absent, the first three lookups pass, id is left at
    // R.id.tvPhone, and the break jumps to the throw, whose message ends with
    // com.syvonor.locksmith:id/tvPhone; tvStatus and tvTimeoutMiss are never searched.
    missingId: {
      id = R.id.btnUnbind;
      TextView btnUnbind = ViewBindings.findChildViewById(rootView, id);
      if (btnUnbind == null) {
        break missingId;
      }

      id = R.id.tvDistrict;
      TextView tvDistrict = ViewBindings.findChildViewById(rootView, id);
      if (tvDistrict == null) {
        break missingId;
      }

      id = R.id.tvFirstCompleted;
      TextView tvFirstCompleted = ViewBindings.findChildViewById(rootView, id);
      if (tvFirstCompleted == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTimeoutMiss;
      TextView tvTimeoutMiss = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeoutMiss == null) {
        break missingId;
      }

      // The cast needs the root to be a LinearLayout; a root of another type fails with
      // ClassCastException only after all six children were found.
      return new ItemBindingBinding((LinearLayout) rootView, btnUnbind, tvDistrict,
          tvFirstCompleted, tvPhone, tvStatus, tvTimeoutMiss);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
