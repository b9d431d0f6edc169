/*
 * Builds the settings screen for one registered user, chosen by the "userId" navigation argument,
 * and links each preference row to an action on the hosting AmiVpnClient activity. The PIN,
 * rename, config and key actions first check whether that user is connected to the FPSU. If so,
 * askDisconnect asks for confirmation, disconnects and then runs the same action, chosen by
 * preference key. Delete and rename confirm through message boxes and call the activity's
 * registration-info methods. On success they update the users list, toolbar title or navigation.
 * onCreatePreferences sets mainAct and navController, so it must run before any other method here.
 */
package com.daltatro.android.ipclient

import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

class UserPreferencesFragment : PreferenceFragmentCompat() {

    /**
     * Hosting activity, read by every method for usersList, curUser, baseUser and the native
     * calls.
     */
    lateinit var mainAct: AmiVpnClient
    lateinit var navController: NavController

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        mainAct = (activity as AmiVpnClient)
        navController = findNavController()

        // With no arguments the index falls back to 0, and it indexes usersList directly, so an id
        // outside the list throws here.
        val user_id = arguments?.getInt("userId") ?: 0
        // The listeners below read isConnected from this captured object at click time, not from a
        // fresh list lookup.
        val user = mainAct.usersList[user_id]
        val user_name = mainAct.usersList[user_id].name

        mainAct.findViewById<Toolbar>(R.id.main_toolbar).setTitle(user_name)
        setPreferencesFromResource(R.xml.user_preferences, rootKey)

        findPreference<Preference>("user_changepin")?.apply {
            // The row is hidden when this user's name equals mainAct.baseUser.
            isVisible = mainAct.baseUser != user_name

            setOnPreferenceClickListener {
                // Both the user's own flag and a live FPSU connection must be true before the
                // disconnect prompt is shown. Otherwise the action runs at once. Rename, config
                // and both key-change rows repeat this pattern.
                if (user.isConnected && mainAct.amiIsConnectedToFPSU()) {
                    askDisconnect("user_changepin", user_id)
                    return@setOnPreferenceClickListener true
                }
                mainAct.amiChangeUserPin(user_id)
                true
            }
        }

        findPreference<Preference>("user_rename")?.setOnPreferenceClickListener {
            if (user.isConnected && mainAct.amiIsConnectedToFPSU()) {
                askDisconnect("user_rename", user_id)
                return@setOnPreferenceClickListener true
            }
            renameUser(user_id)
            true
        }

        // Delete has no connection check here; deleteUser disconnects only after the registration
        // info has been deleted.
        findPreference<Preference>("user_delete")?.setOnPreferenceClickListener {
            deleteUser(user_id)
            true
        }

        findPreference<Preference>("user_config")?.setOnPreferenceClickListener {
            if (user.isConnected && mainAct.amiIsConnectedToFPSU()) {
                askDisconnect("user_config", user_id)
                return@setOnPreferenceClickListener true
            }
            mainAct.amiUserConfig(user_id)
            true
        }

        findPreference<Preference>("user_changekeys")?.setOnPreferenceClickListener {
            if (user.isConnected && mainAct.amiIsConnectedToFPSU()) {
                askDisconnect("user_changekeys", user_id)
                return@setOnPreferenceClickListener true
            }
            mainAct.amiUserChangeKeys(true, user_id)
            true
        }
        findPreference<Preference>("user_changekeys_rkl")?.apply {
            // Forced visible whatever the XML resource declares.
            isVisible = true
            setOnPreferenceClickListener {
                if (user.isConnected && mainAct.amiIsConnectedToFPSU()) {
                    askDisconnect("user_changekeys_rkl", user_id)
                    return@setOnPreferenceClickListener true
                }
                mainAct.amiUserChangeKeysRKL(user_id)
                true
            }
        }

        findPreference<Preference>("user_info")?.setOnPreferenceClickListener {
            mainAct.amiUserProperties(user_id)
            true
        }

        Log.d("UserPreferences", "Opened preferences for \"$user_name\"")
    }


    fun askDisconnect(key: String, userId: Int) {
        // The dialog title reuses the title of the tapped preference row.
        var title = findPreference<Preference>(key)?.title.toString()
        AmiVpnUtils.amiShowMessageBox_YESNO(
            mainAct, title, mainAct.getString(R.string.userpref_ask_disconnect),
            object : AmiVpnUtils.msgBoxOnClickListener() {
                override fun onClick(which: Int): Boolean {
                    // The disconnect runs before the action, so the action starts with the session
                    // closed. Every key passed to askDisconnect needs a branch below, or a Yes
                    // click only disconnects.
                    mainAct.amiDisconnectFromFPSU(true)
                    when (key) {
                        "user_changepin" -> mainAct.amiChangeUserPin(userId)
                        "user_changekeys" -> mainAct.amiUserChangeKeys(true, userId)
                        "user_config" -> mainAct.amiUserConfig(userId)
                        "user_rename" -> renameUser(userId)
                        "user_changekeys_rkl" -> mainAct.amiUserChangeKeysRKL(userId)
                    }
                    return true
                }
            },
            object : AmiVpnUtils.msgBoxOnClickListener() {
                // No does nothing more, so the user stays connected and the action is dropped.
                override fun onClick(which: Int): Boolean {
                    return true
                }
            },
            null
        )
    }

    fun deleteUser(userId: Int) {
        val user_name = mainAct.usersList[userId].name
        AmiVpnUtils.amiShowMessageBox_YESNO(
            mainAct, user_name, R.string.user_reginfoshoulddelete,
            object : AmiVpnUtils.msgBoxOnClickListener() {
                override fun onClick(which: Int): Boolean {
                    // löschen
                    var res = AmiVpnUtils.NERROR_NATIVEEXCEPTION
                    try {
                        res = mainAct.amireginfoDeleteRegistrationInfo(user_name)
                    } catch (e: Exception) {
                    }
                    if (res != 0) {
                        AmiVpnUtils.amiShowErrorMessageBox_OK(mainAct, res)
                        return false
                    }
                    // usersList has not been reloaded yet, so userId still refers to the deleted
                    // user when its connection is checked.
                    if (mainAct.usersList[userId].isConnected && mainAct.amiIsConnectedToFPSU())
                        mainAct.amiDisconnectFromFPSU(true)
                    AmiVpnUtils.amiShowBubble(mainAct, R.string.user_reginfodeleted)
                    // This reload replaces the list, so the navigation below depends on the new
                    // size. For example, deleting the only user leaves size 0 and goes to the main
                    // screen; with users left it goes back to the users list.
                    mainAct.amiGetRegisteredInfos()
                    if (mainAct.usersList.size == 0)
                        navController.navigate(R.id.action_userPreferencesFragment_to_mainFragment)
                    else
                        navController.navigate(R.id.action_userPreferencesFragment_to_usersFragment)

                    Log.d("UserPreferences", "Deleted user \"$user_name\"")
                    return true
                }
            },
            null,
            null
        )
    }

    fun renameUser(userId: Int?) {
        if (userId == null) return

        val user_name = mainAct.usersList[userId].name
        // Computed before the dialog opens, so it compares the name as it was then against
        // curUser.
        val isCurr = (user_name == mainAct.curUser)
        val nameInput = EditText(mainAct)
        nameInput.inputType = InputType.TYPE_CLASS_TEXT
        nameInput.setText(mainAct.usersList[userId].name)

        AmiVpnUtils.amiViewShowKeyboard(mainAct, nameInput)
        AmiVpnUtils.amiShowMessageBox_OKCANCEL(
            mainAct, user_name, getString(R.string.user_reginforename),
            object : AmiVpnUtils.msgBoxOnClickListener() {
                override fun onClick(which: Int): Boolean {
                    val new_name = nameInput.text.toString()
                    // The name is read again at click time. Text left unchanged skips the native
                    // rename and shows no bubble.
                    var old_name = mainAct.usersList[userId].name
                    if (old_name != new_name) {
                        // As in deleteUser, an exception from the rename call leaves res at the
                        // native-exception code, which is then shown as an error.
                        var res = AmiVpnUtils.NERROR_NATIVEEXCEPTION
                        try {
                            res = mainAct.amireginfoRenameRegistrationInfo(old_name, new_name)
                        } catch (e: Exception) {
                        }
                        if (res != 0) {
                            AmiVpnUtils.amiShowErrorMessageBox_OK(mainAct, res)
                            return false
                        }

                        // if renamed user was connected then disconnect
                        if (old_name == mainAct.amiGetConnectedUser() && mainAct.amiIsConnectedToFPSU())
                            mainAct.amiDisconnectFromFPSU(false)

                        // curUser follows the rename only if this user was current when the dialog
                        // opened. The list entry is then renamed in place, without reloading from
                        // the registration info.
                        if (isCurr)
                            mainAct.curUser = new_name
                        mainAct.findViewById<Toolbar>(R.id.main_toolbar).setTitle(new_name)
                        mainAct.usersList[userId].name = new_name
                        Log.d(
                            "UserPreferences",
                            "Renamed to \"${mainAct.usersList[userId].name}\""
                        )
                        AmiVpnUtils.amiShowBubble(mainAct, R.string.user_reginforenamed)
                    }
                    return true
                }
            },
            nameInput
        )
    }
}
