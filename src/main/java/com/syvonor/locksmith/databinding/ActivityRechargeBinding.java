/*
 * Holds typed references to the recharge screen's views, all taken from one layout tree whose root
 * is a LinearLayout. Both inflate overloads build the tree and then hand it to bind, and bind can
 * also be called on a tree built elsewhere. bind finds all nineteen child views or throws before
 * any instance exists. Afterwards the references never change, so every field is non-null and lies
 * inside the same tree that getRoot returns.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvonor.locksmith.R;

/**
 * The constructor is private, so bind is the only way to get an instance, and bind passes in only
 * views it has already checked for null.
 */
public final class ActivityRechargeBinding implements ViewBinding {
  /**
   * Root of the tree the public fields belong to; it stays private and is exposed through getRoot
   * with its concrete LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBackWallet;

  @NonNull
  public final Button btnRechargeSubmit;

  @NonNull
  public final Button btnRefreshPay;

  @NonNull
  public final Button btnViewQualification;

  @NonNull
  public final EditText etCustomAmount;

  @NonNull
  public final LinearLayout llAmounts;

  @NonNull
  public final LinearLayout llPending;

  @NonNull
  public final LinearLayout llSelect;

  @NonNull
  public final LinearLayout rowPayQualification;

  @NonNull
  public final LinearLayout rowRechargeRecords;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvFreeTip;

  @NonNull
  public final TextView tvGuideLines;

  @NonNull
  public final TextView tvGuideTitle;

  @NonNull
  public final TextView tvMinAmount;

  @NonNull
  public final TextView tvOrderAmount;

  @NonNull
  public final TextView tvOrderNo;

  @NonNull
  public final TextView tvOrderStatus;

  @NonNull
  public final TextView tvRechargeBalance;

  /**
   * Stores the references without checking them, because bind has already checked every one for
   * null.
   */
  private ActivityRechargeBinding(@NonNull LinearLayout rootView, @NonNull Button btnBackWallet,
      @NonNull Button btnRechargeSubmit, @NonNull Button btnRefreshPay,
      @NonNull Button btnViewQualification, @NonNull EditText etCustomAmount,
      @NonNull LinearLayout llAmounts, @NonNull LinearLayout llPending, @NonNull LinearLayout llSelect,
      @NonNull LinearLayout rowPayQualification, @NonNull LinearLayout rowRechargeRecords,
      @NonNull TextView tvBack, @NonNull TextView tvFreeTip, @NonNull TextView tvGuideLines,
      @NonNull TextView tvGuideTitle, @NonNull TextView tvMinAmount, @NonNull TextView tvOrderAmount,
      @NonNull TextView tvOrderNo, @NonNull TextView tvOrderStatus,
      @NonNull TextView tvRechargeBalance) {
    this.rootView = rootView;
    this.btnBackWallet = btnBackWallet;
    this.btnRechargeSubmit = btnRechargeSubmit;
    this.btnRefreshPay = btnRefreshPay;
    this.btnViewQualification = btnViewQualification;
    this.etCustomAmount = etCustomAmount;
    this.llAmounts = llAmounts;
    this.llPending = llPending;
    this.llSelect = llSelect;
    this.rowPayQualification = rowPayQualification;
    this.rowRechargeRecords = rowRechargeRecords;
    this.tvBack = tvBack;
    this.tvFreeTip = tvFreeTip;
    this.tvGuideLines = tvGuideLines;
    this.tvGuideTitle = tvGuideTitle;
    this.tvMinAmount = tvMinAmount;
    this.tvOrderAmount = tvOrderAmount;
    this.tvOrderNo = tvOrderNo;
    this.tvOrderStatus = tvOrderStatus;
    this.tvRechargeBalance = tvRechargeBalance;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRechargeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and is not attached, so
    // the caller must add it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRechargeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, because with attach set it would return parent
    // instead of the layout root, and bind needs the root. Passing parent still lets the inflater
    // build the root's layout params from it.
    View root = inflater.inflate(R.layout.activity_recharge, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws. The view is added
    // before bind runs, so if bind then throws, the view stays attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRechargeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    // Lookups run in field order and stop at the first null. For example, if only tvOrderNo is
    // absent, the sixteen views before it are found, then id holds R.id.tvOrderNo and the message
    // names that entry.
    missingId: {
      id = R.id.btnBackWallet;
      Button btnBackWallet = ViewBindings.findChildViewById(rootView, id);
      if (btnBackWallet == null) {
        break missingId;
      }

      id = R.id.btnRechargeSubmit;
      Button btnRechargeSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnRechargeSubmit == null) {
        break missingId;
      }

      id = R.id.btnRefreshPay;
      Button btnRefreshPay = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshPay == null) {
        break missingId;
      }

      id = R.id.btnViewQualification;
      Button btnViewQualification = ViewBindings.findChildViewById(rootView, id);
      if (btnViewQualification == null) {
        break missingId;
      }

      id = R.id.etCustomAmount;
      EditText etCustomAmount = ViewBindings.findChildViewById(rootView, id);
      if (etCustomAmount == null) {
        break missingId;
      }

      id = R.id.llAmounts;
      LinearLayout llAmounts = ViewBindings.findChildViewById(rootView, id);
      if (llAmounts == null) {
        break missingId;
      }

      id = R.id.llPending;
      LinearLayout llPending = ViewBindings.findChildViewById(rootView, id);
      if (llPending == null) {
        break missingId;
      }

      id = R.id.llSelect;
      LinearLayout llSelect = ViewBindings.findChildViewById(rootView, id);
      if (llSelect == null) {
        break missingId;
      }

      id = R.id.rowPayQualification;
      LinearLayout rowPayQualification = ViewBindings.findChildViewById(rootView, id);
      if (rowPayQualification == null) {
        break missingId;
      }

      id = R.id.rowRechargeRecords;
      LinearLayout rowRechargeRecords = ViewBindings.findChildViewById(rootView, id);
      if (rowRechargeRecords == null) {
        break missingId;
      }

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvFreeTip;
      TextView tvFreeTip = ViewBindings.findChildViewById(rootView, id);
      if (tvFreeTip == null) {
        break missingId;
      }

      id = R.id.tvGuideLines;
      TextView tvGuideLines = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideLines == null) {
        break missingId;
      }

      id = R.id.tvGuideTitle;
      TextView tvGuideTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideTitle == null) {
        break missingId;
      }

      id = R.id.tvMinAmount;
      TextView tvMinAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvMinAmount == null) {
        break missingId;
      }

      id = R.id.tvOrderAmount;
      TextView tvOrderAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderAmount == null) {
        break missingId;
      }

      id = R.id.tvOrderNo;
      TextView tvOrderNo = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderNo == null) {
        break missingId;
      }

      id = R.id.tvOrderStatus;
      TextView tvOrderStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderStatus == null) {
        break missingId;
      }

      id = R.id.tvRechargeBalance;
      TextView tvRechargeBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvRechargeBalance == null) {
        break missingId;
      }

      // The cast expects a LinearLayout root; a root of another type passes every lookup and then
      // fails here with a ClassCastException.
      return new ActivityRechargeBinding((LinearLayout) rootView, btnBackWallet, btnRechargeSubmit,
          btnRefreshPay, btnViewQualification, etCustomAmount, llAmounts, llPending, llSelect,
          rowPayQualification, rowRechargeRecords, tvBack, tvFreeTip, tvGuideLines, tvGuideTitle,
          tvMinAmount, tvOrderAmount, tvOrderNo, tvOrderStatus, tvRechargeBalance);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message is
    // readable rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
