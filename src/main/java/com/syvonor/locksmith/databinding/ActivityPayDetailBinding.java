/*
 * Exposes the LinearLayout root of activity_pay_detail and four of its views: two TextViews and
 * two LinearLayouts. bind resolves the four ids in order and throws a NullPointerException naming
 * the first one absent; both inflate overloads end in bind.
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

public final class ActivityPayDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView, as is btnIncentiveGuide, despite the btn prefix; a layout element of
   * another type makes bind throw ClassCastException.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnIncentiveGuide;

  @NonNull
  public final LinearLayout llRightsStatic;

  @NonNull
  public final LinearLayout rowPayQualification;

  private ActivityPayDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnIncentiveGuide, @NonNull LinearLayout llRightsStatic,
      @NonNull LinearLayout rowPayQualification) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnIncentiveGuide = btnIncentiveGuide;
    this.llRightsStatic = llRightsStatic;
    this.rowPayQualification = rowPayQualification;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPayDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPayDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is this layout's root, which is what bind
    // expects; parent, when given, only supplies layout params.
    View root = inflater.inflate(R.layout.activity_pay_detail, parent, false);
    // Requires a non-null parent when true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPayDetailBinding bind(@NonNull View rootView) {
    int id;
    // A break from this block means one lookup returned null; id then holds that lookup's id.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnIncentiveGuide;
      TextView btnIncentiveGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnIncentiveGuide == null) {
        break missingId;
      }

      id = R.id.llRightsStatic;
      LinearLayout llRightsStatic = ViewBindings.findChildViewById(rootView, id);
      if (llRightsStatic == null) {
        break missingId;
      }

      id = R.id.rowPayQualification;
      LinearLayout rowPayQualification = ViewBindings.findChildViewById(rootView, id);
      if (rowPayQualification == null) {
        break missingId;
      }

      return new ActivityPayDetailBinding((LinearLayout) rootView, btnBack, btnIncentiveGuide,
          llRightsStatic, rowPayQualification);
    }
    // Example: if btnBack and btnIncentiveGuide resolve but llRightsStatic does not, id is
    // R.id.llRightsStatic and the thrown message names package:id/llRightsStatic.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
