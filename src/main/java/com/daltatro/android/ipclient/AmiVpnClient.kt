/*
 * Runs the client's main activity: it checks its own code and native library against stored
 * hashes, loads settings from the native library, binds to AmiVpnService and draws the main,
 * settings and statistics screens. Profiles come from the native registration store as
 * newline-separated text; amiGetRegisteredInfos turns them into usersList, and curUser, baseUser
 * and usersCount then decide the connect controls drawn by amiUpdateActivity. A connect or
 * disconnect goes through amiConnectToFPSUPrepareVpnServiceEx, which stores a request code in
 * vpnServiceAR, asks for VPN consent when needed, starts and binds the service and lets
 * onServiceConnected replay the request into onActivityResult. The service reports back through a
 * pending result under AR_VPNSERVICE, handled in onActivityResult under a lock. Talks to the RKL
 * server and the test client run on worker threads and return to the UI thread through
 * runOnUiThread or that same pending result.
 */
package com.daltatro.android.ipclient

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.daltatro.android.ipclient.AmiVpnUtils.NERROR_HASHWRONGHASH
import com.daltatro.android.ipclient.AmiVpnUtils.NERROR_KEYSOKENTERPIN
import com.daltatro.android.ipclient.AmiVpnUtils.NERROR_NATIVEEXCEPTION
import com.daltatro.android.ipclient.AmiVpnUtils.NERROR_REGINFOWRONGPIN
import com.daltatro.android.ipclient.AmiVpnUtils.NERROR_REGINFOWRONGPIN_DELETED
import com.daltatro.android.ipclient.AmiVpnUtils.NERROR_REGINFOWRONGPIN_LASTATTEMPT
import com.daltatro.android.ipclient.AmiVpnUtils.NERROR_SERIALSUPPORTEND
import com.daltatro.android.ipclient.AmiVpnUtils.NERROR_SYNERR_BADAUXSERIAL
import com.daltatro.android.ipclient.AmiVpnUtils.NERROR_SYNERR_NORADIUSINFO
import com.daltatro.android.ipclient.AmiVpnUtils.NERROR_SYNERR_RADREJECT
import com.daltatro.android.ipclient.AmiVpnUtils.amiCloseSplashScreen
import com.daltatro.android.ipclient.AmiVpnUtils.amiCpuInfo
import com.daltatro.android.ipclient.AmiVpnUtils.amiCreateIPAddrInput
import com.daltatro.android.ipclient.AmiVpnUtils.amiCreatePINInput
import com.daltatro.android.ipclient.AmiVpnUtils.amiCreateTextInput
import com.daltatro.android.ipclient.AmiVpnUtils.amiCreateUIntInput
import com.daltatro.android.ipclient.AmiVpnUtils.amiCreateURIInput
import com.daltatro.android.ipclient.AmiVpnUtils.amiGetErrorCodeText
import com.daltatro.android.ipclient.AmiVpnUtils.amiGetPermission
import com.daltatro.android.ipclient.AmiVpnUtils.amiGetVersion
import com.daltatro.android.ipclient.AmiVpnUtils.amiInputPinDlg
import com.daltatro.android.ipclient.AmiVpnUtils.amiIsDebugMode
import com.daltatro.android.ipclient.AmiVpnUtils.amiLogFilesExists
import com.daltatro.android.ipclient.AmiVpnUtils.amiQuitApplication
import com.daltatro.android.ipclient.AmiVpnUtils.amiSendByPendingIntent
import com.daltatro.android.ipclient.AmiVpnUtils.amiShowBubble
import com.daltatro.android.ipclient.AmiVpnUtils.amiShowErrorBubble
import com.daltatro.android.ipclient.AmiVpnUtils.amiShowErrorMessageBox_OK
import com.daltatro.android.ipclient.AmiVpnUtils.amiShowMessageBox
import com.daltatro.android.ipclient.AmiVpnUtils.amiShowMessageBox_OK
import com.daltatro.android.ipclient.AmiVpnUtils.amiShowMessageBox_OKCANCEL
import com.daltatro.android.ipclient.AmiVpnUtils.amiShowMessageBox_YESNO
import com.daltatro.android.ipclient.AmiVpnUtils.amiShowOverflowButton
import com.daltatro.android.ipclient.AmiVpnUtils.amiShowSplashScreen
import com.daltatro.android.ipclient.AmiVpnUtils.amiViewShowKeyboard
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.net.InetAddress
import java.util.concurrent.locks.ReentrantLock

/**
 * The activity is its own click, checked-change and Handler callback, so buttons, checkboxes and
 * the statistics timer all call back into this instance; onCheckedChanged simply forwards to
 * onClick.
 */
class AmiVpnClient : AppCompatActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener, Handler.Callback {
    /**
     * Set to this in onCreate and used as the Context for dialogs and bubbles raised from
     * listeners and from runOnUiThread blocks of worker threads.
     */
    var mainContext: AmiVpnClient? = null
    /**
     * Partial wake lock created in onCreate but not acquired there; amiPreventFromSleep holds it
     * only while connected with the prevent-sleep setting on, and onDestroy releases it.
     */
    private var mainWakeLock: PowerManager.WakeLock? = null
    /**
     * Non-null only while vpnServiceBound is true; wherever a call on the service throws, both
     * fields are reset together to mark the binding as lost.
     */
    private var vpnService: AmiVpnService? = null
    private var vpnServiceBound = false
    /**
     * Created once by createPendingResult(AR_VPNSERVICE) and handed to the service, so its reports
     * arrive in onActivityResult with request code AR_VPNSERVICE; the test client sends its
     * results through it as well.
     */
    private var vpnServicePendingIntent: PendingIntent? = null
    private var vpnServiceIntent: Intent? = null
    private var vpnServiceConnection: ServiceConnection? = null
    /**
     * Request code of a connect or disconnect waiting for the service; onServiceConnected replays
     * it once through onActivityResult with RESULT_OK and then sets it back to AR_UNKNOWN.
     */
    private var vpnServiceAR = AR_UNKNOWN
    /**
     * Holds one of the formMain..formSett constants; the statistics runnable stops itself when it
     * is not formStat, and onServiceConnected shows the main form when it is not formMain and
     * nothing is connected.
     */
    var curForm = 0
    /**
     * Position in usersList of the current profile, written together with curUser at the end of
     * amiGetRegisteredInfos.
     */
    var curUserId: Int? = null
    /**
     * Name of the selected profile, an empty string when there are no profiles; onCreate restores
     * it from the "currentUser" preference and onStop saves it back.
     */
    var curUser = ""
    /**
     * Profile and PIN of the last connect attempt; with the save-PIN setting off, amiConnectToFPSU
     * reuses this PIN without asking when the same profile connects again. Wrong-PIN errors, a
     * disconnect request and every prepare call clear the cached values.
     */
    var lastConnUser = ""
    var lastConnUserPin = ""
    /**
     * Index and name of the base profile, found by asking the native store about each profile in
     * turn; the base profile connects with a fixed PIN string, has no PIN to change and cannot be
     * disconnected from the main button.
     */
    var baseUserId: Int? = null
    var baseUser = ""
    /**
     * Number of profiles read by the last amiGetRegisteredInfos; amiUpdateActivity compares an old
     * copy with the new value to detect added or removed profiles.
     */
    var usersCount = 0
    /**
     * Lets onServiceConnected adopt the service's connected profile as curUser only on the first
     * binding of this instance, not on the rebinds that follow every onStart and onResume.
     */
    var curUserSet = false
    var switchBase = false
    /**
     * Filled by the hash checks in onCreate through the StringBuffer out-parameters and shown in
     * the about box.
     */
    var appHash = StringBuffer()
    var libHash = StringBuffer()
    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * One row of the profile list; id equals the row's position in usersList because
     * amiGetRegisteredInfos adds rows in index order, which is what findUserByName and the
     * usersList[userNum] lookups rely on.
     */
    data class User(var id: Int, var name: String, var isCurrent: Boolean, var isConnected: Boolean, var isBase: Boolean)
    var usersList : MutableList<User> = mutableListOf<User>()

    /**
     * Rebuilds usersList, usersCount, the base profile and the current profile from the native
     * list. A native exception while reading shows a bubble and returns with baseUser already
     * cleared but usersList and curUser left as they were.
     */
    fun amiGetRegisteredInfos() {
        /**
         * Cleared before the read so a base profile that has since been deleted does not survive
         * the refresh.
         */
        baseUser = ""
        baseUserId = null
        val s = try {
            amireginfoGetRegisteredInfos()
        } catch (e : Exception) {
            amiShowErrorBubble(this, NERROR_NATIVEEXCEPTION)
            return
        }
        /**
         * These locals shadow the fields of the same names; the fields are written only at the
         * end, which is why the comparisons inside the loop go through this@AmiVpnClient.
         */
        var curUserId = 0
        var curUser = ""
        var curUser_found = false
        usersCount = 0
        usersList.clear()
        /**
         * The text is split on newlines with trailing empty entries dropped; a null answer from
         * native counts as zero profiles.
         */
        val users = if (s != null) s.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray() else null
        if (users != null)
        {
            // Sorting makes ids follow alphabetical order: for "b\na\n" the list becomes [a, b],
            // so a gets id 0 and b id 1 whatever order native used.
            users.sort();
            usersCount = users.size
        }
        if (usersCount != 0) {
            for (i in 0 until usersCount) {
                val userName = users!![i]
                val isBaseInfoBuffer = StringBuffer()
                // Each profile is asked whether it is the base one; the buffer then holds "0" for
                // no, and any other text marks the profile as base.
                val isBaseError = try {
                    amireginfoIsBaseRegistrationInfo(userName, isBaseInfoBuffer)
                } catch (e : Exception) {
                    NERROR_NATIVEEXCEPTION
                }
                // On an error the loop stops after the message, so usersList keeps only the
                // profiles before the failing one and usersCount still counts all of them.
                if (isBaseError != 0) {
                    amiShowErrorMessageBox_OK(mainContext, isBaseError)
                    break
                }
                val isBase = (isBaseInfoBuffer.toString() != "0")
                if (isBase) {
                    baseUser = userName
                    baseUserId = i
                }
                // A profile counts as connected only when the bound service reports it by name;
                // with no service every row gets false.
                val isConnected = (userName == amiGetConnectedUser())
                if (userName == this@AmiVpnClient.curUser) {
                    curUserId = i
                    curUser = userName
                    Log.d("User", "curUser set to \"" + curUser + "\"")
                    curUser_found = true
                }
                usersList.add(User(i, userName, userName == this@AmiVpnClient.curUser, isConnected, isBase))
            }
            // If the remembered profile is no longer present, the first profile in sorted order
            // becomes current: remembered "c" with profiles a and b selects a with id 0.
            if (!curUser_found && usersList.isNotEmpty()) {
                usersList[0].isCurrent = true;
                curUserId = 0
                curUser = usersList[0].name
                Log.d("User", "curUser set to \"" + curUser + "\"")
            }
            // When no profile was remembered at all and a base profile exists, the base profile
            // becomes current in place of the first one chosen above.
            if (this@AmiVpnClient.curUser == "" && baseUser != "" && baseUserId != null) {
                this@AmiVpnClient.curUser = baseUser
                this@AmiVpnClient.curUserId = baseUserId
            } else {
                this@AmiVpnClient.curUser = curUser
                this@AmiVpnClient.curUserId = curUserId
            }
        } else this@AmiVpnClient.curUser = ""
    }

    //---------------------------------------------------------------------------
    // Show main form
    //---------------------------------------------------------------------------
    fun amiShowMainForm() {
        // Replaces the whole content view with the navigation-host layout, so views of the
        // settings or statistics form are gone after this call; the toolbar is tied to the nav
        // graph so its title and up button follow navigation.
        curForm = formMain
        enableEdgeToEdge()
        setContentView(R.layout.main_form)
        // The cast requires main_form to contain a NavHostFragment under nav_host_fragment;
        // without it the call throws.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        this.appBarConfiguration = AppBarConfiguration(navController.graph)
        findViewById<Toolbar>(R.id.main_toolbar).setupWithNavController(navController, this.appBarConfiguration)
        val themeButton = findViewById<Button>(R.id.themeButton)
        // The toggle reads the night bits of the current configuration: night switches to day,
        // while both day and an undefined mode switch to night. The choice is stored with
        // writeThemeMode so the next onCreate applies it before inflating the layout, then
        // transitionRecreate restarts the activity.
        themeButton.setOnClickListener {
            when(themeButton.getResources().getConfiguration().uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) {
                android.content.res.Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    writeThemeMode(AppCompatDelegate.MODE_NIGHT_NO)
                    transitionRecreate()
                }
                android.content.res.Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    writeThemeMode(AppCompatDelegate.MODE_NIGHT_YES)
                    transitionRecreate()
                }
                else -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    writeThemeMode(AppCompatDelegate.MODE_NIGHT_YES)
                    transitionRecreate()
                }
            }
        }
    }

    /**
     * Stores the mode in this activity's private preferences under "themeMode"; apply writes
     * asynchronously, which is enough because the value is read only by a later onCreate.
     */
    fun writeThemeMode(mode: Int) {
        val settings = this.getPreferences(MODE_PRIVATE)
        val settingsEditor = settings.edit()
        settingsEditor.putInt("themeMode", mode)
        settingsEditor.apply()
    }

    /**
     * Returns MODE_NIGHT_NO when nothing has been stored yet, so a first start shows the day
     * theme.
     */
    fun readThemeMode(): Int {
        val settings = this.getPreferences(MODE_PRIVATE)
        return settings.getInt("themeMode", AppCompatDelegate.MODE_NIGHT_NO)
    }

    /**
     * Restarts the activity as a new instance with a scene-transition animation instead of
     * recreating it in place. The saved state travels as the "saved_state" extra, which onCreate
     * hands to super.onCreate when no bundle comes from the system. The new instance is created
     * before this one is destroyed, so onDestroy checks lastCreated before ending the service or
     * the native module.
     */
    fun transitionRecreate() {
        val bundle = Bundle()
        this.onSaveInstanceState(bundle)

        val intent = Intent(this, this::class.java)
        intent.putExtra("saved_state", bundle)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
    }

    /**
     * Hides the toolbar's logo block with GONE, so it takes no space, and shows it again with
     * VISIBLE.
     */
    fun setMainLogoVisibility(visible: Boolean)
    {
        val mainToolbarInside = findViewById<LinearLayout>(R.id.main_toolbar_inside)
        mainToolbarInside.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Lets the navigation controller go back one step first and falls back to the default up
     * handling when it has nothing to pop.
     */
    override fun onSupportNavigateUp(): Boolean {
        return (findNavController(R.id.nav_host_fragment).navigateUp() || super.onSupportNavigateUp())
    }

    /**
     * The Handler's callback is this activity: statRunnable sends message 0 to it and
     * handleMessage posts the runnable again, giving a refresh of the statistics table about once
     * per second.
     */
    var statTimer: Handler? = null
    var statRunnable: Runnable? = null
    /**
     * Gate read by handleMessage; the refresh loop continues only while it is true.
     */
    var statShown = false

    //---------------------------------------------------------------------------
    // Show statistics form
    //---------------------------------------------------------------------------
    fun amiShowStatForm() {
        // Shows the statistics layout with the connected profile as toolbar subtitle and starts
        // the refresh loop: the runnable runs after 1 ms and, while curForm is formStat, sends
        // message 0, whose handler redraws the table and schedules the next run after 999 ms.
        supportActionBar?.subtitle = amiGetConnectedUser()
        setContentView(R.layout.stat_form)

        val statClear = findViewById<Button>(R.id.stat_clear)
        statClear?.setOnClickListener(this)

        // Handler and runnable are created once and reused on later visits, so removeCallbacks
        // always refers to the same runnable instance that was posted.
        if (statTimer == null) statTimer = Handler(this)

        // The runnable ends the loop by itself as soon as another form is current, instead of
        // sending another message.
        if (statRunnable == null) statRunnable = Runnable {
            if (curForm != formStat)
                statTimer!!.removeCallbacks(statRunnable!!)
            else
                statTimer!!.sendEmptyMessage(0)
        }
        statTimer!!.postDelayed(statRunnable!!, 1)
        invalidateOptionsMenu()
    }

    //---------------------------------------------------------------------------
    // Prevent device from sleep
    //---------------------------------------------------------------------------
    fun amiPreventFromSleep() {
        // Brings the wake lock in line with the current state: it is released first if held and
        // acquired again only when connected with settPreventSleepWhileConnected on, so repeated
        // calls hold it at most once. Exceptions from the lock are ignored.
        try {
            val mainWakeLock = this.mainWakeLock
            if (mainWakeLock != null) {
                if (mainWakeLock.isHeld)
                    mainWakeLock.release()
                 if (amiIsConnectedToFPSU() && settPreventSleepWhileConnected)
                    mainWakeLock.acquire()
            }
        } catch (e : Exception) {
        }
    }

    //---------------------------------------------------------------------------
    // Show settings form
    //---------------------------------------------------------------------------
    var settDontDisconnectOnExit = false
    /**
     * In-memory copies of the six native settings: amiLoadSettings fills them, the settings
     * checkboxes change them, and only amiSaveSettings writes them back to native.
     */
    var settPreventSleepWhileConnected = false
    var settSaveRegInfoPin = false
    var settDontReconnectNoLink = false
    var settWriteLog = false
    var settForbidGost = false

    /**
     * Reloads the settings from native before drawing, so edits abandoned on an earlier visit are
     * discarded, then ties each checkbox to its field; changes stay in memory until the save
     * button is handled.
     */
    fun amiShowSettForm() {
        curForm = formSett
        amiLoadSettings()
        setContentView(R.layout.sett_form)

        val settDontDisconnectOnExit_cb = findViewById<CheckBox>(R.id.sett_dontdisconnectonexit)
        settDontDisconnectOnExit_cb.setChecked(settDontDisconnectOnExit)
        settDontDisconnectOnExit_cb.setOnClickListener {
            settDontDisconnectOnExit = settDontDisconnectOnExit_cb.isChecked
        }

        val settPreventSleepWhileConnected_cb = findViewById<CheckBox>(R.id.sett_preventsleepwhileconnected)
        settPreventSleepWhileConnected_cb.setChecked(settPreventSleepWhileConnected)
        settPreventSleepWhileConnected_cb.setOnClickListener {
            settPreventSleepWhileConnected = settPreventSleepWhileConnected_cb.isChecked
        }

        // The save-PIN option is handled only when the layout provides its checkbox.
        val settSaveRegInfoPin_cb = findViewById<CheckBox>(R.id.sett_savereginfopin)
        if (settSaveRegInfoPin_cb != null)
        {
            // Saving a PIN is allowed with at most one profile: with two or more the field is
            // forced off, and a click shows a message and unchecks the box again. A failure while
            // reading the profile list counts as not more than one profile.
            val moreThanOneUser = try {
                val s = amireginfoGetRegisteredInfos()
                if (s != null) {
                    val users = s.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    users.size > 1
                } else {
                    false
                }
            } catch (e : Exception) {
                false
            }
            if (moreThanOneUser)
            {
                settSaveRegInfoPin = false
            }

            settSaveRegInfoPin_cb.setChecked(settSaveRegInfoPin)
            settSaveRegInfoPin_cb.setOnClickListener {
                if (moreThanOneUser) {
                    amiShowMessageBox_OK(settSaveRegInfoPin_cb.getContext(), null, R.string.sett_onlyoneprofilepin, null)
                    settSaveRegInfoPin_cb.setChecked(false)
                }
                else settSaveRegInfoPin = settSaveRegInfoPin_cb.isChecked
            }
        }

        // The box shows the negation of settDontReconnectNoLink: checked stores false and
        // unchecked stores true.
        val settDontReconnectNoLink_cb = findViewById<CheckBox>(R.id.sett_reconnectnolink)
        settDontReconnectNoLink_cb.setChecked(!settDontReconnectNoLink)
        settDontReconnectNoLink_cb.setOnClickListener {
            settDontReconnectNoLink = !settDontReconnectNoLink_cb.isChecked
        }

        // The share-log button appears only when logging is switched on and log files already
        // exist; it is made INVISIBLE, not GONE, so the layout does not shift.
        val settWriteLog_cb = findViewById<CheckBox>(R.id.sett_writelog)
        settWriteLog_cb.setChecked(settWriteLog)
        settWriteLog_cb.setOnClickListener {
            settWriteLog = settWriteLog_cb.isChecked;
            val sharelog = findViewById<Button>(R.id.sett_sharelog)
            if (settWriteLog && amiLogFilesExists(sharelog!!.context)) sharelog.visibility = View.VISIBLE
            else sharelog.visibility = View.INVISIBLE
        }

        val settForbidGost_cb = findViewById<CheckBox>(R.id.sett_forbidgost)
        settForbidGost_cb.setChecked(settForbidGost)
        settForbidGost_cb.setOnClickListener {
            settForbidGost = settForbidGost_cb.isChecked
        }

        // Save, cancel and share-log clicks all go to this activity's onClick.
        val settSave = findViewById<Button>(R.id.sett_save)
        settSave.setOnClickListener(this)

        val settCancel = findViewById<Button>(R.id.sett_cancel)
        settCancel.setOnClickListener(this)

        val settShareLog = findViewById<Button>(R.id.sett_sharelog)
        settShareLog.setOnClickListener(this)
        if (settWriteLog && amiLogFilesExists(settShareLog.context)) settShareLog.visibility = View.VISIBLE
        else settShareLog.visibility = View.INVISIBLE

        invalidateOptionsMenu()
    }

    //---------------------------------------------------------------------------
    // Show serial
    //---------------------------------------------------------------------------
    fun amiShowSerial() {
        // Reads the serial with its type, model, version and support flag through StringBuffer
        // out-parameters and shows it in a box that offers deleting it, entering or scanning a new
        // one, or fetching one from the RKL server.
        val type = StringBuffer()
        val model = StringBuffer()
        val version = StringBuffer()
        val support = StringBuffer()
        // error stays NERROR_NATIVEEXCEPTION only when the native call throws; a null serial
        // returned without an exception is the normal case of no serial and is shown as such.
        var error = NERROR_NATIVEEXCEPTION
        val serial = try {
            val serial = amiserialGetSerial(type, model, version, support)
            error = 0
            serial
        } catch (e : Exception) {
            null
        }
        if (error != 0)
        {
            amiShowErrorMessageBox_OK(this, error)
            return
        }
        val view = TextView(this)

        val view_layout = LinearLayout(this)
        view_layout.orientation = LinearLayout.VERTICAL
        view_layout.addView(view)

        if (serial == null) view.setText(resources.getString(R.string.serial_noserial))
        else
        {
            // For serial S, type T, model M and version 2 the text reads "S (T M v2)".
            view.setText("${serial} (${type} ${model} v${version})")
            // A support flag of "0" adds a second line with the end-of-support message under the
            // serial.
            if (support.toString() == "0")
            {
                val view = TextView(this)
                view.setText(resources.getString(R.string.NERROR_SERIALSUPPORTEND))
                view_layout.addView(view)
            }
        }

        // The delete button and its confirm listener exist only when a serial is present; the scan
        // and RKL buttons are always offered, the scan listener receiving the possibly null
        // serial.
        amiShowMessageBox(this, getString(R.string.menu_main_serial), null,
            if (serial == null) null else getString(R.string.serial_delete), if (serial != null) SerialDeleteConfirmListener(serial, this) else null,
            getString(R.string.serial_input), SerialScanListener(serial, this),
            getString(R.string.serial_input_fromrkl), object : AmiVpnUtils.msgBoxOnClickListener() {
                override fun onClick(id: Int): Boolean {
                    amiAddLicenseFromRKL()
                    return true
                }
            },
            view_layout
        )
    }

    /**
     * Each native getter returns a negative value on failure and 0 or more otherwise. The first
     * failure shows a bubble and returns before any field is assigned, so the six fields change
     * together or not at all: getters returning 1, 0 and then -1 leave every field as it was.
     */
    fun amiLoadSettings() {
        try {
            val settDontDisconnectOnExit = amiiniGetIniFDONTDISCONNECTONEXIT()
            if (settDontDisconnectOnExit < 0)
            {
                amiShowErrorBubble(this, NERROR_NATIVEEXCEPTION)
                return
            }
            val settPreventSleepWhileConnected = amiiniGetIniFPREVENTSLEEPWHILECONNECTED()
            if (settPreventSleepWhileConnected < 0)
            {
                amiShowErrorBubble(this, NERROR_NATIVEEXCEPTION)
                return
            }
            val settSaveRegInfoPin = amiiniGetIniFSAVEREGINFOPIN()
            if (settSaveRegInfoPin < 0)
            {
                amiShowErrorBubble(this, NERROR_NATIVEEXCEPTION)
                return
            }
            val settDontReconnectNoLink = amiiniGetIniFDONTRECONNECTNOLINK()
            if (settDontReconnectNoLink < 0)
            {
                amiShowErrorBubble(this, NERROR_NATIVEEXCEPTION)
                return
            }
            val settWriteLog = amiiniGetIniFWRITELOG()
            if (settWriteLog < 0)
            {
                amiShowErrorBubble(this, NERROR_NATIVEEXCEPTION)
                return
            }
            val settForbidGost = amiiniGetIniFFORBIDGOST()
            if (settForbidGost < 0)
            {
                amiShowErrorBubble(this, NERROR_NATIVEEXCEPTION)
                return
            }
            // Any nonzero stored value means on, so a stored 2 reads the same as 1.
            this.settDontDisconnectOnExit = settDontDisconnectOnExit != 0
            this.settPreventSleepWhileConnected = settPreventSleepWhileConnected != 0
            this.settSaveRegInfoPin = settSaveRegInfoPin != 0
            this.settDontReconnectNoLink = settDontReconnectNoLink != 0
            this.settWriteLog = settWriteLog != 0
            this.settForbidGost = settForbidGost != 0
        } catch (e : Exception) {
            amiShowErrorBubble(this, NERROR_NATIVEEXCEPTION)
        }
    }

    /**
     * Writes the six in-memory settings to the native store and applies them. When an enabled
     * option needs a permission that amiGetPermission does not confirm, the method returns before
     * anything is written. Afterwards the settings are read back so the fields match what native
     * holds, the wake lock is re-evaluated and a bound service reloads its own copy.
     */
    fun amiSaveSettings(settSaveForm: Boolean = false) {
        if (settPreventSleepWhileConnected && !amiGetPermission(this, Manifest.permission.WAKE_LOCK, false))
            return
        if (settWriteLog && !amiGetPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, false))
            return
        // The first setter that fails gives the error shown.
        val error = try {
            // All six setters run, because the list is built completely before firstOrNull looks
            // at it; results 0, 5, 0, 7, 0, 0 show error 5 while the settings after it are still
            // written.
            listOf(amiiniSetIniFDONTDISCONNECTONEXIT(if (settDontDisconnectOnExit) 1 else 0),
                    amiiniSetIniFPREVENTSLEEPWHILECONNECTED(if (settPreventSleepWhileConnected) 1 else 0),
                    amiiniSetIniFSAVEREGINFOPIN(if (settSaveRegInfoPin) 1 else 0),
                    amiiniSetIniFDONTRECONNECTNOLINK(if (settDontReconnectNoLink) 1 else 0),
                    amiiniSetIniFWRITELOG(if (settWriteLog) 1 else 0),
                    amiiniSetIniFFORBIDGOST(if (settForbidGost) 1 else 0)).firstOrNull { it != 0 } ?: 0
        } catch (e : Exception) {
            NERROR_NATIVEEXCEPTION
        }
        // The message about success or failure comes before the follow-up steps, which run in both
        // cases.
        if (error != 0)
            amiShowErrorMessageBox_OK(this, error)
        else
            amiShowBubble(this, R.string.sett_settsaved)
        // Forbidding GOST while the live connection uses it drops the connection. Passing baseUser
        // == curUser as changeUser means no base reconnect follows: with the base profile current
        // changeUser is true, and otherwise the base test inside amiDisconnectFromFPSU fails.
        if (amiIsConnectedToFPSU() && settForbidGost && vpnService!!.amiUseGost)
            amiDisconnectFromFPSU(baseUser == curUser)
        amiLoadSettings()
        amiPreventFromSleep()
        // A service that fails to reload is ignored here; the settings are already stored in
        // native.
        try {
            if (vpnServiceBound) vpnService!!.amivpnLoadSettings()
        } catch (e : Exception) {

        }
    }

    //---------------------------------------------------------------------------
    // Update statistics
    //---------------------------------------------------------------------------
    override fun handleMessage(msg: Message): Boolean {
        // Message 0 comes from statRunnable. While statShown is true it redraws the table and
        // posts the runnable again after 999 ms; otherwise it removes pending runnables, ending
        // the loop. Other message codes do nothing and are still reported as handled.
        when (msg.what) {
            0 -> if (statShown) {
                amiShowStatistics()
                if (statTimer != null && statRunnable != null) statTimer!!.postDelayed(statRunnable!!, 999)
            } else statTimer!!.removeCallbacks(statRunnable!!)
        }
        return true
    }

    //---------------------------------------------------------------------------
    // onCreate
    //---------------------------------------------------------------------------
    @SuppressLint("InvalidWakeLockTag")
    public override fun onCreate(savedInstanceState: Bundle?) {
        // After a theme restart the state arrives as the "saved_state" extra written by
        // transitionRecreate and is used only when the framework supplies no bundle.
        super.onCreate(savedInstanceState ?: intent.getBundleExtra("saved_state"))
        mainContext = this
        // Marks this instance as the owner of the service and the native module; an older instance
        // being destroyed after a theme restart sees it is no longer lastCreated and leaves both
        // alone.
        lastCreated = this
        // libraryLoadError is set by the companion's static init when the native library could not
        // be loaded; without it no native call can work, so the app shows the message and quits.
        if (libraryLoadError != "") {
            amiShowBubble(this, getString(R.string.app) + ": '" + libraryLoadError + "'")
            amiQuitApplication(this)
            return
        }
        // Check signatures
        var errCnt = 0
        // The packaged classes.dex is checked against the hash stored in R.raw.classes_dex and the
        // native library against the resource for the CPU; each failed check, a null CPU name or
        // any exception adds one to errCnt. The computed hashes go into appHash and libHash for
        // the about box.
        try {
            val utils = AmiVpnUtils()
            if (utils.amiCheckHashZipEntry(this, R.raw.classes_dex, packageCodePath, "classes.dex", appHash) != 0)
                errCnt++
            val cpuInfo = amiCpuInfo()
            if (cpuInfo != null) {
                var libId = 0
                // Only "X86", "ARM" and "ARM64" have a reference resource; any other CPU name
                // leaves libId 0, which counts as a failed check without hashing anything.
                if (cpuInfo == "X86") libId = R.raw.libipclient_x86
                if (cpuInfo == "ARM") libId = R.raw.libipclient_arm
                if (cpuInfo == "ARM64") libId = R.raw.libipclient_arm64
                if (libId == 0 || utils.amiCheckHashFile(this, libId, applicationInfo.nativeLibraryDir, libHash) != 0)
                    errCnt++
            }
            else
                errCnt++
        } catch (e: Exception) {
                errCnt++
        }
        // Any failed check shows a bubble; start-up continues only in debug mode, otherwise the
        // app quits here.
        if (errCnt != 0) {
            amiShowErrorBubble(this, NERROR_HASHWRONGHASH)
            if (!amiIsDebugMode()) {
                amiQuitApplication(this)
                return
            }
        }

        // Init
        try {
            // The wake lock is only created here; amiPreventFromSleep acquires it later. A failure
            // leaves it null, and the wake-lock code then does nothing.
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            mainWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiWakeLockActivity")
        } catch (e : Exception) {
            mainWakeLock = null
        }
        try {
            val filesPath = filesDir.absolutePath
            // The second directory is the external files directory when external storage is
            // mounted and the internal files directory otherwise.
            val extFilesDir = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) getExternalFilesDir(null)!! else filesDir
            amiSetFilesDir(filesPath, extFilesDir.absolutePath)
            amireginfoInitModule();
        } catch (e : Exception) {
            amiShowErrorBubble(this, NERROR_NATIVEEXCEPTION)
        }

        amiWriteToLog("Software version " + amiGetVersion(this))
        amiWriteToLog("Starting...")
        amiWriteToLog(String.format("Android %s APP %d", amiCpuInfo(), Build.VERSION.SDK_INT))
        val preferences = this.getPreferences(MODE_PRIVATE)
        // curUser is restored before loading and binding, so the later profile read can keep the
        // profile chosen in the last session.
        curUser = preferences.getString("currentUser", "") ?: ""
        amiWriteToLog("Loading settings...")
        // Settings are loaded before binding, so amiPreventFromSleep called from
        // onServiceConnected already sees the prevent-sleep setting.
        amiLoadSettings()
        amiWriteToLog("Rebinding to VPN service...")
        amiRebindVpnService()
        amiWriteToLog("Showing main form...")
        // The stored theme is applied before the main layout is inflated, so the first drawn
        // screen already uses it.
        AppCompatDelegate.setDefaultNightMode(readThemeMode())
        amiShowMainForm()
        // Starts the random-initialisation activity only when the native source is not yet
        // initialised; a result other than RESULT_OK quits the app in onActivityResult.
        amiInitBioRndStartActivity(false)
        amiShowOverflowButton(this)
    }

    //---------------------------------------------------------------------------
    // onStart
    //---------------------------------------------------------------------------
    override fun onStart() {
        super.onStart()
        // Each start rebinds; amiRebindVpnService unbinds first, so calls from onStart and
        // onResume in a row still leave one binding.
        amiRebindVpnService()
    }

    //---------------------------------------------------------------------------
    // onResume
    //---------------------------------------------------------------------------
    override fun onResume() {
        super.onResume()
        // Profiles are re-read and the main form redrawn before rebinding, because another
        // component may have changed the profiles while the activity was away.
        amiUpdateActivity(true)
        amiRebindVpnService()
    }

    //---------------------------------------------------------------------------
    // onPause
    //---------------------------------------------------------------------------
    override fun onPause() {
        // The service is given a null pending intent while the activity is paused;
        // onServiceConnected hands it the pending intent again after the next bind.
        super.onPause()
        try {
            if (vpnServiceBound)
                vpnService!!.setPendingIntent(null)
        } catch (e : Exception) {
            vpnServiceBound = false
            vpnService = null
        }
        // When the activity is finishing, onDestroy still needs the service and unbinds there.
        if (!isFinishing) amiUnbindVpnService()
    }

    //---------------------------------------------------------------------------
    // onStop
    //---------------------------------------------------------------------------
    override fun onStop() {
        super.onStop()
        // The current profile is saved here so the next onCreate starts with it selected.
        val preferences = this.getPreferences(MODE_PRIVATE)
        preferences.edit().putString("currentUser", curUser).apply()
        if (!isFinishing) amiUnbindVpnService()
    }

    //---------------------------------------------------------------------------
    // amiCleanupActivity
    //---------------------------------------------------------------------------
    fun amiCleanupActivity() {
        // Frees the native registration module; called only by the instance recorded in
        // lastCreated.
        try {
            amireginfoCleanupModule();
        } catch (e : Exception) {
            amiShowErrorBubble(this, NERROR_NATIVEEXCEPTION);
        }
    }

    //---------------------------------------------------------------------------
    // onDestroy
    //---------------------------------------------------------------------------
    public override fun onDestroy() {
        // When the native library failed to load, nothing else was set up, so there is nothing to
        // end or release.
        super.onDestroy()
        if (libraryLoadError != "") return
        try {
            // && binds tighter than ||. The service ends when no connection is up, or when
            // disconnect-on-destroy is on and the user did not choose to stay connected on exit.
            // The theme button's restart creates the new instance before this one is destroyed;
            // the service and the native module then belong to the new one.
            if (lastCreated === this && (!amiIsConnectedToFPSU() || amiDisconnectOnDestroy && !settDontDisconnectOnExit)) {
                if (vpnServiceBound) vpnService!!.endVpnService()
            }
        } catch (e : Exception) {
            vpnServiceBound = false
            vpnService = null
        }
        // The binding is released in every case; only the owning instance also frees the native
        // module.
        amiUnbindVpnService()
        if (lastCreated === this) amiCleanupActivity()
        try {
            if (mainWakeLock != null) {
                if (mainWakeLock!!.isHeld) mainWakeLock!!.release()
            }
        } catch (e : Exception) {

        }
        // Logged after the native module may already have been cleaned up, so this line depends on
        // amiWriteToLog working without it.
        amiWriteToLog("Stopped")
    }

    //---------------------------------------------------------------------------
    // onCheckedChanged
    //---------------------------------------------------------------------------
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // A checked change is handled exactly like a click on the same view.
        onClick(button)
    }

    //---------------------------------------------------------------------------
    // onClick
    //---------------------------------------------------------------------------
    override fun onClick(btn: View?) {
    }

    //---------------------------------------------------------------------------
    // onActivityResult
    //---------------------------------------------------------------------------
    private var radiusLogin: String? = null
    /**
     * RADIUS credentials kept between attempts and passed to the service with every connect; the
     * login prefills the next prompt, while the password is set to null before each prompt.
     */
    private var radiusPassword: String? = null
    /**
     * Reset to false by every connect press; the first RADIUS reject after it only sets the flag,
     * and later rejects also show the error as a bubble.
     */
    var radiusShowErrorBubble = false

    /**
     * Serialises onActivityResult bodies; being reentrant, it does not block a nested call made on
     * the same thread.
     */
    private val onActivityResult_lock = ReentrantLock()

    /**
     * Handles results of started activities as well as reports from the service and the test
     * client. return@run inside the AR_VPNSERVICE branch leaves only the run block, so the unlock
     * at the end still runs.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onActivityResult_lock.lock();

        when (requestCode) {
            // If the random-init activity does not finish with RESULT_OK, the application quits.
            AR_INITBIORND -> {
                if (resultCode != RESULT_OK) {
                    setResult(RESULT_CANCELED, Intent())
                    amiQuitApplication(this)
                }
            }
            // Reached from the VPN consent screen and also from onServiceConnected's replay, which
            // passes RESULT_OK and no data; amiConnectToFPSU returns at once while the service is
            // not bound yet.
            AR_CONNECTTOFPSU, AR_CONNECTTOALTFPSU -> {
                if (resultCode == RESULT_OK) {
                    amiWriteToLog("Connecting to FPSU...")
                    Log.v("Connection", "Connecting to FPSU");
                    showConnectionProgress(false)
                    // After the consent screen the service may not run yet: it is started and
                    // bound, and onServiceConnected replays this request.
                    if (!vpnServiceBound && vpnServiceIntent != null) {
                        startService(vpnServiceIntent)
                        amiRebindVpnService()
                    }
                    amiConnectToFPSU(requestCode == AR_CONNECTTOALTFPSU)
                } else vpnServiceAR = AR_UNKNOWN // refused consent: nothing is replayed later
            }
            // The cached profile and PIN are cleared so the next connect asks again; changeUser
            // true keeps amiDisconnectFromFPSU from reconnecting the base profile.
            AR_DISCONNECTFROMFPSU -> if (amiIsConnectedToFPSU()) {
                lastConnUser = ""
                lastConnUserPin = ""
                amiWriteToLog("Disconnected from FPSU")
                amiDisconnectFromFPSU(true)
            }
            AR_VPNSERVICE -> run<Unit> {
                // The service's code is read from the AR_VPNSERVICE_RESULT extra: -1 when there is
                // no data, 0 when the extra is missing.
                val vpnServiceARCode = if (data != null) data.getIntExtra(AR_VPNSERVICE_RESULT, 0) else -1
                when (resultCode) {
                    // Here resultCode carries the service's own status constants rather than
                    // RESULT_OK or RESULT_CANCELED.
                    AR_VPNSERVICE_CONNECTED -> {
                        amiWriteToLog(getString(R.string.vpn_connected_to_fpsu))
                        amiShowBubble(this, R.string.vpn_connected_to_fpsu)
                        showConnectionProgress(false)
                        amiUpdateActivity(true)
                        amiPreventFromSleep()
                    }

                    AR_VPNSERVICE_CONNECT_FINISHED -> {
                        amiUpdateActivity(true)
                        amiPreventFromSleep()
                    }

                    AR_VPNSERVICE_CONNECT_ERROR -> {
                        amiWriteToLog(amiGetErrorCodeText(this, vpnServiceARCode))
                        when (vpnServiceARCode) {
                            // Any wrong-PIN variant clears the cached profile and PIN, so the next
                            // attempt prompts instead of repeating the rejected PIN.
                            NERROR_REGINFOWRONGPIN, NERROR_REGINFOWRONGPIN_LASTATTEMPT, NERROR_REGINFOWRONGPIN_DELETED -> { lastConnUser = ""; lastConnUserPin = "" }
                        }
                        when (vpnServiceARCode) {
                            // When the profile's registration was deleted after wrong PINs, the
                            // profile list is re-read and the error shown; if a base profile
                            // exists and another profile was current, the base profile becomes
                            // current and is connected.
                            NERROR_REGINFOWRONGPIN_DELETED -> {
                                amiUpdateActivity(true)
                                amiShowErrorMessageBox_OK(this, vpnServiceARCode)
                                if (baseUser != "" && baseUser != curUser) {
                                    curUser = baseUser
                                    amiConnectToFPSUPrepareVpnService(false)
                                }
                            }
                            // The service asks for RADIUS credentials: a dialog collects login and
                            // password, prefilled with the last login, and its title shows the
                            // RADIUS type reported by native.
                            NERROR_SYNERR_NORADIUSINFO, NERROR_SYNERR_RADREJECT -> {
                                if (vpnServiceARCode == NERROR_SYNERR_RADREJECT) {
                                    if (radiusShowErrorBubble) amiShowBubble(this, amiGetErrorCodeText(this, vpnServiceARCode))
                                    else radiusShowErrorBubble = true
                                }

                                radiusPassword = null

                                val radiusTable = LinearLayout(this)
                                radiusTable.orientation = LinearLayout.VERTICAL

                                val radiusLoginLabel = TextView(this)
                                radiusLoginLabel.setText(R.string.rad_login)
                                radiusTable.addView(radiusLoginLabel)

                                val radiusLoginInput = amiCreateTextInput(this, 128)
                                radiusTable.addView(radiusLoginInput)

                                val radiusPasswordLabel = TextView(this)
                                radiusPasswordLabel.setText(R.string.rad_password)
                                radiusTable.addView(radiusPasswordLabel)

                                val radiusPasswordInput = amiCreatePINInput(this, 128)
                                radiusTable.addView(radiusPasswordInput)

                                if (radiusLogin != null)
                                    radiusLoginInput.setText(radiusLogin)

                                // Clearing lastConnUser stops the cached PIN from matching while
                                // the dialog is open; the Yes button sets it back, so
                                // amiConnectToFPSU then reuses the PIN entered on the previous
                                // attempt instead of asking again.
                                lastConnUser = ""

                                val radiusRequest = StringBuffer()
                                val radiusRequest_error = try {
                                    amivpnGetRADIUSType(radiusRequest)
                                } catch (e : Exception) {
                                    NERROR_NATIVEEXCEPTION
                                }
                                // A failure to read the RADIUS type shows the error and leaves the
                                // run block with no dialog, skipping the progress reset at the end
                                // of this branch.
                                if (radiusRequest_error != 0) {
                                    amiShowErrorMessageBox_OK(mainContext, radiusRequest_error)
                                    return@run
                                }
                                // The keyboard opens on the login field when no login is known and
                                // on the password field otherwise.
                                amiViewShowKeyboard(this, if (radiusLogin == null) radiusLoginInput else radiusPasswordInput)

                                amiShowMessageBox_YESNO(this, getString(R.string.rad_input) + " " + radiusRequest, null,
                                    object : AmiVpnUtils.msgBoxOnClickListener() {
                                        override fun onClick(id: Int): Boolean {
                                            lastConnUser = curUser
                                            // Either field left empty returns false without
                                            // storing anything or connecting.
                                            if (radiusLoginInput.text.toString() == "") return false
                                            if (radiusPasswordInput.text.toString() == "") return false
                                            radiusLogin = radiusLoginInput.text.toString()
                                            radiusPassword = radiusPasswordInput.text.toString()
                                            // Reconnects with the same main or alternate choice as
                                            // the attempt that was rejected.
                                            amiConnectToFPSU(lastAltrFPSU)
                                            return true
                                        }
                                    },
                                    object : AmiVpnUtils.msgBoxOnClickListener() {
                                        override fun onClick(id: Int): Boolean {
                                            // Declining switches to the base profile and connects
                                            // it when one exists and another profile was current.
                                            if (baseUser != "" && baseUser != curUser) {
                                                curUser = baseUser
                                                amiConnectToFPSUPrepareVpnService(false)
                                            }
                                            return true
                                        }
                                    },
                                    radiusTable
                                )
                            }
                            else -> {
                                // Any other code redraws the controls without re-reading profiles
                                // and offers a retry, which reuses the last main or alternate
                                // choice through amiReConnectToFPSUPrepareVpnService; No switches
                                // to the base profile as in the RADIUS case.
                                amiUpdateActivity(false)
                                lastConnUser = ""
                                amiShowMessageBox_YESNO(this, curUser,
                                    """
                                    ${getString(R.string.vpn_connection_error)}: 
                                    
                                    ${amiGetErrorCodeText(this, vpnServiceARCode)}!
                                    
                                    ${getString(R.string.vpn_try_again)}
                                    """.trimIndent(),
                                    object : AmiVpnUtils.msgBoxOnClickListener() {
                                        override fun onClick(id: Int): Boolean {
                                            lastConnUser = curUser
                                            amiReConnectToFPSUPrepareVpnService()
                                            return true
                                        }
                                    },
                                    object : AmiVpnUtils.msgBoxOnClickListener() {
                                        override fun onClick(id: Int): Boolean {
                                            if (baseUser != "" && baseUser != curUser) {
                                                curUser = baseUser
                                                amiConnectToFPSUPrepareVpnService(false)
                                            }
                                            return true
                                        }
                                    },
                                    null
                                )
                            }
                        }
                        // Runs after each error case except the RADIUS-type failure above,
                        // stopping the spinner and restoring the connect button.
                        showConnectionProgress(false)
                    }

                    // Disconnect report from the service: the spinner stops, controls are redrawn
                    // without re-reading profiles and the wake lock is released.
                    AR_VPNSERVICE_DISCONNECTED -> {
                        amiWriteToLog(getString(R.string.vpn_disconnected_from_fpsu))
                        amiShowBubble(this, R.string.vpn_disconnected_from_fpsu)
                        showConnectionProgress(false)
                        amiUpdateActivity(false)
                        amiPreventFromSleep()
                    }

                    // Results posted by the amiTestClient worker thread through the same pending
                    // result; an error shows the code delivered in the extra.
                    AR_TESTCLIENT_DONE -> {
                        amiShowMessageBox_OK(this, null, R.string.tstclnt_testedOK, null)
                    }

                    AR_TESTCLIENT_ERROR -> {
                        amiShowErrorMessageBox_OK(this, vpnServiceARCode)
                    }
                }
            }
        }

        onActivityResult_lock.unlock();
    }

    //---------------------------------------------------------------------------
    // VPN service functions
    //---------------------------------------------------------------------------
    fun amiIsConnectedToFPSU(): Boolean {
        // True only when bound and the service reports amiConnected; any exception, for example
        // from a null service, is taken as a lost binding and clears both fields.
        try {
            return vpnServiceBound && vpnService!!.amiConnected
        } catch (e : Exception) {
            vpnServiceBound = false
            vpnService = null
            return false
        }
    }

    /**
     * Stops the service's connection, then, unless changeUser is true, connects again at once when
     * the base profile is current. Example: base "b" current and changeUser false gives a stop
     * followed by amiConnectToFPSUPrepareVpnService(false).
     */
    fun amiDisconnectFromFPSU(changeUser: Boolean) {
        try {
            if (vpnServiceBound)
                vpnService!!.stopFPSUConnection(false, true)
        } catch (e : Exception) {
            vpnServiceBound = false
            vpnService = null
        }
        if (!changeUser && baseUser != "" && baseUser == curUser)
            amiConnectToFPSUPrepareVpnService(false)
    }

    /**
     * Returns the profile name reported by a connected service, and an empty string when not
     * bound, not connected or when the service call throws.
     */
    fun amiGetConnectedUser(): String {
        try {
            if (vpnServiceBound && vpnService!!.amiConnected) return vpnService!!.amiRegInfo;
        } catch (e : Exception) {
            vpnServiceBound = false
            vpnService = null
        }
        return ""
    }

    //---------------------------------------------------------------------------
    // amiAboutBox
    //---------------------------------------------------------------------------
    fun amiAboutBox() {
        // Adds the app hash and the library hash with the CPU name, or "(?)" when it is unknown,
        // under the formatted about text; trimIndent also drops the trailing blank line.
        val cpuInfo = amiCpuInfo()
        val message = (getString(R.string.about_text).format(amiGetVersion(this)) + "\n" +
                      "             \n" +
                      "             App hash: " + appHash + "\n" +
                      "             Lib hash" + (if (cpuInfo != null) " ($cpuInfo)" else "(?)") + ": " + libHash + "\n" +
                      "             ").trimIndent()
        // The message TextView of the returned dialog is centred and set to 12 sp.
        val view = amiShowMessageBox_OK(this, getString(R.string.menu_main_about), message, null).findViewById<TextView>(android.R.id.message)!!
        view.gravity = Gravity.CENTER
        view.textSize = 12F
    }

    /**
     * Starts the random-initialisation activity when the native side reports it is not
     * initialised, or always when force is true; force selects AR_REINITBIORND, whose result is
     * not handled in onActivityResult, while the first initialisation uses AR_INITBIORND.
     */
    fun amiInitBioRndStartActivity(force: Boolean) {
        if (!AmiBioRnd().amibiorndCheckRndInited() || force) {
            val intentBioRnd = Intent(this, AmiBioRnd::class.java).putExtra(packageName + AmiBioRnd.InitTypePrefix, if (force) AmiBioRnd.InitTypeReinit else AmiBioRnd.InitTypeInit)
            startActivityForResult(intentBioRnd, if (force) AR_REINITBIORND else AR_INITBIORND)
        }
    }

    /**
     * Redraws the main form's profile and connect controls from curUser, baseUser and the
     * connected profile. The old usersCount is captured before the optional re-read so a change in
     * the number of profiles can be detected. Nothing is drawn when the current layout has no
     * main_view.
     */
    fun amiUpdateActivity(reReadUsers: Boolean) {
        val usersCount = usersCount
        var connectedBase = false
        if (reReadUsers) amiGetRegisteredInfos()
        var mainView = findViewById<View>(R.id.main_view)
        if (mainView != null) {
            // Three states: visibleConnect when the current profile is not the connected one;
            // visibleDisconnect when it is and is not the base; connectedBase when the base
            // profile is connected. Base "b" connected with curUser "b" gives false, false, true,
            // so the button shows the connected-base text and ignores clicks.
            val visibleConnect = this.usersCount != 0 && curUser != amiGetConnectedUser()
            val visibleDisconnect = this.usersCount != 0 && curUser == amiGetConnectedUser() && baseUser != curUser
            connectedBase = this.usersCount != 0 && (baseUser!= "" && baseUser == amiGetConnectedUser())
            Log.d("Users", "curUser = " + curUser)
            Log.d("Users", "baseUser = " + baseUser)

            val userTitle = findViewById<TextView>(R.id.main_userstitle)
            userTitle?.visibility = if (this.usersCount == 0) View.VISIBLE else View.GONE

            val userAdd = findViewById<Button>(R.id.main_adduser)
            userAdd?.visibility = if (this.usersCount == 0) View.VISIBLE else View.GONE

            val usersButton = findViewById<LinearLayout>(R.id.usersButton)
            usersButton?.visibility = if (this.usersCount != 0) View.VISIBLE else View.GONE

            val curUserName = findViewById<TextView>(R.id.userText)
            if (curUserName != null && curUser != "") curUserName.setText(curUser)

            // The alternate-server switch is shown only with the connect state and is unchecked on
            // every redraw, so each connect starts from the main server unless switched again.
            val connectAlternal = findViewById<SwitchCompat>(R.id.main_connectalternal)
            if (connectAlternal != null) {
                connectAlternal.visibility = if (visibleConnect) View.VISIBLE else View.GONE
                connectAlternal.isChecked = false
            }

            val connectDisconnect = findViewById<MaterialButton>(R.id.main_connect)
            if (connectDisconnect != null) {
                connectDisconnect.visibility = if (visibleConnect || visibleDisconnect || connectedBase) View.VISIBLE else View.INVISIBLE
                connectDisconnect.isChecked = visibleDisconnect
                if (visibleDisconnect) connectDisconnect.setText(getString(R.string.main_disconnect))
                else if (visibleConnect) connectDisconnect.setText(getString(R.string.main_connect))
                else if (connectedBase) connectDisconnect.setText(getString(R.string.main_connected_base))
                connectDisconnect.isClickable = !connectedBase
                connectDisconnect.setOnClickListener{
                    if (!connectedBase) {
                        // The switch state is passed only while the switch is visible; otherwise
                        // the main server is used.
                        if (connectAlternal != null && connectAlternal.visibility == View.VISIBLE) onConnectPressed(connectAlternal.isChecked())
                        else onConnectPressed(false)
                    }
                }
            }
            val connectLayout = findViewById<ConstraintLayout>(R.id.connect_layout)
            if (connectLayout != null) {
                connectLayout.setBackground(if (visibleDisconnect || connectedBase) ContextCompat.getDrawable(this, R.drawable.shadow_gradient) else null )
            }
            // Native reports whether the current profile has an alternate server; an empty answer
            // hides the switch even in the connect state.
            if (this.usersCount != 0 && curUser != "") {
                val cfgBuffer = StringBuffer()
                val cfgError = try {
                    amireginfoGetRegistrationInfoInformationCfgHasAltFPSU(curUser, cfgBuffer)
                } catch (e : Exception) {
                    NERROR_NATIVEEXCEPTION
                }
                if (cfgError != 0) amiShowErrorMessageBox_OK(mainContext, cfgError)
                if (cfgBuffer.toString() == "" && connectAlternal != null) {
                    connectAlternal.visibility = View.GONE
                }
            }

            // When the number of profiles changed, say from 2 to 3 after an import, while the base
            // profile is current and connected, it is connected again through the consent path.
            if (this.usersCount != 0 && usersCount != this.usersCount && baseUser == curUser && amiIsConnectedToFPSU())
                amiConnectToFPSUPrepareVpnService(false)
        }
    }

    fun onConnectPressed (altFPSU: Boolean) {
        // Each press starts a fresh RADIUS sequence: the first reject after it shows no bubble.
        radiusShowErrorBubble = false
        // If the current profile is the connected one, pressing switches to the base profile when
        // one exists and is not the connected one, otherwise it disconnects.
        // firstDisconnectFromFPSU tells the next connect to drop the live link before connecting.
        if (curUser == amiGetConnectedUser() && amiIsConnectedToFPSU()) {
            if (baseUser != "" && baseUser != amiGetConnectedUser()) {
                curUser = baseUser
                firstDisconnectFromFPSU = true
                amiConnectToFPSUPrepareVpnService(false)
            } else amiDisconnectFromFPSUPrepareVpnService()
        } else {
            // Connecting while another profile is connected also sets firstDisconnectFromFPSU, so
            // the service first drops that link.
            if (amiIsConnectedToFPSU()) firstDisconnectFromFPSU = true
            amiConnectToFPSUPrepareVpnService(altFPSU)
        }
    }

    /**
     * Routes scanned or imported text by request code: keys to amiChangeKeysAddKey, CRMK request
     * data to amiAddUserFromCRMK, serials to amiAddSerial; other codes are ignored.
     */
    fun processScanData(requestCode: Int, data: String) {
        when (requestCode) {
            AR_ADDKEY -> amiChangeKeysAddKey(data)
            AR_CRMKFILLREQUEST -> amiAddUserFromCRMK(data)
            AR_ADDSERIAL -> amiAddSerial(data);
        }
    }

    fun amiScanQRCode_from_camera(requestCode: Int) {
        // Uses the Google Play services scanner limited to QR codes; only success is listened for,
        // so a cancelled or failed scan does nothing, and a code without a raw value is ignored.
        val qrcodeScanner = GmsBarcodeScanning.getClient(this, cameraScannerOptions)
        qrcodeScanner.startScan().addOnSuccessListener { barcode ->
            val rawValue = barcode.rawValue ?: return@addOnSuccessListener
            processScanData(requestCode, rawValue)
        }
    }

    fun amiScanQRCode_from_image(requestCode: Int) {
        // The request code travels inside ImportOptions, so the result callback knows which action
        // to take; images are decoded for a QR code in getImage.
        getImage.launch(ImportOptions("image/*", requestCode))
    }

    fun amiScanQRCode_from_binary(requestCode: Int) {
        // Any file type is accepted; getBinary reads its whole content as text.
        getBinary.launch(ImportOptions("*/*", requestCode))
    }

    /**
     * Reads the whole file as text and adds it as a profile; returns the new profile's id, or null
     * after a bubble when the file cannot be read or opened.
     */
    fun addUserBin(uri: Uri): Int? {
        try {
            val fileBin = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: throw Exception()

            return amiAddUser(fileBin)
        } catch (e : Exception) {
            amiShowBubble(mainContext, R.string.qrcode_from_binary_wrong)
        }
        return null
    }

    /**
     * For serials and keys a small box offers camera, image file or binary file; each button
     * starts its source and closes the box. Any other request code goes straight to the camera.
     */
    fun amiScanQRCode(requestCode: Int) {
        if (requestCode == AR_ADDSERIAL || requestCode == AR_ADDKEY)
        {
            val fromCameraButton = Button(this); fromCameraButton.setText(R.string.qrcode_from_camera); fromCameraButton.setOnClickListener { amiScanQRCode_from_camera(requestCode); amiScanQRCodeBox?.dismiss() }
            val fromImageButton  = Button(this); fromImageButton.setText(R.string.qrcode_from_image);   fromImageButton.setOnClickListener  { amiScanQRCode_from_image(requestCode) ; amiScanQRCodeBox?.dismiss() }
            val fromBinaryButton = Button(this); fromBinaryButton.setText(R.string.qrcode_from_binary); fromBinaryButton.setOnClickListener { amiScanQRCode_from_binary(requestCode); amiScanQRCodeBox?.dismiss() }
            val view_layout = LinearLayout(this)
            view_layout.orientation = LinearLayout.VERTICAL
            view_layout.addView(fromCameraButton, ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, 5) })
            view_layout.addView(fromImageButton,  ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, 5) })
            view_layout.addView(fromBinaryButton)
            amiScanQRCodeBox = amiShowMessageBox(this, null, null, null, null, null, null, null, null, view_layout)
        } else amiScanQRCode_from_camera(requestCode)
    }

    /**
     * Linear search returning the id of the first row with that name, or null when there is none.
     */
    fun findUserByName (userName: String): Int? {
        for (user in usersList)
        if (userName == user.name) return user.id
        return null
    }

    /**
     * Passes the text as bytes in the platform's default charset together with their byte length.
     * After a successful add the list is re-read so the returned id matches the new sorted order;
     * null means a native error, already shown, or a name not found in the list.
     */
    fun amiAddUser(regInfo: String): Int? {
        val userNameBuffer = StringBuffer()
        val error = try {
            amireginfoAddRegistrationInfo(regInfo.toByteArray(), regInfo.toByteArray().size, userNameBuffer)
        } catch (e : Exception) {
            NERROR_NATIVEEXCEPTION
        }
        if (error != 0)
        {
            amiShowErrorMessageBox_OK(this, error)
            return null
        }
        val user = userNameBuffer.toString()
        amiGetRegisteredInfos()
        return findUserByName(user)
    }

    /**
     * Stores a serial given as text. After success a live connection is dropped, and when the base
     * profile is current it is connected again; a bubble then shows the added serial.
     */
    fun amiAddSerial(data: String) {
        val error = try {
            val addError = amiserialAddSerial(data.toByteArray(), data.toByteArray().size)
            // A successful add must leave a serial behind
            if (addError != 0 || amiserialGetSerial(null, null, null, null) != null) addError else NERROR_NATIVEEXCEPTION
        } catch (e : Exception) {
            NERROR_NATIVEEXCEPTION
        }
        if (error != 0)
        {
            amiShowErrorMessageBox_OK(this, error)
            return
        }
        if (amiIsConnectedToFPSU()) amiDisconnectFromFPSU(false)
        amiShowBubble(this, getString(R.string.serial_set) + " (" + data + ")")
    }

    /**
     * Changing the PIN is refused silently for the base profile. The dialog asks for the old PIN
     * and the new one twice, and ChangeUserPinListener receives the three fields and the profile
     * name.
     */
    fun amiChangeUserPin(userNum: Int) {
        val user = usersList[userNum].name

        if (baseUser == user) return

        val changePIN_oldPINLabel = TextView(this)
        changePIN_oldPINLabel.setText(R.string.pin_inputoldpin)

        val changePIN_oldPINInput = amiCreatePINInput(this)

        val changePIN_newPINLabel = TextView(this)
        changePIN_newPINLabel.setText(R.string.pin_inputnewpin)

        val changePIN_newPINInput = amiCreatePINInput(this)

        val changePIN_newPINConfirmLabel = TextView(this)
        changePIN_newPINConfirmLabel.setText(R.string.pin_inputnewpinconfirm)

        val changePIN_newPINConfirmInput = amiCreatePINInput(this)

        val changePIN_newPINShow = CheckBox(this)
        changePIN_newPINShow.setText(R.string.pin_shownewpin)

        val changePIN_view = LinearLayout(this)
        changePIN_view.orientation = LinearLayout.VERTICAL
        changePIN_view.addView(changePIN_oldPINLabel)
        changePIN_view.addView(changePIN_oldPINInput)
        changePIN_view.addView(changePIN_newPINLabel)
        changePIN_view.addView(changePIN_newPINInput)
        changePIN_view.addView(changePIN_newPINConfirmLabel)
        changePIN_view.addView(changePIN_newPINConfirmInput)
        changePIN_view.addView(changePIN_newPINShow)

        // Clearing the password-variation bit shows the typed digits and setting it hides them
        // again; both new-PIN fields get the same type while the old-PIN field keeps its own.
        changePIN_newPINShow.setOnCheckedChangeListener { _: CompoundButton, checked: Boolean ->
            val inputType = if(checked)changePIN_newPINInput.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD.inv() else changePIN_newPINInput.inputType or InputType.TYPE_TEXT_VARIATION_PASSWORD
            changePIN_newPINInput.setInputType(inputType)
            changePIN_newPINConfirmInput.setInputType(inputType)
        }

        amiViewShowKeyboard(this, changePIN_oldPINInput)

        amiInputPinDlg(this, ChangeUserPinListener(changePIN_oldPINInput, changePIN_newPINInput, changePIN_newPINConfirmInput, this, user), changePIN_view)
    }

    /**
     * A null index does nothing. The field starts with the old name, and the listener gets the nav
     * controller and whether the renamed profile is the current one.
     */
    fun amiRenameUser(userNum: Int?) {
        if (userNum == null) return
        val userName_input = EditText(this)
        val userName = usersList[userNum].name
        val isCurrentUser = (userName == curUser)

        val navController = findNavController(R.id.nav_host_fragment)

        userName_input.inputType = InputType.TYPE_CLASS_TEXT
        userName_input.setText(usersList[userNum].name)
        amiViewShowKeyboard(this, userName_input)
        amiShowMessageBox_OKCANCEL(this, userName, getString(R.string.user_reginforename), RenameUserListener(userName_input, userName, this, userNum, isCurrentUser, navController), userName_input)
    }

    /**
     * Asks for confirmation, then deletes the profile in native. An error keeps the box open by
     * returning false; success rebuilds the main form and drops the connection when the deleted
     * profile was the connected one.
     */
    fun amiDeleteUser(userNum: Int) {
        val userName = usersList[userNum].name
        amiShowMessageBox_YESNO(this, userName, R.string.user_reginfoshoulddelete, object : AmiVpnUtils.msgBoxOnClickListener() {
            override fun onClick(id: Int): Boolean {
                val error = try {
                    amireginfoDeleteRegistrationInfo(userName)
                } catch (e : Exception) {
                    NERROR_NATIVEEXCEPTION
                }
                if (error != 0) {
                    amiShowErrorMessageBox_OK(mainContext, error)
                    return false
                } else {
                    amiShowMainForm()
                    amiShowBubble(mainContext, R.string.user_reginfodeleted)
                    if (userName == amiGetConnectedUser() && amiIsConnectedToFPSU()) amiDisconnectFromFPSU(false)
                    return true
                }
            }
        }, null, null)
    }

    /**
     * Edits the profile's server configuration; native returns it as text that must split into
     * exactly four lines, otherwise a wrong-configuration message is shown.
     */
    fun amiUserConfig(userNum: Int) {
        val userName = usersList[userNum].name

        val cfgBuffer = StringBuffer()
        var cfgError = try {
            amireginfoGetRegistrationInfoInformationCfg(userName, cfgBuffer)
        } catch (e : Exception) {
            NERROR_NATIVEEXCEPTION
        }

        if (cfgError != 0) {
            amiShowErrorMessageBox_OK(mainContext, cfgError)
            return
        }

        val cfg = cfgBuffer.toString()
        val cfgSplited = cfg.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (cfgSplited.size != 4) {
            amiShowMessageBox_OK(mainContext, userName, getString(R.string.NERROR_REGINFOWRONGCONFIG), null)
            return
        }

        // Line order is main address, alternate address, main DNS name, alternate DNS name,
        // matching indices 0 to 3 used below.
        val mainFPSUTitle = TextView(this)
        mainFPSUTitle.setText(R.string.cfg_mainFPSU)
        mainFPSUTitle.setTextAppearance(android.R.style.TextAppearance_Medium)

        val mainFPSUAddrTitle = TextView(this)
        mainFPSUAddrTitle.setText(R.string.IPADDR)
        val mainFPSUAddrInput = amiCreateIPAddrInput(this)
        mainFPSUAddrInput.setText(cfgSplited[0])

        val mainFPSUDNSTitle = TextView(this)
        mainFPSUDNSTitle.setText(R.string.DNSNAME)
        val mainFPSUDNSInput = amiCreateURIInput(this, 63)
        // A single space stands for no DNS name: the field stays empty and the array entry becomes
        // an empty string, so the save listener compares against "".
        if (cfgSplited[2] == " ") cfgSplited[2] = "" else mainFPSUDNSInput.setText(cfgSplited[2])

        val altrFPSUTitle = TextView(this)
        altrFPSUTitle.setText(R.string.cfg_altrFPSU)
        altrFPSUTitle.setTextAppearance(android.R.style.TextAppearance_Medium)

        val altrFPSUAddrTitle = TextView(this)
        altrFPSUAddrTitle.setText(R.string.IPADDR)
        val altrFPSUAddrInput = amiCreateIPAddrInput(this)
        altrFPSUAddrInput.setText(cfgSplited[1])

        val altrFPSUDNSTitle = TextView(this)
        altrFPSUDNSTitle.setText(R.string.DNSNAME)
        val altrFPSUDNSInput = amiCreateURIInput(this, 63)
        if (cfgSplited[3] == " ") cfgSplited[3] = "" else altrFPSUDNSInput.setText(cfgSplited[3])

        val userCfgTable = LinearLayout(this)
        userCfgTable.orientation = LinearLayout.VERTICAL

        userCfgTable.addView(mainFPSUTitle)
        userCfgTable.addView(mainFPSUAddrTitle)
        userCfgTable.addView(mainFPSUAddrInput)
        userCfgTable.addView(mainFPSUDNSTitle)
        userCfgTable.addView(mainFPSUDNSInput)
        userCfgTable.addView(altrFPSUTitle)
        userCfgTable.addView(altrFPSUAddrTitle)
        userCfgTable.addView(altrFPSUAddrInput)
        userCfgTable.addView(altrFPSUDNSTitle)
        userCfgTable.addView(altrFPSUDNSInput)

        // The listener receives the four inputs and the original four lines, so it can compare new
        // values with old ones.
        amiShowMessageBox_OKCANCEL(this, userName, null, UserConfigSaveListener(mainFPSUDNSInput, this, userName, mainFPSUAddrInput, altrFPSUAddrInput, altrFPSUDNSInput, cfgSplited), userCfgTable)
    }

    /**
     * Edits the profile's list of host addresses, one checkbox per line from native with empty
     * lines skipped; for the connected profile the hosts received from the server are listed
     * read-only below.
     */
    fun amiUserConfigHosts(userName: String) {
        val hostsBuffer = StringBuffer()
        var hostsError = try {
            amireginfoGetRegistrationInfoInformationCfgHosts(userName, hostsBuffer)
        } catch (e : Exception) {
            NERROR_NATIVEEXCEPTION
        }
        if (hostsError != 0) {
            amiShowErrorMessageBox_OK(mainContext, hostsError)
            return
        }
        val hosts = hostsBuffer.toString()
        val hostsSplited = hosts.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val userDefinedHostsTitle = TextView(this)
        userDefinedHostsTitle.setText("Hosts IP list")

        val userDefinedHostsInput = LinearLayout(this)
        userDefinedHostsInput.setBackgroundResource(R.drawable.cell_stroke)
        userDefinedHostsInput.setPadding(5, 5, 5, 5)
        userDefinedHostsInput.orientation = LinearLayout.VERTICAL
        for (i in hostsSplited.indices) {
            val userDefinedHost = CheckBox(this)
            if (hostsSplited[i] == "") continue // Пропустить пустые
            userDefinedHost.setText(hostsSplited[i])
            userDefinedHostsInput.addView(userDefinedHost)
        }

        val deleteNewUserDefinedHostsButton = Button(this)
        deleteNewUserDefinedHostsButton.setText("Delete checked")
        deleteNewUserDefinedHostsButton.setOnClickListener {
            // Removal runs from the last child to the first so indices still to be visited do not
            // shift: with [a, b, c] and b and c checked, i = 2 removes c and i = 1 removes b,
            // while a forward pass would skip an entry after the first removal.
            for (i in (userDefinedHostsInput.childCount - 1) downTo  0) {
                val checkBox: CheckBox = userDefinedHostsInput.getChildAt(i) as CheckBox
                if (checkBox.isChecked) {
                    userDefinedHostsInput.removeViewAt(i)
                }
            }
        }

        // The input starts with the first stored host as a template; "Add new" appends its text as
        // a new, unchecked checkbox without checking for duplicates.
        val newUserDefinedHost = amiCreateIPAddrInput(this)
        if (hostsSplited.isNotEmpty())
            newUserDefinedHost.setText(hostsSplited[0])

        val addNewUserDefinedHostsButton = Button(this)
        addNewUserDefinedHostsButton.setText("Add new")
        addNewUserDefinedHostsButton.setOnClickListener {
            var userDefinedHost = CheckBox(this)
            userDefinedHost.setText(newUserDefinedHost.text.toString())
            userDefinedHostsInput.addView(userDefinedHost)
        }

        val userCfgTable = LinearLayout(this)
        userCfgTable.orientation = LinearLayout.VERTICAL

        userCfgTable.addView(userDefinedHostsTitle)
        userCfgTable.addView(userDefinedHostsInput)
        userCfgTable.addView(deleteNewUserDefinedHostsButton)
        userCfgTable.addView(newUserDefinedHost)
        userCfgTable.addView(addNewUserDefinedHostsButton)

        // Only for the connected profile are the hosts received from the server read and shown.
        if (userName == amiGetConnectedUser()) {
            val connectedFPSUHostsTitle = TextView(this)
            connectedFPSUHostsTitle.setText("FPSU hosts IP list")
            userCfgTable.addView(connectedFPSUHostsTitle)

            val receivedFPSUHostsBuffer = StringBuffer()
            hostsError = try {
                amivpnGetReceivedFPSUHosts(receivedFPSUHostsBuffer)
            } catch (e : Exception) {
                NERROR_NATIVEEXCEPTION
            }
            // A failure here returns before the dialog is shown, so the profile's own list cannot
            // be edited either.
            if (hostsError != 0) {
                amiShowErrorMessageBox_OK(mainContext, hostsError)
                return
            }
            val receivedFPSUHosts = receivedFPSUHostsBuffer.toString()
            val receivedFPSUHostsSplited = receivedFPSUHosts.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val connectedFPSUHosts = LinearLayout(this)
            connectedFPSUHosts.setBackgroundResource(R.drawable.cell_stroke)
            connectedFPSUHosts.setPadding(5, 5, 5, 5)
            connectedFPSUHosts.orientation = LinearLayout.VERTICAL
            userCfgTable.addView(connectedFPSUHosts)
            for (i in receivedFPSUHostsSplited.indices) {
                val receivedFPSUHost = TextView(this);
                if (receivedFPSUHostsSplited[i] == "") continue // Пропустить пустые
                receivedFPSUHost.setText(receivedFPSUHostsSplited[i])
                connectedFPSUHosts.addView(receivedFPSUHost)
            }
        }

        // The save listener reads the checkbox container, so deletions and additions made in the
        // dialog are what gets saved.
        amiShowMessageBox_OKCANCEL(this, userName, null, UserConfigHostsSaveListener(userDefinedHostsInput, this, userName), userCfgTable)
    }

    /**
     * Shows the profile's details in a table. Native must return exactly nine lines: system in 0
     * and 1, group in 2, client in 3 and 4, series in 5, key type in 6, key expiry time in 7 and
     * remaining PIN attempts in 8.
     */
    fun amiUserProperties(userNum: Int) {
        val userName = usersList[userNum].name
        Log.d("UserPreferences", "Showing userProperties for \"" + userName + "\"")

        val userInfoBuffer = StringBuffer()
        val userInfoError = try {
            amireginfoGetRegistrationInfoInformation(userName, userInfoBuffer)
        } catch (e : Exception) {
            NERROR_NATIVEEXCEPTION
        }
        // A native error is shown; a reply with another line count returns silently without a
        // dialog.
        if (userInfoError != 0)
            amiShowErrorMessageBox_OK(mainContext, userInfoError)
        else {
            val userInfo = userInfoBuffer.toString()
            val userInfoSplited = userInfo.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (userInfoSplited.size != 9) return

            val userPropertiesTable = TableLayout(this)

            val userPropertiesRow0 = TableRow(this)
            val userPropertiesRow0Data0 = TextView(this)
            userPropertiesRow0Data0.setText(R.string.SYSTEM)
            userPropertiesRow0Data0.setPadding(5, 5, 5, 5)
            userPropertiesRow0.addView(userPropertiesRow0Data0, 0)
            val userPropertiesRow0Data1 = TextView(this)
            userPropertiesRow0Data1.setText(userInfoSplited[0])
            userPropertiesRow0Data1.setPadding(5, 5, 5, 5)
            userPropertiesRow0.addView(userPropertiesRow0Data1, 1)
            val userPropertiesRow0Data2 = TextView(this)
            userPropertiesRow0Data2.setText(userInfoSplited[1])
            userPropertiesRow0Data2.setPadding(5, 5, 5, 5)
            userPropertiesRow0.addView(userPropertiesRow0Data2, 2)
            userPropertiesTable.addView(userPropertiesRow0)
            val userPropertiesRow1 = TableRow(this)
            val userPropertiesRow1Data0 = TextView(this)
            userPropertiesRow1Data0.setText(R.string.GROUP)
            userPropertiesRow1Data0.setPadding(5, 5, 5, 5)
            userPropertiesRow1.addView(userPropertiesRow1Data0, 0)
            val userPropertiesRow1Data1 = TextView(this)
            userPropertiesRow1Data1.setText(userInfoSplited[2])
            userPropertiesRow1Data1.setPadding(5, 5, 5, 5)
            userPropertiesRow1.addView(userPropertiesRow1Data1, 1)
            userPropertiesTable.addView(userPropertiesRow1)
            val userPropertiesRow2 = TableRow(this)
            val userPropertiesRow2Data0 = TextView(this)
            userPropertiesRow2Data0.setText(R.string.CLIENT)
            userPropertiesRow2Data0.setPadding(5, 5, 5, 5)
            userPropertiesRow2.addView(userPropertiesRow2Data0, 0)
            val userPropertiesRow2Data1 = TextView(this)
            userPropertiesRow2Data1.setText(userInfoSplited[3])
            userPropertiesRow2Data1.setPadding(5, 5, 5, 5)
            userPropertiesRow2.addView(userPropertiesRow2Data1, 1)
            val userPropertiesRow2Data2 = TextView(this)
            userPropertiesRow2Data2.setText(userInfoSplited[4])
            userPropertiesRow2Data2.setPadding(5, 5, 5, 5)
            userPropertiesRow2.addView(userPropertiesRow2Data2, 2)
            userPropertiesTable.addView(userPropertiesRow2)
            val userPropertiesRow3 = TableRow(this)
            val userPropertiesRow3Data0 = TextView(this)
            userPropertiesRow3Data0.setText(R.string.SERIE)
            userPropertiesRow3Data0.setPadding(5, 5, 5, 5)
            userPropertiesRow3.addView(userPropertiesRow3Data0, 0)
            val userPropertiesRow3Data1 = TextView(this)
            userPropertiesRow3Data1.setText(userInfoSplited[5])
            userPropertiesRow3Data1.setPadding(5, 5, 5, 5)
            userPropertiesRow3.addView(userPropertiesRow3Data1, 1)
            userPropertiesTable.addView(userPropertiesRow3)
            val userPropertiesRow4 = TableRow(this)
            val userPropertiesRow4Data0 = TextView(this)
            userPropertiesRow4Data0.setText(R.string.KEYTYPE)
            userPropertiesRow4Data0.setPadding(5, 5, 5, 5)
            userPropertiesRow4.addView(userPropertiesRow4Data0, 0)
            val userPropertiesRow4Data1 = TextView(this)
            userPropertiesRow4Data1.setText(userInfoSplited[6])
            userPropertiesRow4Data1.setPadding(5, 5, 5, 5)
            userPropertiesRow4.addView(userPropertiesRow4Data1, 1)
            userPropertiesTable.addView(userPropertiesRow4)
            val userPropertiesRow5 = TableRow(this)
            val userPropertiesRow5Data0 = TextView(this)
            userPropertiesRow5Data0.setText(R.string.KEYOFFTIME)
            userPropertiesRow5Data0.setPadding(5, 5, 5, 5)
            userPropertiesRow5.addView(userPropertiesRow5Data0, 0)
            val userPropertiesRow5Data1 = TextView(this)
            userPropertiesRow5Data1.setText(userInfoSplited[7])
            userPropertiesRow5Data1.setPadding(5, 5, 5, 5)
            userPropertiesRow5.addView(userPropertiesRow5Data1, 1)
            userPropertiesTable.addView(userPropertiesRow5)
            // The base profile has no PIN, so instead of attempts its last row shows the base
            // label.
            if (baseUser != userName) {
                val userPropertiesRow6 = TableRow(this)
                val userPropertiesRow6Data0 = TextView(this)
                userPropertiesRow6Data0.setText(R.string.PINATTEMPTS)
                userPropertiesRow6Data0.setPadding(5, 5, 5, 5)
                userPropertiesRow6.addView(userPropertiesRow6Data0, 0)
                val userPropertiesRow6Data1 = TextView(this)
                userPropertiesRow6Data1.setText(userInfoSplited[8])
                userPropertiesRow6Data1.setPadding(5, 5, 5, 5)
                userPropertiesRow6.addView(userPropertiesRow6Data1, 1)
                userPropertiesTable.addView(userPropertiesRow6)
            } else {
                val userPropertiesRow6 = TableRow(this)
                val userPropertiesRow6Data0 = TextView(this)
                userPropertiesRow6Data0.setText("( " + getString(R.string.main_base) + " )")
                userPropertiesRow6Data0.setPadding(5, 5,5, 5)
                userPropertiesRow6.addView(userPropertiesRow6Data0, 0)
                userPropertiesTable.addView(userPropertiesRow6)
            }
            amiShowMessageBox_OK(mainContext, userName, null, userPropertiesTable)
        }
    }

    //---------------------------------------------------------------------------
    // Service binding functions
    //---------------------------------------------------------------------------
    fun amiUnbindVpnService() {
        // Unbinds only when both flags say a service is bound; exceptions from unbindService still
        // reset the fields, so the activity never keeps a stale reference.
        try {
            if (vpnServiceBound && vpnService != null) {
                unbindService(vpnServiceConnection!!)
                vpnServiceBound = false
                vpnService = null
            }
        } catch (e : Exception) {
            vpnServiceBound = false
            vpnService = null
        }
    }

    /**
     * Makes sure the pending result, the service intent and the connection object exist, each
     * created once and reused, then drops any current binding and binds again. Any failure leaves
     * the fields in the unbound state.
     */
    fun amiRebindVpnService() {
        try {
            if (vpnServicePendingIntent == null)
                // Results sent through this PendingIntent return to onActivityResult with request
                // code AR_VPNSERVICE.
                vpnServicePendingIntent = createPendingResult(AR_VPNSERVICE, Intent(), 0)
            if (vpnServicePendingIntent == null) return
            // The service reads the pending intent from the AR_VPNSERVICE_INTENT extra of this
            // intent.
            if (vpnServiceIntent == null) vpnServiceIntent = Intent(this, AmiVpnService::class.java).putExtra(AR_VPNSERVICE_INTENT, vpnServicePendingIntent)
            if (vpnServiceIntent == null) return
            if (vpnServiceConnection == null)
                vpnServiceConnection = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName, service: IBinder) {
                        // The blacklist switch is kept in this activity's preferences and copied
                        // onto each newly bound service.
                        val serviceBlacklistEnabled = getPreferences(MODE_PRIVATE).getBoolean("blacklistStatus", false)
                        vpnService = (service as AmiVpnService.AmiVpnServiceBinder).service
                        vpnService?.blacklistEnabled = serviceBlacklistEnabled
                        vpnServiceBound = true
                        vpnService?.setPendingIntent(vpnServicePendingIntent)

                        // On the first binding of this instance a connection that already exists
                        // wins over the remembered profile: its profile becomes current and its
                        // row is marked connected.
                        if (!curUserSet)
                        {
                            val connectedUser = amiGetConnectedUser()
                            if (connectedUser != "")
                            {
                                val userId = findUserByName(connectedUser)
                                curUser = connectedUser;
                                if (userId != null) usersList[userId].isConnected = true
                            }
                            curUserSet = true
                        }
                        // With no connection the app returns to the main form from settings or
                        // statistics.
                        if (!amiIsConnectedToFPSU() && curForm != formMain) amiShowMainForm()
                        amiUpdateActivity(true)
                        amiPreventFromSleep()

                        // A connect or disconnect that waited for the service is replayed once;
                        // the field is cleared before the call so the replay cannot trigger itself
                        // again.
                        if (vpnServiceAR != AR_UNKNOWN) {
                            val vpnServiceARLocal = vpnServiceAR
                            vpnServiceAR = AR_UNKNOWN
                            onActivityResult(vpnServiceARLocal, RESULT_OK, null)
                        }
                    }

                    // Called by the system when the service's process is lost; the pending intent
                    // is detached and the controls are redrawn as unbound.
                    override fun onServiceDisconnected(name: ComponentName) {
                        amiWriteToLog("Disconnected from service")
                        vpnService!!.setPendingIntent(null)
                        vpnService = null
                        vpnServiceBound = false
                        amiUpdateActivity(false)
                        amiPreventFromSleep()
                    }
                }
            if (vpnServiceConnection == null) return
            // Unbinding first keeps a single binding when this runs from onStart, onResume and the
            // connect paths in a row.
            amiUnbindVpnService()
            try {
                // Flag 0 leaves out BIND_AUTO_CREATE, so the binding only completes once the
                // service has been started; the connect paths therefore call startService before
                // rebinding.
                bindService(vpnServiceIntent!!, vpnServiceConnection!!, 0)
            } catch (ignored: Exception) {
            }
        } catch (e : Exception) {
            vpnServiceBound = false
            vpnService = null
        }
    }

    /**
     * Connects to the main server, or to the alternate one when altFPSU is true.
     */
    fun amiConnectToFPSUPrepareVpnService(altFPSU: Boolean)
    {
        amiConnectToFPSUPrepareVpnServiceEx(altFPSU, true)
    }

    /**
     * Runs the same consent path with the disconnect request code.
     */
    fun amiDisconnectFromFPSUPrepareVpnService()
    {
        amiConnectToFPSUPrepareVpnServiceEx(false, false)
    }

    /**
     * Chooses the request code: 6 or 7 for main or alternate connect, 8 for disconnect. A connect
     * first needs the network permissions and a valid serial; failures show a message and redraw
     * the controls.
     */
    fun amiConnectToFPSUPrepareVpnServiceEx(altFPSU: Boolean, connect: Boolean)
    {
        var ar = if (altFPSU) AR_CONNECTTOALTFPSU else AR_CONNECTTOFPSU
        if (!connect) ar = AR_DISCONNECTFROMFPSU

        if (connect)
        {
            if (!amiGetPermission(this, Manifest.permission.INTERNET, false)) return
            if (!amiGetPermission(this, Manifest.permission.ACCESS_NETWORK_STATE, false)) return
            val error = try
            {
                // No serial gives NERROR_SYNERR_BADAUXSERIAL, a support flag of "0" gives
                // NERROR_SERIALSUPPORTEND, and a native exception gives NERROR_NATIVEEXCEPTION.
                val serialSupport = StringBuffer()
                if (amiserialGetSerial(null, null, null, serialSupport) == null) NERROR_SYNERR_BADAUXSERIAL
                else
                if (serialSupport.toString() == "0") NERROR_SERIALSUPPORTEND
                else 0
            }
            catch (e : Exception)
                { NERROR_NATIVEEXCEPTION }

            if (error != 0) {
                amiShowErrorMessageBox_OK(this, error)
                amiUpdateActivity(false)
                return
            }
            // Remembered for retries and for the RADIUS prompt, which reconnect with the same
            // choice.
            lastAltrFPSU = altFPSU
        }

        // The request is stored for onServiceConnected to replay, and the cached PIN is cleared,
        // so a connect that goes through here prompts again unless the save-PIN setting provides
        // the PIN.
        vpnServiceAR = ar
        lastConnUserPin = ""
        // VpnService.prepare returns an intent when the user still has to grant VPN consent, and
        // null when consent is already given; in that case the service is started and bound, and
        // onServiceConnected replays the stored request.
        val vpnServicePrepareResult = VpnService.prepare(this)
        if (vpnServicePrepareResult != null) startActivityForResult(vpnServicePrepareResult, ar)
        else
        {
            if (vpnServiceIntent != null) {
                startService(vpnServiceIntent)
                amiRebindVpnService()
            }
        }
    }

    fun amiReConnectToFPSUPrepareVpnService()
    {
        // Repeats the last connect with the same main or alternate choice.
        amiConnectToFPSUPrepareVpnService(lastAltrFPSU)
    }

    /**
     * Does nothing unless bound. Caches profile and PIN for the next attempt, asks the service to
     * connect with the RADIUS credentials, and clears firstDisconnectFromFPSU so only one connect
     * drops the old link.
     */
    fun amiConnectToFPSU_afterPin(userPin: String, altFPSU: Boolean)
    {
        if (vpnServiceBound) {
            try {
                lastConnUser = curUser;
                lastConnUserPin = userPin;
                vpnService!!.connectToFPSU(firstDisconnectFromFPSU, curUser, userPin, altFPSU, false, radiusLogin, radiusPassword)
                firstDisconnectFromFPSU = false
            } catch (e1 : Exception) {
                vpnServiceBound = false
                vpnService = null
            }
            // The spinner is shown even when the service call threw and the binding was reset.
            showConnectionProgress(true);
        }
    }

    /**
     * True shows the spinner and turns the button into a cancel button; false hides the spinner,
     * restores the connect or disconnect button and redraws the controls.
     */
    fun showConnectionProgress(showProgress: Boolean) {
        val visibleConnect = usersCount != 0 && curUser != amiGetConnectedUser()
        val visibleDisconnect = usersCount != 0 && curUser == amiGetConnectedUser() && baseUser != curUser
        if (showProgress)
        {
            val connectProgress = findViewById<CircularProgressIndicator>(R.id.connect_progress)
            if (connectProgress != null) connectProgress.visibility = View.VISIBLE

            val connectDisconnect = findViewById<MaterialButton>(R.id.main_connect)
            if (connectDisconnect != null)
            {
                connectDisconnect.setText(getString(if (visibleDisconnect) R.string.main_disconnecting else R.string.main_connecting))
                // While a connect is in progress a click disconnects; the argument baseUser ==
                // curUser means no base reconnect follows, as in amiSaveSettings.
                connectDisconnect.setOnClickListener{amiDisconnectFromFPSU(baseUser == curUser)}
            }
        }
        else {
            val connectProgress = findViewById<CircularProgressIndicator>(R.id.connect_progress)
            if (connectProgress != null) connectProgress.visibility = View.INVISIBLE

            val connectDisconnect = findViewById<MaterialButton>(R.id.main_connect)
            if (connectDisconnect != null)
            {
                connectDisconnect.visibility = if (visibleConnect || visibleDisconnect) View.VISIBLE else View.INVISIBLE
                connectDisconnect.isChecked = visibleDisconnect
                connectDisconnect.setText(getString(if (visibleDisconnect) R.string.main_disconnect else R.string.main_connect))
                connectDisconnect.setOnClickListener{
                    val connectAlternal = connectDisconnect.findViewById<SwitchCompat>(R.id.main_connectalternal)
                    if (connectAlternal != null && connectAlternal.visibility == View.VISIBLE) onConnectPressed(connectAlternal.isChecked())
                    else onConnectPressed(false)
                }
            }
            val connectLayout = findViewById<ConstraintLayout>(R.id.connect_layout)
            if (connectLayout != null) { connectLayout.setBackground(if (visibleDisconnect) ContextCompat.getDrawable(this, R.drawable.shadow_gradient) else null ) }
            // The final redraw also covers the connected-base case that this branch does not set.
            amiUpdateActivity(false)
        }
    }

    //---------------------------------------------------------------------------
    // amiConnectToFPSU
    //---------------------------------------------------------------------------
    fun amiConnectToFPSU(altFPSU: Boolean) {
        // Needs a bound service. The native save-PIN flag decides where the PIN comes from: 0
        // reuses the PIN cached from the last attempt of the same profile, any other value reads
        // the stored PIN from native; if neither gives a PIN, the base profile uses a fixed string
        // and any other profile gets a prompt.
        if (!vpnServiceBound)
            return

        if (amiiniGetIniFSAVEREGINFOPIN() == 0)
        {
            if (curUser == lastConnUser && lastConnUserPin != "" )
            {
                amiConnectToFPSU_afterPin(lastConnUserPin, altFPSU)
                return
            }
        }
        else
        {
            val uPinBuffer = StringBuffer()
            val uPinError = amireginfoGetRegistrationInfoPin(curUser, uPinBuffer)
            // A failing read of the stored PIN falls through to the prompt below.
            if (uPinError == 0)
            {
                amiConnectToFPSU_afterPin(uPinBuffer.toString(), altFPSU)
                return
            }
        }

        if (baseUser == curUser) {
            amiConnectToFPSU_afterPin("basebasebase", altFPSU)
        } else {
            val connectToFPSU_userPINInput = amiCreatePINInput(this)

            val connectToFPSU_layout = LinearLayout(this)
            connectToFPSU_layout.orientation = LinearLayout.VERTICAL

            connectToFPSU_userPINInput.gravity = Gravity.CENTER_HORIZONTAL
            connectToFPSU_layout.addView(connectToFPSU_userPINInput)

            val uInfoBuffer = StringBuffer()
            val uInfoError = try {
                amireginfoGetRegistrationInfoInformation(curUser, uInfoBuffer)
            } catch (e : Exception) {
                NERROR_NATIVEEXCEPTION
            }
            if (uInfoError == 0) {
                val uInfo = uInfoBuffer.toString();
                val uInfoSplited = uInfo.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // The attempts counter is shown only when the information has all nine lines.
                if (uInfoSplited.size == 9) {
                    val connectToFPSU_userPINAttemptsTitle = TextView(this)
                    connectToFPSU_userPINAttemptsTitle.setText(getString(R.string.PINATTEMPTS) + ": " + uInfoSplited[8])
                    connectToFPSU_layout.addView(connectToFPSU_userPINAttemptsTitle)
                }
            }

            amiViewShowKeyboard(this, connectToFPSU_userPINInput)

            amiInputPinDlg(
                this,
                object : AmiVpnUtils.msgBoxOnClickListener() {
                    override fun onClick(id: Int): Boolean {
                        amiConnectToFPSU_afterPin(connectToFPSU_userPINInput.text.toString(), altFPSU)
                        return true
                    }
                },
                connectToFPSU_layout
            )
        }
    }

    //---------------------------------------------------------------------------
    // amiShowStatistics
    //---------------------------------------------------------------------------
    fun amiShowStatistics() {
        if (!amiIsConnectedToFPSU()) return
        val sTable = findViewById<TableLayout>(R.id.stat_table) ?: return

        val stats = StringBuffer()
        val firewallType = StringBuffer()
        val statsError = try {
            amivpnGetStatistics(stats, 0, firewallType)
        } catch (e : Exception) {
            NERROR_NATIVEEXCEPTION
        }
        
        // The error is shown but the table is still rebuilt from whatever the buffer holds.
        if (statsError != 0) amiShowErrorMessageBox_OK(this, statsError)
        val statsS = stats.toString()
        val statsSplited = statsS.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val childCount = sTable.childCount
        // Row 0 is the header from the layout and stays; all earlier data rows are removed before
        // redrawing.
        if (childCount > 1) sTable.removeViews(1, childCount - 1)
        // Whole groups only: 10 lines give two rows, and 7 lines give one row with the last two
        // lines ignored.
        for (i in 0 until statsSplited.size / 5) {
            val statsRow = TableRow(this)
            for (j in 0..2) {
                val statsData = TextView(this)
                statsData.setTextAppearance(R.style.amiTextSmall)
                statsData.setBackgroundResource(R.drawable.cell_stroke)
                
                when (j) {
                    // A label starting with "other" is replaced by the localised word for other
                    // traffic.
                    0    -> statsData.text = if (statsSplited[i*5].startsWith("other")) "${getString(R.string.stat_other)}\n" else "${statsSplited[i*5]}\n"
                    1    -> statsData.text = 
                            ("\n" +
                            "     ${statsSplited[i*5 + 1]}\n" +
                            "     ${statsSplited[i*5 + 3]}\n" +
                            "     ").trimIndent()
                    2    -> statsData.text = 
                            ("\n" +
                            "     ${statsSplited[i*5 + 2]}\n" +
                            "     ${statsSplited[i*5 + 4]}\n" +
                            "     ").trimIndent()
                }
                statsData.setPadding(10, 5, 10, 5)
                statsRow.addView(statsData, j)
            }
            sTable.addView(statsRow, i + 1)
        }

        val firewallTV = findViewById<TextView>(R.id.stat_firewall)
        firewallTV.text = "${getString(R.string.stat_firewall)} $firewallType"
        
        // The protocol text follows the service's flags: GOST89 when amiUseGost is set, otherwise
        // MAGMA without MGM and MGM with it.
        vpnService?.let {
            val cryptType = findViewById<TextView>(R.id.stat_cryptoprot) ?: return
            cryptType.text = "${getString(R.string.stat_cryptoprot)} " + when {
                it.amiUseGost -> getString(R.string.stat_cryptoprotGOST89)
                !it.amiUseMgm -> getString(R.string.stat_cryptoprotMAGMA)
                else          -> getString(R.string.stat_cryptoprotMGM)
            }
        }
    }

    //---------------------------------------------------------------------------
    // amiClearStatistics
    //---------------------------------------------------------------------------
    fun amiClearStatistics() {
        // Calls the statistics function with the clear flag 1 and discards the returned text; only
        // an error is reported.
        val ignore0 = StringBuffer()
        val ignore1 = StringBuffer()
        val statsError = try {
            amivpnGetStatistics(ignore0, 1, ignore1)
        } catch (e : Exception) {
            NERROR_NATIVEEXCEPTION
        }
        if (statsError != 0) amiShowErrorMessageBox_OK(this, statsError)
    }

    /**
     * The test box stays open while the worker runs; amiTestClientThread is the running worker and
     * is set to null when it finishes.
     */
    private var amiTestClientBox : AlertDialog? = null
    private var amiTestClientThread : Thread? = null

    /**
     * Asks for an address and tests a connection to it on a worker thread, with a splash screen
     * meanwhile. The result is sent through the pending result and handled by the
     * AR_TESTCLIENT_DONE and AR_TESTCLIENT_ERROR branches of onActivityResult.
     */
    fun amiTestClient() {
        val testClient_label = TextView(this)
        testClient_label.setText(R.string.IPADDR)

        val testClient_input = amiCreateIPAddrInput(this)
        testClient_input.setText("203.0.113.10")

        val viewLayout = LinearLayout(this)
        viewLayout.orientation = LinearLayout.VERTICAL
        viewLayout.addView(testClient_label)
        viewLayout.addView(testClient_input)

        amiTestClientBox = amiShowMessageBox_OKCANCEL(this, getString(R.string.menu_main_testclient), null
        , object : AmiVpnUtils.msgBoxOnClickListener() { override fun onClick(id: Int): Boolean {
                val splashScreen = amiShowSplashScreen(mainContext, getString(R.string.menu_main_testclient), null, null)
                amiTestClientThread = Thread() {
                    try {
                        // Name resolution may use the network, so it runs here on the worker
                        // thread rather than on the main thread.
                        val testIP = InetAddress.getByName(testClient_input.text.toString())
                        val testIPResult = try {
                            testclientTestConnection(testIP.address)
                        } catch (e : Exception) {
                            NERROR_NATIVEEXCEPTION
                        }
                        // The result is sent only while the thread reference is set and the thread
                        // not interrupted.
                        if (amiTestClientThread != null && !amiTestClientThread!!.isInterrupted) {
                            if (testIPResult != 0) {
                                amiSendByPendingIntent(mainContext, vpnServicePendingIntent, AR_TESTCLIENT_ERROR, AR_VPNSERVICE_RESULT, testIPResult);
                            } else {
                                // Success also closes the address box; on error it stays open for
                                // another try.
                                amiTestClientBox!!.dismiss()
                                amiSendByPendingIntent(mainContext, vpnServicePendingIntent, AR_TESTCLIENT_DONE, AR_VPNSERVICE_RESULT, 0);
                            }
                        }
                    } catch (e1 : Exception) {
                        // An address that can't be resolved, or any other failure, is reported as 333.
                        if (amiTestClientThread != null && !amiTestClientThread!!.isInterrupted)
                            amiSendByPendingIntent(mainContext, vpnServicePendingIntent, AR_TESTCLIENT_ERROR, AR_VPNSERVICE_RESULT, NERROR_NATIVEEXCEPTION);
                    }
                    amiCloseSplashScreen(splashScreen)
                    amiTestClientThread = null
                }
                amiTestClientThread!!.start()

                // Returning false leaves the box open; it is closed only after a successful test.
                return false
            }
        }
                                , viewLayout)
    }

    /**
     * Dialog of the RKL key change, dismissed after success, and the error code handed from the
     * worker thread to the UI-thread block.
     */
    private var amiUserChangeKeysRKL_wnd : AlertDialog? = null
    private var amiUserChangeKeysRKL_err = 0

    /**
     * Fetches new keys for the profile from the RKL server on a worker thread, with a splash
     * screen meanwhile, then handles the result on the UI thread.
     */
    fun amiUserChangeKeysRKL_afterPin(userPin: String, rklAddr: String, rklPort: String, userName: String) {
        val connectionInfoValueFlagsBuffer = StringBuffer()
        val connectionInfoValueBuffer = StringBuffer()
        val splashScreen = amiShowSplashScreen(mainContext, getString(R.string.rkl_connecting), null, null)

        Thread() {
            // The port is parsed inside the try, so an empty or non-numeric port ends as
            // NERROR_NATIVEEXCEPTION rather than an uncaught exception.
            val error = try {
                amireginfoChangeRegistrationInfoKeysFromRKL(userName, userPin, rklAddr, rklPort.toInt(), connectionInfoValueFlagsBuffer, connectionInfoValueBuffer)
            } catch (e : Exception) {
                NERROR_NATIVEEXCEPTION
            }
            amiUserChangeKeysRKL_err = error

            // The splash screen is closed and the result shown on the UI thread.
            runOnUiThread {
                amiCloseSplashScreen(splashScreen)
                if (amiUserChangeKeysRKL_err != 0) {
                    amiShowErrorMessageBox_OK(mainContext, amiUserChangeKeysRKL_err)
                } else {
                    // A nonzero flag value means the server sent a notice: it is shown as text and
                    // the key-change box stays open; otherwise success is reported and the box
                    // closed.
                    if (connectionInfoValueFlagsBuffer.length != 0) {
                        val connectionInfoValueFlags = connectionInfoValueFlagsBuffer.toString()
                        if (connectionInfoValueFlags.toInt() != 0) {
                            val connectionInfoValue  = if (connectionInfoValueBuffer.length != 0) connectionInfoValueBuffer.toString() else ""
                            amiShowMessageBox_OK(mainContext, null, connectionInfoValue, null)
                            return@runOnUiThread
                        }
                    }
                    amiShowBubble(mainContext, R.string.chk_keyschanged)
                    amiUserChangeKeysRKL_wnd!!.dismiss()
                }
            }
        }.start()
    }
    /**
     * Asks for the RKL server address and port. The base profile continues with its fixed PIN, any
     * other profile first gets a PIN prompt handled by ChangeKeysRklPinListener.
     */
    fun amiUserChangeKeysRKL(userNum: Int) {
        val viewLayout = LinearLayout(this)
        val userName = usersList[userNum].name
        viewLayout.orientation = LinearLayout.VERTICAL

        val rklAddrLabel = TextView(this)
        rklAddrLabel.setText(R.string.rkl_address)
        viewLayout.addView(rklAddrLabel)

        val rklAddr = amiCreateURIInput(this, 256)
        viewLayout.addView(rklAddr)

        val rklPortLabel = TextView(this)
        rklPortLabel.setText(R.string.rkl_port)
        viewLayout.addView(rklPortLabel)

        val rklPort = amiCreateUIntInput(this, 5)
        viewLayout.addView(rklPort)

        amiViewShowKeyboard(this, rklAddr)

        amiUserChangeKeysRKL_wnd = amiShowMessageBox_OKCANCEL(this, getString(R.string.user_changekeys_rkl), null
        , object : AmiVpnUtils.msgBoxOnClickListener() { override fun onClick(id: Int): Boolean {
                if (baseUser == userName) {
                    amiUserChangeKeysRKL_afterPin("basebasebase", rklAddr.text.toString(), rklPort.text.toString(), userName)
                } else {
                    val connectToPkaLocalPIN = amiCreatePINInput(mainContext)

                    val connectToPkaLocalPinLayout = LinearLayout(this@AmiVpnClient)
                    connectToPkaLocalPinLayout.orientation = LinearLayout.VERTICAL

                    connectToPkaLocalPIN.gravity = Gravity.CENTER_HORIZONTAL
                    connectToPkaLocalPinLayout.addView(connectToPkaLocalPIN)

                    amiViewShowKeyboard(mainContext, connectToPkaLocalPIN)

                    amiInputPinDlg(mainContext, ChangeKeysRklPinListener(this@AmiVpnClient, connectToPkaLocalPIN, rklAddr, rklPort, userName), connectToPkaLocalPinLayout)
                }

                // False keeps the address box open; amiUserChangeKeysRKL_afterPin dismisses it
                // after success.
                return false
            }
        }
                                , viewLayout)
    }

    /**
     * Adds keys from scanned or imported data. NERROR_KEYSOKENTERPIN means the keys were read but
     * need the profile PIN and the keys PIN to be stored for the current profile.
     */
    fun amiChangeKeysAddKey(regInfo: String) {
        val addKeyResult = try {
            amikeysAddKeyFromBinary(regInfo.toByteArray(), regInfo.toByteArray().size)
        } catch (e : Exception) {
            NERROR_NATIVEEXCEPTION
        }
        if (addKeyResult == NERROR_KEYSOKENTERPIN) {
            val changeKeys_userPINLabel = TextView(this)
            changeKeys_userPINLabel.setText(R.string.pin_inputpin)

            val changeKeys_userPINInput = amiCreatePINInput(this)

            val changeKeys_keysPINLabel = TextView(this)
            changeKeys_keysPINLabel.setText(R.string.chk_inputpin)

            val changeKeys_keysPINInput = amiCreatePINInput(this)

            val viewLayout = LinearLayout(this)
            viewLayout.orientation = LinearLayout.VERTICAL

            // The base profile has no PIN, so only the keys PIN is asked for and the fixed base
            // string is used instead.
            if (baseUser != curUser) {
                viewLayout.addView(changeKeys_userPINLabel)
                viewLayout.addView(changeKeys_userPINInput)
            }
            viewLayout.addView(changeKeys_keysPINLabel)
            viewLayout.addView(changeKeys_keysPINInput)

            amiViewShowKeyboard(this, changeKeys_userPINInput)

            amiInputPinDlg(
                this,
                object : AmiVpnUtils.msgBoxOnClickListener() {
                    override fun onClick(id: Int): Boolean {
                        val changeKeys_userPIN = if (baseUser != curUser) changeKeys_userPINInput.text.toString() else "basebasebase"
                        val changeKeys_keysPIN = changeKeys_keysPINInput.text.toString()
                        val regError = try {
                            amikeysSetRegistrationInfoKeys(changeKeys_keysPIN, curUser, changeKeys_userPIN)
                        } catch (e : Exception) {
                            NERROR_NATIVEEXCEPTION
                        }
                        if (regError != 0) {
                            amiShowErrorMessageBox_OK(mainContext, regError)
                            return false
                        } else {
                            amiShowBubble(mainContext, R.string.chk_keyschanged)
                            // New keys on the connected profile drop the connection; when the base
                            // profile is current it is connected again.
                            if (curUser == amiGetConnectedUser() && amiIsConnectedToFPSU()) amiDisconnectFromFPSU(false)
                            return true
                        }
                    }
                }
                , viewLayout
            )
        } else {
            // Any other result shows an error bubble when nonzero and then opens the add-keys box
            // again, also after success.
            if (addKeyResult != 0) amiShowErrorBubble(this, addKeyResult)
            amiUserChangeKeys(false)
        }
    }

    /**
     * Uses the profile at userNum, or the current profile when none is given; isChangeKeys chooses
     * between the change and add texts, and ChangeKeysListener gets the same flag.
     */
    fun amiUserChangeKeys(isChangeKeys: Boolean, userNum: Int? = null) {
        val user = if (userNum != null) usersList[userNum].name else curUser
        amiShowMessageBox_OKCANCEL(this, user, getString(if (isChangeKeys) R.string.chk_changekeysqrcodemsg else R.string.chk_addkeysqrcodemsg), ChangeKeysListener(isChangeKeys, this, user), null)
    }

    /**
     * The source-choice box of amiScanQRCode, dismissed by each of its buttons.
     */
    private var amiScanQRCodeBox : AlertDialog? = null

    //---------------------------------------------------------------------------
    // QR code recognition
    //---------------------------------------------------------------------------
    val cameraScannerOptions : GmsBarcodeScannerOptions =
            GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build()

    /**
     * Same QR-only restriction for decoding image files.
     */
    val imageScannerOptions : BarcodeScannerOptions = BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()

    /**
     * Registered when the activity object is constructed, as the Activity Result API needs
     * registration before the activity is started. Decodes the picked image and passes the first
     * QR code's text to processScanData.
     */
    private val getImage: ActivityResultLauncher<ImportOptions> =
        registerForActivityResult(ImportDataContract()) { importResult ->
            val uri = importResult?.uri
            val requestCode = importResult?.requestCode
            if (uri != null && requestCode != null) {
                // A file that can't be opened or read as an image shows the wrong-QR bubble too.
                val image = try { InputImage.fromFilePath(this, uri) } catch (e : Exception) {
                    amiShowBubble(this, R.string.qrcode_from_image_wrong_qr)
                    return@registerForActivityResult
                }
                val recognizer = BarcodeScanning.getClient(imageScannerOptions)

                recognizer.process(image)
                    .addOnSuccessListener { barcodes ->
                        try {
                            // Only the first code is used; an image without any code does nothing,
                            // and a code without a raw value shows the wrong-QR bubble.
                            if (barcodes.size > 0) {
                                processScanData(requestCode, barcodes[0].rawValue ?: throw Exception())
                            }
                        } catch (e : Exception) {
                            amiShowBubble(this, R.string.qrcode_from_image_wrong_qr)
                        }
                    }
                    .addOnFailureListener {
                        amiShowBubble(this, R.string.qrcode_from_image_wrong_qr)
                    }
            }
        }

    /**
     * Reads the whole picked file as text and passes it to processScanData under the stored
     * request code; an unreadable file shows a bubble.
     */
    private val getBinary: ActivityResultLauncher<ImportOptions> =
        registerForActivityResult(ImportDataContract()) { importResult ->
            val uri = importResult?.uri
            val requestCode = importResult?.requestCode
            if (uri != null && requestCode != null) {
                try {
                    val fileBin = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: throw Exception()

                    processScanData(requestCode, fileBin)

                } catch (e : Exception) {
                    amiShowBubble(mainContext, R.string.qrcode_from_binary_wrong)
                }
            }
        }

    /**
     * Dialog of the RKL serial request, dismissed after success, and the error handed from the
     * worker thread to the UI-thread block.
     */
    private var amiAddLicenseFromRKL_wnd : AlertDialog? = null
    private var amiAddLicenseFromRKL_err = 0

    //---------------------------------------------------------------------------
    // amiAddLicenseFromRKL
    //---------------------------------------------------------------------------
    fun amiAddLicenseFromRKL() {
        // Asks for the RKL address, port, login and password and requests a serial from the server
        // on a worker thread, with a splash screen meanwhile.
        val amiAddLicenseFromRKL_layout = LinearLayout(this)
        amiAddLicenseFromRKL_layout.orientation = LinearLayout.VERTICAL

        val amiAddLicenseFromRKL_address_title = TextView(this)
        amiAddLicenseFromRKL_address_title.setText(R.string.rkl_address)
        amiAddLicenseFromRKL_layout.addView(amiAddLicenseFromRKL_address_title)

        val amiAddLicenseFromRKL_address = amiCreateURIInput(this, 256)
        amiAddLicenseFromRKL_layout.addView(amiAddLicenseFromRKL_address)

        val amiAddLicenseFromRKL_port_title = TextView(this)
        amiAddLicenseFromRKL_port_title.setText(R.string.rkl_port)
        amiAddLicenseFromRKL_layout.addView(amiAddLicenseFromRKL_port_title)

        val amiAddLicenseFromRKL_port = amiCreateUIntInput(this, 5)
        amiAddLicenseFromRKL_layout.addView(amiAddLicenseFromRKL_port)

        val amiAddLicenseFromRKL_login_title = TextView(this)
        amiAddLicenseFromRKL_login_title.setText(R.string.rkl_login)
        amiAddLicenseFromRKL_layout.addView(amiAddLicenseFromRKL_login_title)

        val amiAddLicenseFromRKL_login = amiCreateTextInput(this, 128)
        amiAddLicenseFromRKL_layout.addView(amiAddLicenseFromRKL_login)

        val amiAddLicenseFromRKL_pin_title = TextView(this)
        amiAddLicenseFromRKL_pin_title.setText(R.string.rkl_password)
        amiAddLicenseFromRKL_layout.addView(amiAddLicenseFromRKL_pin_title)

        val amiAddLicenseFromRKL_pin = amiCreatePINInput(this, 128)
        amiAddLicenseFromRKL_layout.addView(amiAddLicenseFromRKL_pin)

        amiViewShowKeyboard(this, amiAddLicenseFromRKL_address)

        amiAddLicenseFromRKL_wnd = amiShowMessageBox_OKCANCEL(this, getString(R.string.serial_input_fromrkl), null
        , object : AmiVpnUtils.msgBoxOnClickListener() { override fun onClick(id: Int): Boolean {
                val connectionInfoValueFlagsBuffer = StringBuffer()
                val connectionInfoValueBuffer = StringBuffer()
                val splashScreen = amiShowSplashScreen(mainContext, getString(R.string.rkl_connecting), null, null)

                Thread() {
                    val error = try {
                        // All fields are read and the port parsed inside the try, so a bad port
                        // ends as NERROR_NATIVEEXCEPTION.
                        amiserialAddUpdateSerialFromRKL(amiAddLicenseFromRKL_address.text.toString(), amiAddLicenseFromRKL_port.text.toString().toInt(), amiAddLicenseFromRKL_login.text.toString(), amiAddLicenseFromRKL_pin.text.toString(), connectionInfoValueFlagsBuffer, connectionInfoValueBuffer)
                    } catch (e: Exception) {
                        NERROR_NATIVEEXCEPTION
                    }
                    amiAddLicenseFromRKL_err = error

                    runOnUiThread {
                        amiCloseSplashScreen(splashScreen)
                        if (amiAddLicenseFromRKL_err != 0) {
                            amiShowErrorMessageBox_OK(mainContext, amiAddLicenseFromRKL_err)
                        } else {
                            if (connectionInfoValueFlagsBuffer.length != 0) {
                                val connectionInfoValueFlags = connectionInfoValueFlagsBuffer.toString()
                                // A nonzero flag value means the server sent a notice, shown as
                                // text with the box left open; otherwise success is reported and
                                // the box closed.
                                if (connectionInfoValueFlags.toInt() != 0) {
                                    val connectionInfoValue = if (connectionInfoValueBuffer.length != 0) connectionInfoValueBuffer.toString() else ""
                                    amiShowMessageBox_OK(mainContext, null, connectionInfoValue, null)
                                    return@runOnUiThread
                                }
                            }
                            amiShowBubble(mainContext, R.string.serial_set)
                            amiAddLicenseFromRKL_wnd!!.dismiss()
                        }
                    }
                }.start()

                // False keeps the box open until the worker reports success.
                return false
            }
        }
                                , amiAddLicenseFromRKL_layout)
    }

    /**
     * Shows the CRMK request form for a new profile. The QR button scans a request code and closes
     * this box; the scan reopens it through processScanData with the data prefilled.
     */
    fun amiAddUserFromCRMK(userBin_crmk: String?) {
        val userCRMK_layout = LinearLayout(this)
        userCRMK_layout.orientation = LinearLayout.VERTICAL


        val qrButton = Button(this)
        qrButton.setText(R.string.crmk_qrcodefill)
        qrButton.setOnClickListener {
            amiScanQRCode(AR_CRMKFILLREQUEST)
            amiAddUserFromCRMK_wnd?.dismiss()
        }
        userCRMK_layout.addView(qrButton, ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, 10) })

        val userCRMK_host_title = TextView(this)
        userCRMK_host_title.setText(R.string.crmk_host)
        userCRMK_layout.addView(userCRMK_host_title)

        val userCRMK_host = amiCreateURIInput(this, 256)
        userCRMK_layout.addView(userCRMK_host)

        val userCRMK_port_title = TextView(this)
        userCRMK_port_title.setText(R.string.crmk_port)
        userCRMK_layout.addView(userCRMK_port_title)

        val userCRMK_port = amiCreateUIntInput(this, 5)
        userCRMK_layout.addView(userCRMK_port)

        val userCRMK_login_title = TextView(this)
        userCRMK_login_title.setText(R.string.crmk_login)
        userCRMK_layout.addView(userCRMK_login_title)

        val userCRMK_login = amiCreateTextInput(this, 128)
        userCRMK_layout.addView(userCRMK_login)

        val userCRMK_id_title = TextView(this)
        userCRMK_id_title.setText(R.string.crmk_id)
        userCRMK_layout.addView(userCRMK_id_title)

        val userCRMK_id = amiCreateUIntInput(this, 10)
        userCRMK_layout.addView(userCRMK_id)

        val userCRMK_password_title = TextView(this)
        userCRMK_password_title.setText(R.string.crmk_password)
        userCRMK_layout.addView(userCRMK_password_title)

        val userCRMK_password = amiCreatePINInput(this, 128)
        userCRMK_layout.addView(userCRMK_password)

        // Scanned data is parsed by native into host, port, login, id and password; a parse error
        // shows a bubble and leaves the fields empty.
        if (userBin_crmk != null) {
            val userCRMK_Buffer_host = StringBuffer()
            val userCRMK_Buffer_port = StringBuffer()
            val userCRMK_Buffer_login = StringBuffer()
            val userCRMK_Buffer_id = StringBuffer()
            val userCRMK_Buffer_password = StringBuffer()
            val crmkFillRequestError = try {
                amireginfoFillCRMKRequest(userBin_crmk.toByteArray(), userBin_crmk.toByteArray().size, userCRMK_Buffer_host, userCRMK_Buffer_port, userCRMK_Buffer_login,
                                                                userCRMK_Buffer_id, userCRMK_Buffer_password)
            } catch (e : Exception) {
                NERROR_NATIVEEXCEPTION
            }
            if (crmkFillRequestError != 0) {
                amiShowErrorBubble(this, crmkFillRequestError)
            } else {
                userCRMK_host.setText(userCRMK_Buffer_host.toString())
                userCRMK_port.setText(userCRMK_Buffer_port.toString())
                userCRMK_login.setText(userCRMK_Buffer_login.toString())
                userCRMK_id.setText(userCRMK_Buffer_id.toString())
                userCRMK_password.setText(userCRMK_Buffer_password.toString())
            }
        }

        amiViewShowKeyboard(this, userCRMK_host)

        // AddUserFromCrmkListener receives the five inputs and reads them when OK is pressed.
        amiAddUserFromCRMK_wnd = amiShowMessageBox_OKCANCEL(this, "CRMK", null, AddUserFromCrmkListener(this, userCRMK_host, userCRMK_port, userCRMK_login, userCRMK_id, userCRMK_password), userCRMK_layout)
    }

    /**
     * The open CRMK form, dismissed by its QR button, and an error field for the CRMK flow.
     */
    var amiAddUserFromCRMK_wnd : AlertDialog? = null
    var amiAddUserFromCRMK_err = 0

    companion object {
        @JvmField
        val FileUri: Uri? = null

        /**
         * AR_UNKNOWN is -1 and marks no pending request. From AR_INITBIORND = 0 each code adds
         * one: REINITBIORND 1, ADDUSER 2, ADDSERIAL 3, ADDKEY 4, CRMKFILLREQUEST 5, CONNECTTOFPSU
         * 6, CONNECTTOALTFPSU 7, DISCONNECTFROMFPSU 8, VPNSERVICE 9.
         */
        const val AR_UNKNOWN = -1
        const val AR_INITBIORND = 0
            const val AR_REINITBIORND = AR_INITBIORND + 1
            const val AR_ADDUSER = AR_REINITBIORND + 1
            const val AR_ADDSERIAL = AR_ADDUSER + 1
            const val AR_ADDKEY = AR_ADDSERIAL + 1
            const val AR_CRMKFILLREQUEST = AR_ADDKEY + 1
            const val AR_CONNECTTOFPSU = AR_CRMKFILLREQUEST + 1
            const val AR_CONNECTTOALTFPSU = AR_CONNECTTOFPSU + 1
            const val AR_DISCONNECTFROMFPSU = AR_CONNECTTOALTFPSU + 1
            const val AR_VPNSERVICE = AR_DISCONNECTFROMFPSU + 1
                const val AR_VPNSERVICE_INTENT = "amiVpnServiceIntent"
                const val AR_VPNSERVICE_BLACKLIST = "amiVpnServiceBlacklistStatus"
                const val AR_VPNSERVICE_RESULT = "amiVpnServiceIntentResult"
                /**
                 * Service status codes 0 to 3, delivered as resultCode of the AR_VPNSERVICE
                 * request rather than as RESULT_OK or RESULT_CANCELED.
                 */
                const val AR_VPNSERVICE_CONNECTED      = 0
                const val AR_VPNSERVICE_CONNECT_FINISHED  = 1
                const val AR_VPNSERVICE_CONNECT_ERROR  = 2
                const val AR_VPNSERVICE_DISCONNECTED   = AR_VPNSERVICE_CONNECT_ERROR + 1
            /**
             * Test-client results 100 and 101, sent through the same pending result and handled
             * with the service codes.
             */
            const val AR_TESTCLIENT_ERROR = 100
            const val AR_TESTCLIENT_DONE = AR_TESTCLIENT_ERROR + 1

        /**
         * Server error codes numbered from 0 for success: VERSION 1, REQUEST 2, USERNOTFOUND 3,
         * USERBLOCKED 4, USERNOATTEMPTS 5, USERNOCFG 6, USERNOSYSTEMKEY 7, USERWRONGPASSW 8.
         */
        const val MDCSVR_ERR_OK = 0
        const val MDCSVR_ERR_VERSION = MDCSVR_ERR_OK + 1
        const val MDCSVR_ERR_REQUEST = MDCSVR_ERR_VERSION + 1
        const val MDCSVR_ERR_USERNOTFOUND = MDCSVR_ERR_REQUEST + 1
        const val MDCSVR_ERR_USERBLOCKED = MDCSVR_ERR_USERNOTFOUND + 1
        const val MDCSVR_ERR_USERNOATTEMPTS = MDCSVR_ERR_USERBLOCKED + 1
        const val MDCSVR_ERR_USERNOCFG = MDCSVR_ERR_USERNOATTEMPTS + 1
        const val MDCSVR_ERR_USERNOSYSTEMKEY = MDCSVR_ERR_USERNOCFG + 1
        const val MDCSVR_ERR_USERWRONGPASSW = MDCSVR_ERR_USERNOSYSTEMKEY + 1

        const val SUPPORT_CRMK = true
        const val SUPPORT_RKL = true
        /**
         * Values for curForm: main 0, user 1, statistics 2, settings 3.
         */
        const val formMain = 0
        const val formUser = formMain + 1
        const val formStat = formUser + 1
        const val formSett = formStat + 1
        /**
         * Declared without an initialiser and set to true by the companion's init block; onDestroy
         * ends the service while connected only when this is true and the user did not choose to
         * stay connected on exit.
         */
        @JvmField
        var amiDisconnectOnDestroy: Boolean
        const val amiDisconnectOnClose = false

        /**
         * CRMK error codes from 100: SOCKET 101, HOSTUNREACHEABLE 102, NOANSWER 103, VERSION 104.
         */
        const val CRMK_ERR_PARAMS = 100
        const val CRMK_ERR_SOCKET = CRMK_ERR_PARAMS + 1
        const val CRMK_ERR_HOSTUNREACHEABLE = CRMK_ERR_SOCKET + 1
        const val CRMK_ERR_NOANSWER = CRMK_ERR_HOSTUNREACHEABLE + 1
        const val CRMK_ERR_VERSION = CRMK_ERR_NOANSWER + 1

        /**
         * Set when a connect must first drop the current link; amiConnectToFPSU_afterPin passes it
         * to the service and clears it.
         */
        var firstDisconnectFromFPSU = false

        /**
         * Empty when the native library loaded; otherwise the text of the load error, which makes
         * onCreate quit and onDestroy skip its cleanup.
         */
        @JvmField
        var libraryLoadError = ""
        /**
         * Main or alternate choice of the last connect, reused by retries and by the RADIUS
         * prompt.
         */
        var lastAltrFPSU = false
        /** The instance created last, the one that owns the native module. */
        var lastCreated: AmiVpnClient? = null

        //---------------------------------------------------------------------------
        // Application start
        //---------------------------------------------------------------------------
        init {
            // Runs once when the class is first used, before any instance exists, so every native
            // method below resolves against the loaded library. A missing library is recorded
            // instead of thrown, so onCreate can report it.
            libraryLoadError = ""
            try {
                System.loadLibrary("ipclient")
            } catch (e: UnsatisfiedLinkError) {
                println(e.toString())
                libraryLoadError = e.toString()
            }
            amiDisconnectOnDestroy = true
        }
    }

    //---------------------------------------------------------------------------
    // Native functions
    //---------------------------------------------------------------------------
    external fun amikeysAddKeyFromBinary(regInfo: ByteArray?, regInfoLen: Int): Int
    /**
     * Native methods of the registration store and key handling; Int results are 0 on success and
     * an error code otherwise, shown through amiShowErrorMessageBox_OK or amiShowErrorBubble.
     */
    external fun amikeysInitKeysByRegistrationInfo(userName: String?): Int
    external fun amikeysSetRegistrationInfoKeys(keysPin: String?, userName: String?, pin: String?): Int
    /**
     * Byte data travels with its length, and text answers come back through StringBuffer
     * out-parameters that the caller reads after a zero result.
     */
    external fun amireginfoAddRegistrationInfo(regInfo: ByteArray?, regInfoLen: Int, userNameBuffer: StringBuffer?): Int
    external fun amireginfoAddRegistrationInfoFromCRMK(serverAddr: String?, serverPort: Int, login: String?, id: Int, userPIN: String?, mdcServerResponseBuffer: StringBuffer?, mdcServerErrorTextBuffer: StringBuffer?): Int
    external fun amireginfoDeleteRegistrationInfo(userName: String?): Int
    external fun amireginfoFillCRMKRequest(regInfo: ByteArray?, regInfoLen: Int, serverAddrBuffer: StringBuffer?, serverPortBuffer: StringBuffer?, loginBuffer: StringBuffer?, idBuffer: StringBuffer?, pinBuffer: StringBuffer?): Int
    /**
     * Returns all profile names separated by newlines, or null.
     */
    external fun amireginfoGetRegisteredInfos(): String?
    external fun amireginfoGetRegistrationInfoInformation(userName: String?, userInfoBuffer: StringBuffer?): Int
    external fun amireginfoGetRegistrationInfoInformationCfg(userName: String?, userInfoCfgBuffer: StringBuffer?): Int
    external fun amireginfoGetRegistrationInfoInformationCfgHasAltFPSU(userName: String?, userInfoCfgHasAltFPSUBuffer: StringBuffer?): Int
    external fun amireginfoGetRegistrationInfoInformationCfgHosts(userName: String?, hostsInfoCfgHostsBuffer: StringBuffer?): Int
    external fun amireginfoGetRegistrationInfoPin(userName: String?, userPinBuffer: StringBuffer?): Int
    /**
     * Writes "0" into the buffer for an ordinary profile and other text for the base profile.
     */
    external fun amireginfoIsBaseRegistrationInfo(userName: String?, isBaseBuffer: StringBuffer?): Int
    external fun amireginfoRenameRegistrationInfo(oldUserName: String?, newUserName: String?): Int
    external fun amireginfoSetRegistrationInfoInformationCfg(userName: String?, host_1_addr: ByteArray?, host_2_addr: ByteArray?, host_1_dns_addr: String?, host_2_dns_addr: String?): Int
    external fun amireginfoSetRegistrationInfoInformationCfgHosts(userName: String?, hostsInfoCfgHostsBuffer: ByteArray?, hostsInfoCfgHostsBufferLength: Int): Int
    external fun amiserialAddSerial(serial: ByteArray?, serialLen: Int): Int
    external fun amiserialAddUpdateSerialFromRKL(rklServerAddress: String?, rklServerPort: Int, rklLogin: String?, rklPIN: String?, connectionInfoValueFlagsBuffer: StringBuffer?, connectionInfoValueBuffer: StringBuffer?): Int
    external fun amiserialDeleteSerial(): Int
    /**
     * Returns the serial or null when none is stored; every buffer may be null when only presence
     * is tested, as amiAddSerial does.
     */
    external fun amiserialGetSerial(typeBuffer: StringBuffer?, modelBuffer: StringBuffer?, versionBuffer: StringBuffer?, serialSupportBuffer: StringBuffer?): String?
    external fun amireginfoInitModule(): Int

    external  fun amireginfoChangeRegistrationInfoPin(userName: String?, regInfoPwd: String?, regInfoNewPwd: String?): Int
    external  fun amireginfoChangeRegistrationInfoKeysFromRKL(userName: String?, regInfoPwd: String?, rklServerAddress: String?, rklServerPort: Int, connectionInfoValueFlagsBuffer: StringBuffer?, connectionInfoValueBuffer: StringBuffer?): Int
    external  fun amireginfoCleanupModule(): Int

    /**
     * Native calls for the test client and the live connection; statistics are returned as five
     * lines per row, and a clear flag of 1 resets them.
     */
    external fun testclientTestConnection(serverAddr: ByteArray?): Int
    external fun amivpnGetReceivedFPSUHosts(fpsuUserDefinedHosts: StringBuffer?): Int
    external fun amivpnGetRADIUSType(radiusRequest: StringBuffer?): Int
    external fun amivpnGetStatistics(currentStatistics: StringBuffer?, currentStatisticsClear: Int, statFirewallType: StringBuffer?): Int


    /**
     * Sets the internal and the external data directory used by the native side; called once in
     * onCreate before the registration module is initialised.
     */
    external fun amiSetFilesDir(filesDir: String?, filesExternalDir: String?): Int
    external fun amiWriteToLog(logString: String?): Int
    /**
     * Settings getters return a negative value on failure and otherwise 0 for off and nonzero for
     * on; setters take 1 or 0 and return 0 on success.
     */
    external fun amiiniGetIniFDONTDISCONNECTONEXIT(): Int
    external fun amiiniSetIniFDONTDISCONNECTONEXIT(stat: Int): Int
    external fun amiiniGetIniFPREVENTSLEEPWHILECONNECTED(): Int
    external fun amiiniSetIniFPREVENTSLEEPWHILECONNECTED(stat: Int): Int
    external fun amiiniGetIniFSAVEREGINFOPIN(): Int
    external fun amiiniSetIniFSAVEREGINFOPIN(stat: Int): Int
    external fun amiiniGetIniFDONTRECONNECTNOLINK(): Int
    external fun amiiniSetIniFDONTRECONNECTNOLINK(stat: Int): Int
    external fun amiiniGetIniFWRITELOG(): Int
    external fun amiiniSetIniFWRITELOG(stat: Int): Int
    external fun amiiniGetIniFFORBIDGOST(): Int
    external fun amiiniSetIniFFORBIDGOST(stat: Int): Int
}
