/*
 * Binds the activity_my_bindings layout: its LinearLayout root plus six views, including a
 * SwipeRefreshLayout and a LinearLayout container. inflate produces the tree, and bind checks the
 * six ids in declaration order. It constructs the binding only when all are present and otherwise
 * throws a NullPointerException for the first one missing.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvonor.locksmith.R;

public final class ActivityMyBindingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout listContainer;

  /**
   * Typed as the androidx SwipeRefreshLayout; the element with this id must be that class or a
   * subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvLoadMore;

  private ActivityMyBindingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout listContainer, @NonNull SwipeRefreshLayout swipe,
      @NonNull TextView tvBack, @NonNull TextView tvEmpty, @NonNull TextView tvError,
      @NonNull TextView tvLoadMore) {
    this.rootView = rootView;
    this.listContainer = listContainer;
    this.swipe = swipe;
    this.tvBack = tvBack;
    this.tvEmpty = tvEmpty;
    this.tvError = tvError;
    this.tvLoadMore = tvLoadMore;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyBindingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for the three-argument overload with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyBindingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so bind gets the inflated root itself, not the parent, which
    // inflate returns when it attaches.
    View root = inflater.inflate(R.layout.activity_my_bindings, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyBindingsBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labelled block is the only route to the exception below; completing all
    // six lookups returns inside it.
    missingId: {
      id = R.id.listContainer;
      LinearLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvLoadMore;
      TextView tvLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadMore == null) {
        break missingId;
      }

      // Casts rootView to LinearLayout without a check, so binding a root of another type throws
      // ClassCastException.
      return new ActivityMyBindingsBinding((LinearLayout) rootView, listContainer, swipe, tvBack,
          tvEmpty, tvError, tvLoadMore);
    }
    // Example: with listContainer and swipe present but tvBack absent, id still holds R.id.tvBack,
    // and getResourceName gives package:id/tvBack for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
