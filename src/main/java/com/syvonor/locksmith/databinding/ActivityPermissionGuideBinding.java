/*
 * Binds the activity_permission_guide layout, holding its LinearLayout root and eight child views:
 * two Buttons, one LinearLayout container and five TextViews. Creation always runs through bind,
 * reached directly or from either inflate overload. bind resolves the eight ids in declaration
 * order and calls the private constructor only after the last one succeeds. A missing view aborts
 * binding with a NullPointerException naming the first absent id, so a layout that drops or
 * renames any of these ids fails at bind time rather than later on field access.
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

public final class ActivityPermissionGuideBinding implements ViewBinding {
  /**
   * The view given to bind, typed as LinearLayout; getRoot hands it back unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnGuideDone;

  @NonNull
  public final Button btnKeepAliveGuide;

  @NonNull
  public final LinearLayout containerGuide;

  @NonNull
  public final TextView tvGuideLockHint;

  @NonNull
  public final TextView tvGuideNote;

  @NonNull
  public final TextView tvGuideSub;

  @NonNull
  public final TextView tvGuideSummary;

  @NonNull
  public final TextView tvGuideTitle;

  private ActivityPermissionGuideBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnGuideDone, @NonNull Button btnKeepAliveGuide,
      @NonNull LinearLayout containerGuide, @NonNull TextView tvGuideLockHint,
      @NonNull TextView tvGuideNote, @NonNull TextView tvGuideSub, @NonNull TextView tvGuideSummary,
      @NonNull TextView tvGuideTitle) {
    this.rootView = rootView;
    this.btnGuideDone = btnGuideDone;
    this.btnKeepAliveGuide = btnKeepAliveGuide;
    this.containerGuide = containerGuide;
    this.tvGuideLockHint = tvGuideLockHint;
    this.tvGuideNote = tvGuideNote;
    this.tvGuideSub = tvGuideSub;
    this.tvGuideSummary = tvGuideSummary;
    this.tvGuideTitle = tvGuideTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so nothing is attached and the root's XML layout params are not applied
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout root; attaching, if requested, is
    // done manually afterwards.
    View root = inflater.inflate(R.layout.activity_permission_guide, parent, false);
    // A true flag with a null parent fails with NullPointerException at addView, before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionGuideBinding bind(@NonNull View rootView) {
    int id;
    // Each of the eight steps sets id, looks the view up and breaks on null; the exception code
    // after the block relies on id from the step that broke.
    missingId: {
      id = R.id.btnGuideDone;
      Button btnGuideDone = ViewBindings.findChildViewById(rootView, id);
      if (btnGuideDone == null) {
        break missingId;
      }

      id = R.id.btnKeepAliveGuide;
      Button btnKeepAliveGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnKeepAliveGuide == null) {
        break missingId;
      }

      id = R.id.containerGuide;
      LinearLayout containerGuide = ViewBindings.findChildViewById(rootView, id);
      if (containerGuide == null) {
        break missingId;
      }

      id = R.id.tvGuideLockHint;
      TextView tvGuideLockHint = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideLockHint == null) {
        break missingId;
      }

      id = R.id.tvGuideNote;
      TextView tvGuideNote = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideNote == null) {
        break missingId;
      }

      id = R.id.tvGuideSub;
      TextView tvGuideSub = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideSub == null) {
        break missingId;
      }

      id = R.id.tvGuideSummary;
      TextView tvGuideSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideSummary == null) {
        break missingId;
      }

      id = R.id.tvGuideTitle;
      TextView tvGuideTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideTitle == null) {
        break missingId;
      }

      // Reached only when all eight views were found; the unchecked cast still throws
      // ClassCastException for a non-LinearLayout root.
      return new ActivityPermissionGuideBinding((LinearLayout) rootView, btnGuideDone,
          btnKeepAliveGuide, containerGuide, tvGuideLockHint, tvGuideNote, tvGuideSub,
          tvGuideSummary, tvGuideTitle);
    }
    // Example: if btnGuideDone through tvGuideNote resolve but tvGuideSub does not, id is
    // R.id.tvGuideSub and the message names package:id/tvGuideSub.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
