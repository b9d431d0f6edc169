package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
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
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceFragmentCompat;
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
    private static final long WAIT = 15000;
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
        assertEquals("base", s.amiRegInfo);
        assertTrue("notification: connected", Host.waitFor(() -> notificationText(s).equals(s.getString(R.string.vpn_connected_to_fpsu)), WAIT));

        // the platform revokes the VPN through the binder the service returned for android.net.VpnService
        IBinder binder = s.onBind(new Intent(VpnService.SERVICE_INTERFACE));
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
        switchSetting(client, "savePin");
        // a connect through the client with save-PIN on stores the PIN
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        client.findViewById(R.id.main_connect).performClick();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, WAIT));
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        edits(pin).get(0).setText("111111");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> Host.service().amiConnected, WAIT));
        client.findViewById(R.id.main_connect).performClick();
        assertTrue(Host.waitFor(() -> !Host.service().amiConnected, WAIT));
        close(app);

        AmiVpnService s = alwaysOnStart();
        assertTrue("the only profile connected with its saved PIN", Host.waitFor(() -> s.amiConnected, WAIT));
        assertEquals("user1", s.amiRegInfo);
        end(s);

        app = Host.launch();
        assertNotNull(app.get().addUserBin(Uri.fromFile(reg("radius.reg"))));
        close(app);
        AmiVpnService second = alwaysOnStart();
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

    /** Excluded apps (switch on, file blacklist) are left out of the tunnel; packages not installed are skipped. */
    @Test
    public void excludedAppsAreLeftOutOfTheTunnel() throws Exception {
        ActivityController<AmiVpnClient> app = launchLicensed();
        AmiVpnClient client = app.get();
        assertNotNull(client.addUserBin(Uri.fromFile(reg("base.reg"))));
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mail";
        shadowOf(client.getPackageManager()).installPackage(mail);
        // what the excluded-apps screen stores: its switch in the activity's preferences, the list in filesDir/blacklist
        client.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("blacklistStatus", true).commit();
        Files.writeString(new File(client.getFilesDir(), "blacklist").toPath(), "org.example.mail\norg.example.notinstalled\n");
        close(app);

        AmiVpnService s = alwaysOnStart();
        assertTrue(Host.waitFor(() -> s.amiConnected, WAIT));
        assertEquals(List.of("org.example.mail"), Host.disallowedApps);
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<AmiVpnService> c : started) {
            end(c.get());
            c.destroy();
        }
        if (Host.serviceController != null) { // the client's service (Host keeps it in a static field)
            end(Host.service());
            Host.serviceController.destroy();
            Host.serviceController = null;
        }
        Host.startServer("fpsu");
    }

    // ---- helpers

    /** Ends the service once its network-watcher thread runs: a stop asked before that thread starts is lost and
     *  endVpnService then waits for it forever (main-code race, reported). */
    private static void end(AmiVpnService s) {
        Host.waitFor(() -> s.mThread == null || s.mThread.getState() == Thread.State.TIMED_WAITING, WAIT);
        s.endVpnService();
    }

    private static String notificationText(AmiVpnService s) {
        Notification n = shadowOf(s).getLastForegroundNotification();
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private AmiVpnService alwaysOnStart() {
        ServiceController<AmiVpnService> c = Robolectric.buildService(AmiVpnService.class, new Intent()).create().startCommand(0, 1);
        started.add(c);
        return c.get();
    }

    private static ActivityController<AmiVpnClient> launchLicensed() throws Exception {
        ActivityController<AmiVpnClient> app = Host.launch();
        Files.writeString(new File(app.get().getFilesDir(), "serial").toPath(),
                "IPCLIENT-SERIAL 1\nSERIAL=TEST-0001\nTYPE=Test\nMODEL=IPclient\nVERSION=7\nSUPPORTEND=2099-12-31\n");
        Host.startServer("fpsu");
        return app;
    }

    /** The user leaves the app. */
    private static void close(ActivityController<AmiVpnClient> app) {
        app.pause().stop().destroy();
        Host.idle();
    }

    private static File reg(String name) throws Exception {
        File f = Files.createTempFile("reg", ".reg").toFile();
        Files.copy(Host.dataDir().resolve(name), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /** Settings, application settings: turn a switch on and leave the screens (leaving stores the settings). */
    private static void switchSetting(AmiVpnClient client, String key) {
        client.findViewById(R.id.settingsButton).performClick();
        Host.idle();
        ((PreferenceFragmentCompat) screen(client)).findPreference("app_settings").performClick();
        Host.idle();
        ((PreferenceFragmentCompat) screen(client)).findPreference(key).performClick();
        client.onSupportNavigateUp();
        Host.idle();
        client.onSupportNavigateUp();
        Host.idle();
    }

    private static androidx.fragment.app.Fragment screen(AmiVpnClient client) {
        NavHostFragment host = (NavHostFragment) client.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static List<EditText> edits(AlertDialog d) {
        List<EditText> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
