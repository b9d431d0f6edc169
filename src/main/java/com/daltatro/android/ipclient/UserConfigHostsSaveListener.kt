/*
 * Saves the host list of a user's configuration from a layout whose children are checkboxes, each
 * labelled with an address. The addresses are packed into one byte array and passed to the client
 * along with their count. On success the user sees a bubble and that user's active FPSU connection
 * is dropped.
 */
package com.daltatro.android.ipclient

import android.widget.CheckBox
import android.widget.LinearLayout
import java.net.Inet4Address
import java.net.InetAddress

//--------------------------------------------------------------------------------------------------
// object for use as a click listener for user preferences menu items
//--------------------------------------------------------------------------------------------------
class UserConfigHostsSaveListener(private val cfgHosts: LinearLayout, private val client: AmiVpnClient, private val userName: String): AmiVpnUtils.msgBoxOnClickListener() {
    override fun onClick(which: Int): Boolean {
        // collect host addresses from the checkboxes, 4 bytes each
        var buffer: ByteArray
        try {
            // Example: three checkboxes give a 12-byte buffer, with the second address in bytes 4
            // to 7.
            buffer = ByteArray(cfgHosts.childCount * 4)
            for (i: Int in 0..cfgHosts.childCount - 1) {
                // Each child must be a CheckBox, or the cast throws and the catch below handles
                // it. Every child is packed; the checked state is not read.
                val checkbox = cfgHosts.getChildAt(i) as CheckBox
                // Only IPv4 fits the 4 bytes; an IPv6 address fails the cast and shows 333.
                val addressNative = InetAddress.getByName(checkbox.text.toString()) as Inet4Address
                val addressb = addressNative.address
                for (j: Int in 0..3)
                    buffer[(i * 4) + j] = addressb[j]
            }
        } catch (e: Exception) {
            AmiVpnUtils.amiShowErrorMessageBox_OK(client.mainContext, AmiVpnUtils.NERROR_NATIVEEXCEPTION)
            return false
        }

        var err = AmiVpnUtils.NERROR_NATIVEEXCEPTION
        try {
            // The inner catch leaves err at NERROR_NATIVEEXCEPTION, so a call that throws still
            // reaches the error box below.
            try {
                err = client.amireginfoSetRegistrationInfoInformationCfgHosts(userName, buffer, cfgHosts.childCount)
            }
            catch (e: Exception) {
            }
            if (err != 0) {
                AmiVpnUtils.amiShowErrorMessageBox_OK(client.mainContext, err)
                return false
            }
            else {
                AmiVpnUtils.amiShowBubble(client.mainContext, R.string.cfg_cfgsaved)

                if (userName == client.amiGetConnectedUser())
                    if (client.amiIsConnectedToFPSU())
                        client.amiDisconnectFromFPSU(false)
                return true
            }
        }
        catch (e: Exception) {
        }
        // Reached only when the outer try throws, since both inner branches return.
        AmiVpnUtils.amiShowErrorMessageBox_OK(client.mainContext, AmiVpnUtils.NERROR_NATIVEEXCEPTION)
        return false
    }
}
