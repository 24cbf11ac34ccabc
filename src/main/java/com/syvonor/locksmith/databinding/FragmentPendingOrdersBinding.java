/*
 * Holds typed references to the pending-orders layout: the root LinearLayout, a
 * SwipeRefreshLayout, a RecyclerView, several card and row containers, a MaxHeightScrollView and a
 * set of text views. inflate builds the view tree from the layout resource, optionally adds it to
 * a parent, and then calls bind. bind resolves all fifteen children by id in a fixed order. It
 * returns a holder only when every one is present, so callers can use each field without null
 * checks. The first id that cannot be found stops the search and ends in a NullPointerException
 * naming that id.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvonor.locksmith.R;
import com.syvonor.locksmith.ui.order.MaxHeightScrollView;

public final class FragmentPendingOrdersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bindingRuleCard;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final LinearLayout rowTodayVideo;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final LinearLayout todoCard;

  @NonNull
  public final LinearLayout todoList;

  /**
   * Declared with the app's own scroll view type. The view bind finds for this id is assigned to
   * that type, so the layout must use that class for it.
   */
  @NonNull
  public final MaxHeightScrollView topHintScroll;

  @NonNull
  public final TextView tvBindingBody;

  @NonNull
  public final TextView tvBindingTitle;

  @NonNull
  public final TextView tvBindingWarning;

  @NonNull
  public final TextView tvDistrict;

  /**
   * A LinearLayout, unlike the TextView of the same name in the message layout binding.
   */
  @NonNull
  public final LinearLayout tvEmpty;

  @NonNull
  public final TextView tvKeepAliveTip;

  @NonNull
  public final TextView tvSuspendBanner;

  @NonNull
  public final TextView tvTodoTitle;

  /**
   * Private, so only bind can call it, and only after every argument has been checked for null.
   * Argument order matches the field order, so a new view must be added in the same place in both
   * the parameter list and the call in bind.
   */
  private FragmentPendingOrdersBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bindingRuleCard, @NonNull RecyclerView recycler,
      @NonNull LinearLayout rowTodayVideo, @NonNull SwipeRefreshLayout swipe,
      @NonNull LinearLayout todoCard, @NonNull LinearLayout todoList,
      @NonNull MaxHeightScrollView topHintScroll, @NonNull TextView tvBindingBody,
      @NonNull TextView tvBindingTitle, @NonNull TextView tvBindingWarning,
      @NonNull TextView tvDistrict, @NonNull LinearLayout tvEmpty,
      @NonNull TextView tvKeepAliveTip, @NonNull TextView tvSuspendBanner,
      @NonNull TextView tvTodoTitle) {
    this.rootView = rootView;
    this.bindingRuleCard = bindingRuleCard;
    this.recycler = recycler;
    this.rowTodayVideo = rowTodayVideo;
    this.swipe = swipe;
    this.todoCard = todoCard;
    this.todoList = todoList;
    this.topHintScroll = topHintScroll;
    this.tvBindingBody = tvBindingBody;
    this.tvBindingTitle = tvBindingTitle;
    this.tvBindingWarning = tvBindingWarning;
    this.tvDistrict = tvDistrict;
    this.tvEmpty = tvEmpty;
    this.tvKeepAliveTip = tvKeepAliveTip;
    this.tvSuspendBanner = tvSuspendBanner;
    this.tvTodoTitle = tvTodoTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPendingOrdersBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, and the result is
    // not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPendingOrdersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so that root is the inflated layout itself and not the parent.
    // Attaching, when asked, is done by hand afterwards, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_pending_orders, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPendingOrdersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step first stores the id, then looks it up, then breaks on null. Because of that order,
    // id always names the view that failed. For example, if the first thirteen lookups succeed and
    // tvSuspendBanner is missing, the block exits with id equal to R.id.tvSuspendBanner, and
    // tvTodoTitle is never looked up.
    missingId: {
      id = R.id.bindingRuleCard;
      LinearLayout bindingRuleCard = ViewBindings.findChildViewById(rootView, id);
      if (bindingRuleCard == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.rowTodayVideo;
      LinearLayout rowTodayVideo = ViewBindings.findChildViewById(rootView, id);
      if (rowTodayVideo == null) {
        break missingId;
      }

      id = R.id.swipe;
      // The lookup returns the first match it finds among the root's child subtrees. If an id
      // appears twice in the layout, the earlier child wins.
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.todoCard;
      LinearLayout todoCard = ViewBindings.findChildViewById(rootView, id);
      if (todoCard == null) {
        break missingId;
      }

      id = R.id.todoList;
      LinearLayout todoList = ViewBindings.findChildViewById(rootView, id);
      if (todoList == null) {
        break missingId;
      }

      id = R.id.topHintScroll;
      MaxHeightScrollView topHintScroll = ViewBindings.findChildViewById(rootView, id);
      if (topHintScroll == null) {
        break missingId;
      }

      id = R.id.tvBindingBody;
      TextView tvBindingBody = ViewBindings.findChildViewById(rootView, id);
      if (tvBindingBody == null) {
        break missingId;
      }

      id = R.id.tvBindingTitle;
      TextView tvBindingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBindingTitle == null) {
        break missingId;
      }

      id = R.id.tvBindingWarning;
      TextView tvBindingWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvBindingWarning == null) {
        break missingId;
      }

      id = R.id.tvDistrict;
      TextView tvDistrict = ViewBindings.findChildViewById(rootView, id);
      if (tvDistrict == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      LinearLayout tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvKeepAliveTip;
      TextView tvKeepAliveTip = ViewBindings.findChildViewById(rootView, id);
      if (tvKeepAliveTip == null) {
        break missingId;
      }

      id = R.id.tvSuspendBanner;
      TextView tvSuspendBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvSuspendBanner == null) {
        break missingId;
      }

      id = R.id.tvTodoTitle;
      TextView tvTodoTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTodoTitle == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed. The root itself is cast to LinearLayout,
      // so a layout whose top element has another type throws a ClassCastException here instead of
      // the missing-view error.
      return new FragmentPendingOrdersBinding((LinearLayout) rootView, bindingRuleCard, recycler,
          rowTodayVideo, swipe, todoCard, todoList, topHintScroll, tvBindingBody, tvBindingTitle,
          tvBindingWarning, tvDistrict, tvEmpty, tvKeepAliveTip, tvSuspendBanner, tvTodoTitle);
    }
    // getResourceName gives the full package:type/entry name for the id left by the failed step.
    // That name is appended to a fixed prefix to form the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
