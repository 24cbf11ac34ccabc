/*
 * Binds the contribution layout to 26 typed fields plus its LinearLayout root: five LinearLayout
 * containers, one SwipeRefreshLayout and twenty TextView views. Either inflate overload inflates
 * R.layout.activity_contribution and hands the root to bind, and bind can also be called directly
 * on a root inflated elsewhere. bind searches for all 26 ids in a fixed order and either returns a
 * fully populated instance or throws naming the first id it could not find, so holders of an
 * instance need no null checks. The object keeps no other state and does no work after
 * construction.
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

/**
 * 文件名称：ActivityContributionBinding
 * 功能描述：通过查看绑定生成的页面绑定类。
 * 
 * 技术要点：
 * - 视图绑定
 * - 类型安全视图访问
 */
public final class ActivityContributionBinding implements ViewBinding {
  /**
   * Kept private, so the only way to reach the root is getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Fields are declared in alphabetical order of their ids, the same order used by the constructor
   * and by bind. Each is final and non-null, fixed to the view found in bind: code may change a
   * container's children but not replace the container.
   */
  @NonNull
  public final LinearLayout bannerAccrual;

  @NonNull
  public final LinearLayout dataGroup;

  @NonNull
  public final LinearLayout detailsContainer;

  @NonNull
  public final LinearLayout incYearlyContainer;

  @NonNull
  public final LinearLayout rulesCard;

  /**
   * SwipeRefreshLayout is the AndroidX pull-to-refresh container; the binding only holds the
   * reference, so its listener and refreshing flag are set by whoever uses this binding.
   */
  @NonNull
  public final SwipeRefreshLayout swipe;

  /**
   * The twenty TextView fields start here, still in alphabetical order of their ids.
   */
  @NonNull
  public final TextView tvAccrualBanner;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvDetailsEmpty;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvIncCurrent;

  @NonNull
  public final TextView tvIncDisqualified;

  @NonNull
  public final TextView tvIncEligible;

  @NonNull
  public final TextView tvIncHist;

  @NonNull
  public final TextView tvIncJoinYear;

  @NonNull
  public final TextView tvIncReward;

  @NonNull
  public final TextView tvIncSenior;

  @NonNull
  public final TextView tvIncStatus;

  @NonNull
  public final TextView tvIncTotal;

  @NonNull
  public final TextView tvIncYearlyEmpty;

  @NonNull
  public final TextView tvMilestoneCount;

  @NonNull
  public final TextView tvMilestoneHint;

  @NonNull
  public final TextView tvOnlineDays;

  @NonNull
  public final TextView tvPausedNote;

  @NonNull
  public final TextView tvRules;

  @NonNull
  public final TextView tvTotalPoints;

  /**
   * Called only from bind. With 27 parameters, most of them TextView, swapping two arguments would
   * still compile, so any change here must keep each argument matched to its field by name.
   */
  private ActivityContributionBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bannerAccrual, @NonNull LinearLayout dataGroup,
      @NonNull LinearLayout detailsContainer, @NonNull LinearLayout incYearlyContainer,
      @NonNull LinearLayout rulesCard, @NonNull SwipeRefreshLayout swipe,
      @NonNull TextView tvAccrualBanner, @NonNull TextView tvBack,
      @NonNull TextView tvDetailsEmpty, @NonNull TextView tvError, @NonNull TextView tvIncCurrent,
      @NonNull TextView tvIncDisqualified, @NonNull TextView tvIncEligible,
      @NonNull TextView tvIncHist, @NonNull TextView tvIncJoinYear, @NonNull TextView tvIncReward,
      @NonNull TextView tvIncSenior, @NonNull TextView tvIncStatus, @NonNull TextView tvIncTotal,
      @NonNull TextView tvIncYearlyEmpty, @NonNull TextView tvMilestoneCount,
      @NonNull TextView tvMilestoneHint, @NonNull TextView tvOnlineDays,
      @NonNull TextView tvPausedNote, @NonNull TextView tvRules, @NonNull TextView tvTotalPoints) {
    this.rootView = rootView;
    this.bannerAccrual = bannerAccrual;
    this.dataGroup = dataGroup;
    this.detailsContainer = detailsContainer;
    this.incYearlyContainer = incYearlyContainer;
    this.rulesCard = rulesCard;
    this.swipe = swipe;
    this.tvAccrualBanner = tvAccrualBanner;
    this.tvBack = tvBack;
    this.tvDetailsEmpty = tvDetailsEmpty;
    this.tvError = tvError;
    this.tvIncCurrent = tvIncCurrent;
    this.tvIncDisqualified = tvIncDisqualified;
    this.tvIncEligible = tvIncEligible;
    this.tvIncHist = tvIncHist;
    this.tvIncJoinYear = tvIncJoinYear;
    this.tvIncReward = tvIncReward;
    this.tvIncSenior = tvIncSenior;
    this.tvIncStatus = tvIncStatus;
    this.tvIncTotal = tvIncTotal;
    this.tvIncYearlyEmpty = tvIncYearlyEmpty;
    this.tvMilestoneCount = tvMilestoneCount;
    this.tvMilestoneHint = tvMilestoneHint;
    this.tvOnlineDays = tvOnlineDays;
    this.tvPausedNote = tvPausedNote;
    this.tvRules = tvRules;
    this.tvTotalPoints = tvTotalPoints;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to LinearLayout, so callers get the root
   * without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContributionBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the inflater has no parent to derive the
    // root's layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContributionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build layout params here; attaching happens separately below, which
    // means attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_contribution, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContributionBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block by break skips the return and reaches the throw; because id is assigned
    // before each lookup, it always holds the id of the lookup that returned null.
    missingId: {
      id = R.id.bannerAccrual;
      LinearLayout bannerAccrual = ViewBindings.findChildViewById(rootView, id);
      if (bannerAccrual == null) {
        break missingId;
      }

      id = R.id.dataGroup;
      LinearLayout dataGroup = ViewBindings.findChildViewById(rootView, id);
      if (dataGroup == null) {
        break missingId;
      }

      id = R.id.detailsContainer;
      LinearLayout detailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailsContainer == null) {
        break missingId;
      }

      id = R.id.incYearlyContainer;
      LinearLayout incYearlyContainer = ViewBindings.findChildViewById(rootView, id);
      if (incYearlyContainer == null) {
        break missingId;
      }

      id = R.id.rulesCard;
      LinearLayout rulesCard = ViewBindings.findChildViewById(rootView, id);
      if (rulesCard == null) {
        break missingId;
      }

      // findChildViewById is generic, so this assignment casts to SwipeRefreshLayout; a view with
      // this id but of another type throws ClassCastException instead of taking the missing-id
      // path.
      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.tvAccrualBanner;
      TextView tvAccrualBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvAccrualBanner == null) {
        break missingId;
      }

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvDetailsEmpty;
      TextView tvDetailsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailsEmpty == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvIncCurrent;
      TextView tvIncCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvIncCurrent == null) {
        break missingId;
      }

      id = R.id.tvIncDisqualified;
      TextView tvIncDisqualified = ViewBindings.findChildViewById(rootView, id);
      if (tvIncDisqualified == null) {
        break missingId;
      }

      id = R.id.tvIncEligible;
      TextView tvIncEligible = ViewBindings.findChildViewById(rootView, id);
      if (tvIncEligible == null) {
        break missingId;
      }

      id = R.id.tvIncHist;
      TextView tvIncHist = ViewBindings.findChildViewById(rootView, id);
      if (tvIncHist == null) {
        break missingId;
      }

      id = R.id.tvIncJoinYear;
      TextView tvIncJoinYear = ViewBindings.findChildViewById(rootView, id);
      if (tvIncJoinYear == null) {
        break missingId;
      }

      id = R.id.tvIncReward;
      TextView tvIncReward = ViewBindings.findChildViewById(rootView, id);
      if (tvIncReward == null) {
        break missingId;
      }

      id = R.id.tvIncSenior;
      TextView tvIncSenior = ViewBindings.findChildViewById(rootView, id);
      if (tvIncSenior == null) {
        break missingId;
      }

      id = R.id.tvIncStatus;
      TextView tvIncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvIncStatus == null) {
        break missingId;
      }

      id = R.id.tvIncTotal;
      TextView tvIncTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvIncTotal == null) {
        break missingId;
      }

      id = R.id.tvIncYearlyEmpty;
      TextView tvIncYearlyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvIncYearlyEmpty == null) {
        break missingId;
      }

      id = R.id.tvMilestoneCount;
      TextView tvMilestoneCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMilestoneCount == null) {
        break missingId;
      }

      id = R.id.tvMilestoneHint;
      TextView tvMilestoneHint = ViewBindings.findChildViewById(rootView, id);
      if (tvMilestoneHint == null) {
        break missingId;
      }

      id = R.id.tvOnlineDays;
      TextView tvOnlineDays = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineDays == null) {
        break missingId;
      }

      id = R.id.tvPausedNote;
      TextView tvPausedNote = ViewBindings.findChildViewById(rootView, id);
      if (tvPausedNote == null) {
        break missingId;
      }

      id = R.id.tvRules;
      TextView tvRules = ViewBindings.findChildViewById(rootView, id);
      if (tvRules == null) {
        break missingId;
      }

      // Last lookup; if it fails, id is R.id.tvTotalPoints when control reaches the throw.
      id = R.id.tvTotalPoints;
      TextView tvTotalPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalPoints == null) {
        break missingId;
      }

      // Reached only when all 26 lookups succeeded; the root cast still requires the root to be a
      // LinearLayout.
      return new ActivityContributionBinding((LinearLayout) rootView, bannerAccrual, dataGroup,
          detailsContainer, incYearlyContainer, rulesCard, swipe, tvAccrualBanner, tvBack,
          tvDetailsEmpty, tvError, tvIncCurrent, tvIncDisqualified, tvIncEligible, tvIncHist,
          tvIncJoinYear, tvIncReward, tvIncSenior, tvIncStatus, tvIncTotal, tvIncYearlyEmpty,
          tvMilestoneCount, tvMilestoneHint, tvOnlineDays, tvPausedNote, tvRules, tvTotalPoints);
    }
    // For example, with tvRules absent from the layout, the resource name ends in id/tvRules and
    // is appended to the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
