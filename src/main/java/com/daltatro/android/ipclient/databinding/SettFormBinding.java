/*
 * Wraps the settings form layout, whose root is a ScrollView, and holds direct references to its
 * three buttons and six check boxes so callers avoid repeated id lookups. Either inflate overload
 * builds the view tree from R.layout.sett_form and hands it to bind, which resolves every child by
 * id and passes them all to the constructor. Bind can also be called directly on a tree inflated
 * elsewhere. The resulting object holds no state beyond these final view references, which all
 * belong to the one view tree they came from.
 */
package com.daltatro.android.ipclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltatro.android.ipclient.R;

public final class SettFormBinding implements ViewBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final Button settCancel;

  @NonNull
  public final CheckBox settDontdisconnectonexit;

  @NonNull
  public final CheckBox settForbidgost;

  @NonNull
  public final CheckBox settPreventsleepwhileconnected;

  @NonNull
  public final CheckBox settReconnectnolink;

  @NonNull
  public final Button settSave;

  @NonNull
  public final CheckBox settSavereginfopin;

  @NonNull
  public final Button settSharelog;

  @NonNull
  public final CheckBox settWritelog;

  /**
   * Stores the given views without any lookup or check; bind is the path that confirms they exist
   * before calling this.
   */
  public SettFormBinding(@NonNull ScrollView rootView, @NonNull Button settCancel,
      @NonNull CheckBox settDontdisconnectonexit, @NonNull CheckBox settForbidgost,
      @NonNull CheckBox settPreventsleepwhileconnected, @NonNull CheckBox settReconnectnolink,
      @NonNull Button settSave, @NonNull CheckBox settSavereginfopin, @NonNull Button settSharelog,
      @NonNull CheckBox settWritelog) {
    this.rootView = rootView;
    this.settCancel = settCancel;
    this.settDontdisconnectonexit = settDontdisconnectonexit;
    this.settForbidgost = settForbidgost;
    this.settPreventsleepwhileconnected = settPreventsleepwhileconnected;
    this.settReconnectnolink = settReconnectnolink;
    this.settSave = settSave;
    this.settSavereginfopin = settSavereginfopin;
    this.settSharelog = settSharelog;
    this.settWritelog = settWritelog;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with false even when attaching, so the inflater returns the layout's own ScrollView
    // rather than the parent. The parent then only supplies layout parameters, and when
    // attachToParent is true it must be non-null for addView.
    View root = inflater.inflate(R.layout.sett_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettFormBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out with id still set to the one that failed. For example, if
    // sett_save and sett_writelog were both absent, sett_save is checked first and is the one
    // reported.
    missingId: {
      id = R.id.sett_cancel;
      Button settCancel = ViewBindings.findChildViewById(rootView, id);
      if (settCancel == null) {
        break missingId;
      }

      id = R.id.sett_dontdisconnectonexit;
      CheckBox settDontdisconnectonexit = ViewBindings.findChildViewById(rootView, id);
      if (settDontdisconnectonexit == null) {
        break missingId;
      }

      id = R.id.sett_forbidgost;
      CheckBox settForbidgost = ViewBindings.findChildViewById(rootView, id);
      if (settForbidgost == null) {
        break missingId;
      }

      id = R.id.sett_preventsleepwhileconnected;
      CheckBox settPreventsleepwhileconnected = ViewBindings.findChildViewById(rootView, id);
      if (settPreventsleepwhileconnected == null) {
        break missingId;
      }

      id = R.id.sett_reconnectnolink;
      CheckBox settReconnectnolink = ViewBindings.findChildViewById(rootView, id);
      if (settReconnectnolink == null) {
        break missingId;
      }

      id = R.id.sett_save;
      Button settSave = ViewBindings.findChildViewById(rootView, id);
      if (settSave == null) {
        break missingId;
      }

      id = R.id.sett_savereginfopin;
      CheckBox settSavereginfopin = ViewBindings.findChildViewById(rootView, id);
      if (settSavereginfopin == null) {
        break missingId;
      }

      id = R.id.sett_sharelog;
      Button settSharelog = ViewBindings.findChildViewById(rootView, id);
      if (settSharelog == null) {
        break missingId;
      }

      id = R.id.sett_writelog;
      CheckBox settWritelog = ViewBindings.findChildViewById(rootView, id);
      if (settWritelog == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed; the cast throws ClassCastException if the root
      // is not a ScrollView.
      return new SettFormBinding((ScrollView) rootView, settCancel, settDontdisconnectonexit,
          settForbidgost, settPreventsleepwhileconnected, settReconnectnolink, settSave,
          settSavereginfopin, settSharelog, settWritelog);
    }
    // Turns the failing id into its resource name so the message identifies the view instead of
    // showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
