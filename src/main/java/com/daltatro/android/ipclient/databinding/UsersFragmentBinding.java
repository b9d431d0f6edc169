/*
 * Binds the users screen, a CoordinatorLayout containing a floating add button and a RecyclerView
 * for the list. Inflation loads R.layout.users_fragment and passes the root to bind, which looks
 * up add_user_button, then userRecyclerView. The binding is built only if both are found;
 * otherwise bind throws a NullPointerException naming the first missing id. The binding refers
 * only to the views of the tree it was built from.
 */
package com.daltatro.android.ipclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltatro.android.ipclient.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class UsersFragmentBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton addUserButton;

  @NonNull
  public final RecyclerView userRecyclerView;

  public UsersFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton addUserButton, @NonNull RecyclerView userRecyclerView) {
    this.rootView = rootView;
    this.addUserButton = addUserButton;
    this.userRecyclerView = userRecyclerView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UsersFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UsersFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding afterwards keeps the returned root the layout's own
    // CoordinatorLayout. With true, the inflater would return the parent instead, and the cast in
    // bind would not apply.
    View root = inflater.inflate(R.layout.users_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UsersFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.add_user_button;
      FloatingActionButton addUserButton = ViewBindings.findChildViewById(rootView, id);
      if (addUserButton == null) {
        break missingId;
      }

      id = R.id.userRecyclerView;
      RecyclerView userRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (userRecyclerView == null) {
        break missingId;
      }

      // The root passed to bind must be a CoordinatorLayout, otherwise this cast throws
      // ClassCastException.
      return new UsersFragmentBinding((CoordinatorLayout) rootView, addUserButton,
          userRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
