/*
 * Inflates the blacklist_fragment layout, or wraps a view already built from it, and keeps typed
 * handles to its CoordinatorLayout root, a FloatingActionButton, a RecyclerView and a
 * SwitchCompat. Both inflate overloads flow through bind: it looks up the three children by id
 * beneath the root, stops at the first that is missing and throws with that id's resource name,
 * otherwise it casts the root and calls the constructor.
 */
package com.daltatro.android.ipclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltatro.android.ipclient.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class BlacklistFragmentBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton addBlacklistButton;

  @NonNull
  public final RecyclerView blacklistRecyclerView;

  @NonNull
  public final SwitchCompat blacklistSwitch;

  /**
   * Stores the views as given with no runtime checks; only bind guarantees that they come from one
   * layout and are non-null.
   */
  public BlacklistFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton addBlacklistButton,
      @NonNull RecyclerView blacklistRecyclerView, @NonNull SwitchCompat blacklistSwitch) {
    this.rootView = rootView;
    this.addBlacklistButton = addBlacklistButton;
    this.blacklistRecyclerView = blacklistRecyclerView;
    this.blacklistSwitch = blacklistSwitch;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlacklistFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlacklistFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, since addView below is called on it.
    View root = inflater.inflate(R.layout.blacklist_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlacklistFragmentBinding bind(@NonNull View rootView) {
    // On a missing view, leaves the block with its id set for the error message.
    int id;
    missingId: {
      id = R.id.addBlacklistButton;
      FloatingActionButton addBlacklistButton = ViewBindings.findChildViewById(rootView, id);
      if (addBlacklistButton == null) {
        break missingId;
      }

      id = R.id.blacklistRecyclerView;
      RecyclerView blacklistRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (blacklistRecyclerView == null) {
        break missingId;
      }

      // If only the switch is missing, the button and list lookups have already succeeded and the
      // exception names blacklistSwitch.
      id = R.id.blacklistSwitch;
      SwitchCompat blacklistSwitch = ViewBindings.findChildViewById(rootView, id);
      if (blacklistSwitch == null) {
        break missingId;
      }

      return new BlacklistFragmentBinding((CoordinatorLayout) rootView, addBlacklistButton,
          blacklistRecyclerView, blacklistSwitch);
    }
    // Converts the numeric id left by the failed step into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
