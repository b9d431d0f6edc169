/*
 * Shows the registered users as radio-button rows, each with a menu button, and turns taps into
 * user selection, preferences navigation or deletion. The three lateinit fields must be assigned
 * before the list is laid out or a row is clicked, or access throws
 * UninitializedPropertyAccessException. A row tap either selects that user directly, or, when an
 * FPSU connection is up and that user is not the connected one, asks for confirmation first
 * through changeConnected. Deletion goes through mainAct, then refreshUsers reloads dataSet from
 * mainAct.usersList before the list is notified.
 */
package com.daltatro.android.ipclient

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import androidx.appcompat.widget.PopupMenu
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView

class UsersAdapter : RecyclerView.Adapter<UsersAdapter.ViewHolder>() {
    /**
     * Row order of the list; every position passed around here is an index into this array, so it
     * must match what the RecyclerView last saw.
     */
    lateinit var dataSet: Array<AmiVpnClient.User>
    lateinit var mainAct: AmiVpnClient
    lateinit var navController: NavController

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    // Each data item is just a User object.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val radiobutton: RadioButton = view.findViewById(R.id.userRadioButton)
        val menubutton: Button = view.findViewById(R.id.userMenuButton)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.user_item, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.radiobutton.text = dataSet[position].name
        // The checked state is always set from isCurrent, because a recycled row would otherwise
        // keep the check of the user it showed before.
        viewHolder.radiobutton.isChecked = dataSet[position].isCurrent
        viewHolder.radiobutton.setOnClickListener {
            // The position is read at click time instead of using the bind-time parameter, because
            // removals shift rows without rebinding them.
            val position = viewHolder.bindingAdapterPosition
            // A row already being removed has no position and chooses nothing.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            if (mainAct.amiIsConnectedToFPSU() && !dataSet[position].isConnected)
                changeConnected(position)
            else
                changeUser(position)
        }
        viewHolder.menubutton.setOnClickListener {
            if (viewHolder.bindingAdapterPosition != RecyclerView.NO_POSITION)
                showPopup(viewHolder, viewHolder.bindingAdapterPosition)
        }
    }

    /**
     * The position is fixed when the popup opens, and both menu actions use that index.
     */
    fun showPopup(holder: ViewHolder, position: Int) {
        val menu = PopupMenu(mainAct, holder.menubutton)
        menu.inflate(R.menu.user_menu)
        menu.setOnMenuItemClickListener { item ->
            when (item?.getItemId()) {
                R.id.user_options -> {
                    showPrefs(position)
                    true
                }
                R.id.user_remove -> {
                    deleteUser(position)
                    true
                }
                else -> true
            }
        }
        menu.show()
    }

    fun refreshUsers() {
        mainAct.amiGetRegisteredInfos()
        dataSet = mainAct.usersList.toTypedArray()
    }

    /**
     * Yes disconnects from FPSU before opening the preferences of the user at position; No only
     * closes the box.
     */
    fun showPrefsConnected(position: Int) {
        AmiVpnUtils.amiShowMessageBox_YESNO(mainAct, null, mainAct.getString(R.string.menu_userlist_prefs_warning),
            object : AmiVpnUtils.msgBoxOnClickListener() {
                override fun onClick(which: Int): Boolean {
                    mainAct.amiDisconnectFromFPSU(true)
                    showPrefs(position)
                    return true
                }
            },
            object : AmiVpnUtils.msgBoxOnClickListener() {
                override fun onClick(which: Int): Boolean {
                    return true
                }
            }, null)
    }

    fun showPrefs(position: Int) {
        val bundle = Bundle()
        bundle.putInt("userId", dataSet[position].id)
        navController.navigate(R.id.action_usersFragment_to_userPreferencesFragment, bundle)
    }

    /**
     * Only rows whose isCurrent flag actually changes are notified; with four rows and row 2
     * current, selecting row 0 rebinds rows 0 and 2 only.
     */
    fun changeUser(position: Int) {
        mainAct.curUser = dataSet[position].name
        mainAct.curUserSet = true
        for (i in 0 until dataSet.size) {
            if (dataSet[i].isCurrent != (i == position)) {
                dataSet[i].isCurrent = (i == position)
                notifyItemChanged(i)
            }
        }
    }

    fun changeConnected(position: Int) {
        // Whether the current user is the base user decides both the warning text and what the Yes
        // branch does.
        val switchOutOfBase = mainAct.curUser == mainAct.baseUser
        val warningMsg = if (switchOutOfBase)
            mainAct.getString(R.string.menu_userlist_change_base)
        else
            mainAct.getString(R.string.menu_userlist_change_warning)

        AmiVpnUtils.amiShowMessageBox_YESNO(mainAct, mainAct.getString(R.string.menu_userlist_change), warningMsg,
            object : AmiVpnUtils.msgBoxOnClickListener() {
                override fun onClick(which: Int): Boolean {
                    // Leaving the base user selects the new user, sets switchBase and returns to
                    // the main screen; otherwise the current connection is dropped first and then
                    // the user is selected.
                    if (switchOutOfBase) {
                        changeUser(position)
                        mainAct.switchBase = true
                        navController.navigate(R.id.action_usersFragment_to_mainFragment)
                    } else {
                        mainAct.amiDisconnectFromFPSU(true)
                        changeUser(position)
                    }
                    return true
                }
            },
            object : AmiVpnUtils.msgBoxOnClickListener() {
                override fun onClick(which: Int): Boolean {
                    // The tap has already checked this radio button, so rebinding the row on No
                    // restores it from the unchanged isCurrent flag.
                    notifyItemChanged(position)
                    return true
                }
            }, null)
    }

    fun deleteUser(position: Int) {
        val name = dataSet[position].name
        AmiVpnUtils.amiShowMessageBox_YESNO(mainAct, name, R.string.user_reginfoshoulddelete,
            object : AmiVpnUtils.msgBoxOnClickListener() {
                override fun onClick(which: Int): Boolean {
                    // Starting from NERROR_NATIVEEXCEPTION makes a thrown exception report that
                    // code; any nonzero status shows an error box and stops before the list is
                    // touched.
                    var status = AmiVpnUtils.NERROR_NATIVEEXCEPTION
                    try {
                        status = mainAct.amireginfoDeleteRegistrationInfo(name)
                    } catch (e: Exception) {
                        // status keeps the error code
                    }
                    if (status != 0) {
                        AmiVpnUtils.amiShowErrorMessageBox_OK(mainAct, status)
                        return false
                    }

                    // rm successful
                    val switchUser = dataSet[position].isCurrent
                    if (dataSet[position].isConnected && mainAct.amiIsConnectedToFPSU())
                        mainAct.amiDisconnectFromFPSU(true)
                    refreshUsers()
                    // itemCount now reflects the refreshed array, so deleting the last user leaves
                    // the screen instead of showing an empty list.
                    if (itemCount == 0) {
                        navController.navigate(R.id.action_usersFragment_to_mainFragment)
                    } else {
                        notifyItemRemoved(position)
                        if (switchUser)
                            // If the removed user was the current one, row 0 is rebound so its
                            // radio button reflects the refreshed data.
                            notifyItemChanged(0)
                    }
                    AmiVpnUtils.amiShowBubble(mainAct, R.string.user_reginfodeleted)
                    return true
                }
            }, null, null)
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = dataSet.size
}
