/*
 * Collects the user actions and lookups the test classes share: licensing, adding profiles and
 * ending the service. It also covers moving through navigation and settings, answering the file
 * picker, and reading dialogs and their views. Most actions end with Host.idle() so posted work
 * runs before the caller asserts. The service helpers depend on Host's static serviceController,
 * and launchLicensed writes the licence record into the app's files directory before starting the
 * FPSU server. View lookups walk the tree depth first, so results come in layout order.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceFragmentCompat;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test steps shared by the test classes: what a user (or a test's setup and teardown) does with the app. */
final class Steps {
    /**
     * Limit in milliseconds for Host.waitFor polls, 15 seconds.
     */
    static final long WAIT = 15000;

    private Steps() {}

    // ---- licence, profiles, service

    /** The licence record's file in the stand-in's store (stubs/README.md). */
    static File serialFile(Activity a) {
        return new File(a.getFilesDir(), "serial");
    }

    /** The licence record written into the stand-in's store itself (stubs/README.md): the only way to a licensed client. */
    static void writeSerial(Activity a, String serial, String type, String model, String version, String supportEnd)
            throws Exception {
        // One header line, then KEY=value lines; values are written exactly as given, so a value
        // holding a newline would add a line to the record.
        Files.writeString(serialFile(a).toPath(), "IPCLIENT-SERIAL 1\nSERIAL=" + serial + "\nTYPE=" + type + "\nMODEL=" + model
                + "\nVERSION=" + version + "\nSUPPORTEND=" + supportEnd + "\n");
    }

    /** Launches the app, licenses it (serial TEST-0001, support to 2099-12-31) and starts the FPSU stand-in. */
    static ActivityController<AmiVpnClient> launchLicensed() throws Exception {
        ActivityController<AmiVpnClient> app = Host.launch();
        // The record is written after launch because the files directory is taken from the started
        // activity.
        writeSerial(app.get(), "TEST-0001", "Test", "IPclient", "7", "2099-12-31");
        Host.startServer("fpsu");
        return app;
    }

    /** A registration file from the sample data, with text replaced in pairs (old, new). */
    static File reg(String name, String... replace) throws Exception {
        String text = Files.readString(Host.dataDir().resolve(name));
        // Replacements run in order, each on the result of the previous one; replace must hold an
        // even number of strings, or replace[i + 1] runs past the end.
        for (int i = 0; i < replace.length; i += 2) text = text.replace(replace[i], replace[i + 1]);
        File f = Files.createTempFile("reg", ".reg").toFile();
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** Setup: a profile added through the function the file and QR text reach (AmiVpnClient.amiAddUser). */
    static void addProfile(AmiVpnClient a, String file) throws Exception {
        // amiAddUser must return non-null for the profile to count as added;
        // amiUpdateActivity(true) then refreshes the main screen before idling.
        assertNotNull(a.amiAddUser(Files.readString(Host.dataDir().resolve(file))));
        a.amiUpdateActivity(true);
        Host.idle();
    }

    /** Names of the profiles in the stand-in's store. */
    static List<String> stored(Activity a) {
        // The reginfo directory must exist, since list gives null otherwise. Each name loses its
        // four-character ".reg" suffix and the list is sorted, so comparisons do not depend on
        // file system order.
        String[] names = new File(a.getFilesDir(), "reginfo").list((d, n) -> n.endsWith(".reg"));
        List<String> l = new ArrayList<>();
        for (String n : names) l.add(n.substring(0, n.length() - 4));
        java.util.Collections.sort(l);
        return l;
    }

    /** Ends the service. */
    static void end(AmiVpnService s) {
        s.endVpnService();
    }

    /** Teardown: ends the client's service, if one runs (Host keeps it in a static field), and forgets it. */
    static void endClientService() {
        // The null check makes teardown do nothing when no service was started, and clearing the
        // field keeps a second call from ending the same service again.
        if (Host.serviceController != null) {
            end(Host.service());
            Host.serviceController.destroy();
            Host.serviceController = null;
        }
    }

    // ---- navigation

    /** The id of the navigation destination shown. */
    static int destination(AmiVpnClient a) {
        return Navigation.findNavController(a, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** The fragment the navigation host shows. */
    static Fragment shown(AmiVpnClient a) {
        NavHostFragment host = (NavHostFragment) a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The child manager's primary navigation fragment is the fragment of the current
        // destination.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The settings button of the main toolbar (unless the settings show), then a click on the item with that key. */
    static void openSettingsItem(AmiVpnClient client, String key) {
        // The settings button is clicked only when settings are not already shown, so several
        // items can be chosen one after another.
        if (destination(client) != R.id.preferencesFragment) {
            client.findViewById(R.id.settingsButton).performClick();
            Host.idle();
        }
        ((PreferenceFragmentCompat) shown(client)).findPreference(key).performClick();
        Host.idle();
    }

    /** Settings, application settings: turn the given switches on, then leave the screens (leaving stores them). */
    static void switchSettings(AmiVpnClient client, String... keys) {
        client.findViewById(R.id.settingsButton).performClick();
        Host.idle();
        ((PreferenceFragmentCompat) shown(client)).findPreference("app_settings").performClick();
        Host.idle();
        PreferenceFragmentCompat app = (PreferenceFragmentCompat) shown(client);
        // Each click toggles its switch, so a key whose switch is already on turns it off.
        for (String key : keys) app.findPreference(key).performClick();
        // Two Up steps: the first leaves app settings, which stores them, and the second leaves
        // settings for the main screen.
        client.onSupportNavigateUp();
        Host.idle();
        client.onSupportNavigateUp();
        Host.idle();
    }

    /** Main screen: the add-user button, then "from file" in its menu (the app then starts the file picker). */
    static void chooseAddFromFile(AmiVpnClient client) {
        client.findViewById(R.id.main_adduser).performClick();
        Host.idle();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The add-user menu is a list dialog of MenuItems; the entry with id adduserbin is clicked
        // by its position, and if none matches nothing is clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.adduserbin) shadowOf(menu).performItemClick(i);
        Host.idle();
    }

    /** Up: leaves the screen shown. */
    static void leave(AmiVpnClient client) {
        client.onSupportNavigateUp();
        Host.idle();
    }

    /** Answers the file picker the app started with a file holding text. */
    static void pickFile(Activity a, String text) throws Exception {
        pickFile(a, "pick", text);
    }

    /** Answers the file picker the app started with a file (name starting with prefix) holding text. */
    static void pickFile(Activity a, String prefix, String text) throws Exception {
        // The file is made in the app's cache directory, and its file Uri becomes the data of the
        // picker's result.
        File f = File.createTempFile(prefix, ".txt", a.getCacheDir());
        Files.writeString(f.toPath(), text);
        // Takes the earliest pending start-for-result off the queue, so the picker must be the
        // next request the app made.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Host.idle();
    }

    // ---- dialogs and views

    /** The text of an error code, as the app shows it. */
    static String errText(Activity a, int code) {
        return AmiVpnUtils.amiGetErrorCodeText(a, code);
    }

    /** The latest dialog. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's message, or null. */
    static String message(AlertDialog d) {
        CharSequence m = shadowOf(d).getMessage();
        return m == null ? null : m.toString();
    }

    /** The dialog's title, or null. */
    static String title(AlertDialog d) {
        CharSequence t = shadowOf(d).getTitle();
        return t == null ? null : t.toString();
    }

    /** Presses a dialog button and lets the main looper run. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        Host.idle();
    }

    /** Presses a button whose work runs in a background thread behind a splash; returns the dialog shown after it. */
    static AlertDialog pressAndWait(AlertDialog d, int which) {
        // The click shows a splash dialog first; the assert proves a new dialog appeared. The
        // method then waits up to 15 s for the splash to close and returns the latest dialog,
        // which is the splash itself if nothing newer came up.
        d.getButton(which).performClick();
        AlertDialog splash = dialog();
        assertNotSame(d, splash);
        assertTrue(Host.waitFor(() -> !splash.isShowing(), 15000));
        return dialog();
    }

    /** The button in the dialog's content with that text. */
    static Button button(AlertDialog d, String text) {
        for (Button b : views(d, Button.class)) if (b.getText().toString().equals(text)) return b;
        // Fails at the lookup with the missing text rather than returning null for a later step to
        // trip over.
        throw new AssertionError("no button " + text);
    }

    /** The views of that type in the dialog, in layout order. */
    static <T extends View> List<T> views(AlertDialog d, Class<T> type) {
        return views(d.getWindow().getDecorView(), type);
    }

    /** The views of that type in the tree of root (root included), in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // Each view is checked before its children, so a parent precedes its descendants in the
        // list.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
    }

    /** The text fields of the dialog, in layout order. */
    static List<EditText> edits(AlertDialog d) {
        return views(d, EditText.class);
    }

    /** The first text field in the tree of v, or null. */
    static EditText findEdit(View v) {
        List<EditText> found = views(v, EditText.class);
        // Null when the tree holds no EditText.
        return found.isEmpty() ? null : found.get(0);
    }
}
