/*
 * Exercises the licence serial dialog reached from the settings screen. It checks how a stored
 * serial and its end of support are shown, that adding a serial from a file or from an RKL server
 * ends in an error and leaves the store as it was, deletion, and the connect button's check of the
 * serial. Serial records are written directly through Steps.writeSerial and checked through
 * serialFile. Every test opens the dialog through serialDialog, which leaves the main screen
 * showing underneath.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static com.daltatro.android.ipclient.Steps.button;
import static com.daltatro.android.ipclient.Steps.dialog;
import static com.daltatro.android.ipclient.Steps.errText;
import static com.daltatro.android.ipclient.Steps.message;
import static com.daltatro.android.ipclient.Steps.pickFile;
import static com.daltatro.android.ipclient.Steps.press;
import static com.daltatro.android.ipclient.Steps.serialFile;
import static com.daltatro.android.ipclient.Steps.shown;
import static com.daltatro.android.ipclient.Steps.views;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.preference.PreferenceFragmentCompat;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialTest {
    /**
     * Both dates are computed from today, so FUTURE is always a year ahead and PAST yesterday
     * whenever the tests run; LocalDate.toString gives the ISO yyyy-MM-dd form.
     */
    private static final String FUTURE = LocalDate.now().plusYears(1).toString(), PAST = LocalDate.now().minusDays(1).toString();

    @Test
    public void showsSerialWithTypeModelVersionAndEndOfSupport() throws Exception {
        AmiVpnClient a = Host.launch().get();
        AlertDialog d = serialDialog(a);
        assertEquals(List.of(a.getString(R.string.serial_noserial)), lines(d));
        assertNotEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility()); // nothing to delete
        d.dismiss();

        writeSerial(a, FUTURE);
        // A serial still in support shows one line: the serial, then type, model and version in
        // parentheses.
        assertEquals(List.of("SN-0001 (IPCLIENT ANDROID v7.3)"), lines(serialDialog(a)));
        writeSerial(a, PAST);
        d = serialDialog(a);
        // Once the end date has passed, a second line carries the end-of-support text, and the
        // positive button reads as the delete action.
        assertEquals(List.of("SN-0001 (IPCLIENT ANDROID v7.3)", a.getString(R.string.NERROR_SERIALSUPPORTEND)), lines(d));
        assertEquals(a.getString(R.string.serial_delete), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void addFromFileIsRefusedAndKeepsTheInstalledSerial() throws Exception {
        AmiVpnClient a = Host.launch().get();
        writeSerial(a, FUTURE);
        // The file's text is kept to prove below that the refused add leaves it unchanged.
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
        // The test expects error text 61 for the file holding SN-0002, and the stored SN-0001
        // record stays byte for byte the same.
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
        // After confirming, a message box reports the deletion and the serial file no longer
        // exists, so the dialog falls back to its no-serial line.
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
        // Clicking OK opens a splash dialog, and the result is read only after the splash has
        // closed, waited for up to 15000 ms.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog splash = dialog();
        assertTrue(Host.waitFor(() -> !splash.isShowing(), 15000));
        // The RKL attempt ends with error text 114, the form stays open and no serial file is
        // written.
        assertEquals(errText(a, 114), message(dialog()));
        assertTrue(form.isShowing());
        assertFalse(serialFile(a).exists());
    }

    @Test
    public void connectNeedsSerialWhoseSupportHasNotEnded() throws Exception {
        AmiVpnClient a = Host.launch().get();
        assertNotNull(a.amiAddUser(Files.readString(Host.dataDir().resolve("user1.reg")))); // setup: the add path's function
        // amiUpdateActivity(true) refreshes the main screen so the connect button shows for the
        // added profile.
        a.amiUpdateActivity(true);
        Host.idle();
        View connect = a.findViewById(R.id.main_connect);
        assertEquals(View.VISIBLE, connect.getVisibility());
        connect.performClick();
        Host.idle();
        // With no serial stored, connect shows error text 61; with a serial whose support ended
        // yesterday, it shows error text 44.
        assertEquals(errText(a, 61), message(dialog()));
        dialog().dismiss();

        writeSerial(a, PAST);
        connect.performClick();
        Host.idle();
        assertEquals(errText(a, 44), message(dialog()));
    }

    // ---- helpers ----

    /** The serial record SN-0001 (IPCLIENT ANDROID v7.3) with that end of support, written into the stand-in's store. */
    private static void writeSerial(Activity a, String supportEnd) throws Exception {
        // Every serial written here shares serial, type, model and version, and only the
        // end-of-support date differs.
        Steps.writeSerial(a, "SN-0001", "IPCLIENT", "ANDROID", "7.3", supportEnd);
    }

    /** Main toolbar's settings button, then "Licence serial". */
    private static AlertDialog serialDialog(AmiVpnClient a) {
        a.findViewById(R.id.settingsButton).performClick();
        Host.idle();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) shown(a);
        f.findPreference("serial").performClick();
        Host.idle();
        AlertDialog d = dialog();
        // The dialog is checked by its title, then the settings screen is left, so the returned
        // dialog is still open over the main screen.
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
}
