/*
 * Binds the statistics form, a ScrollView holding a clear button, two text views and a table, so
 * code can reach them as fields instead of by id. Inflating goes through bind, which finds the
 * four children in a fixed order. If one cannot be found, bind throws a NullPointerException
 * naming the first missing view.
 */
package com.daltatro.android.ipclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daltatro.android.ipclient.R;

public final class StatFormBinding implements ViewBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final Button statClear;

  @NonNull
  public final TextView statCryptoprot;

  @NonNull
  public final TextView statFirewall;

  @NonNull
  public final TableLayout statTable;

  public StatFormBinding(@NonNull ScrollView rootView, @NonNull Button statClear,
      @NonNull TextView statCryptoprot, @NonNull TextView statFirewall,
      @NonNull TableLayout statTable) {
    this.rootView = rootView;
    this.statClear = statClear;
    this.statCryptoprot = statCryptoprot;
    this.statFirewall = statFirewall;
    this.statTable = statTable;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static StatFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StatFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. Attaching is done separately so that the
    // inflater returns the inflated root itself and not the parent, which is what bind expects.
    View root = inflater.inflate(R.layout.stat_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StatFormBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every break leaves id set to the lookup that failed, which the code after the block turns
    // into a resource name for the message.
    missingId: {
      id = R.id.stat_clear;
      Button statClear = ViewBindings.findChildViewById(rootView, id);
      if (statClear == null) {
        break missingId;
      }

      id = R.id.stat_cryptoprot;
      TextView statCryptoprot = ViewBindings.findChildViewById(rootView, id);
      if (statCryptoprot == null) {
        break missingId;
      }

      id = R.id.stat_firewall;
      TextView statFirewall = ViewBindings.findChildViewById(rootView, id);
      if (statFirewall == null) {
        break missingId;
      }

      id = R.id.stat_table;
      TableLayout statTable = ViewBindings.findChildViewById(rootView, id);
      if (statTable == null) {
        break missingId;
      }

      // The root must be a ScrollView or this cast throws ClassCastException.
      return new StatFormBinding((ScrollView) rootView, statClear, statCryptoprot, statFirewall,
          statTable);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
