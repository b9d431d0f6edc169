package com.daltatro.android.ipclient

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File

class BlacklistFragment : Fragment(), View.OnCreateContextMenuListener {

    val blacklistAdapter = BlacklistAdapter()
    private lateinit var view: View
    lateinit var mainAct: AmiVpnClient
    var wasChanged = false


    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle? ): View {

        view = inflater.inflate(R.layout.blacklist_fragment, container, false)
        mainAct = activity as AmiVpnClient

        val navController = findNavController()

        mainAct.setMainLogoVisibility(false)

        // Get info about blacklist status
        val preferences = mainAct.getPreferences(Context.MODE_PRIVATE)
        // Read here for the adapter; onDestroy reads the flag again for the reconnect prompt and
        // the flag reset.
        wasChanged = preferences.getBoolean("blacklistChanged", false)

        // Set whether the blacklist service will be active or not
        val blacklistSwitch = view.findViewById<SwitchCompat>(R.id.blacklistSwitch).apply {
            isChecked = preferences.getBoolean("blacklistStatus", false)

            setOnCheckedChangeListener { _, isChecked ->
                with(preferences.edit()) {
                    putBoolean("blacklistStatus", isChecked)
                    // Saves the flag that onDestroy reads when the screen is left.
                    putBoolean("blacklistChanged", true)
                    apply()
                }
            }
        }

        // Initialize the recyclerView with data from blacklist if exists
        val blacklistRecyclerView = view.findViewById<RecyclerView>(R.id.blacklistRecyclerView).apply {
            layoutManager = LinearLayoutManager(mainAct)
            adapter = blacklistAdapter
        }

        blacklistAdapter.dataSet = getBlackList().toMutableList()
        blacklistAdapter.mainAct = mainAct
        blacklistAdapter.navController = navController
        // A Boolean is passed by value, so the adapter gets the flag as it stands now.
        blacklistAdapter.wasChanged = wasChanged

        // Click to add apps to blacklist
        val addBtn = view.findViewById<FloatingActionButton>(R.id.addBlacklistButton)
        addBtn.setOnClickListener {

            val bundle = Bundle()
            // The current package names go to the next screen under the key "blacklist".
            bundle.putStringArray("blacklist", blacklistAdapter.dataSet.map { it.packageName }.toTypedArray())

            navController.navigate(R.id.action_blacklistFragment_to_appListFragment, bundle )
        }

        Log.d("blacklist", "Showing blacklist...")

        return view
    }

    // Read stored blacklist and return a list of packageNames as a list of string, or null if it is empty
    fun readBlacklist() : List<String>? {

        // Open file (an empty one is created if missing)
        val file = File(mainAct.filesDir, "blacklist")
        // A missing file is created empty and treated the same as an empty one: null, meaning no
        // blacklist.
        if(!file.exists()) {
            file.createNewFile()
            return null
        }
        Log.d("blacklist", "Reading file...")
        // One package name per line, the format saveBlacklist writes; useLines closes the reader.
        val lines = file.bufferedReader().useLines { lines -> lines.toList() }
        return if (lines.isNotEmpty()) lines else null
    }

    // Create a list of AppEntries from string list of packages
    fun blacklistData(blacklist: List<String>) : List<AppEntry>{

        // Prepare the blacklist data as a list of AppEntries
        val pm = mainAct.packageManager
        val blacklistData = ArrayList<AppEntry>()
        blacklist.forEach {
            // Get the app info for the packageName
            val appInfo = try {
                // Blank lines are skipped. Packages that are not installed throw
                // NameNotFoundException and are dropped, so only resolved apps reach the adapter.
                if (it != "") pm.getApplicationInfo(it, 0) else null
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            if (appInfo != null) {
                val appName = pm.getApplicationLabel(appInfo).toString()
                val appIcon = appInfo.loadIcon(pm)
                blacklistData.add(AppEntry(it, appName, appIcon))
            }
        }
        // Entries are sorted by visible label, not by package name.
        if (blacklistData.size >1)
            blacklistData.sortBy {
                appEntry -> appEntry.appName
            }

        return blacklistData
    }

    // Initialize blacklist data
    fun getBlackList() : List<AppEntry>{

        val blacklist = readBlacklist()

        return if (blacklist != null) {
            blacklistData(blacklist)
        } else {
            ArrayList()
        }
    }

    // function to save the blacklist in a file
    private fun saveBlacklist(){
        val file = File(mainAct.filesDir, "blacklist")
        val blacklist = blacklistAdapter.dataSet.map{ it.packageName }.toTypedArray()
        // Overwrites the whole file, one name per line. An empty data set leaves an empty file,
        // which reads back as null.
        file.bufferedWriter().use { out ->
            for (line in blacklist) {
                out.write(line)
                out.newLine()
            }
        }

    }

    // Stores blacklist
    override fun onDestroy() {

        // Stores the blacklist in a file named "blacklist" in internal memory
        saveBlacklist()

        // Changes made during this visit (switch, removals, the apps list) are in the flag by now.
        wasChanged = mainAct.getPreferences(Context.MODE_PRIVATE).getBoolean("blacklistChanged", false)

        // Alert user to reconnect to apply blacklist
        if (mainAct.amiIsConnectedToFPSU() && wasChanged) {
            // Offered only when connected and the excluded apps were changed.
            AmiVpnUtils.amiShowMessageBox_YESNO(mainAct, null,
                mainAct.getString(R.string.blacklist_apply_message),
                object : AmiVpnUtils.msgBoxOnClickListener() {
                    override fun onClick(which: Int): Boolean {
                        // The blacklist takes effect only after a new connection, so disconnect
                        // first, then reconnect to lastAltrFPSU.
                        mainAct.amiDisconnectFromFPSU(true)
                        mainAct.amiConnectToFPSUPrepareVpnService(AmiVpnClient.lastAltrFPSU)
                        return true
                    }
                },
                object : AmiVpnUtils.msgBoxOnClickListener() {
                    // "No" leaves the current connection as it is.
                    override fun onClick(which: Int): Boolean { return true }
                },
                null
            )
        }

        // reset blacklist as unchanged
        if (wasChanged) {
            // Clears the flag so the next visit starts unchanged.
            with(mainAct.getPreferences(Context.MODE_PRIVATE).edit()) {
                putBoolean("blacklistChanged", false)
                apply()
            }
        }
        super.onDestroy()
    }
}
