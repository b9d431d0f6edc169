/*
 * Renames a user's registration info to the name typed in inputName and refreshes the UI to match.
 * The old name is looked up in client.usersList by userId at click time, and nothing happens when
 * it already equals the new name. After a successful rename, an FPSU connection held by that user
 * is dropped and the current user name is updated when isCurr is set. The toolbar title changes
 * only when the user preferences screen is showing.
 */
package com.daltatro.android.ipclient

import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController

class RenameUserListener(private val inputName: EditText, private var userName: String, private val client: AmiVpnClient, private val userId: Int?, private val isCurr: Boolean, private val navController: NavController) : AmiVpnUtils.msgBoxOnClickListener() {
    override fun onClick(which: Int): Boolean {
        val newName = inputName.text.toString()
        // The name is read again at click time. This throws if userId has no entry.
        userName = client.usersList[userId!!].name
        if (userName != newName) {
            var err = AmiVpnUtils.NERROR_NATIVEEXCEPTION
            try {
                err = client.amireginfoRenameRegistrationInfo(userName, newName)
            } catch (e: Exception) {
            }
            // On failure nothing in the UI changes and false is returned.
            if (err != 0) {
                AmiVpnUtils.amiShowErrorMessageBox_OK(client.mainContext, err)
                return false
            }

            if (userName == client.amiGetConnectedUser())
                if (client.amiIsConnectedToFPSU())
                    client.amiDisconnectFromFPSU(false)
            if (isCurr)
                client.curUser = newName
            client.amiUpdateActivity(true)
            AmiVpnUtils.amiShowBubble(client.mainContext, R.string.user_reginforenamed)
            val dest = navController.currentDestination
            if (dest != null)
                if (dest.id == R.id.userPreferencesFragment)
                    client.findViewById<Toolbar>(R.id.main_toolbar).title = newName
        }
        // Also returns true when the name is unchanged.
        return true
    }
}
