/*
 * Gives the wallet screen typed references to the views of the fragment_wallet layout, so callers
 * can reach its buttons, cards, list and text fields without looking up ids themselves. Both
 * inflate overloads build the view tree from R.layout.fragment_wallet and pass it to bind. bind
 * finds every required child by id, stops on the first one absent, and only then calls the private
 * constructor. The root must be a NestedScrollView, and getRoot returns that same object, so every
 * field points into the one tree that getRoot exposes.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvonor.locksmith.R;

/**
 * Instances come only from bind, because the constructor is private; each public field is final
 * and set from a view found under the same root, so a binding never mixes views from two trees.
 */
public final class FragmentWalletBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot with its NestedScrollView type, so callers get the
   * scroll container without a cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Like every view field here, the declared class matters: bind's lookup casts to Button, so a
   * view of an unrelated class at this id fails with ClassCastException instead of the
   * missing-view error.
   */
  @NonNull
  public final Button btnContributionDetail;

  @NonNull
  public final Button btnPayDetail;

  @NonNull
  public final LinearLayout cardBindingRule;

  @NonNull
  public final LinearLayout cardContribution;

  @NonNull
  public final LinearLayout cardDividend;

  @NonNull
  public final LinearLayout cardFeeNotice;

  /**
   * The only list in this layout; this binding sets neither an adapter nor a layout manager on it,
   * so whoever uses the binding must supply both before it can show rows.
   */
  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final LinearLayout rowPayQualification;

  @NonNull
  public final TextView tvBalance;

  @NonNull
  public final TextView tvCompletionRate;

  @NonNull
  public final TextView tvContributionDays;

  @NonNull
  public final TextView tvContributionPaused;

  @NonNull
  public final TextView tvContributionPoints;

  @NonNull
  public final TextView tvDividendNotice;

  @NonNull
  public final TextView tvDividendTitle;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvFeeNotice;

  @NonNull
  public final TextView tvFeeNoticeRed;

  @NonNull
  public final TextView tvIncentiveEntry;

  @NonNull
  public final TextView tvMonthFee;

  @NonNull
  public final TextView tvPayStatus;

  @NonNull
  public final TextView tvPrepaidBalance;

  @NonNull
  public final TextView tvRate;

  @NonNull
  public final TextView tvRechargeEntry;

  @NonNull
  public final TextView tvTotalOrders;

  @NonNull
  public final TextView tvTotalRecharged;

  private FragmentWalletBinding(@NonNull NestedScrollView rootView,
      @NonNull Button btnContributionDetail, @NonNull Button btnPayDetail,
      @NonNull LinearLayout cardBindingRule, @NonNull LinearLayout cardContribution,
      @NonNull LinearLayout cardDividend, @NonNull LinearLayout cardFeeNotice,
      @NonNull RecyclerView recycler, @NonNull LinearLayout rowPayQualification,
      @NonNull TextView tvBalance, @NonNull TextView tvCompletionRate,
      @NonNull TextView tvContributionDays, @NonNull TextView tvContributionPaused,
      @NonNull TextView tvContributionPoints, @NonNull TextView tvDividendNotice,
      @NonNull TextView tvDividendTitle, @NonNull TextView tvEmpty, @NonNull TextView tvFeeNotice,
      @NonNull TextView tvFeeNoticeRed, @NonNull TextView tvIncentiveEntry,
      @NonNull TextView tvMonthFee, @NonNull TextView tvPayStatus,
      @NonNull TextView tvPrepaidBalance, @NonNull TextView tvRate,
      @NonNull TextView tvRechargeEntry, @NonNull TextView tvTotalOrders,
      @NonNull TextView tvTotalRecharged) {
    this.rootView = rootView;
    this.btnContributionDetail = btnContributionDetail;
    this.btnPayDetail = btnPayDetail;
    this.cardBindingRule = cardBindingRule;
    this.cardContribution = cardContribution;
    this.cardDividend = cardDividend;
    this.cardFeeNotice = cardFeeNotice;
    this.recycler = recycler;
    this.rowPayQualification = rowPayQualification;
    this.tvBalance = tvBalance;
    this.tvCompletionRate = tvCompletionRate;
    this.tvContributionDays = tvContributionDays;
    this.tvContributionPaused = tvContributionPaused;
    this.tvContributionPoints = tvContributionPoints;
    this.tvDividendNotice = tvDividendNotice;
    this.tvDividendTitle = tvDividendTitle;
    this.tvEmpty = tvEmpty;
    this.tvFeeNotice = tvFeeNotice;
    this.tvFeeNoticeRed = tvFeeNoticeRed;
    this.tvIncentiveEntry = tvIncentiveEntry;
    this.tvMonthFee = tvMonthFee;
    this.tvPayStatus = tvPayStatus;
    this.tvPrepaidBalance = tvPrepaidBalance;
    this.tvRate = tvRate;
    this.tvRechargeEntry = tvRechargeEntry;
    this.tvTotalOrders = tvTotalOrders;
    this.tvTotalRecharged = tvTotalRecharged;
  }

  /**
   * Returns the same NestedScrollView on every call; the ViewBinding interface only promises a
   * View, and the narrower return type spares callers a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as calling the three-argument form with no parent and no attach; with no container the
   * inflater builds no LayoutParams for the root, so its own layout width and height attributes
   * take effect only once it is added somewhere.
   */
  @NonNull
  public static FragmentWalletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is handed to the inflater only so the root gets LayoutParams that suit it, with
   * attach forced to false; joining the parent, if asked, happens afterward through addView.
   */
  @NonNull
  public static FragmentWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_wallet, parent, false);
    // Passing true together with a null parent throws NullPointerException here, before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a required view is missing, the root has already been
    // added to parent by the time the exception is thrown.
    return bind(root);
  }

  /**
   * Looks up each required view under rootView in a fixed order. The first one missing stops the
   * search and throws NullPointerException naming that id's resource name, for example
   * "com.syvonor.locksmith:id/tvRate"; later ids are not checked.
   */
  @NonNull
  public static FragmentWalletBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id before searching, so when a null breaks out of this block id still holds
    // the id that was not found; the break skips the return and lands on the throw below.
    missingId: {
      id = R.id.btnContributionDetail;
      // The generic lookup returns whatever view has this id, and the assignment casts it to the
      // declared local type, which is why the field types must match the views in the layout.
      Button btnContributionDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnContributionDetail == null) {
        break missingId;
      }

      id = R.id.btnPayDetail;
      Button btnPayDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnPayDetail == null) {
        break missingId;
      }

      id = R.id.cardBindingRule;
      LinearLayout cardBindingRule = ViewBindings.findChildViewById(rootView, id);
      if (cardBindingRule == null) {
        break missingId;
      }

      id = R.id.cardContribution;
      LinearLayout cardContribution = ViewBindings.findChildViewById(rootView, id);
      if (cardContribution == null) {
        break missingId;
      }

      id = R.id.cardDividend;
      LinearLayout cardDividend = ViewBindings.findChildViewById(rootView, id);
      if (cardDividend == null) {
        break missingId;
      }

      id = R.id.cardFeeNotice;
      LinearLayout cardFeeNotice = ViewBindings.findChildViewById(rootView, id);
      if (cardFeeNotice == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.rowPayQualification;
      LinearLayout rowPayQualification = ViewBindings.findChildViewById(rootView, id);
      if (rowPayQualification == null) {
        break missingId;
      }

      id = R.id.tvBalance;
      TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBalance == null) {
        break missingId;
      }

      id = R.id.tvCompletionRate;
      TextView tvCompletionRate = ViewBindings.findChildViewById(rootView, id);
      if (tvCompletionRate == null) {
        break missingId;
      }

      id = R.id.tvContributionDays;
      TextView tvContributionDays = ViewBindings.findChildViewById(rootView, id);
      if (tvContributionDays == null) {
        break missingId;
      }

      id = R.id.tvContributionPaused;
      TextView tvContributionPaused = ViewBindings.findChildViewById(rootView, id);
      if (tvContributionPaused == null) {
        break missingId;
      }

      id = R.id.tvContributionPoints;
      TextView tvContributionPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvContributionPoints == null) {
        break missingId;
      }

      id = R.id.tvDividendNotice;
      TextView tvDividendNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvDividendNotice == null) {
        break missingId;
      }

      id = R.id.tvDividendTitle;
      TextView tvDividendTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDividendTitle == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvFeeNotice;
      TextView tvFeeNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvFeeNotice == null) {
        break missingId;
      }

      id = R.id.tvFeeNoticeRed;
      TextView tvFeeNoticeRed = ViewBindings.findChildViewById(rootView, id);
      if (tvFeeNoticeRed == null) {
        break missingId;
      }

      id = R.id.tvIncentiveEntry;
      TextView tvIncentiveEntry = ViewBindings.findChildViewById(rootView, id);
      if (tvIncentiveEntry == null) {
        break missingId;
      }

      id = R.id.tvMonthFee;
      TextView tvMonthFee = ViewBindings.findChildViewById(rootView, id);
      if (tvMonthFee == null) {
        break missingId;
      }

      id = R.id.tvPayStatus;
      TextView tvPayStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPayStatus == null) {
        break missingId;
      }

      id = R.id.tvPrepaidBalance;
      TextView tvPrepaidBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvPrepaidBalance == null) {
        break missingId;
      }

      id = R.id.tvRate;
      TextView tvRate = ViewBindings.findChildViewById(rootView, id);
      if (tvRate == null) {
        break missingId;
      }

      id = R.id.tvRechargeEntry;
      TextView tvRechargeEntry = ViewBindings.findChildViewById(rootView, id);
      if (tvRechargeEntry == null) {
        break missingId;
      }

      id = R.id.tvTotalOrders;
      TextView tvTotalOrders = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalOrders == null) {
        break missingId;
      }

      id = R.id.tvTotalRecharged;
      TextView tvTotalRecharged = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalRecharged == null) {
        break missingId;
      }

      // The cast needs the inflated root to be a NestedScrollView; it runs only after all 26
      // lookups succeed, so a root of another type fails here with ClassCastException rather than
      // the missing-view error.
      return new FragmentWalletBinding((NestedScrollView) rootView, btnContributionDetail,
          btnPayDetail, cardBindingRule, cardContribution, cardDividend, cardFeeNotice, recycler,
          rowPayQualification, tvBalance, tvCompletionRate, tvContributionDays,
          tvContributionPaused, tvContributionPoints, tvDividendNotice, tvDividendTitle, tvEmpty,
          tvFeeNotice, tvFeeNoticeRed, tvIncentiveEntry, tvMonthFee, tvPayStatus, tvPrepaidBalance,
          tvRate, tvRechargeEntry, tvTotalOrders, tvTotalRecharged);
    }
    // Reached only through a break; this local named missingId does not clash with the label of
    // the same name, because Java keeps label names apart from variable names.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type reports a required view absent from the layout, not a null argument, so a
    // catch of NullPointerException around bind or inflate also catches this case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
