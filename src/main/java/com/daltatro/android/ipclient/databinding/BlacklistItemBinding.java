/*
 * Inflates the blacklist_item layout or wraps an existing view of it, holding typed references to
 * its LinearLayout root, a Button, an ImageView and a TextView. bind resolves the three children
 * one by one under the root and builds the binding only when all exist; the first absent id
 * becomes the subject of a thrown NullPointerException.
 */
package com.daltatro.android.ipclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltatro.android.ipclient.R;

public final class BlacklistItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button blacklistDeleteButton;

  @NonNull
  public final ImageView blacklistImage;

  @NonNull
  public final TextView blacklistItemName;

  public BlacklistItemBinding(@NonNull LinearLayout rootView,
      @NonNull Button blacklistDeleteButton, @NonNull ImageView blacklistImage,
      @NonNull TextView blacklistItemName) {
    this.rootView = rootView;
    this.blacklistDeleteButton = blacklistDeleteButton;
    this.blacklistImage = blacklistImage;
    this.blacklistItemName = blacklistItemName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlacklistItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlacklistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.blacklist_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlacklistItemBinding bind(@NonNull View rootView) {
    // On a missing view, leaves the block with its id set for the error message.
    int id;
    missingId: {
      id = R.id.blacklistDeleteButton;
      // findChildViewById searches the root's descendants, not the root itself, so an id placed on
      // the root would not satisfy this lookup.
      Button blacklistDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (blacklistDeleteButton == null) {
        break missingId;
      }

      id = R.id.blacklistImage;
      ImageView blacklistImage = ViewBindings.findChildViewById(rootView, id);
      if (blacklistImage == null) {
        break missingId;
      }

      id = R.id.blacklistItemName;
      TextView blacklistItemName = ViewBindings.findChildViewById(rootView, id);
      if (blacklistItemName == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the three children are passed in the constructor's
      // parameter order.
      return new BlacklistItemBinding((LinearLayout) rootView, blacklistDeleteButton, blacklistImage,
          blacklistItemName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers need no throws clause but get a crash if the
    // layout lacks one of these views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
