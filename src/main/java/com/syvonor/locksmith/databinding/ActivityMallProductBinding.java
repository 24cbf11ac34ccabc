/*
 * Holds typed references to the root and thirteen child views of the activity_mall_product layout.
 * Both inflate overloads build the view tree and pass its root to bind. bind resolves the required
 * ids in a fixed order and calls the private constructor only when every lookup succeeds; the
 * first absent view aborts with a NullPointerException naming its id. Fields are final and set
 * once, so an instance stays tied to the tree it was bound to.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvonor.locksmith.R;

public final class ActivityMallProductBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object bind received, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddCart;

  /**
   * Typed as TextView despite the btn prefix; the element with this id must be a TextView or
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final Button btnBuyNow;

  @NonNull
  public final Button btnMinus;

  @NonNull
  public final Button btnPlus;

  @NonNull
  public final EditText etQty;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvSpec;

  @NonNull
  public final TextView tvSubtotal;

  private ActivityMallProductBinding(@NonNull LinearLayout rootView, @NonNull Button btnAddCart,
      @NonNull TextView btnBack, @NonNull Button btnBuyNow, @NonNull Button btnMinus,
      @NonNull Button btnPlus, @NonNull EditText etQty, @NonNull ImageView ivCover,
      @NonNull TextView tvDesc, @NonNull TextView tvMeta, @NonNull TextView tvName,
      @NonNull TextView tvPrice, @NonNull TextView tvSpec, @NonNull TextView tvSubtotal) {
    this.rootView = rootView;
    this.btnAddCart = btnAddCart;
    this.btnBack = btnBack;
    this.btnBuyNow = btnBuyNow;
    this.btnMinus = btnMinus;
    this.btnPlus = btnPlus;
    this.etQty = etQty;
    this.ivCover = ivCover;
    this.tvDesc = tvDesc;
    this.tvMeta = tvMeta;
    this.tvName = tvName;
    this.tvPrice = tvPrice;
    this.tvSpec = tvSpec;
    this.tvSubtotal = tvSubtotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMallProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent, since parent.addView would otherwise throw
   * NullPointerException.
   */
  @NonNull
  public static ActivityMallProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached even when attachToParent is true, so the call returns the layout's own
    // root rather than the parent. The parent still supplies layout params, and attaching happens
    // separately below.
    View root = inflater.inflate(R.layout.activity_mall_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each step assigns id before the lookup, so when a break leaves the block, id still holds the
   * view that was not found.
   */
  @NonNull
  public static ActivityMallProductBinding bind(@NonNull View rootView) {
    int id;
    // Any break skips the return and falls through to the exception code, so reaching the return
    // means all thirteen lookups succeeded.
    missingId: {
      id = R.id.btnAddCart;
      Button btnAddCart = ViewBindings.findChildViewById(rootView, id);
      if (btnAddCart == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBuyNow;
      Button btnBuyNow = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyNow == null) {
        break missingId;
      }

      id = R.id.btnMinus;
      Button btnMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnMinus == null) {
        break missingId;
      }

      id = R.id.btnPlus;
      Button btnPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnPlus == null) {
        break missingId;
      }

      id = R.id.etQty;
      EditText etQty = ViewBindings.findChildViewById(rootView, id);
      if (etQty == null) {
        break missingId;
      }

      id = R.id.ivCover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.tvDesc;
      TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvPrice;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.tvSpec;
      TextView tvSpec = ViewBindings.findChildViewById(rootView, id);
      if (tvSpec == null) {
        break missingId;
      }

      id = R.id.tvSubtotal;
      TextView tvSubtotal = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtotal == null) {
        break missingId;
      }

      // Unchecked cast: a root that is not a LinearLayout throws ClassCastException instead of the
      // missing-view error.
      return new ActivityMallProductBinding((LinearLayout) rootView, btnAddCart, btnBack,
          btnBuyNow, btnMinus, btnPlus, etQty, ivCover, tvDesc, tvMeta, tvName, tvPrice, tvSpec,
          tvSubtotal);
    }
    // Example: if btnAddCart through tvDesc resolve but tvMeta does not, id is R.id.tvMeta and the
    // name comes back in the form package:id/tvMeta.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first absent id is reported, because ids after it are never looked up in that call.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
