/*
 * Runs a VPN service that drives a native client module through JNI to connect to an FPSU, builds
 * the tunnel interface when the native code asks for it, and reports progress to a client.
 * onCreate prepares the native module, the foreground notification, a wake lock and a watcher
 * thread that reconnects on network changes. onStartCommand either takes the client's
 * PendingIntent or connects automatically from stored profiles. connectToFPSU starts a connection
 * thread that retries the native connect. While it runs, native code calls back
 * amivpnProtectVpnSocket, amivpnCreateVpnInterface and amivpnSetRequestEvent. The connection state
 * lives in shared fields, chiefly amiConnected, the stored profile and PIN, mConnectionThread and
 * its stop flag, and every path goes through stopFPSUConnection to tear the connection down.
 */
package com.daltatro.android.ipclient;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handler.Callback lets the Handler built in onCreate pass every posted message to handleMessage
 * on the thread that created it.
 */
public class AmiVpnService extends VpnService implements Handler.Callback {

    static {
        try {
            // If loading fails, the error is only printed and the class still loads.
            System.loadLibrary("ipclient");
        } catch (UnsatisfiedLinkError e) {
            System.out.println(e.toString());
        }
    }

    // VPN client module interface functions

    // Do not change parameters names and methods, it needs for support JNI-dll
    native public int amivpnInitModule(String amivpnexe_ver, String amiclient_ver);
    /**
     * Called at the start of each connection attempt and paired with amivpnCleanupModule in
     * stopFPSUConnection; a result of 0 means success.
     */
    native public int amivpnCleanupModule();
    /**
     * Both flags are passed as 0 or 1; the connection thread sends use_gost according to the
     * forbid-GOST setting and always sends 1 for use_mgm.
     */
    native public int amivpnSetCryptoProtocol(int use_gost, int use_mgm);
    /**
     * fromsrv is 1 when the alternate-FPSU flag is set and 0 otherwise; a result of 0 means
     * connected.
     */
    native public int amivpnConnectToFPSU(String amiregInfo, String amiregInfoPin, int fromsrv, String amiradiusLogin, String amiradiusPwd);
    native public int amivpnStopFPSUConnection();

    /**
     * Must run before amireginfoInitModule, and onCreate keeps that order.
     */
    native public int amiSetFilesDir(String amifiles_dir, String amifiles_pub_dir);

    //___________________________________________________________________________
    //vpn-service support
    native public int amiWriteToLog(String log);
    /**
     * Returns the stored profiles separated by newlines, or null; onStartCommand splits the result
     * on "\n".
     */
    native public String amireginfoGetRegisteredInfos();
    /**
     * Writes a tag into tagout; onStartCommand treats a nonzero result as failure and a tag other
     * than "0" as a base profile.
     */
    native public int amireginfoIsBaseRegistrationInfo(String amiregInfo, StringBuffer tagout);
    /**
     * Writes the saved PIN into pinout; onStartCommand takes a result of 0 to mean a PIN was
     * found.
     */
    native public int amireginfoGetRegistrationInfoPin(String amiregInfo, StringBuffer pinout);
    native public int amireginfoInitModule();
    /**
     * A result of 0 makes the watcher thread register network callbacks; any other value leaves
     * reconnect-on-link off.
     */
    native public int amiiniGetIniFDONTRECONNECTNOLINK();
    native public int amiiniGetIniFDONTDISCONNECTONEXIT();
    /**
     * A negative result means the setting could not be read, so amivpnLoadSettings keeps the
     * default.
     */
    native public int amiiniGetIniFPREVENTSLEEPWHILECONNECTED();
    native public int amiiniGetIniFSAVEREGINFOPIN();
    /**
     * A result of 0 means GOST may be offered to the FPSU.
     */
    native public int amiiniGetIniFFORBIDGOST();
    native public int amivpnGetCryptoProtocolGost();
    native public int amivpnGetCryptoProtocolMgm();

    // Global variables
    public String amiRegInfo = "";
    /**
     * amiRegInfo and amiRegInfoPin are stored by connectToFPSU; the network callbacks reconnect
     * only when both are non-empty.
     */
    public String amiRegInfoPin = "";
    public boolean amiUseAlternalFPSU = false;
    /**
     * Set to true only by the connection thread after a successful connect, and cleared by
     * stopFPSUConnection.
     */
    public boolean amiConnected = false;
    /**
     * Set when stopFPSUConnection begins on a live connection, so the STATE_CHANGED event it
     * causes is not handled as a remote disconnect; handleMessage clears it.
     */
    public boolean amiDisconnecting = false;
    public boolean amiUseGost = false;
    public boolean amiUseMgm = false;
    /**
     * The RADIUS login and password keep their earlier values when connectToFPSU receives null for
     * them.
     */
    public String amiRadiusLogin = "";
    public String amiRadiusPassword = "";

    /**
     * Created lazily in amivpnCreateVpnInterface and also used as the notification's content
     * intent.
     */
    public PendingIntent mConfigureIntent = null;
    /**
     * Holds the tunnel descriptor whose fd was handed to native code; stopFPSUConnection closes
     * it.
     */
    public ParcelFileDescriptor mInterface = null;

    /**
     * The network watcher thread started in onCreate; it stops itself once mThreadStop is true.
     */
    public Thread mThread = null;
    /**
     * String form of the network the VPN was started over, or "" when unknown; onLost compares
     * lost networks against it.
     */
    public String mActiveNetwork = "";
    public volatile boolean mThreadStop = false;
    /**
     * Each connection thread clears this field on exit only if it still points to itself, so a
     * newer thread is never dropped by an older one.
     */
    public volatile Thread mConnectionThread = null;
    /**
     * Polled by the connection thread between retries; set by stopFPSUConnection before it joins
     * that thread.
     */
    public volatile boolean mConnectionThreadStop = false;
    public Handler mHandler = null;

    public PendingIntent mConnectionClientIntent = null;
    public PowerManager.WakeLock mWakeLock = null;

    /**
     * Serializes client messages sent from the connection thread, native callbacks and the main
     * thread.
     */
    public final ReentrantLock sendToClient_lock = new ReentrantLock();

    public boolean settPreventSleepWhileConnected = false; // by default

    /**
     * Message kinds posted to mHandler, carried as Message.what.
     */
    public static final int MSGHANDLER_SHOWTEXT = 0;
    public static final int MSGHANDLER_SHOWERR = 1;
    public static final int MSGHANDLER_DRVEVENT = 2;

    /**
     * Native event codes, carried as arg1 of MSGHANDLER_DRVEVENT messages.
     */
    public static final int DrvSendEvent_NO_EVENT = 0;
    public static final int DrvSendEvent_STATE_CHANGED = 1;
    public static final int DrvSendEvent_UPDATE_RECEIVED = 2;
    public static final int DrvSendEvent_RECONNECT_ALWAYS = 3;
    public static final int DrvSendEvent_RECONNECT_IFNEEDED = 4;
    public static final int DrvSendEvent_NEED_ZBUF = 5;
    public static final int DrvSendEvent_NEED_ZBUF_INTERNATIONAL = 6;
    public static final int DrvSendEvent_PRE_STANDBY = 7;
    public static final int DrvSendEvent_AFTER_STANDBY = 8;

    /**
     * For SHOWERR, msgID is an error code turned into text; for SHOWTEXT, it is a string resource
     * id. Both are logged. DRVEVENT is not logged. The message carries event as what and msgID as
     * arg1.
     */
    public void sendEventToClient(int event, int msgID){
        sendToClient_lock.lock();
        String infostr;
        if(event == MSGHANDLER_SHOWERR) {
            infostr = AmiVpnUtils.amiGetErrorCodeText(this, msgID);
            amiWriteToLog(infostr);
        }
        else if(event == MSGHANDLER_SHOWTEXT) {
            infostr = getString(msgID);
            amiWriteToLog(infostr);
        }
        // mHandler stays null until onCreate creates it, and messages sent before that are
        // dropped.
        if(mHandler !=null)
            mHandler.sendMessage(Message.obtain(mHandler, event, msgID, 0));
        sendToClient_lock.unlock();
    }

    /**
     * Delivers status to the client through the PendingIntent from onStartCommand or
     * setPendingIntent, with AR_VPNSERVICE_RESULT as the result code.
     */
    public void sendDataToClient(int event, int msgID){
        sendToClient_lock.lock();
        AmiVpnUtils.amiSendByPendingIntent(this, mConnectionClientIntent, event, AmiVpnClient.AR_VPNSERVICE_RESULT, msgID);
        sendToClient_lock.unlock();
    }

    public void sendDataToClient(int event) {
        sendDataToClient(event, 0);
    }

    /**
     * Reads the prevent-sleep setting, ignoring any native exception, and then applies it at once
     * to the wake lock.
     */
    public void amivpnLoadSettings(){
        int res;
        try {
            res = amiiniGetIniFPREVENTSLEEPWHILECONNECTED();
            if(res >= 0)
                settPreventSleepWhileConnected = res != 0;
        }catch (Exception ignored){}

        amivpnPreventFromSleep();
    }

    /**
     * Read from shared preferences in onCreate, so an always-on start without the client still
     * honors the excluded-apps switch.
     */
    public Boolean blacklistEnabled = false;

    /**
     * Reads one package name per line from "blacklist" in the files directory and stops at end of
     * file or at the first empty line, so "a\n\nb" yields only [a]. A missing or unreadable file
     * yields an empty list.
     */
    public List<String> loadBlacklist() {
        List<String> appsList = new ArrayList<String>();
        String blacklistPath = getFilesDir() + "/blacklist";
        try (BufferedReader reader = new BufferedReader(new FileReader(blacklistPath))) {
            String line = reader.readLine();
            while (line != null && !line.isEmpty()) {
                appsList.add(line);
                line = reader.readLine();
            }
        }catch (IOException ignored) {
        }
        return appsList;
    }

    /**
     * Releases first and then acquires again only when connected with the setting on. WakeLock
     * counts references by default, so repeated calls never hold it more than once.
     */
    public final void amivpnPreventFromSleep(){
        try {
            if(mWakeLock != null){
                if(mWakeLock.isHeld())
                    mWakeLock.release();
                if (amiConnected) {
                    if(settPreventSleepWhileConnected){
                        amiWriteToLog("Prevented from sleep");
                        mWakeLock.acquire();
                    }
                }
            }
        }catch (Exception ignored) { }
    }


    //___________________________________________________________________________
    public class AmiVpnServiceBinder extends android.os.Binder {

        /**
         * Lets a local client that binds get the service object and call its methods directly.
         */
        public AmiVpnService getService() {
            return AmiVpnService.this;
        }

        /**
         * Transaction code LAST_CALL_TRANSACTION is handled as a revoke and ends the service; any
         * other code returns false and is left unhandled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == IBinder.LAST_CALL_TRANSACTION)
            {
                onRevoke();
                return true;
            }
            else
            {
                return false;
            }
        }

    }

    public final AmiVpnServiceBinder binder = new AmiVpnServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned for every bind intent, so system calls on it reach
        // onTransact above.
        return binder;              // return our binder
    }

    public void setPendingIntent(PendingIntent pendingIntent){
        mConnectionClientIntent = pendingIntent;
    }

    /**
     * The channel's id and name are the class name, and notification id 1 is reused, so each call
     * replaces the one notification. The icon and text follow amiConnected, which is why it is
     * called after every state change. Failures are only logged.
     */
    public void setForegroundNotification(){
        try {
            final String serviceClassName = AmiVpnService.class.getName();
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationChannel notificationChannel = new NotificationChannel(serviceClassName, serviceClassName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new Notification.Builder(this, serviceClassName)
                    .setSmallIcon(amiConnected ? R.drawable.connectedicon : R.drawable.wndicon)
                    .setContentText(amiConnected ? getString(R.string.vpn_connected_to_fpsu) : getString(R.string.vpn_disconnected_from_fpsu))
                    .setSubText(" (" + amiRegInfo + ")")
                    .setContentIntent(mConfigureIntent)
                    .build();
            startForeground(1, notification);

        } catch (Exception e) {
            amiWriteToLog("startForeground failed");
        }
    }

    /**
     * Stops the connection and reports its status, then stops and joins the watcher thread, and
     * only then stops the service and removes the notification.
     */
    public void endVpnService(){
        stopFPSUConnection(false, true);
        if(mThread != null) {
            // If mThreadStop is already true, another caller is already stopping the watcher, so
            // no second join is made.
            if(!mThreadStop){
                try {
                    mThreadStop = true;
                    mThread.join();
                } catch (Exception ignored) { }
            }
        }
        this.stopSelf();
        stopForeground(true);
        amiWriteToLog("Service stopped");
    }

    /**
     * Only MSGHANDLER_DRVEVENT is acted on, and SHOWTEXT and SHOWERR messages pass through.
     * Returning true always marks the message as handled.
     */
    public boolean handleMessage(Message message) {
        if(message.what == MSGHANDLER_DRVEVENT){
            switch(message.arg1) {
                case DrvSendEvent_RECONNECT_ALWAYS:
                    amiWriteToLog("DrvSendEvent_RECONNECT_ALWAYS");
                    // Reconnects with the stored profile, PIN and alternate flag, retrying on
                    // failure.
                    reconnectToFPSU(amiRegInfo, amiRegInfoPin, amiUseAlternalFPSU, true);
                    break;
                case DrvSendEvent_STATE_CHANGED:
                    amiWriteToLog("DrvSendEvent_STATE_CHANGED");
                    // A state change while connected that this service did not start is logged as
                    // a disconnect made outside the service.
                    if(amiConnected && !amiDisconnecting) {
                        amiWriteToLog("Disconnect from application");
                        stopFPSUConnection(false, true);
                    }
                    amiDisconnecting = false;
                    break;
                case DrvSendEvent_RECONNECT_IFNEEDED:
                    amiWriteToLog("DrvSendEvent_RECONNECT_IFNEEDED");
                    // This event only tears the connection down; it does not start a new one
                    // itself.
                    stopFPSUConnection(false, true);
                    break;
                case DrvSendEvent_UPDATE_RECEIVED:
                case DrvSendEvent_NEED_ZBUF:
                case DrvSendEvent_NEED_ZBUF_INTERNATIONAL:
                case DrvSendEvent_PRE_STANDBY:
                case DrvSendEvent_AFTER_STANDBY:
                    break;
            }
        }
        return true;
    }

    /**
     * Always returns START_STICKY, whether or not it connects, so the system may restart the
     * service after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        amiWriteToLog("Starting...");
        try{
            if (intent != null) {
                // The client passes its reply PendingIntent as this extra; a missing extra or a
                // failure leaves it null.
                mConnectionClientIntent = intent.getParcelableExtra(AmiVpnClient.AR_VPNSERVICE_INTENT);
            } else
                mConnectionClientIntent = null;
        }catch(Exception e){
            mConnectionClientIntent = null;
        }
        // A null reply intent means no client started the service, so it connects on its own if a
        // stored profile allows it.
        if(mConnectionClientIntent == null){
            // this means that this application is called by AlwaysOn VPN system
            // try to autoconnect
            amiWriteToLog("Called by Always-on VPN");
            StringBuffer tag = new StringBuffer();
            String infos;
            try{
                infos = amireginfoGetRegisteredInfos();
                if(infos == null){
                    return Service.START_STICKY;
                }
            }catch (Exception ignored){
                return Service.START_STICKY;
            }
            // An empty string splits to one empty entry, so infoslist always has at least one
            // element.
            String[] infoslist = infos.split("\n");
            if(infoslist.length > 0){
                amiWriteToLog("Profiles found");
            }
            for (int i = 0; i < infoslist.length; i++) {
                StringBuffer tagout = new StringBuffer();
                String amiregInfo = infoslist[i];
                // A nonzero result ends the whole scan, not just this profile, and control falls
                // through to the saved-PIN check.
                if (amireginfoIsBaseRegistrationInfo(amiregInfo, tagout) != 0) {
                    break;
                }
                if (!tagout.toString().equals("0")) {
                    amiWriteToLog("Base profile found - connecting");
                    // A base profile connects at once with this fixed PIN string, retrying and
                    // without RADIUS data.
                    connectToFPSU(false, infoslist[i], "basebasebase", false, true, null, null);
                    return Service.START_STICKY;
                }
            }
            // Autoconnect with a saved PIN needs the save-PIN setting and exactly one profile;
            // with two profiles and no base profile, nothing connects.
            if ((amiiniGetIniFSAVEREGINFOPIN() != 0) && (infoslist.length == 1)) {
                int res = amireginfoGetRegistrationInfoPin(infoslist[0], tag);
                if (res == 0) {
                    amiWriteToLog("Profile with saved pin-code found - connecting");
                    connectToFPSU(false, infoslist[0], tag.toString(), false, true, null, null);
                    return Service.START_STICKY;
                }
            }
        }
        return Service.START_STICKY;
    }

    /**
     * Called when the VPN permission is revoked, and also from the binder on
     * LAST_CALL_TRANSACTION.
     */
    public void onRevoke() {
        amiWriteToLog("Service revoked");
        endVpnService();
    }

    /**
     * The order matters: native directories come before profile init, the handler exists before
     * messages are sent, and the wake lock exists before amivpnLoadSettings applies it.
     */
    @SuppressLint("InvalidWakeLockTag")
    public void onCreate(){

        amiWriteToLog("Service created");

        amiSetFilesDir(AmiVpnUtils.amiGetFilesDir(this), AmiVpnUtils.amiGetPublicFilesDir(this));
        amireginfoInitModule();
        // The excluded-apps switch of the client, for a start without the client (always-on).
        blacklistEnabled = getSharedPreferences(AmiVpnClient.class.getSimpleName(), MODE_PRIVATE).getBoolean("blacklistStatus", false);
        // Created on the thread running onCreate, so handleMessage runs on that thread.
        mHandler = new Handler(this);

        setForegroundNotification();

        // The wake lock is created only once, and a failure leaves it null, which turns the
        // prevent-sleep logic off.
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (mWakeLock == null) {
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiWakeLockService");
            }
        } catch (Exception e) {
            mWakeLock = null;
            amiWriteToLog("newWakeLock failed");
        }

        amivpnLoadSettings();

        // Cleared before start, because endVpnService and onDestroy set it to stop an earlier
        // watcher.
        mThreadStop = false;
        mThread = new Thread(new Runnable(){
            @Override public void run() {

                try {
                    int res = amiiniGetIniFDONTRECONNECTNOLINK();
                    // With the flag off the thread registers callbacks; with it set the thread
                    // logs and exits at once.
                    if(res == 0) {
                        NetworkRequest.Builder builder = new NetworkRequest.Builder();
                        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        NetworkRequest networkRequest = builder.build();
                        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                        // Records the current network so onLost can tell whether the VPN's own
                        // network went down.
                        mActiveNetwork = (cm.getActiveNetwork() != null) ? cm.getActiveNetwork().toString() : "";
                        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                            // On a new link this records the network if none was known, then
                            // reconnects only when not connected, no connection thread is running
                            // and a profile and PIN are stored.
                            @Override
                            public void onAvailable(Network network) {
                                amiWriteToLog("Link is up on '" + network.toString() + "'");
                                amiWriteToLog("VPN network was '" + mActiveNetwork + "'");
                                if(mActiveNetwork.equals("")) {
                                    mActiveNetwork = (cm.getActiveNetwork() != null) ? cm.getActiveNetwork().toString() : "";
                                    amiWriteToLog("Now VPN network is '" + mActiveNetwork + "'");
                                }
                                // reconnect
                                if(!amiConnected && mConnectionThread == null) {
                                    if(!amiRegInfo.equals("") && !amiRegInfoPin.equals("")) {
                                        reconnectToFPSU(amiRegInfo, amiRegInfoPin, amiUseAlternalFPSU, true);
                                    }
                                }
                            }

                            // Acts only when the lost network is the recorded one or none is
                            // recorded. It then reconnects with stored credentials, or tears down
                            // a live connection when none are stored.
                            @Override
                            public void onLost(Network network) {
                                amiWriteToLog("Link is down on '" + network.toString() + "'");
                                amiWriteToLog("VPN network was '" + mActiveNetwork + "'");
                                if(mActiveNetwork.equals("") || mActiveNetwork.equals(network.toString())) {
                                    mActiveNetwork = "";
                                    amiWriteToLog("Link is down on VPN network");
                                    if(!amiRegInfo.equals("") && !amiRegInfoPin.equals("")) {
                                        reconnectToFPSU(amiRegInfo, amiRegInfoPin, amiUseAlternalFPSU, true);
                                    }else if(amiConnected){
                                        stopFPSUConnection(false, true);
                                    }
                                }
                            }
                        };
                        cm.registerNetworkCallback(networkRequest, networkCallback);
                        // Polls every 100 ms, so a join after setting mThreadStop returns within
                        // about that time, after the callback has been unregistered.
                        while (!mThreadStop) {
                            Thread.sleep(100);
                        }
                        cm.unregisterNetworkCallback(networkCallback);
                    }
                    else{
                        amiWriteToLog("F_DONTRECONNECTNOLINK flag not set");
                    }
                } catch (InterruptedException ignored) {}
                amiWriteToLog("Main thread stopped");
                // Cleared on exit so later stop paths skip the join.
                mThread = null;
            }
        });
        mThread.start();
    }

    /**
     * Stops and joins the watcher thread and releases the wake lock; any exception is ignored.
     */
    public void onDestroy(){

        amiWriteToLog("Service destroyed");

        try{
            if(mThread != null){
                if(!mThreadStop){
                    try {
                        mThreadStop = true;
                        mThread.join();
                    } catch (Exception e) { }
                }
            }
            if(mWakeLock != null){
                if(mWakeLock.isHeld())
                    mWakeLock.release();
            }
        }catch (Exception ignored) {/* ignores */}

    }

    // Called from native code
    public void amivpnSetRequestEvent(int evt){
        // Called by native code, possibly off the main thread; the event goes through mHandler so
        // handleMessage deals with it on the handler's thread.
        sendEventToClient(MSGHANDLER_DRVEVENT, evt);
    }

    /**
     * protect() keeps this socket's traffic out of the tunnel so the link to the FPSU does not
     * loop through it. It returns 0 on success and 1 for a negative socket or a failed protect.
     */
    public int amivpnProtectVpnSocket(int sock) {
        if (sock < 0)
            return 1;
        boolean result = protect(sock);
        if (!result)
            return 1;
        amiWriteToLog("VPN socket protected");
        return 0;
    }

    /**
     * Returns the tunnel file descriptor, or -1 on any failure. fpsu_addr and address must be 4 or
     * 16 bytes, because other lengths make getByAddress throw, which also ends in -1.
     */
    public int amivpnCreateVpnInterface(byte[] fpsu_addr, String RegInfo, byte[] address, int prefix_len, int mtu, byte[] dns_servers, byte[] allow_routes){
        try {
            // A scratch buffer shared by the route and DNS loops; each entry overwrites all four
            // bytes before use.
            byte[] tmp4 = new byte[4];
            VpnService.Builder builder = new VpnService.Builder();
            // Only installed packages are excluded. Each name is checked with getPackageInfo
            // first, and unknown names are skipped.
            if (blacklistEnabled) {
                PackageManager pm = getPackageManager();
                String[] apps = loadBlacklist().toArray(new String[0]);
                if ((apps != null) && (apps.length > 0)) {
                    for (String packageName : apps) {
                        try {
                            pm.getPackageInfo(packageName, 0);
                            builder.addDisallowedApplication(packageName);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                    }
                }
            }

            if (fpsu_addr != null) {
                if (fpsu_addr.length < 4)
                    return -1;
                RegInfo = amiRegInfo + ": " + getString(R.string.FPSU) + (RegInfo != null ? " " + RegInfo + "," : "") + " " + InetAddress.getByAddress(fpsu_addr).toString();
            } else
                return -1;

            builder.setSession(RegInfo);
            builder.setMtu(mtu);

            if (address != null) {
                if (address.length < 4)
                    return -1;
                // The tunnel's own address uses the given prefix length.
                builder.addAddress(InetAddress.getByAddress(address), prefix_len);
            }else
                return -1;

            // Routes are packed five bytes each, four IPv4 bytes and a prefix length; a 10-byte
            // array gives two routes, and leftover bytes past a multiple of five are ignored.
            if ((allow_routes != null) && (allow_routes.length >= 5)) {
                for (int k = 0; k < allow_routes.length / 5; k++) {
                    for (int i = 0; i < 4; i++) {
                        tmp4[i] = allow_routes[k * 5 + i];
                    }
                    builder.addRoute(InetAddress.getByAddress(tmp4), allow_routes[k * 5 + 4]);
                }
            }
            // DNS servers are packed four bytes each; 9 bytes give two servers and the last byte
            // is ignored.
            if ((dns_servers != null) && (dns_servers.length >= 4)) {
                for (int k = 0; k < (dns_servers.length / 4); k++) {
                    for (int i = 0; i < 4; i++) {
                        tmp4[i] = dns_servers[k * 4 + i];
                    }
                    builder.addDnsServer(InetAddress.getByAddress(tmp4));
                }
            }
            // Made once and reused, and the notification uses it too; if creating it fails, the
            // interface is built without a configure intent.
            if(mConfigureIntent == null) {
                try {
                    mConfigureIntent = PendingIntent.getActivity(this, 0, new Intent(this, AmiVpnClient.class), PendingIntent.FLAG_UPDATE_CURRENT);
                } catch (Exception e) {
                    mConfigureIntent = null;
                }
            }
            builder.setConfigureIntent(mConfigureIntent);
            // establish() returns null when the app is not prepared for VPN use or has been
            // revoked, which ends in -1.
            mInterface = builder.establish();
            if(mInterface != null){
                amiWriteToLog("VPN interface created");
                // The raw fd goes to native code while mInterface keeps ownership, so the fd stays
                // open until stopFPSUConnection closes it.
                return mInterface.getFd();
            }else
                return -1;
        }catch(Exception e){
            return -1;
        }
    }

    /**
     * Synchronized with reconnectToFPSU. It returns 1 only for a null profile or PIN and 0
     * otherwise; the real outcome reaches the client later from the connection thread.
     */
    public synchronized int connectToFPSU(boolean reconnect, String amiregInfo, String amiregInfoPin, boolean amiuseAlternalFPSU, boolean tryagain, String amiradiusLogin, String amiradiusPwd){
        final String os_version = AmiVpnUtils.amiGetOSVersion(this);
        final String cli_version = AmiVpnUtils.amiGetVersion(this);

        if(amiregInfo == null || amiregInfoPin == null){
            return 1;
        }
        // Already connected and no reconnect was asked for, so it just reports connected again
        // without touching the link.
        if(amiConnected && !reconnect){
            sendEventToClient(MSGHANDLER_SHOWTEXT, R.string.vpn_connected_to_fpsu);
            sendDataToClient(AmiVpnClient.AR_VPNSERVICE_CONNECTED);
            return 0;
        }
        // Stops any earlier attempt first, reporting status only when this is not a reconnect.
        stopFPSUConnection(false, !reconnect);
        // store connection data
        amiRegInfo = amiregInfo;
        // The stored values are what the thread and later automatic reconnects use.
        amiRegInfoPin = amiregInfoPin;
        amiUseAlternalFPSU = amiuseAlternalFPSU;
        if(amiradiusLogin != null)
            amiRadiusLogin = amiradiusLogin;
        if(amiradiusPwd != null)
            amiRadiusPassword = amiradiusPwd;

        // Each pass of the loop starts the native module, sets the crypto protocol and connects,
        // retrying until it succeeds, is stopped or interrupted, or hits an error that is not
        // retried.
        mConnectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int res = AmiVpnUtils.NERROR_NATIVEEXCEPTION;
                boolean gostAllowed;

                sendEventToClient(MSGHANDLER_SHOWTEXT, R.string.vpn_connecting_to_fpsu);

                do {
                    res = AmiVpnUtils.NERROR_NATIVEEXCEPTION;
                    try{
                        res = amivpnInitModule(os_version, cli_version);
                    }catch(Exception ignored){}

                    // A failed module start ends the thread; the error is reported only when the
                    // thread was not interrupted.
                    if(res != 0) {
                        if(!Thread.currentThread().isInterrupted()){
                            sendEventToClient(MSGHANDLER_SHOWERR, res);
                            sendDataToClient(AmiVpnClient.AR_VPNSERVICE_CONNECT_ERROR, res);
                            stopFPSUConnection(true, true);
                        }
                        if (mConnectionThread == Thread.currentThread()) mConnectionThread = null;
                        return;
                    }

                    try{
                        // GOST is offered unless forbidden, and MGM is always requested; the
                        // protocols actually used are read back only after a successful connect.
                        gostAllowed = amiiniGetIniFFORBIDGOST() == 0;
                        res = amivpnSetCryptoProtocol(gostAllowed ? 1 : 0, 1);
                        if(res == 0) {
                            res = amivpnConnectToFPSU(amiRegInfo, amiRegInfoPin, (amiUseAlternalFPSU) ? 1 : 0, amiRadiusLogin, amiRadiusPassword);
                        }
                        if(res == 0) {
                            amiUseGost = amivpnGetCryptoProtocolGost() != 0;
                            amiUseMgm = amivpnGetCryptoProtocolMgm() != 0;
                        }
                    }catch (Exception e){
                        res = AmiVpnUtils.NERROR_NATIVEEXCEPTION;
                    }

                    if(res != 0) {
                        // A wrong PIN is reported and never retried, since repeating it cannot
                        // succeed.
                        if((res == AmiVpnUtils.NERROR_REGINFOWRONGPIN) || (res == AmiVpnUtils.NERROR_REGINFOWRONGPIN_LASTATTEMPT)){
                            sendEventToClient(MSGHANDLER_SHOWERR, res);
                            sendDataToClient(AmiVpnClient.AR_VPNSERVICE_CONNECT_ERROR, res);
                            if (mConnectionThread == Thread.currentThread()) mConnectionThread = null;
                            return;
                        }

                        if(Thread.currentThread().isInterrupted()){
                            if (mConnectionThread == Thread.currentThread()) mConnectionThread = null;
                            return;
                        }
                        if(!tryagain){
                            sendEventToClient(MSGHANDLER_SHOWERR, res);
                            sendDataToClient(AmiVpnClient.AR_VPNSERVICE_CONNECT_ERROR, res);
                        }
                        // Passing true keeps stopFPSUConnection from joining this same thread,
                        // which would never return.
                        stopFPSUConnection(true, true);
                        // No retry when retrying is off, when a stop was asked for, or for missing
                        // RADIUS data or a RADIUS reject.
                        if(!tryagain || mConnectionThreadStop || res == AmiVpnUtils.NERROR_SYNERR_NORADIUSINFO || res == AmiVpnUtils.NERROR_SYNERR_RADREJECT){
                            if (mConnectionThread == Thread.currentThread()) mConnectionThread = null;
                            return;
                        }
                        // Waits 50 × 60 ms, about 3 s, between attempts and checks the stop flag
                        // every 60 ms so a stop is seen quickly.
                        try{
                            int i = 50;
                            while(i-- > 0) {
                                Thread.sleep(60);
                                if(mConnectionThreadStop){
                                    break;
                                }
                            }
                        }catch (InterruptedException e){
                            if (mConnectionThread == Thread.currentThread()) mConnectionThread = null;
                            return;
                        }
                        if(Thread.currentThread().isInterrupted() || mConnectionThreadStop){
                            break;
                        }
                    }
                }while (res != 0);

                // The stop flag means the loop was left without a connection, so no connected
                // state is set.
                if(mConnectionThreadStop){
                    amiWriteToLog("Connection thread stopped");
                }
                else{
                    // On success it marks the connection live and records the network for onLost
                    // to compare. It then refreshes the notification and wake lock, and finally
                    // informs the client.
                    amiConnected = true;
                    final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    mActiveNetwork = (cm.getActiveNetwork() != null) ? cm.getActiveNetwork().toString() : "";
                    setForegroundNotification();
                    amivpnPreventFromSleep();
                    sendEventToClient(MSGHANDLER_SHOWTEXT, R.string.vpn_connected_to_fpsu);
                    sendDataToClient(AmiVpnClient.AR_VPNSERVICE_CONNECTED);
                }
                if (mConnectionThread == Thread.currentThread()) mConnectionThread = null;
            }
        });
        // Cleared just before start, because the stopFPSUConnection above left it true after
        // joining the earlier thread.
        mConnectionThreadStop = false;
        mConnectionThread.start();
        return 0;
    }

    /**
     * Stops with status and then connects in non-reconnect mode. amiConnected is now false, so the
     * already-connected shortcut cannot fire.
     */
    public synchronized int reconnectToFPSU(String amiregInfo, String amiregInfoPin, boolean amiuseAlternalFPSU, boolean tryagain){
        int res;
        amiWriteToLog("Reconnecting to FPSU...");
        stopFPSUConnection(false, true);
        res = connectToFPSU(false, amiregInfo, amiregInfoPin, amiuseAlternalFPSU, tryagain, null, null);
        if(res != 0)
            stopFPSUConnection(false, true);
        return res;
    }

    /**
     * isConnectionThread is true when the connection thread calls this on itself, which skips the
     * join. sendStatus controls whether the client is told.
     */
    public void stopFPSUConnection(boolean isConnectionThread, boolean sendStatus){
        boolean wasConnected = amiConnected;

        if(amiConnected){
            amiDisconnecting = true;
        }

        if(!isConnectionThread) {
            if(mConnectionThread != null) {
                // A true stop flag means another caller is already stopping this thread, so it is
                // not joined again.
                if(!mConnectionThreadStop) {
                    try {
                        mConnectionThreadStop = true;
                        mConnectionThread.join();
                        // CONNECT_FINISHED is sent only after a running connection thread has been
                        // joined.
                        if(sendStatus){
                            sendDataToClient(AmiVpnClient.AR_VPNSERVICE_CONNECT_FINISHED);
                        }
                    }catch(Exception ignored){ }
                }
            }
        }
        // Cleared after the join, so the ended thread cannot leave it set.
        amiConnected = false;

        // update notification
        setForegroundNotification();

        // Native stop and cleanup run even with no connection; their exceptions are ignored.
        try{
            amivpnStopFPSUConnection();
            amivpnCleanupModule();
        }catch (Exception ignored){ }

        // Closing the descriptor tears down the tunnel interface and ends the fd given to native
        // code.
        try{
            if(mInterface != null)
                mInterface.close();
            mInterface = null;
        }catch (Exception ignored){ }

        // amiConnected is false now, so this releases the wake lock.
        amivpnPreventFromSleep();

        // DISCONNECTED goes out only when a live connection existed at entry, so stopping an idle
        // service sends no disconnect.
        if(wasConnected && sendStatus){
            sendEventToClient(MSGHANDLER_SHOWTEXT, R.string.vpn_disconnected_from_fpsu);
            sendDataToClient(AmiVpnClient.AR_VPNSERVICE_DISCONNECTED);
        }

    }

}
