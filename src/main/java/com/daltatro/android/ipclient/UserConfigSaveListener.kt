/*
 * Saves the main and alternate FPSU addresses and DNS names of a user's configuration. sInfoCfgs
 * holds the previous values in the order main address, alternate address, main DNS, alternate DNS,
 * and nothing is saved when all four fields still equal them. Typing "hosts" as the main DNS name
 * opens the host list editor for the user instead.
 */
package com.daltatro.android.ipclient

import android.widget.EditText
import java.net.InetAddress

class UserConfigSaveListener(private val inputFPSUIPDNS: EditText, private val client: AmiVpnClient, private val userName: String, private val inputFPSUIP: EditText, private val inputAltFPSUIP: EditText, private val inputAltFPSUIPDNS: EditText, private val sInfoCfgs: Array<String>): AmiVpnUtils.msgBoxOnClickListener() {
    override fun onClick(which: Int): Boolean {
        // This check comes first, so "hosts" opens the editor even when other fields changed.
        if (inputFPSUIPDNS.text.toString() == "hosts") {
            client.amiUserConfigHosts(userName)
            return true
        }

        // Returns true without saving when all four texts equal their stored values.
        if (!(sInfoCfgs[0] != inputFPSUIP.text.toString() || sInfoCfgs[1] != inputAltFPSUIP.text.toString() || sInfoCfgs[2] != inputFPSUIPDNS.text.toString() || sInfoCfgs[3] != inputAltFPSUIPDNS.text.toString()))
            return true

        // store the changed configuration
        try {
            // getByName throws on an unparsable or unresolvable entry. The outer catch then
            // shows 333 and returns false.
            val addressNative = InetAddress.getByName(inputFPSUIP.text.toString())
            val altNative = InetAddress.getByName(inputAltFPSUIP.text.toString())
            val mainDnsName = inputFPSUIPDNS.text.toString()
            val altDnsName = inputAltFPSUIPDNS.text.toString()
            var err = AmiVpnUtils.NERROR_NATIVEEXCEPTION
            try {
                // Raw address bytes are passed: 4 bytes for an IPv4 address, 16 for IPv6.
                err = client.amireginfoSetRegistrationInfoInformationCfg(userName, addressNative.address, altNative.address, mainDnsName, altDnsName)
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
