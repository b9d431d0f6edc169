/*
 * Inflates the main_form layout or wraps an existing instance, exposing its FrameLayout root and
 * six children: a MaterialToolbar, a LinearLayout, a TextView, a FragmentContainerView and two
 * Buttons. Both inflate overloads go through bind, which finds those six by id under the root in
 * declaration order and throws on the first gap, so fields read after inflate are never null.
 */
package com.daltatro.android.ipclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltatro.android.ipclient.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class MainFormBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final MaterialToolbar mainToolbar;

  @NonNull
  public final LinearLayout mainToolbarInside;

  @NonNull
  public final TextView mainUserstitle;

  @NonNull
  public final FragmentContainerView navHostFragment;

  @NonNull
  public final Button settingsButton;

  @NonNull
  public final Button themeButton;

  /**
   * Parameter order matters: settingsButton and themeButton share the Button type, so swapping
   * them compiles but binds each field to the wrong view.
   */
  public MainFormBinding(@NonNull FrameLayout rootView, @NonNull MaterialToolbar mainToolbar,
      @NonNull LinearLayout mainToolbarInside, @NonNull TextView mainUserstitle,
      @NonNull FragmentContainerView navHostFragment, @NonNull Button settingsButton,
      @NonNull Button themeButton) {
    this.rootView = rootView;
    this.mainToolbar = mainToolbar;
    this.mainToolbarInside = mainToolbarInside;
    this.mainUserstitle = mainUserstitle;
    this.navHostFragment = navHostFragment;
    this.settingsButton = settingsButton;
    this.themeButton = themeButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainFormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so the FrameLayout root is what comes back and gets bound; attaching,
    // when asked for, is a separate addView.
    View root = inflater.inflate(R.layout.main_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainFormBinding bind(@NonNull View rootView) {
    // On a missing view, leaves the block with its id set for the error message.
    int id;
    missingId: {
      id = R.id.main_toolbar;
      MaterialToolbar mainToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mainToolbar == null) {
        break missingId;
      }

      // Searched from the root like every other view, not from mainToolbar, so it need only sit
      // somewhere below the root.
      id = R.id.main_toolbar_inside;
      LinearLayout mainToolbarInside = ViewBindings.findChildViewById(rootView, id);
      if (mainToolbarInside == null) {
        break missingId;
      }

      id = R.id.main_userstitle;
      TextView mainUserstitle = ViewBindings.findChildViewById(rootView, id);
      if (mainUserstitle == null) {
        break missingId;
      }

      // Binds the container view itself; views inside any fragment it shows are not fields of this
      // binding.
      id = R.id.nav_host_fragment;
      FragmentContainerView navHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragment == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      Button settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.themeButton;
      Button themeButton = ViewBindings.findChildViewById(rootView, id);
      if (themeButton == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; the cast throws ClassCastException if the root
      // is not a FrameLayout.
      return new MainFormBinding((FrameLayout) rootView, mainToolbar, mainToolbarInside,
          mainUserstitle, navHostFragment, settingsButton, themeButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
