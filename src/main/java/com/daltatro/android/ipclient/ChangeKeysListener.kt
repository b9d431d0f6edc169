/*
 * Handles a click that, when initialize is set, first rebuilds the keys for userName from its
 * registration info and starts a QR scan in AR_ADDKEY mode only if that succeeds. Without
 * initialize it goes straight to the scan.
 */
package com.daltatro.android.ipclient

//--------------------------------------------------------------------------------------------------
// object for use as a click listener for user preferences menu items
//--------------------------------------------------------------------------------------------------
class ChangeKeysListener(private val initialize: Boolean, private val client: AmiVpnClient, private val userName: String): AmiVpnUtils.msgBoxOnClickListener() {
    override fun onClick(which: Int): Boolean {
        // An exception from the init call leaves this code in place, so an error box is shown and
        // the scan is skipped.
        var err = AmiVpnUtils.NERROR_NATIVEEXCEPTION
        try {
            err = if (initialize)
                client.amikeysInitKeysByRegistrationInfo(userName)
            else
                0
        }
        catch (e: Exception) {
        }
        if (err != 0)
            AmiVpnUtils.amiShowErrorMessageBox_OK(client.mainContext, err)
        else
            client.amiScanQRCode(AmiVpnClient.AR_ADDKEY)
        return true
    }
}
