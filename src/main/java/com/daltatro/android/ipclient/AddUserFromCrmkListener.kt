/*
 * Handles the confirm click of a dialog that registers a user from a CRMK server. It shows a
 * splash screen, then runs the registration call on a background thread with the host, port,
 * login, id and password typed into the five fields. Control then returns to the UI thread to
 * report the outcome. The result code passes through client.amiAddUserFromCRMK_err, which the
 * background thread writes before posting the UI block that reads it. On success the user name the
 * call returned becomes the current user, and the add-user window held by the client is dismissed.
 */
package com.daltatro.android.ipclient

import android.widget.EditText

//--------------------------------------------------------------------------------------------------
// object for use as a click listener for user add dialog
//--------------------------------------------------------------------------------------------------
class AddUserFromCrmkListener(
    private val client: AmiVpnClient,
    private val hostEdit: EditText,
    private val portEdit: EditText,
    private val loginEdit: EditText,
    private val idEdit: EditText,
    private val passwordEdit: EditText
) : AmiVpnUtils.msgBoxOnClickListener() {
    override fun onClick(which: Int): Boolean {
        // The registration call fills this with the new user's name, which the UI block reads
        // after the call returns.
        val userNameBuffer = StringBuffer()
        // The call puts any error text here; it becomes the message unless the code matches one
        // listed below.
        val errorMsg = StringBuffer()

        val dialog = AmiVpnUtils.amiShowSplashScreen(client.mainContext, client.getString(R.string.crmk_connecting), null, null)
        Thread({
            // Stays NERROR_NATIVEEXCEPTION if the call throws, including when the port or id text
            // is not a valid Int and toInt() throws.
            var retval = AmiVpnUtils.NERROR_NATIVEEXCEPTION
            try {
                retval = client.amireginfoAddRegistrationInfoFromCRMK(
                    hostEdit.text.toString(), portEdit.text.toString().toInt(),
                    loginEdit.text.toString(), idEdit.text.toString().toInt(), passwordEdit.text.toString(),
                    userNameBuffer, errorMsg
                )
            } catch (e: Exception) {
            }

            client.amiAddUserFromCRMK_err = retval
            client.runOnUiThread {
                AmiVpnUtils.amiCloseSplashScreen(dialog)
                if (client.amiAddUserFromCRMK_err != 0) {
                    var msg: String = ""
                    if (errorMsg.length != 0)
                        msg = errorMsg.toString()
                    // A known code replaces the server text with a localized string; e.g.
                    // CRMK_ERR_SOCKET shows R.string.crmk_CRMK_ERR_SOCKET even when errorMsg was
                    // filled.
                    when (client.amiAddUserFromCRMK_err) {
                        AmiVpnClient.MDCSVR_ERR_VERSION -> msg = client.getString(R.string.crmk_MDCSVR_ERR_VERSION)
                        AmiVpnClient.MDCSVR_ERR_REQUEST -> msg = client.getString(R.string.crmk_MDCSVR_ERR_REQUEST)
                        AmiVpnClient.MDCSVR_ERR_USERNOTFOUND -> msg = client.getString(R.string.crmk_MDCSVR_ERR_USERNOTFOUND)
                        AmiVpnClient.MDCSVR_ERR_USERBLOCKED -> msg = client.getString(R.string.crmk_MDCSVR_ERR_USERBLOCKED)
                        AmiVpnClient.MDCSVR_ERR_USERNOATTEMPTS -> msg = client.getString(R.string.crmk_MDCSVR_ERR_USERNOATTEMPTS)
                        AmiVpnClient.MDCSVR_ERR_USERNOCFG -> msg = client.getString(R.string.crmk_MDCSVR_ERR_USERNOCFG)
                        AmiVpnClient.MDCSVR_ERR_USERNOSYSTEMKEY -> msg = client.getString(R.string.crmk_MDCSVR_ERR_USERNOSYSTEMKEY)
                        AmiVpnClient.MDCSVR_ERR_USERWRONGPASSW -> msg = client.getString(R.string.crmk_MDCSVR_ERR_USERWRONGPASSW)
                        AmiVpnClient.CRMK_ERR_PARAMS -> msg = client.getString(R.string.crmk_CRMK_ERR_PARAMS)
                        AmiVpnClient.CRMK_ERR_SOCKET -> msg = client.getString(R.string.crmk_CRMK_ERR_SOCKET)
                        AmiVpnClient.CRMK_ERR_HOSTUNREACHEABLE -> msg = client.getString(R.string.crmk_CRMK_ERR_HOSTUNREACHEABLE)
                        AmiVpnClient.CRMK_ERR_NOANSWER -> msg = client.getString(R.string.crmk_CRMK_ERR_NOANSWER)
                        AmiVpnClient.CRMK_ERR_VERSION -> msg = client.getString(R.string.crmk_CRMK_ERR_VERSION)
                    }
                    // With no text from either source, the generic error box for the code is shown
                    // instead.
                    if (msg.length != 0)
                        AmiVpnUtils.amiShowMessageBox_OK(
                            client.mainContext, null,
                            "CRMK: " + msg, null
                        )
                    else
                        AmiVpnUtils.amiShowErrorMessageBox_OK(client.mainContext, client.amiAddUserFromCRMK_err)
                } else {
                    AmiVpnUtils.amiShowBubble(client.mainContext, R.string.user_reginfoadded)

                    client.curUser = userNameBuffer.toString()
                    client.amiUpdateActivity(true)
                    client.amiRenameUser(client.curUserId)
                    // The !! throws if the client holds no window reference at this point.
                    client.amiAddUserFromCRMK_wnd!!.dismiss()
                }
            }
        }).start()
        // Returns false at once, before the background call finishes; the outcome is handled later
        // on the UI thread.
        return false
    }
}
