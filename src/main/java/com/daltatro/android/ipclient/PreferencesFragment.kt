/*
 * Root settings screen: inflates the preference tree from XML and ties each entry, by key, either
 * to a navigation action or to a method on the hosting activity. Every click handler returns true,
 * so the click counts as handled and no default action follows. Keys absent from the XML are
 * skipped by the null checks. The statistics entry shows only while the activity reports a
 * connection, and that is checked once, when the preferences are created.
 */
package com.daltatro.android.ipclient

import android.os.Bundle
import androidx.navigation.fragment.findNavController
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

class PreferencesFragment : PreferenceFragmentCompat() {
    /**
     * Set at the start of onCreatePreferences; the cast throws ClassCastException if any other
     * activity hosts this fragment.
     */
    lateinit var mainAct : AmiVpnClient

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        mainAct = activity as AmiVpnClient
        // Taken once here and captured by the navigation click handlers below.
        val navController = findNavController()

        setPreferencesFromResource(R.xml.preferences, rootKey)

        val app_settings = findPreference<Preference>("app_settings")
        if ( app_settings != null ){
            app_settings.setOnPreferenceClickListener {
                navController.navigate(R.id.action_preferencesFragment_to_appPreferencesFragment)
                true
            }
        }

        val f_serial = findPreference<Preference>("serial")
        if ( f_serial != null ){
            f_serial.setOnPreferenceClickListener {
                mainAct.amiShowSerial()
                true
            }
        }

        val excluded_apps = findPreference<Preference>("excluded_apps")
        if ( excluded_apps != null ){
            excluded_apps.setOnPreferenceClickListener {
                navController.navigate(R.id.action_preferencesFragment_to_blacklistFragment)
                true
            }
        }

        val statistics = findPreference<Preference>("statistics")
        if ( statistics != null ) {
            // Visibility is set only here, so it does not follow connection changes while this
            // screen stays open.
            statistics.isVisible = mainAct.amiIsConnectedToFPSU()
            statistics.setOnPreferenceClickListener {
                navController.navigate(R.id.action_preferencesFragment_to_statisticsFragment)
                true
            }
        }

        val test_client = findPreference<Preference>("test_client")
        if ( test_client != null ){
            test_client.setOnPreferenceClickListener {
                mainAct.amiTestClient()
                true
            }
        }

        val reinit_biornd = findPreference<Preference>("reinit_biornd")
        if ( reinit_biornd != null ){
            reinit_biornd.setOnPreferenceClickListener {
                mainAct.amiInitBioRndStartActivity(true)
                true
            }
        }
        val f_about = findPreference<Preference>("about")
        if ( f_about != null ){
            f_about.setOnPreferenceClickListener {
                mainAct.amiAboutBox()
                true
            }
        }
    }
}
