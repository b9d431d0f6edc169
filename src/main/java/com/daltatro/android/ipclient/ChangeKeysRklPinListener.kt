/*
 * Passes the typed PIN and the address and port text, all unchecked and as strings, with userName
 * to the client's RKL key-change step, then returns true.
 */
package com.daltatro.android.ipclient

import android.widget.EditText

class ChangeKeysRklPinListener(private val client: AmiVpnClient, private val inputPin: EditText, private val addressEdit: EditText, private val portEdit: EditText, private val userName: String): AmiVpnUtils.msgBoxOnClickListener() {
    override fun onClick(which: Int): Boolean {
        val sPin = inputPin.text.toString()
        client.amiUserChangeKeysRKL_afterPin(sPin, addressEdit.text.toString(), portEdit.text.toString(), userName)
        return true
    }
}
