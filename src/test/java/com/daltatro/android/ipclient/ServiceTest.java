/*
 * Starts AmiVpnService directly through Robolectric with an empty intent, as an always-on VPN
 * start would. Profiles and settings are prepared first through a licensed AmiVpnClient, which is
 * then closed. The tests check which profile connects, the saved-PIN rule, the revoke path through
 * the service's binder, the reaction to the FPSU server stopping and the network returning,
 * concurrent reconnect triggers and the excluded-app list. Every started service controller is
 * recorded, so tearDown ends and destroys each one, ends the client's service and restarts the
 * FPSU server that some tests stop.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static com.daltatro.android.ipclient.Steps.WAIT;
import static com.daltatro.android.ipclient.Steps.edits;
import static com.daltatro.android.ipclient.Steps.end;
import static com.daltatro.android.ipclient.Steps.launchLicensed;
import static com.daltatro.android.ipclient.Steps.reg;
import static com.daltatro.android.ipclient.Steps.switchSettings;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

/** Job 8: AmiVpnService started by the system (always-on VPN): an intent without the client's pending intent. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Filled only by alwaysOnStart and emptied of work in tearDown, which ends and destroys every
     * service a test started.
     */
    private final List<ServiceController<AmiVpnService>> started = new ArrayList<>();

    /** Always-on start connects the base profile (another profile present); the platform's revoke ends the service. */
    @Test
    public void alwaysOnStartConnectsBaseProfileAndRevokeEndsIt() throws Exception {
        ActivityController<AmiVpnClient> app = launchLicensed();
        // profiles added through addUserBin, the AmiVpnClient method the "from file" picker result reaches
        assertNotNull(app.get().addUserBin(Uri.fromFile(reg("user1.reg"))));
        assertNotNull(app.get().addUserBin(Uri.fromFile(reg("base.reg"))));
        close(app);

        AmiVpnService s = alwaysOnStart();
        assertTrue("base profile connected", Host.waitFor(() -> s.amiConnected, WAIT));
        // amiRegInfo holds the name of the profile the service connected with.
        assertEquals("base", s.amiRegInfo);
        assertTrue("notification: connected", Host.waitFor(() -> notificationText(s).equals(s.getString(R.string.vpn_connected_to_fpsu)), WAIT));

        // the platform revokes the VPN through the binder the service returned for android.net.VpnService
        IBinder binder = s.onBind(new Intent(VpnService.SERVICE_INTERFACE));
        // VpnService's own binder treats the LAST_CALL_TRANSACTION code as a revoke and calls
        // onRevoke, so the checks right after it need no waiting.
        assertTrue(binder.transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), Parcel.obtain(), 0));
        assertFalse(s.amiConnected);
        assertTrue("service stopped itself", shadowOf(s).isStoppedBySelf());
        assertTrue("foreground notification removed", shadowOf(s).isForegroundStopped());
    }

    /** Rule: the saved PIN is used only when its profile is the only one. */
    @Test
    public void alwaysOnStartUsesSavedPinOnlyWithASingleProfile() throws Exception {
        ActivityController<AmiVpnClient> app = launchLicensed();
        AmiVpnClient client = app.get();
        assertNotNull(client.addUserBin(Uri.fromFile(reg("user1.reg"))));
        // With savePin on, the PIN typed for the next connect is kept for later starts.
        switchSettings(client, "savePin");
        // a connect through the client with save-PIN on stores the PIN
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        client.findViewById(R.id.main_connect).performClick();
        // The connect click opens the PIN prompt, found as the first alert dialog different from
        // the one showing before.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, WAIT));
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        edits(pin).get(0).setText("111111");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> Host.service().amiConnected, WAIT));
        // A second click on connect disconnects, so the closed client leaves no connection behind.
        client.findViewById(R.id.main_connect).performClick();
        assertTrue(Host.waitFor(() -> !Host.service().amiConnected, WAIT));
        close(app);

        AmiVpnService s = alwaysOnStart();
        // With user1 as the only profile, the always-on start connects without any prompt.
        assertTrue("the only profile connected with its saved PIN", Host.waitFor(() -> s.amiConnected, WAIT));
        assertEquals("user1", s.amiRegInfo);
        end(s);

        app = Host.launch();
        assertNotNull(app.get().addUserBin(Uri.fromFile(reg("radius.reg"))));
        close(app);
        AmiVpnService second = alwaysOnStart();
        // A second profile makes the start skip connecting, so no connection thread is ever
        // created.
        assertNull("two profiles: nothing connected", second.mConnectionThread);
        assertFalse(second.amiConnected);
    }

    /** The FPSU dropping the connection is a state change (disconnected); when the network comes back it reconnects. */
    @Test
    public void fpsuDropIsSeenAndNetworkComingBackReconnects() throws Exception {
        ActivityController<AmiVpnClient> app = launchLicensed();
        assertNotNull(app.get().addUserBin(Uri.fromFile(reg("base.reg"))));
        close(app);
        AmiVpnService s = alwaysOnStart();
        assertTrue(Host.waitFor(() -> s.amiConnected, WAIT));
        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The test waits until the service has registered a network callback, because the
        // reconnect below is triggered through it.
        assertTrue("the service watches the network", Host.waitFor(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty(), WAIT));

        Host.stopServer("fpsu");
        assertTrue("drop seen", Host.waitFor(() -> !s.amiConnected, WAIT));
        assertTrue("notification: disconnected", Host.waitFor(() -> notificationText(s).equals(s.getString(R.string.vpn_disconnected_from_fpsu)), WAIT));

        Host.startServer("fpsu");
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
            cb.onAvailable(ShadowNetwork.newInstance(100));
        assertTrue("reconnected", Host.waitFor(() -> s.amiConnected, WAIT));
        assertEquals("base", s.amiRegInfo);
    }

    /** A driver reconnect event and a lost network at once, while the FPSU is down: both return; one connection follows. */
    @Test
    public void reconnectEventAndLostNetworkAtOnceThenOneConnection() throws Exception {
        ActivityController<AmiVpnClient> app = launchLicensed();
        assertNotNull(app.get().addUserBin(Uri.fromFile(reg("base.reg"))));
        close(app);
        Host.stopServer("fpsu");
        AmiVpnService s = alwaysOnStart();
        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(Host.waitFor(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty(), WAIT));
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // onLost runs on its own thread while the driver reconnect message is handled on the test
        // thread, so both reconnect paths overlap.
        Thread lost = new Thread(() -> cb.onLost(cm.getActiveNetwork()));
        lost.start();
        s.handleMessage(Message.obtain(null, AmiVpnService.MSGHANDLER_DRVEVENT, AmiVpnService.DrvSendEvent_RECONNECT_ALWAYS, 0));
        // Joining with a timeout and then checking isAlive shows that the callback returned and
        // did not block against the message handler.
        lost.join(WAIT);
        assertFalse("the network callback's reconnect returned", lost.isAlive());
        Host.startServer("fpsu");
        assertTrue(Host.waitFor(() -> s.amiConnected, WAIT));
        // Once the server is back, the service connects and then mConnectionThread returns to
        // null, so the overlapping triggers left no second thread running.
        assertTrue("one connection thread left, and it ended", Host.waitFor(() -> s.mConnectionThread == null, WAIT));
    }

    /** Excluded apps (switch on, file blacklist) are left out of the tunnel; packages not installed are skipped. */
    @Test
    public void excludedAppsAreLeftOutOfTheTunnel() throws Exception {
        ActivityController<AmiVpnClient> app = launchLicensed();
        AmiVpnClient client = app.get();
        assertNotNull(client.addUserBin(Uri.fromFile(reg("base.reg"))));
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mail";
        // Only the mail package is installed, so the blacklist's second entry names a package that
        // is absent.
        shadowOf(client.getPackageManager()).installPackage(mail);
        // what the excluded-apps screen stores: its switch in the activity's preferences, the list in filesDir/blacklist
        client.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("blacklistStatus", true).commit();
        Files.writeString(new File(client.getFilesDir(), "blacklist").toPath(), "org.example.mail\norg.example.notinstalled\n");
        close(app);

        AmiVpnService s = alwaysOnStart();
        assertTrue(Host.waitFor(() -> s.amiConnected, WAIT));
        // Host.disallowedApps is expected to hold just the installed blacklisted package.
        assertEquals(List.of("org.example.mail"), Host.disallowedApps);
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<AmiVpnService> c : started) {
            end(c.get());
            c.destroy();
        }
        Steps.endClientService(); // the client's service (Host keeps it in a static field)
        // Some tests stop the FPSU server, so it is started again for the next test.
        Host.startServer("fpsu");
    }

    // ---- helpers

    private static String notificationText(AmiVpnService s) {
        Notification n = shadowOf(s).getLastForegroundNotification();
        // An empty string stands in for a missing notification, so equals checks inside waitFor
        // never meet null; String.valueOf turns a missing text into "null".
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private AmiVpnService alwaysOnStart() {
        // The empty Intent carries no client pending intent, as in a system start; create then
        // startCommand with flags 0 and start id 1 runs the service's start path.
        ServiceController<AmiVpnService> c = Robolectric.buildService(AmiVpnService.class, new Intent()).create().startCommand(0, 1);
        started.add(c);
        return c.get();
    }

    /** The user leaves the app. */
    private static void close(ActivityController<AmiVpnClient> app) {
        // Pausing, stopping and destroying in that order walks the activity through the lifecycle
        // of a person leaving the app.
        app.pause().stop().destroy();
        Host.idle();
    }
}
