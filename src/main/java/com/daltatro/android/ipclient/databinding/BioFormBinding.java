/*
 * Inflates the bio_form layout or wraps an existing copy, giving typed access to its ScrollView
 * root, a TextView, a ProgressBar and a MaterialToolbar. bind fills the three child fields by id
 * lookups under the root, in declaration order, and turns the first miss into an exception, so the
 * constructor is reached only when all are found.
 */
package com.daltatro.android.ipclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltatro.android.ipclient.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class BioFormBinding implements ViewBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final TextView bioMsg;

  @NonNull
  public final ProgressBar bioProgress;

  @NonNull
  public final MaterialToolbar bioToolbar;

  public BioFormBinding(@NonNull ScrollView rootView, @NonNull TextView bioMsg,
      @NonNull ProgressBar bioProgress, @NonNull MaterialToolbar bioToolbar) {
    this.rootView = rootView;
    this.bioMsg = bioMsg;
    this.bioProgress = bioProgress;
    this.bioToolbar = bioToolbar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BioFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BioFormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent while not attaching lets the inflater size the root from parent's layout
    // params yet still return the root itself.
    View root = inflater.inflate(R.layout.bio_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BioFormBinding bind(@NonNull View rootView) {
    // On a missing view, leaves the block with its id set for the error message.
    int id;
    missingId: {
      id = R.id.bio_msg;
      TextView bioMsg = ViewBindings.findChildViewById(rootView, id);
      if (bioMsg == null) {
        break missingId;
      }

      // Reached only when bio_msg was found; if bio_progress is missing, id now holds its value,
      // so the thrown message names bio_progress rather than bio_msg.
      id = R.id.bio_progress;
      ProgressBar bioProgress = ViewBindings.findChildViewById(rootView, id);
      if (bioProgress == null) {
        break missingId;
      }

      id = R.id.bio_toolbar;
      MaterialToolbar bioToolbar = ViewBindings.findChildViewById(rootView, id);
      if (bioToolbar == null) {
        break missingId;
      }

      // The root must be a ScrollView or this cast throws ClassCastException.
      return new BioFormBinding((ScrollView) rootView, bioMsg, bioProgress, bioToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
