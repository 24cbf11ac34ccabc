/*
 * Holds the three TextViews of one item_incentive_violation row, its date, detail and type, under
 * a LinearLayout root. inflate turns the layout into views and hands the root to bind; bind looks
 * up the ids in the order date, detail, type and either returns a binding with all three set or
 * throws naming the first id it could not find.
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

public final class ItemIncentiveViolationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvViolationDate;

  @NonNull
  public final TextView tvViolationDetail;

  @NonNull
  public final TextView tvViolationType;

  private ItemIncentiveViolationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvViolationDate, @NonNull TextView tvViolationDetail,
      @NonNull TextView tvViolationType) {
    this.rootView = rootView;
    this.tvViolationDate = tvViolationDate;
    this.tvViolationDetail = tvViolationDetail;
    this.tvViolationType = tvViolationType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIncentiveViolationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater uses parent only to build the root's LayoutParams and never attaches it; the row
   * joins parent only through the addView below, which needs a non-null parent when attachToParent
   * is true.
   */
  @NonNull
  public static ItemIncentiveViolationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_incentive_violation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIncentiveViolationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Trace: with tvViolationDate found and tvViolationDetail missing, id holds
    // R.id.tvViolationDetail when the break fires, so the throw names that id and the
    // tvViolationType lookup never runs.
    missingId: {
      id = R.id.tvViolationDate;
      TextView tvViolationDate = ViewBindings.findChildViewById(rootView, id);
      if (tvViolationDate == null) {
        break missingId;
      }

      id = R.id.tvViolationDetail;
      TextView tvViolationDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvViolationDetail == null) {
        break missingId;
      }

      id = R.id.tvViolationType;
      TextView tvViolationType = ViewBindings.findChildViewById(rootView, id);
      if (tvViolationType == null) {
        break missingId;
      }

      // The root cast is checked only after every child is found, so a layout whose root is not a
      // LinearLayout fails here with ClassCastException instead of the missing-view message.
      return new ItemIncentiveViolationBinding((LinearLayout) rootView, tvViolationDate,
          tvViolationDetail, tvViolationType);
    }
    // getResourceName turns the int id back into its package, type and entry name, so the message
    // names the missing view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
