package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceFragmentCompat;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SerialTest {
    private static final String FUTURE = LocalDate.now().plusYears(1).toString(), PAST = LocalDate.now().minusDays(1).toString();

    @Test
    public void showsSerialWithTypeModelVersionAndEndOfSupport() throws Exception {
        AmiVpnClient a = Host.launch().get();
        AlertDialog d = serialDialog(a);
        assertEquals(List.of(a.getString(R.string.serial_noserial)), lines(d));
        assertNotEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility()); // nothing to delete
        d.dismiss();

        writeSerial(a, FUTURE);
        assertEquals(List.of("SN-0001 (IPCLIENT ANDROID v7.3)"), lines(serialDialog(a)));
        writeSerial(a, PAST);
        d = serialDialog(a);
        assertEquals(List.of("SN-0001 (IPCLIENT ANDROID v7.3)", a.getString(R.string.NERROR_SERIALSUPPORTEND)), lines(d));
        assertEquals(a.getString(R.string.serial_delete), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void addFromFileIsRefusedAndKeepsTheInstalledSerial() throws Exception {
        AmiVpnClient a = Host.launch().get();
        writeSerial(a, FUTURE);
        String before = Files.readString(serialFile(a).toPath());
        AlertDialog d = serialDialog(a);
        press(d, DialogInterface.BUTTON_NEGATIVE);                    // "Add serial"
        AlertDialog replace = dialog();
        assertEquals(a.getString(R.string.serial_replace), message(replace));
        press(replace, DialogInterface.BUTTON_POSITIVE);
        // The chooser's "From file" hands the file's text to processScanData(AR_ADDSERIAL, text), as a scanned QR code would.
        button(dialog(), a.getString(R.string.qrcode_from_binary)).performClick();
        Host.idle();
        pickFile(a, "IPCLIENT-SERIAL 1\nSERIAL=SN-0002\nTYPE=IPCLIENT\nMODEL=ANDROID\nVERSION=7.3\nSUPPORTEND=" + FUTURE + "\n");
        assertEquals(errText(a, 61), message(dialog()));
        assertEquals(before, Files.readString(serialFile(a).toPath()));
    }

    @Test
    public void deleteRemovesTheSerial() throws Exception {
        AmiVpnClient a = Host.launch().get();
        writeSerial(a, FUTURE);
        press(serialDialog(a), DialogInterface.BUTTON_POSITIVE);     // "Delete"
        AlertDialog confirm = dialog();
        assertEquals(a.getString(R.string.serial_willdeleted), message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.serial_deleted), message(dialog()));
        assertFalse(serialFile(a).exists());
        assertEquals(List.of(a.getString(R.string.serial_noserial)), lines(serialDialog(a)));
    }

    @Test
    public void serialFromRklServerIsRefused() throws Exception {
        Host.startServer("rkl");
        AmiVpnClient a = Host.launch().get();
        press(serialDialog(a), DialogInterface.BUTTON_NEUTRAL);      // "Get serial from RKL server"
        AlertDialog form = dialog();
        List<EditText> f = views(form, EditText.class);
        f.get(0).setText("127.0.0.1");
        f.get(1).setText(String.valueOf(Host.RKL_PORT));
        f.get(2).setText("user1");
        f.get(3).setText("secret");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog splash = dialog();
        assertTrue(Host.waitFor(() -> !splash.isShowing(), 15000));
        assertEquals(errText(a, 114), message(dialog()));
        assertTrue(form.isShowing());
        assertFalse(serialFile(a).exists());
    }

    @Test
    public void connectNeedsSerialWhoseSupportHasNotEnded() throws Exception {
        AmiVpnClient a = Host.launch().get();
        assertNotNull(a.amiAddUser(Files.readString(Host.dataDir().resolve("user1.reg")))); // setup: the add path's function
        a.amiUpdateActivity(true);
        Host.idle();
        View connect = a.findViewById(R.id.main_connect);
        assertEquals(View.VISIBLE, connect.getVisibility());
        connect.performClick();
        Host.idle();
        assertEquals(errText(a, 61), message(dialog()));
        dialog().dismiss();

        writeSerial(a, PAST);
        connect.performClick();
        Host.idle();
        assertEquals(errText(a, 44), message(dialog()));
    }

    // ---- helpers ----

    /** The serial record written into the stand-in's store itself (stubs/README.md): the only way to a licensed client. */
    private static void writeSerial(Activity a, String supportEnd) throws Exception {
        Files.writeString(serialFile(a).toPath(), "IPCLIENT-SERIAL 1\nSERIAL=SN-0001\nTYPE=IPCLIENT\nMODEL=ANDROID\nVERSION=7.3\nSUPPORTEND="
                + supportEnd + "\n");
    }

    private static File serialFile(Activity a) {
        return new File(a.getFilesDir(), "serial");
    }

    /** Main toolbar's settings button, then "Licence serial". */
    private static AlertDialog serialDialog(AmiVpnClient a) {
        a.findViewById(R.id.settingsButton).performClick();
        Host.idle();
        NavHostFragment host = (NavHostFragment) a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) host.getChildFragmentManager().getPrimaryNavigationFragment();
        f.findPreference("serial").performClick();
        Host.idle();
        AlertDialog d = dialog();
        assertEquals(a.getString(R.string.menu_main_serial), shadowOf(d).getTitle().toString());
        a.onSupportNavigateUp();
        Host.idle();
        return d;
    }

    /** Texts of the serial dialog's content. */
    private static List<String> lines(AlertDialog d) {
        List<String> l = new ArrayList<>();
        for (TextView t : views(d, TextView.class))
            if (!(t instanceof Button) && t.getId() == View.NO_ID) l.add(t.getText().toString());
        return l;
    }

    private static void pickFile(Activity a, String text) throws Exception {
        File f = File.createTempFile("pick", ".txt", a.getCacheDir());
        Files.writeString(f.toPath(), text);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Host.idle();
    }

    private static String errText(Activity a, int code) {
        return AmiVpnUtils.amiGetErrorCodeText(a, code);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        CharSequence m = shadowOf(d).getMessage();
        return m == null ? null : m.toString();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        Host.idle();
    }

    private static Button button(AlertDialog d, String text) {
        for (Button b : views(d, Button.class)) if (b.getText().toString().equals(text)) return b;
        throw new AssertionError("no button " + text);
    }

    private static <T extends View> List<T> views(AlertDialog d, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
    }
}
