/*
 * Holds typed references to the activity_order_detail layout: a ScrollView root, seven Buttons and
 * seven TextViews. Callers either go through inflate, which builds the tree unattached and
 * optionally adds it to a parent, or call bind directly on an existing root. bind looks up the
 * fourteen ids in declaration order and returns a new binding only when every one resolves. The
 * first unresolved id stops the walk and surfaces as a NullPointerException carrying that id's
 * resource name.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvonor.locksmith.R;

public final class ActivityOrderDetailBinding implements ViewBinding {
  /**
   * Same object passed to bind, held as ScrollView; getRoot returns it with that type, so callers
   * need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAccept;

  @NonNull
  public final Button btnArrive;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnComplete;

  @NonNull
  public final Button btnDial;

  @NonNull
  public final Button btnNavigate;

  @NonNull
  public final Button btnReject;

  @NonNull
  public final TextView tvAddress;

  @NonNull
  public final TextView tvChannel;

  @NonNull
  public final TextView tvCreatedAt;

  @NonNull
  public final TextView tvCustomerPhone;

  @NonNull
  public final TextView tvRemark;

  @NonNull
  public final TextView tvService;

  @NonNull
  public final TextView tvStatus;

  /**
   * Receives views already checked non-null by bind; the constructor itself performs no checks.
   */
  private ActivityOrderDetailBinding(@NonNull ScrollView rootView, @NonNull Button btnAccept,
      @NonNull Button btnArrive, @NonNull Button btnCancel, @NonNull Button btnComplete,
      @NonNull Button btnDial, @NonNull Button btnNavigate, @NonNull Button btnReject,
      @NonNull TextView tvAddress, @NonNull TextView tvChannel, @NonNull TextView tvCreatedAt,
      @NonNull TextView tvCustomerPhone, @NonNull TextView tvRemark, @NonNull TextView tvService,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnArrive = btnArrive;
    this.btnCancel = btnCancel;
    this.btnComplete = btnComplete;
    this.btnDial = btnDial;
    this.btnNavigate = btnNavigate;
    this.btnReject = btnReject;
    this.tvAddress = tvAddress;
    this.tvChannel = tvChannel;
    this.tvCreatedAt = tvCreatedAt;
    this.tvCustomerPhone = tvCustomerPhone;
    this.tvRemark = tvRemark;
    this.tvService = tvService;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOrderDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the result has no parent until the caller adds
    // it, for example through setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOrderDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here regardless of attachToParent, so inflate returns the ScrollView
    // itself rather than parent; the parent only lends layout params.
    View root = inflater.inflate(R.layout.activity_order_detail, parent, false);
    // When true, parent must be non-null or addView throws NullPointerException. The root is
    // attached before bind runs, so a later missing-view exception leaves it attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOrderDetailBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so its last value survives the break and can name the
    // missing view.
    int id;
    missingId: {
      // The lookup order here is also the reporting order: when several views are missing, only
      // the earliest in this sequence is named.
      id = R.id.btnAccept;
      Button btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnArrive;
      Button btnArrive = ViewBindings.findChildViewById(rootView, id);
      if (btnArrive == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnComplete;
      Button btnComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnComplete == null) {
        break missingId;
      }

      id = R.id.btnDial;
      Button btnDial = ViewBindings.findChildViewById(rootView, id);
      if (btnDial == null) {
        break missingId;
      }

      id = R.id.btnNavigate;
      Button btnNavigate = ViewBindings.findChildViewById(rootView, id);
      if (btnNavigate == null) {
        break missingId;
      }

      id = R.id.btnReject;
      Button btnReject = ViewBindings.findChildViewById(rootView, id);
      if (btnReject == null) {
        break missingId;
      }

      id = R.id.tvAddress;
      TextView tvAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress == null) {
        break missingId;
      }

      id = R.id.tvChannel;
      TextView tvChannel = ViewBindings.findChildViewById(rootView, id);
      if (tvChannel == null) {
        break missingId;
      }

      id = R.id.tvCreatedAt;
      TextView tvCreatedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvCreatedAt == null) {
        break missingId;
      }

      id = R.id.tvCustomerPhone;
      TextView tvCustomerPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerPhone == null) {
        break missingId;
      }

      id = R.id.tvRemark;
      TextView tvRemark = ViewBindings.findChildViewById(rootView, id);
      if (tvRemark == null) {
        break missingId;
      }

      id = R.id.tvService;
      TextView tvService = ViewBindings.findChildViewById(rootView, id);
      if (tvService == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // A root that is not a ScrollView throws ClassCastException here, after all fourteen lookups
      // have succeeded.
      return new ActivityOrderDetailBinding((ScrollView) rootView, btnAccept, btnArrive, btnCancel,
          btnComplete, btnDial, btnNavigate, btnReject, tvAddress, tvChannel, tvCreatedAt,
          tvCustomerPhone, tvRemark, tvService, tvStatus);
    }
    // Example: if btnAccept through tvCustomerPhone resolve but tvRemark does not, id is
    // R.id.tvRemark and the message ends with a name of the form package:id/tvRemark.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
