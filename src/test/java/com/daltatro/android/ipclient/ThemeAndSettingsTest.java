/*
 * Checks the theme toggle, the six app-setting switches, the logging permission prompt, log
 * sharing and the IP address input filter. A restart is played by resetting AppCompatDelegate's
 * default night mode and calling Host.launch again, so only what the app stored survives. The
 * @After hook resets night mode for the next test. App settings are reached through the toolbar's
 * settings button and the "app_settings" item, and switch values reach the native ini calls only
 * when that screen is left.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static com.daltatro.android.ipclient.Steps.destination;
import static com.daltatro.android.ipclient.Steps.leave;
import static com.daltatro.android.ipclient.Steps.shown;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThemeAndSettingsTest {
    /**
     * The order here is the order of the booleans from switchStates and of the arrays asserted
     * against them.
     */
    private static final String[] SWITCHES = {"preventDisconnectOnExit", "preventSleep", "reconnectNoLink", "writeLog", "savePin", "forbidGost"};

    @After
    public void forgetNightMode() {
        // The default night mode is static in AppCompatDelegate; without this reset a dark choice
        // would carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    /** Job 2: the theme button of the main toolbar turns dark, then light again; each choice holds on the next start. */
    @Test
    public void themeButtonTogglesAndIsRememberedAcrossStarts() {
        ActivityController<AmiVpnClient> c = Host.launch();
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night(c.get()));
        c.get().findViewById(R.id.themeButton).performClick();
        Host.idle();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night(c.get()));

        c = restart();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night(c.get()));
        c.get().findViewById(R.id.themeButton).performClick();
        Host.idle();
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night(c.get()));
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night(restart().get()));
    }

    /** Job 10: the six switches of the app settings are stored through the native ini calls when the screen is left. */
    @Test
    public void appSettingsStoredWhenScreenLeft() {
        AmiVpnClient client = Host.launch().get();
        openAppSettings(client);
        // a fresh store: all off, "reconnect when the link is back" on (stored as DONTRECONNECTNOLINK=0)
        assertArrayEquals(new boolean[] {false, false, true, false, false, false}, switchStates(client));
        // Each click toggles its switch, so the five that were off turn on and reconnectNoLink
        // turns off.
        for (String key : SWITCHES) switchOf(client, key).performClick();
        assertEquals(0, client.amiiniGetIniFWRITELOG()); // nothing stored while the screen shows
        leave(client);
        assertEquals(client.getString(R.string.sett_settsaved), ShadowToast.getTextOfLatestToast());
        // Every value is 1, including DONTRECONNECTNOLINK, because switching reconnectNoLink off
        // is stored as the inverted flag set.
        assertEquals(List.of(1, 1, 1, 1, 1, 1), List.of(client.amiiniGetIniFDONTDISCONNECTONEXIT(),
                client.amiiniGetIniFPREVENTSLEEPWHILECONNECTED(), client.amiiniGetIniFDONTRECONNECTNOLINK(),
                client.amiiniGetIniFWRITELOG(), client.amiiniGetIniFSAVEREGINFOPIN(), client.amiiniGetIniFFORBIDGOST()));

        AmiVpnClient next = restart().get();
        openAppSettings(next);
        assertArrayEquals(new boolean[] {true, true, false, true, true, true}, switchStates(next));
    }

    /**
     * Job 10, permission prompt: turning logging on without the storage permission shows the prompt (OK opens the
     * app's page of the system settings), and the switch stays off and is stored off.
     */
    @Test
    public void writeLogWithoutPermissionPromptsAndStaysOff() {
        // Registering the permission as dangerous makes it one that must be granted, so leaving it
        // out of the requested list in deny reads as denied.
        PermissionInfo storage = new PermissionInfo();
        storage.name = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        storage.packageName = "android";
        storage.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(storage); // Android's definition
        deny(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AmiVpnClient client = Host.launch().get();
        openAppSettings(client);
        switchOf(client, "writeLog").performClick();
        Host.idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) prompt.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.startsWith(client.getString(R.string.perm_not_granted)) && text.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // OK starts the system settings page showing this package's details.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = shadowOf(client).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + client.getPackageName()), settings.getData());

        // After the prompt the switch must be off, and leaving the screen must store 0.
        assertFalse("the switch shows logging on", switchOf(client, "writeLog").isChecked());
        leave(client);
        assertEquals(0, client.amiiniGetIniFWRITELOG());
    }

    /** Job 10, share log: with logging on and a log written, "share log" shows and sends log.log through the file provider. */
    @Test
    public void shareLogSendsLogThroughFileProvider() {
        AmiVpnClient client = Host.launch().get();
        openAppSettings(client);
        assertFalse(shownPreferences(client).findPreference("shareLog").isVisible());
        switchOf(client, "writeLog").performClick();
        leave(client);

        AmiVpnClient next = restart().get(); // the start writes its first lines into the log
        assertTrue(new File(AmiVpnUtils.amiGetPublicFilesDir(next), "log.log").exists());
        openAppSettings(next);
        Preference share = shownPreferences(next).findPreference("shareLog");
        assertTrue(share.isVisible());
        share.performClick();
        Intent chooser = shadowOf(next).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT; the class-typed getters used
        // here exist from API 33 on.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The read grant lets the receiving app open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(1, streams.size());
        assertEquals("content", streams.get(0).getScheme());
        // The Uri must come from the app's file provider authority, not from a file path.
        assertEquals(AmiFileProvider.providerAuthority, streams.get(0).getAuthority());
        assertEquals("log.log", streams.get(0).getLastPathSegment());
    }

    /**
     * Rule (AmiVpnUtils.amiCreateIPAddrInput): typed text stays a (partial) dotted IPv4 address of 1-3 digit groups
     * up to 255; other keys are dropped, deleting is always allowed.
     */
    @Test
    public void ipAddressInputAcceptsOnlyDottedQuads() {
        EditText ip = AmiVpnUtils.amiCreateIPAddrInput(Host.launch().get());
        assertEquals("192.168.0.1", type(ip, "192.168.0.1"));
        // Keys go in one at a time: after "10.25" the 6 would make the group 256, above 255, so it
        // is dropped.
        assertEquals("10.25", type(ip, "10.256"));      // 256 > 255
        assertEquals("1.2", type(ip, "1..2"));          // empty group
        assertEquals("1.2.3.4", type(ip, "1.2.3.4."));   // a fifth group
        assertEquals("12", type(ip, "a1b2 -"));         // not digits or dots
        assertEquals("", type(ip, "."));                // leading dot
        assertEquals("123", type(ip, "1234"));         // 4 digits in a group
        ip.setText("10.0.0.1");
        ip.getText().delete(3, 4);                      // deleting is never refused, even into "10..0.1"
        assertEquals("10..0.1", ip.getText().toString());
    }

    /**
     * Appends one character at a time, so the filter judges each key against the text so far, as
     * typing would; clearing first makes each call independent.
     */
    private static String type(EditText field, String keys) {
        field.setText("");
        for (char k : keys.toCharArray()) field.getText().append(k);
        return field.getText().toString();
    }

    private static int night(AmiVpnClient a) {
        // Keeps only the night bits of uiMode, either UI_MODE_NIGHT_NO or UI_MODE_NIGHT_YES in
        // these tests.
        return a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /** A new start of the app: a new process has no night mode of its own until the app sets it. */
    private static ActivityController<AmiVpnClient> restart() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        return Host.launch();
    }

    /** Robolectric grants every permission its app requests; a permission not granted is played by leaving it out. */
    private static void deny(String permission) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Drops the permission from the package's requested list, and the assert confirms that the
        // package manager then reports it denied.
        own.requestedPermissions = java.util.Arrays.stream(own.requestedPermissions).filter(p -> !p.equals(permission)).toArray(String[]::new);
        assertEquals(PackageManager.PERMISSION_DENIED, pm.checkPermission(permission, RuntimeEnvironment.getApplication().getPackageName()));
    }

    private static void openAppSettings(AmiVpnClient client) {
        client.findViewById(R.id.settingsButton).performClick();
        Host.idle();
        shownPreferences(client).findPreference("app_settings").performClick();
        Host.idle();
        assertEquals(R.id.appPreferencesFragment, destination(client));
    }

    private static PreferenceFragmentCompat shownPreferences(AmiVpnClient client) {
        return (PreferenceFragmentCompat) shown(client);
    }

    private static SwitchPreferenceCompat switchOf(AmiVpnClient client, String key) {
        // The generic findPreference casts to the switch type, so a key that is not a switch
        // throws ClassCastException.
        return shownPreferences(client).findPreference(key);
    }

    private static boolean[] switchStates(AmiVpnClient client) {
        boolean[] on = new boolean[SWITCHES.length];
        // Each state is read from the switch on the screen, so app settings must be shown when
        // this runs.
        for (int i = 0; i < on.length; i++) on[i] = switchOf(client, SWITCHES[i]).isChecked();
        return on;
    }
}
