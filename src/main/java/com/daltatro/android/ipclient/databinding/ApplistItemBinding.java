/*
 * Inflates the applist_item layout or wraps an existing view of it, exposing its LinearLayout
 * root, a MaterialCheckBox and an ImageView. Each inflate path ends in bind, which resolves the
 * two children by id in turn and throws on the first one missing, so callers get either a fully
 * populated binding or an exception.
 */
package com.daltatro.android.ipclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltatro.android.ipclient.R;
import com.google.android.material.checkbox.MaterialCheckBox;

public final class ApplistItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final MaterialCheckBox appCheckBox;

  @NonNull
  public final ImageView appImage;

  public ApplistItemBinding(@NonNull LinearLayout rootView, @NonNull MaterialCheckBox appCheckBox,
      @NonNull ImageView appImage) {
    this.rootView = rootView;
    this.appCheckBox = appCheckBox;
    this.appImage = appImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ApplistItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ApplistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the item root, not the parent; attaching,
    // when asked for, is done by addView afterwards.
    View root = inflater.inflate(R.layout.applist_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ApplistItemBinding bind(@NonNull View rootView) {
    // On a missing view, leaves the block with its id set for the error message.
    int id;
    missingId: {
      // Lookups run in field order: with both views absent, id still holds appCheckBox's id at the
      // break, so only that name reaches the message and appImage is never searched.
      id = R.id.appCheckBox;
      MaterialCheckBox appCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (appCheckBox == null) {
        break missingId;
      }

      id = R.id.appImage;
      ImageView appImage = ViewBindings.findChildViewById(rootView, id);
      if (appImage == null) {
        break missingId;
      }

      return new ApplistItemBinding((LinearLayout) rootView, appCheckBox, appImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
