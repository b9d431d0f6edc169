/*
 * Binds one user list item, a LinearLayout holding a radio button and a menu button. The inflate
 * overloads load R.layout.user_item and return what bind produces. Bind resolves userMenuButton
 * and then userRadioButton, stopping at the first missing one and throwing a NullPointerException
 * that names it.
 */
package com.daltatro.android.ipclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltatro.android.ipclient.R;

public final class UserItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button userMenuButton;

  @NonNull
  public final RadioButton userRadioButton;

  public UserItemBinding(@NonNull LinearLayout rootView, @NonNull Button userMenuButton,
      @NonNull RadioButton userRadioButton) {
    this.rootView = rootView;
    this.userMenuButton = userMenuButton;
    this.userRadioButton = userRadioButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the returned view the layout's own LinearLayout, which the cast
    // in bind requires. When attachToParent is true, the root is added to parent afterwards, so
    // parent must not be null in that case; with false, the parent only shapes the layout
    // parameters.
    View root = inflater.inflate(R.layout.user_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookup order matters only for the error: if both buttons are missing, the message names
    // userMenuButton because it is checked first.
    missingId: {
      id = R.id.userMenuButton;
      Button userMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (userMenuButton == null) {
        break missingId;
      }

      id = R.id.userRadioButton;
      RadioButton userRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (userRadioButton == null) {
        break missingId;
      }

      return new UserItemBinding((LinearLayout) rootView, userMenuButton, userRadioButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
