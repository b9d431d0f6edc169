/*
 * Deletes the stored serial through the client. On failure it shows the error and returns false.
 * On success it drops any FPSU connection with amiDisconnectFromFPSU(true) before telling the user
 * the serial was deleted.
 */
package com.daltatro.android.ipclient

class DeleteSerialListener(private val client: AmiVpnClient): AmiVpnUtils.msgBoxOnClickListener() {
    override fun onClick(which: Int): Boolean {
        var err = AmiVpnUtils.NERROR_NATIVEEXCEPTION
        try {
            err = client.amiserialDeleteSerial()
        }
        catch (e: Exception) {
        }
        if (err != 0) {
            AmiVpnUtils.amiShowErrorMessageBox_OK(client.mainContext, err)
            return false
        }
        else {
            if (client.amiIsConnectedToFPSU())
                client.amiDisconnectFromFPSU(true)
            AmiVpnUtils.amiShowMessageBox_OK(client.mainContext, null, R.string.serial_deleted, null)
        }
        return true
    }
}
