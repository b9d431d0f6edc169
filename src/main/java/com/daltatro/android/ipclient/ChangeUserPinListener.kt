/*
 * Validates and applies a PIN change for one user. The new PIN must be at least six characters
 * long and match its confirmation before the client is asked to change it. After a change, or
 * after a wrong old PIN causes the registration to be deleted, an active FPSU connection held by
 * that same user is dropped.
 */
package com.daltatro.android.ipclient

import android.widget.EditText

class ChangeUserPinListener(private val inputOldPin: EditText, private val inputNewPin: EditText, private val inputNewPinConfirm: EditText, private val client: AmiVpnClient, private val userName: String) : AmiVpnUtils.msgBoxOnClickListener() {
    override fun onClick(which: Int): Boolean {
        val sOldPin = inputOldPin.text.toString()
        val sNewPin = inputNewPin.text.toString()
        val sNewPinConfirm = inputNewPinConfirm.text.toString()
        // Only the length is checked: e.g. "12345" fails and "123456" passes; the characters
        // themselves are not checked.
        if (sNewPin.length < 6) {
            AmiVpnUtils.amiShowMessageBox_OK(client.mainContext, userName, R.string.pin_pinwronglen, null)
            return false
        }
        if (sNewPin != sNewPinConfirm) {
            AmiVpnUtils.amiShowMessageBox_OK(client.mainContext, userName, R.string.pin_pinwrongconfirm, null)
            return false
        }
        var err = AmiVpnUtils.NERROR_NATIVEEXCEPTION
        try {
            err = client.amireginfoChangeRegistrationInfoPin(userName, sOldPin, sNewPin)
        } catch (e: Exception) {
        }
        if (err != 0) {
            AmiVpnUtils.amiShowErrorMessageBox_OK(client.mainContext, err)
            // This code means the registration was removed, so the main form is shown and true is
            // returned even though the change failed; any other error returns false.
            if (err == AmiVpnUtils.NERROR_REGINFOWRONGPIN_DELETED) {
                client.amiShowMainForm()

                if (userName == client.amiGetConnectedUser())
                    if (client.amiIsConnectedToFPSU())
                        client.amiDisconnectFromFPSU(false)
                return true
            }
            return false
        }
        // Clears the saved last-connection user and PIN when they belong to this user.
        if (userName == client.lastConnUser) {
            client.lastConnUser = ""
            client.lastConnUserPin = ""
        }
        AmiVpnUtils.amiShowBubble(client.mainContext, R.string.pin_pinchanged)

        if (userName == client.amiGetConnectedUser())
            if (client.amiIsConnectedToFPSU())
                client.amiDisconnectFromFPSU(false)
        return true
    }
}
