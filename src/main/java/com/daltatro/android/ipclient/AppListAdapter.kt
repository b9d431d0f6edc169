/*
 * Shows installed apps as a checkbox list that mirrors blacklist, a list of package names. The
 * owning fragment must set applist, blacklist and mainAct before any row binds. Each user toggle
 * adds or removes that row's package name and writes a blacklistChanged flag into the activity's
 * private preferences.
 */
package com.daltatro.android.ipclient

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.checkbox.MaterialCheckBox

class AppListAdapter
    : RecyclerView.Adapter<AppListAdapter.ViewHolder>() {

    lateinit var applist: List<AppEntry>
    lateinit var blacklist: MutableList<String>
    lateinit var mainAct: AmiVpnClient
    lateinit var navController: NavController
    var wasChanged: Boolean = false

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val appListChb: MaterialCheckBox = view.findViewById(R.id.appCheckBox)
        val appImage: ImageView = view.findViewById((R.id.appImage))
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate( R.layout.applist_item, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        // indexOf returns -1 when the package is absent, so a row is checked only if its package
        // name is in blacklist.
        val currentItem = blacklist.indexOf(applist[i].packageName)
        viewHolder.appListChb.apply {
            text = applist[i].appName
            isChecked = currentItem != -1
            // The listener is set after isChecked, so the programmatic check above does not run
            // it; on a user click, isChecked already holds the new state.
            setOnClickListener {
                if (this.isChecked) {
                    blacklist.add(applist[i].packageName)
                    Log.d("blacklist", "Added ${applist[i].packageName}")
                } else {
                    // remove deletes only the first matching entry.
                    blacklist.remove(applist[i].packageName)
                    Log.d("blacklist", "Removed ${applist[i].packageName}")
                }
                if (!wasChanged) {
                    with(mainAct.getPreferences(Context.MODE_PRIVATE).edit()) {
                        putBoolean("blacklistChanged", true)
                        apply()
                    }
                }
            }
        }
        viewHolder.appImage.setImageDrawable(applist[i].appIcon)
    }

    override fun getItemCount(): Int {
        return applist.size
    }
}
