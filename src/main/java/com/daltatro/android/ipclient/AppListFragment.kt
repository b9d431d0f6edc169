/*
 * Builds the app picker screen: it lists installed apps sorted by label, hands them with the
 * incoming blacklist to AppListAdapter, and writes the edited blacklist to a file when the
 * fragment stops. onCreateView must run first. It sets mainAct, which getAppList and saveBlacklist
 * use, and the adapter's blacklist, which saveBlacklist writes. From then on, the adapter holds
 * the working copy of the list.
 */
package com.daltatro.android.ipclient

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File

class AppListFragment : Fragment(), View.OnCreateContextMenuListener {
    val appListAdapter = AppListAdapter()
    var wasChanged: Boolean = false
    var blacklist: Array<String>? = null
    lateinit var rootView: View
    lateinit var mainAct: AmiVpnClient

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.applist_fragment, container, false)
        mainAct = activity as AmiVpnClient
        val navController = findNavController()

        // This is null when there are no arguments or no "blacklist" entry; it becomes an empty
        // list below.
        blacklist = arguments?.getStringArray("blacklist")
        wasChanged = mainAct.getPreferences(Context.MODE_PRIVATE).getBoolean("blacklistChanged", false)

        mainAct.setMainLogoVisibility(false)

        val rv: RecyclerView = rootView.findViewById(R.id.appRecyclerView)
        rv.layoutManager = LinearLayoutManager(mainAct)
        rv.adapter = appListAdapter
        appListAdapter.apply {
            applist = getAppList()
            // toMutableList copies the array, so toggles change only the adapter's list, which
            // saveBlacklist later writes out.
            blacklist = this@AppListFragment.blacklist?.toMutableList() ?: mutableListOf()
            mainAct = this@AppListFragment.mainAct
            this.navController = navController
            this.wasChanged = this@AppListFragment.wasChanged
        }

        return rootView
    }

    fun getAppList(): List<AppEntry> {
        val pm = mainAct.packageManager
        val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)

        val applist = mutableListOf<AppEntry>()

        for (appInfo in packages) {
            // Only show apps installed for the current user
            if (appInfo.flags and ApplicationInfo.FLAG_INSTALLED == 0) continue

            val icon = appInfo.loadIcon(pm)
            val appName = pm.getApplicationLabel(appInfo).toString()
            val packageName = appInfo.packageName

            val appEntry = AppEntry(packageName, appName, icon)
            applist.add(appEntry)
        }

        // String order is case-sensitive, so "Zebra" sorts before "apple".
        applist.sortBy { it.appName }

        return applist
    }

    fun saveBlacklist() {
        // Overwrites filesDir/blacklist with one package name per line in sorted order; use closes
        // the writer even if a write throws.
        File(mainAct.filesDir, "blacklist").bufferedWriter().use { outWriter -> appListAdapter.blacklist.sorted().forEach { outWriter.write(it); outWriter.newLine() } }
    }

    override fun onStop() {
        // Saves on every stop, so the file matches the checkboxes whenever the screen leaves view.
        saveBlacklist()
        Log.d("blacklist", "Stopping AppList...")
        super.onStop()
    }
}
