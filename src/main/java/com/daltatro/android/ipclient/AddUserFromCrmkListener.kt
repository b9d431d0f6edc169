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
    /**
     * Starts the registration on a worker thread and reports the result on the UI thread. The
     * add-user window is dismissed only on success.
     */
    override fun onClick(which: Int): Boolean {
        // StringBuffer is synchronized, so the worker can fill these buffers and the UI thread can
        // read them afterwards.
        val userCode = StringBuffer()
        val errorMsg = StringBuffer()

        // The splash screen stays up until the UI-thread block closes it, whether the call
        // succeeds or fails.
        val dialog = AmiVpnUtils.amiShowSplashScreen(client.mainContext, client.getString(R.string.crmk_connecting), null, null)
        Thread({
            // Stays 333 if parsing the port or id throws, or if the registration call throws.
            var retval = 333
            try {
                retval = client.amireginfoAddRegistrationInfoFromCRMK(
                    hostEdit.text.toString(), portEdit.text.toString().toInt(),
                    loginEdit.text.toString(), idEdit.text.toString().toInt(), passwordEdit.text.toString(),
                    userCode, errorMsg
                )
            } catch (e: Exception) {
            }

            // Stored on the client so the UI-thread block reads the same result that the worker
            // produced.
            client.amiAddUserFromCRMK_err = retval
            client.runOnUiThread {
                AmiVpnUtils.amiCloseSplashScreen(dialog)
                if (client.amiAddUserFromCRMK_err != 0) {
                    var msg: String = ""
                    // Server text is the fallback. A known code below replaces it with a localized
                    // string.
                    if (errorMsg.length != 0)
                        msg = errorMsg.toString()
                    when (client.amiAddUserFromCRMK_err) {
                        1 -> msg = client.getString(R.string.crmk_MDCSVR_ERR_VERSION)
                        2 -> msg = client.getString(R.string.crmk_MDCSVR_ERR_REQUEST)
                        3 -> msg = client.getString(R.string.crmk_MDCSVR_ERR_USERNOTFOUND)
                        4 -> msg = client.getString(R.string.crmk_MDCSVR_ERR_USERBLOCKED)
                        5 -> msg = client.getString(R.string.crmk_MDCSVR_ERR_USERNOATTEMPTS)
                        6 -> msg = client.getString(R.string.crmk_MDCSVR_ERR_USERNOCFG)
                        7 -> msg = client.getString(R.string.crmk_MDCSVR_ERR_USERNOSYSTEMKEY)
                        8 -> msg = client.getString(R.string.crmk_MDCSVR_ERR_USERWRONGPASSW)
                        100 -> msg = client.getString(R.string.crmk_CRMK_ERR_PARAMS)
                        101 -> msg = client.getString(R.string.crmk_CRMK_ERR_SOCKET)
                        102 -> msg = client.getString(R.string.crmk_CRMK_ERR_HOSTUNREACHEABLE)
                        103 -> msg = client.getString(R.string.crmk_CRMK_ERR_NOANSWER)
                        104 -> msg = client.getString(R.string.crmk_CRMK_ERR_VERSION)
                    }
                    // An unknown code with no server text shows the generic error box for that
                    // code.
                    if (msg.length != 0)
                        AmiVpnUtils.amiShowMessageBox_OK(
                            client.mainContext, null,
                            "CRMK: " + msg, null
                        )
                    else
                        AmiVpnUtils.amiShowErrorMessageBox_OK(client.mainContext, client.amiAddUserFromCRMK_err)
                } else {
                    AmiVpnUtils.amiShowBubble(client.mainContext, R.string.user_reginfoadded)

                    // curUser is set before the activity refresh and the rename, so both use the
                    // newly added user.
                    client.curUser = userCode.toString()
                    client.amiUpdateActivity(true)
                    client.amiRenameUser(client.curUserId)
                    client.amiAddUserFromCRMK_wnd!!.dismiss()
                }
            }
        }).start()
        return false
    }
}
