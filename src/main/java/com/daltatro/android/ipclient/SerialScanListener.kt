/*
 * Starts adding a serial by QR scan. If a serial is already set (sSerial not null), it first asks
 * for yes/no confirmation and leaves the scan to ReplaceSerialConfirmListener. Otherwise it scans
 * at once in AR_ADDSERIAL mode. Returns true on both paths.
 */
package com.daltatro.android.ipclient

//--------------------------------------------------------------------------------------------------
// object for use as a click listener for serial dialog
//--------------------------------------------------------------------------------------------------
class SerialScanListener(private val sSerial: String?, private val client: AmiVpnClient): AmiVpnUtils.msgBoxOnClickListener() {
    override fun onClick(which: Int): Boolean
    {
        if (sSerial != null) {
            AmiVpnUtils.amiShowMessageBox_YESNO(client.mainContext, client.getString(R.string.menu_main_serial), client.getString(R.string.serial_replace), ReplaceSerialConfirmListener(client), null, null)
        }
        else
            client.amiScanQRCode(AmiVpnClient.AR_ADDSERIAL)
        return true
    }
}
