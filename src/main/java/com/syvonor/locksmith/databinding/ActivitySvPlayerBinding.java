/*
 * Binds the video player screen: a LinearLayout root with a loading box, a progress view, four
 * text views and a VideoView. inflate builds the tree and passes it to bind, or bind takes an
 * existing tree. bind requires all seven children and throws on the first missing one, so every
 * field of a returned binding is non-null and belongs to the tree that getRoot returns.
 */
package com.syvonor.locksmith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvonor.locksmith.R;

/**
 * Fields are final and set once, so a binding stays tied to the single tree it was bound to;
 * binding a new tree needs a new instance.
 */
public final class ActivitySvPlayerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout loadingBox;

  @NonNull
  public final ProgressBar pb;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvLoading;

  @NonNull
  public final TextView tvSave;

  @NonNull
  public final VideoView video;

  private ActivitySvPlayerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout loadingBox, @NonNull ProgressBar pb, @NonNull TextView tvBack,
      @NonNull TextView tvInfo, @NonNull TextView tvLoading, @NonNull TextView tvSave,
      @NonNull VideoView video) {
    this.rootView = rootView;
    this.loadingBox = loadingBox;
    this.pb = pb;
    this.tvBack = tvBack;
    this.tvInfo = tvInfo;
    this.tvLoading = tvLoading;
    this.tvSave = tvSave;
    this.video = video;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySvPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller must place the returned root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySvPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater apply the root's layout params
    // while still returning the layout root for bind.
    View root = inflater.inflate(R.layout.activity_sv_player, parent, false);
    // When attachToParent is true, parent must not be null, and the view is added before bind can
    // throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySvPlayerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    // Checks run from loadingBox to video; if the VideoView alone is missing, six lookups succeed
    // before the error names it.
    missingId: {
      id = R.id.loadingBox;
      LinearLayout loadingBox = ViewBindings.findChildViewById(rootView, id);
      if (loadingBox == null) {
        break missingId;
      }

      id = R.id.pb;
      ProgressBar pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
        break missingId;
      }

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvLoading;
      TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLoading == null) {
        break missingId;
      }

      id = R.id.tvSave;
      TextView tvSave = ViewBindings.findChildViewById(rootView, id);
      if (tvSave == null) {
        break missingId;
      }

      id = R.id.video;
      VideoView video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout's root is not a LinearLayout.
      return new ActivitySvPlayerBinding((LinearLayout) rootView, loadingBox, pb, tvBack, tvInfo,
          tvLoading, tvSave, video);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
