/*
 * Gives typed access to the profile screen's views: a ScrollView root and, beneath it, buttons, a
 * radius input, a work-status radio group with three options, a series of clickable rows, three
 * switches and several text views. inflate creates the tree from the profile layout, optionally
 * adds it to a parent, then calls bind. bind resolves each child by id in field order and builds
 * the holder only when all are found. Otherwise it throws naming the first missing id. The
 * ScrollView root also fills the scrollProfile field, so that field and getRoot return the same
 * object.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.syvonor.locksmith.R;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * Same object as scrollProfile, because bind passes the root ScrollView for both parameters.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAudit;

  @NonNull
  public final MaterialButton btnDeactivate;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnSaveRadius;

  @NonNull
  public final EditText etRadius;

  @NonNull
  public final RadioButton rbBusy;

  @NonNull
  public final RadioButton rbOffline;

  @NonNull
  public final RadioButton rbOnline;

  @NonNull
  public final RadioGroup rgWorkStatus;

  @NonNull
  public final LinearLayout rowAbout;

  @NonNull
  public final LinearLayout rowChangePwd;

  @NonNull
  public final LinearLayout rowDistrict;

  @NonNull
  public final LinearLayout rowIncentive;

  @NonNull
  public final LinearLayout rowMall;

  @NonNull
  public final LinearLayout rowMyBindings;

  @NonNull
  public final LinearLayout rowMyLink;

  @NonNull
  public final LinearLayout rowPermissionGuide;

  @NonNull
  public final LinearLayout rowRadius;

  @NonNull
  public final LinearLayout rowSvPush;

  @NonNull
  public final LinearLayout rowVideo;

  @NonNull
  public final LinearLayout rowWallet;

  /**
   * Not a child lookup: bind assigns the root itself to this field, so it is never null once a
   * holder exists.
   */
  @NonNull
  public final ScrollView scrollProfile;

  @NonNull
  public final SwitchCompat swAccept;

  @NonNull
  public final SwitchCompat swSvPush;

  @NonNull
  public final SwitchCompat swTts;

  @NonNull
  public final TextView tvCertCountdown;

  @NonNull
  public final TextView tvCertSuspend;

  @NonNull
  public final TextView tvDistrict;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSvPushHint;

  @NonNull
  public final TextView tvSvPushSub;

  /**
   * Private, so instances exist only through bind, after each view has passed its null check. The
   * parameter order must stay in step with the argument list in bind, since adjacent parameters of
   * the same type, such as the LinearLayout rows, would silently swap if misordered.
   */
  private FragmentProfileBinding(@NonNull ScrollView rootView, @NonNull Button btnAudit,
      @NonNull MaterialButton btnDeactivate, @NonNull Button btnLogout,
      @NonNull Button btnSaveRadius, @NonNull EditText etRadius, @NonNull RadioButton rbBusy,
      @NonNull RadioButton rbOffline, @NonNull RadioButton rbOnline,
      @NonNull RadioGroup rgWorkStatus, @NonNull LinearLayout rowAbout,
      @NonNull LinearLayout rowChangePwd, @NonNull LinearLayout rowDistrict,
      @NonNull LinearLayout rowIncentive, @NonNull LinearLayout rowMall,
      @NonNull LinearLayout rowMyBindings, @NonNull LinearLayout rowMyLink,
      @NonNull LinearLayout rowPermissionGuide, @NonNull LinearLayout rowRadius,
      @NonNull LinearLayout rowSvPush, @NonNull LinearLayout rowVideo,
      @NonNull LinearLayout rowWallet, @NonNull ScrollView scrollProfile,
      @NonNull SwitchCompat swAccept, @NonNull SwitchCompat swSvPush, @NonNull SwitchCompat swTts,
      @NonNull TextView tvCertCountdown, @NonNull TextView tvCertSuspend,
      @NonNull TextView tvDistrict, @NonNull TextView tvName, @NonNull TextView tvPhone,
      @NonNull TextView tvStatus, @NonNull TextView tvSvPushHint, @NonNull TextView tvSvPushSub) {
    this.rootView = rootView;
    this.btnAudit = btnAudit;
    this.btnDeactivate = btnDeactivate;
    this.btnLogout = btnLogout;
    this.btnSaveRadius = btnSaveRadius;
    this.etRadius = etRadius;
    this.rbBusy = rbBusy;
    this.rbOffline = rbOffline;
    this.rbOnline = rbOnline;
    this.rgWorkStatus = rgWorkStatus;
    this.rowAbout = rowAbout;
    this.rowChangePwd = rowChangePwd;
    this.rowDistrict = rowDistrict;
    this.rowIncentive = rowIncentive;
    this.rowMall = rowMall;
    this.rowMyBindings = rowMyBindings;
    this.rowMyLink = rowMyLink;
    this.rowPermissionGuide = rowPermissionGuide;
    this.rowRadius = rowRadius;
    this.rowSvPush = rowSvPush;
    this.rowVideo = rowVideo;
    this.rowWallet = rowWallet;
    this.scrollProfile = scrollProfile;
    this.swAccept = swAccept;
    this.swSvPush = swSvPush;
    this.swTts = swTts;
    this.tvCertCountdown = tvCertCountdown;
    this.tvCertSuspend = tvCertSuspend;
    this.tvDistrict = tvDistrict;
    this.tvName = tvName;
    this.tvPhone = tvPhone;
    this.tvStatus = tvStatus;
    this.tvSvPushHint = tvSvPushHint;
    this.tvSvPushSub = tvSvPushSub;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the inflated root is not attached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the call returns the layout's root ScrollView rather than the parent.
    // bind needs that root to cast and search it.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup below assigns id before searching, so a break leaves id naming the view that
    // was not found. Later lookups in the block are skipped.
    missingId: {
      id = R.id.btnAudit;
      // The lookup walks the root's direct children in order and searches each subtree. The root
      // view itself is not matched, and for a duplicated id the earlier child's match is returned.
      Button btnAudit = ViewBindings.findChildViewById(rootView, id);
      if (btnAudit == null) {
        break missingId;
      }

      id = R.id.btnDeactivate;
      MaterialButton btnDeactivate = ViewBindings.findChildViewById(rootView, id);
      if (btnDeactivate == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnSaveRadius;
      Button btnSaveRadius = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveRadius == null) {
        break missingId;
      }

      id = R.id.etRadius;
      EditText etRadius = ViewBindings.findChildViewById(rootView, id);
      if (etRadius == null) {
        break missingId;
      }

      // The three radio buttons and their group are resolved separately, so each must carry its
      // own id in the layout even though the buttons sit inside the group.
      id = R.id.rbBusy;
      RadioButton rbBusy = ViewBindings.findChildViewById(rootView, id);
      if (rbBusy == null) {
        break missingId;
      }

      id = R.id.rbOffline;
      RadioButton rbOffline = ViewBindings.findChildViewById(rootView, id);
      if (rbOffline == null) {
        break missingId;
      }

      id = R.id.rbOnline;
      RadioButton rbOnline = ViewBindings.findChildViewById(rootView, id);
      if (rbOnline == null) {
        break missingId;
      }

      id = R.id.rgWorkStatus;
      RadioGroup rgWorkStatus = ViewBindings.findChildViewById(rootView, id);
      if (rgWorkStatus == null) {
        break missingId;
      }

      id = R.id.rowAbout;
      LinearLayout rowAbout = ViewBindings.findChildViewById(rootView, id);
      if (rowAbout == null) {
        break missingId;
      }

      id = R.id.rowChangePwd;
      LinearLayout rowChangePwd = ViewBindings.findChildViewById(rootView, id);
      if (rowChangePwd == null) {
        break missingId;
      }

      id = R.id.rowDistrict;
      LinearLayout rowDistrict = ViewBindings.findChildViewById(rootView, id);
      if (rowDistrict == null) {
        break missingId;
      }

      id = R.id.rowIncentive;
      LinearLayout rowIncentive = ViewBindings.findChildViewById(rootView, id);
      if (rowIncentive == null) {
        break missingId;
      }

      id = R.id.rowMall;
      LinearLayout rowMall = ViewBindings.findChildViewById(rootView, id);
      if (rowMall == null) {
        break missingId;
      }

      id = R.id.rowMyBindings;
      LinearLayout rowMyBindings = ViewBindings.findChildViewById(rootView, id);
      if (rowMyBindings == null) {
        break missingId;
      }

      id = R.id.rowMyLink;
      LinearLayout rowMyLink = ViewBindings.findChildViewById(rootView, id);
      if (rowMyLink == null) {
        break missingId;
      }

      id = R.id.rowPermissionGuide;
      LinearLayout rowPermissionGuide = ViewBindings.findChildViewById(rootView, id);
      if (rowPermissionGuide == null) {
        break missingId;
      }

      id = R.id.rowRadius;
      LinearLayout rowRadius = ViewBindings.findChildViewById(rootView, id);
      if (rowRadius == null) {
        break missingId;
      }

      id = R.id.rowSvPush;
      LinearLayout rowSvPush = ViewBindings.findChildViewById(rootView, id);
      if (rowSvPush == null) {
        break missingId;
      }

      id = R.id.rowVideo;
      LinearLayout rowVideo = ViewBindings.findChildViewById(rootView, id);
      if (rowVideo == null) {
        break missingId;
      }

      id = R.id.rowWallet;
      LinearLayout rowWallet = ViewBindings.findChildViewById(rootView, id);
      if (rowWallet == null) {
        break missingId;
      }

      // Taken from the root directly because the child search would not match the root itself. id
      // is left unchanged here, so a later failure still reports its own id. If the root is not a
      // ScrollView, the cast throws a ClassCastException before the remaining lookups run.
      ScrollView scrollProfile = (ScrollView) rootView;

      // The switches are checked in declaration order. For example, if swAccept and swSvPush are
      // found but swTts is missing, the block exits with id equal to R.id.swTts.
      id = R.id.swAccept;
      SwitchCompat swAccept = ViewBindings.findChildViewById(rootView, id);
      if (swAccept == null) {
        break missingId;
      }

      id = R.id.swSvPush;
      SwitchCompat swSvPush = ViewBindings.findChildViewById(rootView, id);
      if (swSvPush == null) {
        break missingId;
      }

      id = R.id.swTts;
      SwitchCompat swTts = ViewBindings.findChildViewById(rootView, id);
      if (swTts == null) {
        break missingId;
      }

      id = R.id.tvCertCountdown;
      TextView tvCertCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvCertCountdown == null) {
        break missingId;
      }

      id = R.id.tvCertSuspend;
      TextView tvCertSuspend = ViewBindings.findChildViewById(rootView, id);
      if (tvCertSuspend == null) {
        break missingId;
      }

      id = R.id.tvDistrict;
      TextView tvDistrict = ViewBindings.findChildViewById(rootView, id);
      if (tvDistrict == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSvPushHint;
      TextView tvSvPushHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSvPushHint == null) {
        break missingId;
      }

      id = R.id.tvSvPushSub;
      TextView tvSvPushSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSvPushSub == null) {
        break missingId;
      }

      // Reached only when all lookups have succeeded. scrollProfile appears twice, once as the
      // root and once as the scrollProfile field.
      return new FragmentProfileBinding(scrollProfile, btnAudit, btnDeactivate, btnLogout,
          btnSaveRadius, etRadius, rbBusy, rbOffline, rbOnline, rgWorkStatus, rowAbout,
          rowChangePwd, rowDistrict, rowIncentive, rowMall, rowMyBindings, rowMyLink,
          rowPermissionGuide, rowRadius, rowSvPush, rowVideo, rowWallet, scrollProfile, swAccept,
          swSvPush, swTts, tvCertCountdown, tvCertSuspend, tvDistrict, tvName, tvPhone, tvStatus,
          tvSvPushHint, tvSvPushSub);
    }
    // Converts the id left by the failed step into its full package:type/entry resource name. That
    // name goes into the NullPointerException message, which is the only signal of which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
