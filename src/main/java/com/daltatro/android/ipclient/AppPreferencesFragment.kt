/*
 * Binds each switch on the VPN client's preferences screen to a setting field on the hosting
 * activity. Stored settings are loaded before the switches are seeded, and every change listener
 * writes straight back to the activity's field. The sleep and log switches ask for a permission
 * first and refuse the change if it is not yet granted. All fields are persisted when the view is
 * destroyed.
 */
package com.daltatro.android.ipclient

import android.Manifest
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

/*
The class implements UI for Preferences menu of the VPN client app

*/

class AppPreferencesFragment : PreferenceFragmentCompat() {

    /**
     * Assigned in onCreatePreferences and read again by onDestroyView, so the host must be an
     * AmiVpnClient or the cast below throws.
     */
    lateinit var mainAct:AmiVpnClient
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        mainAct=activity as AmiVpnClient
        setPreferencesFromResource(R.xml.app_preferences, rootKey)
        // Must run before the isChecked assignments, otherwise the switches would show the fields'
        // in-memory values rather than the stored ones.
        mainAct.amiLoadSettings() // load settings from stable storage
        // findPreference yields null when the key is missing from app_preferences, and then the
        // let block skips that switch entirely.
        val preventDisconnectOnExitPref: SwitchPreferenceCompat?= findPreference("preventDisconnectOnExit")
        preventDisconnectOnExitPref?.let {
            preventDisconnectOnExitPref.isChecked=mainAct.settDontDisconnectOnExit
            preventDisconnectOnExitPref.setOnPreferenceChangeListener { preference, newValue ->
                mainAct.settDontDisconnectOnExit= newValue as Boolean
                true
            }
        }
        val preventSleepPref: SwitchPreferenceCompat?= findPreference("preventSleep")
        preventSleepPref?.let {
            preventSleepPref.isChecked=mainAct.settPreventSleepWhileConnected
            preventSleepPref.setOnPreferenceChangeListener { preference, newValue ->
                val newVal=newValue as Boolean
                if(newVal) { // get permission to disable sleep
                    if(!AmiVpnUtils.amiGetPermission(mainAct,Manifest.permission.WAKE_LOCK,false)) {
                        // Returning false makes the switch keep its old state, so the activity
                        // field stays false until the permission is granted and the user toggles
                        // again.
                        preventSleepPref.isChecked=false // requested permission has not been granted yet
                        return@setOnPreferenceChangeListener false
                    }
                }
                mainAct.settPreventSleepWhileConnected= newVal
                true
            }
        }
        val reconnectNoLinkPref: SwitchPreferenceCompat?= findPreference("reconnectNoLink")
        reconnectNoLinkPref?.let {
            // The switch is the inverse of the field: with settDontReconnectNoLink true the switch
            // shows off, and turning it on stores false.
            reconnectNoLinkPref.isChecked=!mainAct.settDontReconnectNoLink
            reconnectNoLinkPref.setOnPreferenceChangeListener { preference, newValue ->
                val newVal=!(newValue as Boolean)
                mainAct.settDontReconnectNoLink= newVal
                true
            }
        }

        val writeLogPref: SwitchPreferenceCompat?= findPreference("writeLog")
        writeLogPref?.let {
            writeLogPref.isChecked=mainAct.settWriteLog
            writeLogPref.setOnPreferenceChangeListener { preference, newValue ->
                val newVal=newValue as Boolean
                if(newVal) { // get permission to write log files
                    if(!AmiVpnUtils.amiGetPermission(mainAct,Manifest.permission.WRITE_EXTERNAL_STORAGE,false)) {
                        writeLogPref.isChecked=false // requested permission has not been granted yet
                        return@setOnPreferenceChangeListener false
                    }
                }
                mainAct.settWriteLog=newVal
                true
            }
        }
        val savePinPref: SwitchPreferenceCompat?= findPreference("savePin")
        savePinPref?.let {
            savePinPref.isChecked=mainAct.settSaveRegInfoPin
            savePinPref.setOnPreferenceChangeListener { preference, newValue ->
                val newVal=newValue as Boolean
                mainAct.settSaveRegInfoPin= newVal
                true
            }
        }
        val forbidGostPref: SwitchPreferenceCompat?= findPreference("forbidGost")
        forbidGostPref?.let {
            forbidGostPref.isChecked=mainAct.settForbidGost
            forbidGostPref.setOnPreferenceChangeListener { preference, newValue ->
                val newVal=newValue as Boolean
                mainAct.settForbidGost= newVal
                true
            }
        }


        val shareLogPref: Preference?= findPreference("shareLog")
        shareLogPref?.let {
            // Visibility is computed only once, when the screen is created, so toggling writeLog
            // here does not show or hide this entry until the screen is rebuilt.
            shareLogPref.isVisible=mainAct.settWriteLog&&AmiVpnUtils.amiLogFilesExists(mainAct)
            shareLogPref.setOnPreferenceClickListener {
                AmiVpnUtils.amiShareLogFile(mainAct)
                true
            }
        }

    }

    override fun onDestroyView() {
        // Persists every field changed through the listeners above before the view is torn down.
        mainAct.amiSaveSettings()
        super.onDestroyView()
    }
}
