/*
 * Asks for yes/no confirmation before deleting the serial, with a DeleteSerialListener handling
 * the yes answer. When sSerial is null, meaning there is no serial, it shows nothing and returns
 * false.
 */
package com.daltatro.android.ipclient

//--------------------------------------------------------------------------------------------------
// object for use as a click listener for main menu items
//--------------------------------------------------------------------------------------------------
class SerialDeleteConfirmListener(private val sSerial: String?, private val client: AmiVpnClient): AmiVpnUtils.msgBoxOnClickListener() {
    override fun onClick(which: Int): Boolean {
        if (sSerial != null)
            AmiVpnUtils.amiShowMessageBox_YESNO(client.mainContext, client.getString(R.string.menu_main_serial), client.getString(R.string.serial_willdeleted), DeleteSerialListener(client), null, null)
        else
            return false
        return true
    }
}
