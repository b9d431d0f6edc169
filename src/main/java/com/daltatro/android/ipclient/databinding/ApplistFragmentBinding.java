/*
 * Inflates the applist_fragment layout, or wraps a view inflated elsewhere, and exposes its
 * LinearLayout root and its RecyclerView as typed fields. Both inflate overloads finish in bind,
 * which looks the RecyclerView up by id under the root and throws if it is absent, so an instance
 * built that way never holds a missing view.
 */
package com.daltatro.android.ipclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltatro.android.ipclient.R;

public final class ApplistFragmentBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final RecyclerView appRecyclerView;

  public ApplistFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView appRecyclerView) {
    this.rootView = rootView;
    this.appRecyclerView = appRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ApplistFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ApplistFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the layout's own root comes back rather than the parent;
    // parent only lends layout params, and any attaching happens below.
    View root = inflater.inflate(R.layout.applist_fragment, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ApplistFragmentBinding bind(@NonNull View rootView) {
    // On a missing view, leaves the block with its id set for the error message.
    int id;
    missingId: {
      id = R.id.appRecyclerView;
      RecyclerView appRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (appRecyclerView == null) {
        break missingId;
      }

      // Fails with ClassCastException if the layout root is not a LinearLayout.
      return new ApplistFragmentBinding((LinearLayout) rootView, appRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
