/*
 * Once the user confirms replacing the serial, starts a QR scan in AR_ADDSERIAL mode and returns
 * true.
 */
package com.daltatro.android.ipclient

class ReplaceSerialConfirmListener(private val client: AmiVpnClient): AmiVpnUtils.msgBoxOnClickListener() {
    override fun onClick(which: Int): Boolean {
        client.amiScanQRCode(AmiVpnClient.AR_ADDSERIAL)
        return true
    }
}
