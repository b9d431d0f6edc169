/*
 * Shows the registered users in a list and lets the user add one by camera QR scan, by a picked
 * file, by a picked image holding a QR code, or through amiAddUserFromCRMK, each chosen from a
 * context menu opened by the add button. onCreateView wires the adapter and the button to the
 * hosting AmiVpnClient activity, which owns the user list and every add, rename and delete call.
 * The scan, file and image paths pass the index of the new entry to renameNewUser. That method
 * opens a dialog to name the entry, then renames or keeps it, or deletes it on the other choice.
 * mainAct is set only in onCreateView, so the other methods rely on that having run.
 */
package com.daltatro.android.ipclient

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.common.InputImage

class UsersFragment : Fragment(),
                      View.OnCreateContextMenuListener
{
    // Assigned in onCreateView; any use before then throws UninitializedPropertyAccessException.
    lateinit var mainAct: AmiVpnClient
    val usersAdapter = UsersAdapter()
    private lateinit var view: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        view = inflater.inflate(R.layout.users_fragment, container, false)

        mainAct = activity as AmiVpnClient
        val navController = findNavController()

        Log.d("Users", "Showing user list")

        // curUser is switched to baseUser only when users exist, baseUser is non-empty, it differs
        // from curUser and it is the user currently connected. For example, baseUser "A", curUser
        // "B" and connected "A" make curUser "A", while connected "B" leaves it as "B".
        if (mainAct.usersCount != 0)
            if (mainAct.baseUser != mainAct.curUser)
                if (mainAct.baseUser != "")
                    if (mainAct.baseUser == mainAct.amiGetConnectedUser())
                        mainAct.curUser = mainAct.baseUser

        mainAct.amiGetRegisteredInfos()
        mainAct.setMainLogoVisibility(false)

        // Set up the RecyclerView adapter
        usersAdapter.dataSet = mainAct.usersList.toTypedArray()
        usersAdapter.mainAct = mainAct
        usersAdapter.navController = navController
        val recyclerView = view.findViewById<RecyclerView>(R.id.userRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(mainAct)
        recyclerView.adapter = usersAdapter

        // Set up of the new-user buttons
        val addUserButton = view.findViewById<FloatingActionButton>(R.id.add_user_button)
        // Registering makes this fragment's onCreateContextMenu build the menu that
        // showContextMenu opens below.
        registerForContextMenu(addUserButton)
        // The menu opens on a plain click only
        addUserButton.isLongClickable = false
        addUserButton.setOnClickListener{addUserButton.showContextMenu()}
        return view
    }

    private fun addUserQR() {
        // Only a success listener is attached, so a cancelled or failed scan, or a code with a
        // null raw value, adds nothing and shows no message.
        val scanner = GmsBarcodeScanning.getClient(mainAct,mainAct.cameraScannerOptions)
        scanner.startScan().addOnSuccessListener {
            barcode: Barcode ->
            barcode.rawValue.let {
                if (it != null)
                    mainAct.amiAddUser(it)?.let { idx -> renameNewUser(idx) }
            }
        }
    }

    // Both launchers are registered as property initializers during construction, because the
    // Activity Result API requires registration before the fragment starts. A null Uri from a
    // cancelled pick is ignored, and a null result from addUserBin skips the rename dialog.
    val getUserBin: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent())
        {uri : Uri? -> if (uri != null) mainAct.addUserBin(uri)?.let{
            idx -> renameNewUser(idx)}}

    val getUserImage: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent())
        { uri: Uri? ->
            if (uri != null) {
                // A file that can't be opened or read as an image shows the wrong-QR message too.
                try { InputImage.fromFilePath(mainAct, uri) } catch (e: Exception) {
                    AmiVpnUtils.amiShowBubble(mainAct,R.string.qrcode_from_image_wrong_qr)
                    null
                }?.let { inputImage ->
                    BarcodeScanning.getClient(mainAct.imageScannerOptions)
                        .process(inputImage)
                        .addOnSuccessListener { barcodes ->
                                try {
                                    // Only the first barcode is used, and an empty result adds
                                    // nothing and shows nothing. A null raw value is thrown on
                                    // purpose, so it lands in the catch together with any
                                    // exception from amiAddUser and shows the wrong-QR message.
                                    if (barcodes.size > 0)
                                        barcodes[0].rawValue.let {
                                            if (it != null) mainAct.amiAddUser(it)?.let{ idx -> renameNewUser(idx) }
                                            else throw Exception()
                                        }
                                }
                                catch (e: Exception) {
                                    AmiVpnUtils.amiShowBubble(mainAct,R.string.qrcode_from_image_wrong_qr)
                                }
                        }
                        .addOnFailureListener {
                            AmiVpnUtils.amiShowBubble(mainAct,R.string.qrcode_from_image_wrong_qr) }
                }
            }
        }

    // pos indexes mainAct.usersList; null does nothing.
    private fun renameNewUser(pos: Int?, newUser: Boolean = false) {
        if (pos == null)
            return
        val editNewUser = EditText(mainAct)
        var oldName = mainAct.usersList[pos].name
        // Whether the entry is the current user is fixed when the dialog opens, and that decides
        // whether curUser follows the rename on confirm.
        val oldCurUser = oldName == mainAct.curUser
        val navController = findNavController()

        editNewUser.inputType = InputType.TYPE_CLASS_TEXT
        editNewUser.setText(mainAct.usersList[pos].name)

        AmiVpnUtils.amiViewShowKeyboard(mainAct, editNewUser)
        AmiVpnUtils.amiShowMessageBox_YESNO(
            mainAct,
            getString(R.string.menu_main_adduser),
            getString(R.string.user_reginforename),
            object : AmiVpnUtils.msgBoxOnClickListener() {
                override fun onClick(which: Int): Boolean {
                    val newName = editNewUser.text.toString()
                    // Read again at click time, so the rename uses the name the entry has then.
                    oldName = mainAct.usersList[pos].name

                    if (oldName != newName) {
                        // 333 is reported when the rename call itself fails
                        val renameError = try {
                            mainAct.amireginfoRenameRegistrationInfo(oldName, newName)
                        } catch (e: Exception) {
                            AmiVpnUtils.NERROR_NATIVEEXCEPTION
                        }
                        if (renameError != 0) {
                            AmiVpnUtils.amiShowErrorMessageBox_OK(mainAct, renameError)
                            return false
                        }

                        // A renamed user that is connected is disconnected, and only after the
                        // rename has succeeded.
                        if (oldName == mainAct.amiGetConnectedUser())
                            if (mainAct.amiIsConnectedToFPSU())
                                mainAct.amiDisconnectFromFPSU(false)
                        if (oldCurUser) mainAct.curUser = newName
                        usersAdapter.refreshUsers()
                        usersAdapter.notifyItemInserted(pos)
                        Log.d("Users", "Added user \"${mainAct.usersList[pos].name}\"")
                        AmiVpnUtils.amiShowBubble(mainAct, R.string.user_reginfoadded)
                        return true
                    }
                    // When the name is unchanged, no rename call is made and no bubble is shown;
                    // the list is only refreshed.
                    usersAdapter.refreshUsers()
                    usersAdapter.notifyItemInserted(pos)
                    Log.d("Users", "Added user \"${mainAct.usersList[pos].name}\"")
                    return true
                }
            },
            object : AmiVpnUtils.msgBoxOnClickListener() {
                override fun onClick(which: Int): Boolean {
                    // The second listener deletes the entry just added, so this choice keeps no
                    // new user. Delete failures are swallowed and true is still returned.
                    oldName = mainAct.usersList[pos].name
                    try {
                        mainAct.amireginfoDeleteRegistrationInfo(oldName)
                    } catch (e: Exception) {
                    }
                    return true
                }
            },
            editNewUser
        )
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View,
                                     menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Uses the activity's inflater; the add button is the only view registered here, so this
        // always builds user_add_menu.
        val inflater: MenuInflater = mainAct.menuInflater
        inflater.inflate(R.menu.user_add_menu, menu)
    }

    // Ids not handled here fall through to the base Fragment handling.
    override fun onContextItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.addusercamera -> {
                addUserQR()
                true
            }
            R.id.adduserbin -> {
                getUserBin.launch("*/*")
                true
            }
            R.id.adduserimg -> {
                getUserImage.launch("image/*")
                true
            }
            R.id.addusercrmk -> {
                // Unlike the other three items, no rename dialog follows this one.
                mainAct.amiAddUserFromCRMK(null)
                true
            }

            else -> super.onContextItemSelected(item)
        }
    }
}
