/*
 * Binds the two TextViews of the item_incentive_year row, one for the year and one for its points,
 * to fields under a LinearLayout root. inflate creates the row and passes it to bind, which must
 * find both ids before it builds the binding and otherwise throws naming the first one absent.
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

public final class ItemIncentiveYearBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvYear;

  @NonNull
  public final TextView tvYearPoints;

  private ItemIncentiveYearBinding(@NonNull LinearLayout rootView, @NonNull TextView tvYear,
      @NonNull TextView tvYearPoints) {
    this.rootView = rootView;
    this.tvYear = tvYear;
    this.tvYearPoints = tvYearPoints;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIncentiveYearBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only for the root's LayoutParams during inflation; attaching is a separate
   * addView, and asking for it with a null parent throws NullPointerException.
   */
  @NonNull
  public static ItemIncentiveYearBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_incentive_year, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIncentiveYearBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each of the two lookups, so after a break it names the missing view: tvYear
    // if the first lookup fails, tvYearPoints if only the second does.
    missingId: {
      id = R.id.tvYear;
      TextView tvYear = ViewBindings.findChildViewById(rootView, id);
      if (tvYear == null) {
        break missingId;
      }

      id = R.id.tvYearPoints;
      TextView tvYearPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvYearPoints == null) {
        break missingId;
      }

      // Both children are known present here; the cast still throws ClassCastException if the root
      // is not a LinearLayout.
      return new ItemIncentiveYearBinding((LinearLayout) rootView, tvYear, tvYearPoints);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
