/*
 * Drives the main screen of the VPN client: it shows whether any users are registered and which
 * user is current. It also drives a single connect button whose text, checked state and
 * clickability come from the current, connected and base users held by the host activity.
 * onCreateView wires the settings, users and add-user buttons, then calls updateActivity(true) to
 * reload registered info and derive the screen state. New users come in through a context menu on
 * the add button (camera QR, QR image, binary file or amiAddUserFromCRMK), and each added index is
 * passed to renameNewUser. renameNewUser asks for a name, then renames or deletes the registration
 * and refreshes. All shared state (curUser, baseUser, switchBase, usersCount, usersList) lives in
 * the activity, and each updateActivity call clears switchBase at its end.
 */
package com.daltatro.android.ipclient

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.daltatro.android.ipclient.AmiVpnClient.Companion.firstDisconnectFromFPSU
import com.daltatro.android.ipclient.AmiVpnUtils.NERROR_NATIVEEXCEPTION
import com.daltatro.android.ipclient.AmiVpnUtils.amiShowBubble
import com.daltatro.android.ipclient.AmiVpnUtils.amiShowErrorMessageBox_OK
import com.daltatro.android.ipclient.AmiVpnUtils.amiShowMessageBox_YESNO
import com.daltatro.android.ipclient.AmiVpnUtils.amiViewShowKeyboard
import com.daltatro.android.ipclient.AmiVpnUtils.msgBoxOnClickListener
import com.google.android.material.button.MaterialButton
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.common.InputImage

class MainFragment : Fragment() {

    /**
     * Root of the inflated layout; updateActivity and the dialogs find every widget through it, so
     * it must be assigned in onCreateView before updateActivity is first called.
     */
    private lateinit var view: View
    lateinit var mainAct: AmiVpnClient

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        view = inflater.inflate(R.layout.main_fragment, container, false)
        // The cast throws ClassCastException unless the host activity is an AmiVpnClient, and
        // almost all state and actions used here go through it.
        mainAct = (activity as AmiVpnClient)
        val navCtrl = findNavController()

        Log.d("Views", "Showing MainFragment...")

        // Set button for Settings
        mainAct.findViewById<Button>(R.id.settingsButton).setOnClickListener {
            // The settings button lives in the activity's layout, not in this fragment's view,
            // hence the lookup through mainAct; the logo is hidden when leaving and shown again
            // when this view is recreated.
            mainAct.setMainLogoVisibility(false)
            navCtrl.navigate(R.id.action_mainFragment_to_preferencesFragment)
        }

        // Set button for Users
        view.findViewById<LinearLayout>(R.id.usersButton).setOnClickListener {
            mainAct.setMainLogoVisibility(false)
            navCtrl.navigate(
                R.id.action_mainFragment_to_usersFragment,
                null
            )
        }

        val addUserButton = view.findViewById<Button>(R.id.main_adduser)
        registerForContextMenu(addUserButton)
        // Long-click is turned off so the menu from registerForContextMenu opens only by the plain
        // click below; onContextItemSelected handles the chosen item.
        addUserButton.isLongClickable = false
        addUserButton.setOnClickListener {
            addUserButton.showContextMenu()
        }

        mainAct.setMainLogoVisibility(true)
        // Passing true reloads the registered infos before the visible state is derived.
        updateActivity(true)

        return view
    }

    /**
     * Uses the Google code scanner with the activity's camera options; only success is handled, a
     * barcode with no raw value is ignored, and amiAddUser returns a new index or null, and only a
     * non-null index opens the rename prompt.
     */
    fun addUserQR() {
        // Get an instance of GmsBarcodeScanner.
        val scanner = GmsBarcodeScanning.getClient(mainAct, mainAct.cameraScannerOptions)
        // Use the GmsBarcodeScanner object to scan the barcode.
        scanner.startScan()
            .addOnSuccessListener { barcode -> // Task completed successfully
                val regInfo: String = barcode.rawValue ?: return@addOnSuccessListener
                mainAct.amiAddUser(regInfo)?.let { renameNewUser(it) }
            }
    }

    // Launcher to pick a user file
    val getUserBin = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // Handle the returned Uri
        uri?.let {
            // Like getUserImage, this launcher is created as a property initializer, which
            // satisfies the rule that registerForActivityResult is called before the fragment is
            // started; addUserBin returns the new user's index or null.
            mainAct.addUserBin(it)?.let { renameNewUser(it) }
        }
    }

    // Launcher to pick an image containing a QR code
    val getUserImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // Handle the returned Uri
        uri?.let {
            // A file that can't be opened or read as an image shows the wrong-QR bubble too.
            val image = try { InputImage.fromFilePath(mainAct, uri) } catch (e: java.lang.Exception) {
                amiShowBubble(mainAct, R.string.qrcode_from_image_wrong_qr)
                return@let
            }
            // Scans the picked image on the device with the activity's image options.
            val scanner =
                BarcodeScanning.getClient(mainAct.imageScannerOptions)
            scanner.process(image)
                .addOnSuccessListener { barcodes ->
                    // Task completed successfully
                    try {
                        // Only the first barcode found is used; an empty list does nothing and
                        // shows no bubble, while a null raw value throws into the catch below and
                        // shows the wrong-QR bubble.
                        if (barcodes.size > 0) {
                            val regInfo = barcodes[0].rawValue ?: throw java.lang.Exception()
                            mainAct.amiAddUser(regInfo)?.let { renameNewUser(it) }
                        }
                    } catch (e: java.lang.Exception) {
                        amiShowBubble(
                            mainAct,
                            R.string.qrcode_from_image_wrong_qr
                        )
                    }
                }
                .addOnFailureListener {
                    // 	Task failed with an exception
                    amiShowBubble(mainAct, R.string.qrcode_from_image_wrong_qr)
                }
        }
    }

    private fun onConnectPressed(altFPSU: Boolean) {
        // Clears the activity's error-bubble flag before any connect or disconnect is started.
        mainAct.radiusShowErrorBubble = false
        val curConfig: String = mainAct.curUser

        // Three outcomes: if the current user is already connected and a different base user
        // exists, curUser switches back to the base user and reconnects. If the current user is
        // connected and no such base user exists, it disconnects. Otherwise it connects the
        // current user. Example: curUser "A" connected, baseUser "B" → curUser becomes "B" and
        // connects without the alternate FPSU.
        if (curConfig == mainAct.amiGetConnectedUser() && mainAct.amiIsConnectedToFPSU()) {
            // Current connected config is the same where button was pressed
            if (mainAct.baseUser != "" && mainAct.baseUser != mainAct.amiGetConnectedUser()) {
                // Switch back to the base user's VPN server
                mainAct.curUser = mainAct.baseUser
                // Set before the connect call because a connection is still active when the switch
                // to the base user starts.
                firstDisconnectFromFPSU = true
                mainAct.amiConnectToFPSUPrepareVpnService(false)
                updateActivity(false)
            } else {
                // Disconnect from VPN server
                mainAct.amiDisconnectFromFPSUPrepareVpnService()
                updateActivity(false)
            }
        } else {
            // Connect to VPN server with or without alternate behaviour
            if (mainAct.amiIsConnectedToFPSU()) {
                // Set only when some connection is already active, so a fresh connect leaves it
                // unchanged.
                firstDisconnectFromFPSU = true
            }
            mainAct.amiConnectToFPSUPrepareVpnService(altFPSU)
            // false skips rereading registered infos; the state is derived from what the activity
            // already holds.
            updateActivity(false)
        }
    }

    /**
     * The switch is looked up twice by the same id, which this lint suppression allows.
     */
    @SuppressLint("CutPasteId")
    fun updateActivity(readInfo: Boolean) {
        var visibleDisconnect: Boolean
        var visibleConnect: Boolean
        var connectedBase: Boolean

        if (readInfo) {
            mainAct.amiGetRegisteredInfos()
            // Unless switchBase was set for this refresh, a connected base user that is not
            // current becomes current again. Example: curUser "A", baseUser "B", connected "B" →
            // curUser becomes "B".
            if (!mainAct.switchBase
                && mainAct.baseUser != mainAct.curUser
                && mainAct.baseUser != "" && mainAct.baseUser == mainAct.amiGetConnectedUser()
            ) {
                mainAct.curUser = mainAct.baseUser
            }
        }

        // Example: two users, curUser "A", connected "A", baseUser "B" gives visibleConnect false
        // and visibleDisconnect true, so a checked Disconnect button. With baseUser "A" and
        // switchBase false, connectedBase is true instead and the button shows the base text.
        visibleConnect = mainAct.usersCount != 0 && mainAct.curUser != mainAct.amiGetConnectedUser()
        visibleDisconnect = mainAct.usersCount != 0 && mainAct.curUser == mainAct.amiGetConnectedUser()
        visibleDisconnect = visibleDisconnect && (mainAct.baseUser != mainAct.curUser)
        // connectedBase means the base user is current and also connected, and switchBase is not
        // set; in that case the button only shows a status text and cannot be pressed.
        connectedBase = !mainAct.switchBase && mainAct.usersCount != 0 && mainAct.baseUser == mainAct.curUser
        connectedBase =
            connectedBase && mainAct.baseUser != "" && mainAct.baseUser == mainAct.amiGetConnectedUser()
        Log.d("Users", "curUser = " + mainAct.curUser)
        Log.d("Users", "baseUser = " + mainAct.baseUser)

        // Make title and add-button visible if no user exist
        val userTitleView = view.findViewById<TextView>(R.id.main_userstitle)
        userTitleView.visibility = if (mainAct.usersCount != 0) View.GONE else View.VISIBLE

        val addUserButton = view.findViewById<Button>(R.id.main_adduser)
        addUserButton.visibility = if (mainAct.usersCount != 0) View.GONE else View.VISIBLE

        // Make users-button visible only if users exist
        val usersButton = view.findViewById<LinearLayout?>(R.id.usersButton)
        // Users button and add controls are mutually exclusive: with usersCount 0 only the title
        // and add button show.
        usersButton?.visibility = if (mainAct.usersCount != 0) View.VISIBLE else View.GONE

        // Show the name of the current user
        val userText = view.findViewById<TextView?>(R.id.userText)
        // An empty curUser leaves whatever text the view already holds.
        userText?.let { it1 ->
            if (mainAct.curUser != "")
                it1.text = mainAct.curUser
        }

        // Make alternate connection switch visible and reset it
        val connectalternal = view.findViewById<SwitchCompat>(R.id.main_connectalternal)
        connectalternal.visibility = if (visibleConnect) View.VISIBLE else View.GONE
        // The alternate switch is unchecked on every refresh, so its choice applies to one press
        // only.
        connectalternal.isChecked = false

        // Make connect button visible and set checked state
        val connectButton = view.findViewById<MaterialButton>(R.id.main_connect)
        connectButton.visibility =
            if (visibleConnect || visibleDisconnect || connectedBase) View.VISIBLE else View.INVISIBLE
        connectButton.isChecked = visibleDisconnect

        // Take texts from Resources
        val disconnect = getString(R.string.main_disconnect)
        val connect = getString(R.string.main_connect)
        var buttonText =
            if (visibleDisconnect) disconnect else connect
        // Disconnect text wins, then connect, then the base text; if none applies, the
        // initializer's connect text stays.
        if (visibleDisconnect) {
            buttonText = disconnect
        } else {
            if (visibleConnect) {
                buttonText = connect
            } else {
                if (connectedBase) {
                    buttonText = getString(R.string.main_connected_base)
                }
            }
        }
        connectButton.text = buttonText

        // Disable connect-Button on main activity
        connectButton.isClickable = !connectedBase
        // The listener captures connectedBase from this call; it is reinstalled on every update, so
        // it stays in step with the shown state.
        connectButton.setOnClickListener {
            if (!connectedBase) {
                // The alternate FPSU is requested only if the switch is visible and checked; a
                // hidden switch always means false.
                onConnectPressed(if (connectalternal.visibility == View.VISIBLE) connectalternal.isChecked else false)
            }
        }

        // Set shadow if connection visible or active
        val messageConnect = view.findViewById<ConstraintLayout?>(R.id.connect_layout)
        messageConnect?.let {
            // The shadow marks an active connection, whether a normal disconnectable one or the
            // base one.
            val shadow = if (visibleDisconnect || connectedBase) {
                ContextCompat.getDrawable(mainAct, R.drawable.shadow_gradient)
            } else {
                null
            }
            it.background = shadow

        }

        // Hide the alternate connection switch if the user has no alternate FPSU
        if (mainAct.usersCount != 0 && mainAct.curUser != "") {
            // errcode starts as NERROR_NATIVEEXCEPTION so an exception from the native call, which
            // is swallowed, still shows an error box; after any nonzero code, buf may stay empty
            // and the switch is then hidden.
            var errcode = NERROR_NATIVEEXCEPTION
            val buf=StringBuffer()
            try {
                errcode = mainAct.amireginfoGetRegistrationInfoInformationCfgHasAltFPSU(
                    mainAct.curUser,buf
                )
            } catch (e: Exception) {
            }
            if (errcode!= 0) {
                amiShowErrorMessageBox_OK(mainAct, errcode)
            }
            val altFPSUs= buf.toString()
            // An empty result means the user has no alternate FPSU, so the switch is hidden even
            // if visibleConnect showed it above.
            if (altFPSUs == "") {
                view.findViewById<SwitchCompat>(R.id.main_connectalternal).visibility = View.GONE
            }
        }
        if (mainAct.usersCount != 0 && mainAct.baseUser == mainAct.curUser) {
            // Whenever the base user is current and no connection is active, each refresh starts a
            // base connection without the alternate FPSU.
            val isConnectedAsBase = mainAct.amiIsConnectedToFPSU()
            if (!isConnectedAsBase) {

                // Reconnect with the base profile
                mainAct.amiConnectToFPSUPrepareVpnService(false)
            }
        }
        // switchBase lasts for a single refresh; the next updateActivity can again pull curUser
        // back to the base user.
        mainAct.switchBase = false
    }

    fun renameNewUser(inIndex: Int?, why: Boolean = false) {
        // A null index, as from a failed add, returns without showing any prompt.
        val index = inIndex ?: return
        val input = EditText(mainAct)
        val oldName = mainAct.usersList[index].name
        // Captured before the dialog so curUser can follow the rename if it pointed at this user.
        val isCurrentUser = oldName == mainAct.curUser

        findNavController()

        // Show new User registration info name
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.setText(mainAct.usersList[index].name)
        amiViewShowKeyboard(mainAct, input)

        amiShowMessageBox_YESNO(
            mainAct, getString(R.string.menu_main_adduser),
            getString(R.string.user_reginforename),
            object : msgBoxOnClickListener() {
                override fun onClick(mode: Int): Boolean {
                    // As in updateActivity, a swallowed exception leaves the native error code and
                    // shows an error box.
                    var errcode = NERROR_NATIVEEXCEPTION
                    // OK pressed
                    val newName = input.text.toString()
                    val oldName = mainAct.usersList[index].name
                    if (oldName != newName) {
                        try {
                            errcode =
                                mainAct.amireginfoRenameRegistrationInfo(oldName, newName)
                        } catch (e: Exception) {
                        }
                        if (errcode != 0) {
                            amiShowErrorMessageBox_OK(mainAct, errcode)
                            // A failed rename shows the error and returns false instead of
                            // refreshing.
                            return false
                        } else {
                            // A renamed user that was the active connection is disconnected after
                            // a successful rename.
                            if (oldName == mainAct.amiGetConnectedUser() && mainAct.amiIsConnectedToFPSU()) {
                                mainAct.amiDisconnectFromFPSU(false)
                            }
                        }
                        if (isCurrentUser) mainAct.curUser = newName
                        updateActivity(true)
                        Log.d("Users", "Added user \"" + mainAct.usersList[index].name + "\"")
                        amiShowBubble(mainAct, R.string.user_reginfoadded)
                        return true
                    }
                    // Name unchanged: no rename call, only a refresh, and no added bubble.
                    updateActivity(true)
                    Log.d("Users", "Added user \"" + mainAct.usersList[index].name + "\"")
                    return true
                }
            },
            object : msgBoxOnClickListener() {
                override fun onClick(mode: Int): Boolean {
                    // Cancel pressed
                    val newName: String = mainAct.usersList[index].name
                    try {
                        // Cancel deletes the just-added registration, so cancelling the prompt
                        // discards the new user; if deletion throws, the refresh is skipped too.
                        mainAct.amireginfoDeleteRegistrationInfo(newName)
                        updateActivity(true)
                    } catch (e: Exception) {
                    }
                    return true
                }
            },
            input
        )
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // The activity's menu inflater fills the context menu registered for the add-user button.
        val inflater: MenuInflater = mainAct.menuInflater
        inflater.inflate(R.menu.user_add_menu, menu)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.adduserimg -> {
                getUserImage.launch("image/*")
                true
            }
            R.id.adduserbin -> {
                getUserBin.launch("*/*")
                true
            }
            R.id.addusercamera -> {
                addUserQR()
                true
            }
            R.id.addusercrmk -> {
                mainAct.amiAddUserFromCRMK(null)
                true
            }
            else -> super.onContextItemSelected(item)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
