/*
 * Binds the agreement dialog's layout: a LinearLayout root with a tab bar of four text tabs, a
 * WebView, a ProgressBar, and an error area with its own text and a button. Callers get an
 * instance through inflate, which passes the new tree to bind, or by calling bind on an existing
 * tree. bind requires all ten children, so a returned binding has no null fields.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvonor.locksmith.R;

public final class DialogAgreementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnOpenBrowser;

  @NonNull
  public final LinearLayout llError;

  @NonNull
  public final ProgressBar pbAgreement;

  /**
   * tabBar and the four tab views are separate fields, each found by its own id; the binding does
   * not record which tabs sit inside the bar.
   */
  @NonNull
  public final LinearLayout tabBar;

  @NonNull
  public final TextView tabLocksmith;

  @NonNull
  public final TextView tabPrivacy;

  @NonNull
  public final TextView tabTerms;

  @NonNull
  public final TextView tabUser;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final WebView webAgreement;

  private DialogAgreementBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnOpenBrowser, @NonNull LinearLayout llError,
      @NonNull ProgressBar pbAgreement, @NonNull LinearLayout tabBar,
      @NonNull TextView tabLocksmith, @NonNull TextView tabPrivacy, @NonNull TextView tabTerms,
      @NonNull TextView tabUser, @NonNull TextView tvError, @NonNull WebView webAgreement) {
    this.rootView = rootView;
    this.btnOpenBrowser = btnOpenBrowser;
    this.llError = llError;
    this.pbAgreement = pbAgreement;
    this.tabBar = tabBar;
    this.tabLocksmith = tabLocksmith;
    this.tabPrivacy = tabPrivacy;
    this.tabTerms = tabTerms;
    this.tabUser = tabUser;
    this.tvError = tvError;
    this.webAgreement = webAgreement;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAgreementBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAgreementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false so root is the layout root; parent, when given, only supplies layout
    // params.
    View root = inflater.inflate(R.layout.dialog_agreement, parent, false);
    // If attachToParent is true with a null parent, addView throws before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAgreementBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    // Lookups go from btnOpenBrowser to webAgreement. For example, if tabTerms and tvError are
    // both missing, the message names only tabTerms.
    missingId: {
      id = R.id.btnOpenBrowser;
      Button btnOpenBrowser = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenBrowser == null) {
        break missingId;
      }

      id = R.id.llError;
      LinearLayout llError = ViewBindings.findChildViewById(rootView, id);
      if (llError == null) {
        break missingId;
      }

      id = R.id.pbAgreement;
      ProgressBar pbAgreement = ViewBindings.findChildViewById(rootView, id);
      if (pbAgreement == null) {
        break missingId;
      }

      id = R.id.tabBar;
      LinearLayout tabBar = ViewBindings.findChildViewById(rootView, id);
      if (tabBar == null) {
        break missingId;
      }

      id = R.id.tabLocksmith;
      TextView tabLocksmith = ViewBindings.findChildViewById(rootView, id);
      if (tabLocksmith == null) {
        break missingId;
      }

      id = R.id.tabPrivacy;
      TextView tabPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (tabPrivacy == null) {
        break missingId;
      }

      id = R.id.tabTerms;
      TextView tabTerms = ViewBindings.findChildViewById(rootView, id);
      if (tabTerms == null) {
        break missingId;
      }

      id = R.id.tabUser;
      TextView tabUser = ViewBindings.findChildViewById(rootView, id);
      if (tabUser == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.webAgreement;
      WebView webAgreement = ViewBindings.findChildViewById(rootView, id);
      if (webAgreement == null) {
        break missingId;
      }

      // The cast expects a LinearLayout root and throws ClassCastException otherwise, even after
      // every child is found.
      return new DialogAgreementBinding((LinearLayout) rootView, btnOpenBrowser, llError,
          pbAgreement, tabBar, tabLocksmith, tabPrivacy, tabTerms, tabUser, tvError, webAgreement);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
