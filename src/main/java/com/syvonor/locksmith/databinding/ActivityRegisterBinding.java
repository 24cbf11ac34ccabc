/*
 * Binds the registration form, whose root is a ScrollView, to fields for its nine children: two
 * buttons, an agreement checkbox, four text inputs and two text views. inflate inflates the layout
 * and then calls bind. bind checks the children in declaration order and throws on the first one
 * missing, so callers either get a complete binding or an exception.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvonor.locksmith.R;

/**
 * Only bind can create an instance, because the constructor is private.
 */
public final class ActivityRegisterBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnPickDistrict;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final CheckBox cbAgree;

  @NonNull
  public final EditText etIdCard;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final TextView tvAgreementLink;

  @NonNull
  public final TextView tvDistrict;

  private ActivityRegisterBinding(@NonNull ScrollView rootView, @NonNull Button btnPickDistrict,
      @NonNull Button btnSubmit, @NonNull CheckBox cbAgree, @NonNull EditText etIdCard,
      @NonNull EditText etName, @NonNull EditText etPassword, @NonNull EditText etPhone,
      @NonNull TextView tvAgreementLink, @NonNull TextView tvDistrict) {
    this.rootView = rootView;
    this.btnPickDistrict = btnPickDistrict;
    this.btnSubmit = btnSubmit;
    this.cbAgree = cbAgree;
    this.etIdCard = etIdCard;
    this.etName = etName;
    this.etPassword = etPassword;
    this.etPhone = etPhone;
    this.tvAgreementLink = tvAgreementLink;
    this.tvDistrict = tvDistrict;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout params from the layout are not applied and the
    // caller must attach the view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build the root's layout params here; attaching is left to the next
    // step so that root stays the layout root.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    // parent must be non-null when attachToParent is true, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    // If etPassword is missing, btnPickDistrict through etName are found, id becomes
    // R.id.etPassword, the null check breaks out, and the message names that id's entry.
    missingId: {
      id = R.id.btnPickDistrict;
      Button btnPickDistrict = ViewBindings.findChildViewById(rootView, id);
      if (btnPickDistrict == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      Button btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.cbAgree;
      CheckBox cbAgree = ViewBindings.findChildViewById(rootView, id);
      if (cbAgree == null) {
        break missingId;
      }

      id = R.id.etIdCard;
      EditText etIdCard = ViewBindings.findChildViewById(rootView, id);
      if (etIdCard == null) {
        break missingId;
      }

      id = R.id.etName;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etPhone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.tvAgreementLink;
      TextView tvAgreementLink = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementLink == null) {
        break missingId;
      }

      id = R.id.tvDistrict;
      TextView tvDistrict = ViewBindings.findChildViewById(rootView, id);
      if (tvDistrict == null) {
        break missingId;
      }

      // The cast expects a ScrollView root; the child lookups never check the root's own type.
      return new ActivityRegisterBinding((ScrollView) rootView, btnPickDistrict, btnSubmit, cbAgree,
          etIdCard, etName, etPassword, etPhone, tvAgreementLink, tvDistrict);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
