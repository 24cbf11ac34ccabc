/*
 * Gives typed access to the activity_pay_qualification layout: its LinearLayout root plus six
 * views, made up of two LinearLayouts, three TextViews and one Button. inflate creates the tree,
 * and bind checks the six ids in declaration order. It builds the binding through the private
 * constructor only when all are found and otherwise throws a NullPointerException for the first id
 * missing.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvonor.locksmith.R;

public final class ActivityPayQualificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Held as a TextView while btnQualBack is a Button; each layout element must match its declared
   * type or bind throws ClassCastException.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final Button btnQualBack;

  @NonNull
  public final LinearLayout llChannels;

  @NonNull
  public final LinearLayout llSteps;

  @NonNull
  public final TextView tvCurrentMode;

  @NonNull
  public final TextView tvQualStatus;

  private ActivityPayQualificationBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull Button btnQualBack, @NonNull LinearLayout llChannels, @NonNull LinearLayout llSteps,
      @NonNull TextView tvCurrentMode, @NonNull TextView tvQualStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnQualBack = btnQualBack;
    this.llChannels = llChannels;
    this.llSteps = llSteps;
    this.tvCurrentMode = tvCurrentMode;
    this.tvQualStatus = tvQualStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPayQualificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPayQualificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate from returning parent, so bind always starts from this layout's
    // root.
    View root = inflater.inflate(R.layout.activity_pay_qualification, parent, false);
    if (attachToParent) {
      // Reached only with attachToParent true, where a null parent throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPayQualificationBinding bind(@NonNull View rootView) {
    // Kept outside the labelled block so the id of the failing lookup is still available to the
    // exception code after a break.
    int id;
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnQualBack;
      Button btnQualBack = ViewBindings.findChildViewById(rootView, id);
      if (btnQualBack == null) {
        break missingId;
      }

      id = R.id.llChannels;
      LinearLayout llChannels = ViewBindings.findChildViewById(rootView, id);
      if (llChannels == null) {
        break missingId;
      }

      id = R.id.llSteps;
      LinearLayout llSteps = ViewBindings.findChildViewById(rootView, id);
      if (llSteps == null) {
        break missingId;
      }

      id = R.id.tvCurrentMode;
      TextView tvCurrentMode = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentMode == null) {
        break missingId;
      }

      id = R.id.tvQualStatus;
      TextView tvQualStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvQualStatus == null) {
        break missingId;
      }

      // Cast is unchecked; a root of another type throws ClassCastException even though every
      // child view was found.
      return new ActivityPayQualificationBinding((LinearLayout) rootView, btnBack, btnQualBack,
          llChannels, llSteps, tvCurrentMode, tvQualStatus);
    }
    // Example: if btnBack, btnQualBack and llChannels resolve but llSteps does not, id is
    // R.id.llSteps and the message names package:id/llSteps; tvCurrentMode and tvQualStatus are
    // never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
