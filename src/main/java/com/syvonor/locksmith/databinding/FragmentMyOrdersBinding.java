/*
 * Binds the orders layout's root LinearLayout to a RecyclerView, a TabLayout and a container named
 * tvEmpty, all found by id under that root. inflate creates the view tree and hands it to bind.
 * bind checks the three children in order and only builds the holder once all are present.
 * Otherwise it throws a NullPointerException that names the first missing id.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.syvonor.locksmith.R;

public final class FragmentMyOrdersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final TabLayout tab;

  /**
   * Typed as a LinearLayout here, not a TextView, so the layout must declare this id on a
   * LinearLayout or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final LinearLayout tvEmpty;

  private FragmentMyOrdersBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView recycler,
      @NonNull TabLayout tab, @NonNull LinearLayout tvEmpty) {
    this.rootView = rootView;
    this.recycler = recycler;
    this.tab = tab;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMyOrdersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMyOrdersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root. When attachToParent is
    // true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_my_orders, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMyOrdersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The three lookups run in field order. For example, if recycler and tab are found but tvEmpty
    // is not, id equals R.id.tvEmpty when the block is left, and the exception names that id.
    missingId: {
      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.tab;
      TabLayout tab = ViewBindings.findChildViewById(rootView, id);
      if (tab == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      LinearLayout tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      return new FragmentMyOrdersBinding((LinearLayout) rootView, recycler, tab, tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
