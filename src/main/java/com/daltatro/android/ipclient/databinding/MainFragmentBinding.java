/*
 * Inflates the main_fragment layout or wraps an existing instance and exposes its ScrollView root
 * plus twelve typed views, among them layout containers, a progress indicator, buttons, a switch
 * and text views. bind looks up eleven of them by id beneath the root in declaration order, takes
 * mainView from the root itself, and throws on the first id it cannot find; the constructor then
 * receives all thirteen references in a fixed order.
 */
package com.daltatro.android.ipclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltatro.android.ipclient.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class MainFragmentBinding implements ViewBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final ConstraintLayout connectLayout;

  @NonNull
  public final CircularProgressIndicator connectProgress;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LinearLayout linearLayout3;

  @NonNull
  public final Button mainAdduser;

  @NonNull
  public final MaterialButton mainConnect;

  @NonNull
  public final SwitchCompat mainConnectalternal;

  @NonNull
  public final TextView mainUserstitle;

  /**
   * Holds the same ScrollView object as rootView, since bind takes it from the root rather than
   * from a lookup.
   */
  @NonNull
  public final ScrollView mainView;

  @NonNull
  public final TextView userText;

  @NonNull
  public final LinearLayout usersButton;

  /**
   * Several parameters share a type (two ConstraintLayouts, three LinearLayouts, two TextViews,
   * two ScrollViews), so arguments swapped among them still compile but point fields at the wrong
   * views; keep this order in step with the call in bind.
   */
  public MainFragmentBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout connectLayout,
      @NonNull CircularProgressIndicator connectProgress,
      @NonNull ConstraintLayout constraintLayout, @NonNull LinearLayout linearLayout,
      @NonNull LinearLayout linearLayout3, @NonNull Button mainAdduser,
      @NonNull MaterialButton mainConnect, @NonNull SwitchCompat mainConnectalternal,
      @NonNull TextView mainUserstitle, @NonNull ScrollView mainView, @NonNull TextView userText,
      @NonNull LinearLayout usersButton) {
    this.rootView = rootView;
    this.connectLayout = connectLayout;
    this.connectProgress = connectProgress;
    this.constraintLayout = constraintLayout;
    this.linearLayout = linearLayout;
    this.linearLayout3 = linearLayout3;
    this.mainAdduser = mainAdduser;
    this.mainConnect = mainConnect;
    this.mainConnectalternal = mainConnectalternal;
    this.mainUserstitle = mainUserstitle;
    this.mainView = mainView;
    this.userText = userText;
    this.usersButton = usersButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the ScrollView root itself; parent, if given, only
    // shapes its layout params.
    View root = inflater.inflate(R.layout.main_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainFragmentBinding bind(@NonNull View rootView) {
    // On a missing view, leaves the block with its id set for the error message.
    int id;
    missingId: {
      id = R.id.connect_layout;
      ConstraintLayout connectLayout = ViewBindings.findChildViewById(rootView, id);
      if (connectLayout == null) {
        break missingId;
      }

      id = R.id.connect_progress;
      CircularProgressIndicator connectProgress = ViewBindings.findChildViewById(rootView, id);
      if (connectProgress == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.linearLayout3;
      LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout3 == null) {
        break missingId;
      }

      id = R.id.main_adduser;
      Button mainAdduser = ViewBindings.findChildViewById(rootView, id);
      if (mainAdduser == null) {
        break missingId;
      }

      // Lookups go in declaration order; if main_connect were the only missing id, the first six
      // checks pass, id holds R.id.main_connect at the break, and the message names it while
      // userText and usersButton are never searched.
      id = R.id.main_connect;
      MaterialButton mainConnect = ViewBindings.findChildViewById(rootView, id);
      if (mainConnect == null) {
        break missingId;
      }

      id = R.id.main_connectalternal;
      SwitchCompat mainConnectalternal = ViewBindings.findChildViewById(rootView, id);
      if (mainConnectalternal == null) {
        break missingId;
      }

      id = R.id.main_userstitle;
      TextView mainUserstitle = ViewBindings.findChildViewById(rootView, id);
      if (mainUserstitle == null) {
        break missingId;
      }

      // No lookup here: findChildViewById only searches descendants, so the root is cast and used
      // directly, and this step can never break out of the block.
      ScrollView mainView = (ScrollView) rootView;

      // Because the cast above runs before this lookup, a root of another type fails with
      // ClassCastException even when the remaining ids exist.
      id = R.id.userText;
      TextView userText = ViewBindings.findChildViewById(rootView, id);
      if (userText == null) {
        break missingId;
      }

      id = R.id.usersButton;
      LinearLayout usersButton = ViewBindings.findChildViewById(rootView, id);
      if (usersButton == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order exactly; rootView is cast again, which
      // cannot fail once the earlier cast succeeded.
      return new MainFragmentBinding((ScrollView) rootView, connectLayout, connectProgress,
          constraintLayout, linearLayout, linearLayout3, mainAdduser, mainConnect,
          mainConnectalternal, mainUserstitle, mainView, userText, usersButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown only for the eleven looked-up views; a wrong root type surfaces as ClassCastException
    // instead.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
