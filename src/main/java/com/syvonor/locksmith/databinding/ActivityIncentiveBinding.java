/*
 * Binds the incentive layout to 23 typed fields and its LinearLayout root: four LinearLayout
 * containers, one SwipeRefreshLayout and eighteen TextView views. The inflate overloads only
 * inflate R.layout.activity_incentive, optionally attach it, and pass the root on to bind, the
 * single place that creates instances. bind checks the ids one by one in alphabetical order and
 * stops at the first absent view with an exception carrying that view's resource name. After that
 * the binding is a fixed set of references with no behavior of its own.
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
 * 文件名称：ActivityIncentiveBinding
 * 功能描述：通过查看绑定生成的页面绑定类。
 * 
 * 技术要点：
 * - 视图绑定
 * - 类型安全视图访问
 */
public final class ActivityIncentiveBinding implements ViewBinding {
  /**
   * Private root, returned typed as LinearLayout by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is final and set once in the constructor from a non-null lookup result, so
   * it never changes or becomes null for the life of the binding.
   */
  @NonNull
  public final LinearLayout bannerAccrual;

  @NonNull
  public final LinearLayout myDataGroup;

  /**
   * Holds the pull-to-refresh container; refresh handling is wired by the code that uses this
   * binding.
   */
  @NonNull
  public final SwipeRefreshLayout swipe;

  /**
   * TextView fields from here on follow their ids alphabetically, which also fixes their order in
   * the constructor and in bind.
   */
  @NonNull
  public final TextView tvAccrualBanner;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvCurrentPoints;

  @NonNull
  public final TextView tvDisqualified;

  @NonNull
  public final TextView tvEffectiveBase;

  @NonNull
  public final TextView tvEligible;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvHistPoints;

  @NonNull
  public final TextView tvJoinYear;

  @NonNull
  public final TextView tvMyDataPaused;

  @NonNull
  public final TextView tvMyEmpty;

  @NonNull
  public final TextView tvReward;

  @NonNull
  public final TextView tvRules;

  @NonNull
  public final TextView tvSenior;

  @NonNull
  public final TextView tvStatusText;

  @NonNull
  public final TextView tvTotalPoints;

  @NonNull
  public final TextView tvViolationsEmpty;

  @NonNull
  public final TextView tvYearlyEmpty;

  /**
   * The last two containers sort after the tv ids, which is why they come last rather than beside
   * the other LinearLayout fields.
   */
  @NonNull
  public final LinearLayout violationsContainer;

  @NonNull
  public final LinearLayout yearlyContainer;

  /**
   * Reachable only through bind; the argument order mirrors the field order, and since most
   * parameters are TextView, a swapped pair would compile and bind views to the wrong fields.
   */
  private ActivityIncentiveBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bannerAccrual, @NonNull LinearLayout myDataGroup,
      @NonNull SwipeRefreshLayout swipe, @NonNull TextView tvAccrualBanner,
      @NonNull TextView tvBack, @NonNull TextView tvCurrentPoints, @NonNull TextView tvDisqualified,
      @NonNull TextView tvEffectiveBase, @NonNull TextView tvEligible, @NonNull TextView tvError,
      @NonNull TextView tvHistPoints, @NonNull TextView tvJoinYear,
      @NonNull TextView tvMyDataPaused, @NonNull TextView tvMyEmpty, @NonNull TextView tvReward,
      @NonNull TextView tvRules, @NonNull TextView tvSenior, @NonNull TextView tvStatusText,
      @NonNull TextView tvTotalPoints, @NonNull TextView tvViolationsEmpty,
      @NonNull TextView tvYearlyEmpty, @NonNull LinearLayout violationsContainer,
      @NonNull LinearLayout yearlyContainer) {
    this.rootView = rootView;
    this.bannerAccrual = bannerAccrual;
    this.myDataGroup = myDataGroup;
    this.swipe = swipe;
    this.tvAccrualBanner = tvAccrualBanner;
    this.tvBack = tvBack;
    this.tvCurrentPoints = tvCurrentPoints;
    this.tvDisqualified = tvDisqualified;
    this.tvEffectiveBase = tvEffectiveBase;
    this.tvEligible = tvEligible;
    this.tvError = tvError;
    this.tvHistPoints = tvHistPoints;
    this.tvJoinYear = tvJoinYear;
    this.tvMyDataPaused = tvMyDataPaused;
    this.tvMyEmpty = tvMyEmpty;
    this.tvReward = tvReward;
    this.tvRules = tvRules;
    this.tvSenior = tvSenior;
    this.tvStatusText = tvStatusText;
    this.tvTotalPoints = tvTotalPoints;
    this.tvViolationsEmpty = tvViolationsEmpty;
    this.tvYearlyEmpty = tvYearlyEmpty;
    this.violationsContainer = violationsContainer;
    this.yearlyContainer = yearlyContainer;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower LinearLayout type.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIncentiveBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIncentiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives parent only for layout params, never to attach; when attachToParent is
    // true the root is added with addView, so parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_incentive, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIncentiveBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup records its id first, so breaking out of this labeled block leaves id pointing
    // at the view that was missing, and the code after the block reports exactly that one.
    missingId: {
      id = R.id.bannerAccrual;
      LinearLayout bannerAccrual = ViewBindings.findChildViewById(rootView, id);
      if (bannerAccrual == null) {
        break missingId;
      }

      id = R.id.myDataGroup;
      LinearLayout myDataGroup = ViewBindings.findChildViewById(rootView, id);
      if (myDataGroup == null) {
        break missingId;
      }

      id = R.id.swipe;
      // The generic lookup casts its result to SwipeRefreshLayout on assignment, so a differently
      // typed view with this id raises ClassCastException rather than breaking out.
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

      id = R.id.tvCurrentPoints;
      TextView tvCurrentPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentPoints == null) {
        break missingId;
      }

      id = R.id.tvDisqualified;
      TextView tvDisqualified = ViewBindings.findChildViewById(rootView, id);
      if (tvDisqualified == null) {
        break missingId;
      }

      id = R.id.tvEffectiveBase;
      TextView tvEffectiveBase = ViewBindings.findChildViewById(rootView, id);
      if (tvEffectiveBase == null) {
        break missingId;
      }

      id = R.id.tvEligible;
      TextView tvEligible = ViewBindings.findChildViewById(rootView, id);
      if (tvEligible == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvHistPoints;
      TextView tvHistPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvHistPoints == null) {
        break missingId;
      }

      id = R.id.tvJoinYear;
      TextView tvJoinYear = ViewBindings.findChildViewById(rootView, id);
      if (tvJoinYear == null) {
        break missingId;
      }

      id = R.id.tvMyDataPaused;
      TextView tvMyDataPaused = ViewBindings.findChildViewById(rootView, id);
      if (tvMyDataPaused == null) {
        break missingId;
      }

      id = R.id.tvMyEmpty;
      TextView tvMyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvMyEmpty == null) {
        break missingId;
      }

      id = R.id.tvReward;
      TextView tvReward = ViewBindings.findChildViewById(rootView, id);
      if (tvReward == null) {
        break missingId;
      }

      id = R.id.tvRules;
      TextView tvRules = ViewBindings.findChildViewById(rootView, id);
      if (tvRules == null) {
        break missingId;
      }

      id = R.id.tvSenior;
      TextView tvSenior = ViewBindings.findChildViewById(rootView, id);
      if (tvSenior == null) {
        break missingId;
      }

      id = R.id.tvStatusText;
      TextView tvStatusText = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusText == null) {
        break missingId;
      }

      id = R.id.tvTotalPoints;
      TextView tvTotalPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalPoints == null) {
        break missingId;
      }

      id = R.id.tvViolationsEmpty;
      TextView tvViolationsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvViolationsEmpty == null) {
        break missingId;
      }

      id = R.id.tvYearlyEmpty;
      TextView tvYearlyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvYearlyEmpty == null) {
        break missingId;
      }

      id = R.id.violationsContainer;
      LinearLayout violationsContainer = ViewBindings.findChildViewById(rootView, id);
      if (violationsContainer == null) {
        break missingId;
      }

      // Final lookup; a null here leaves id as R.id.yearlyContainer for the error message.
      id = R.id.yearlyContainer;
      LinearLayout yearlyContainer = ViewBindings.findChildViewById(rootView, id);
      if (yearlyContainer == null) {
        break missingId;
      }

      // Only reached when all 23 views were found; the root itself must be a LinearLayout for this
      // cast to succeed.
      return new ActivityIncentiveBinding((LinearLayout) rootView, bannerAccrual, myDataGroup,
          swipe, tvAccrualBanner, tvBack, tvCurrentPoints, tvDisqualified, tvEffectiveBase,
          tvEligible, tvError, tvHistPoints, tvJoinYear, tvMyDataPaused, tvMyEmpty, tvReward,
          tvRules, tvSenior, tvStatusText, tvTotalPoints, tvViolationsEmpty, tvYearlyEmpty,
          violationsContainer, yearlyContainer);
    }
    // Converts the failing id to its resource name, such as one ending in id/tvReward, so the
    // NullPointerException names the absent view instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
