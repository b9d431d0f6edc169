/*
 * Tests the profile options screen end to end under Robolectric. Each test launches the app
 * through Host, adds a profile from a .reg file, opens its options through the profile list's row
 * popup, taps one preference and works the dialog it opens. Results are checked through dialog
 * messages, toasts, the navigation destination and the key=value lines of the stored profile file,
 * read back with field. The RKL tests also start the rkl server through Host and read the expected
 * keys from the copied rkl.conf, so the server and the test read the same data copy.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static com.daltatro.android.ipclient.Steps.addProfile;
import static com.daltatro.android.ipclient.Steps.button;
import static com.daltatro.android.ipclient.Steps.destination;
import static com.daltatro.android.ipclient.Steps.dialog;
import static com.daltatro.android.ipclient.Steps.errText;
import static com.daltatro.android.ipclient.Steps.message;
import static com.daltatro.android.ipclient.Steps.pickFile;
import static com.daltatro.android.ipclient.Steps.press;
import static com.daltatro.android.ipclient.Steps.pressAndWait;
import static com.daltatro.android.ipclient.Steps.shown;
import static com.daltatro.android.ipclient.Steps.stored;
import static com.daltatro.android.ipclient.Steps.title;
import static com.daltatro.android.ipclient.Steps.views;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileOptionsTest {
    @Test
    public void changePinStoresTheNewPin() throws Exception {
        AmiVpnClient a = options("user1.reg", "user1");
        AlertDialog pin = option(a, "user_changepin");
        fill(pin, "111111", "222222", "222222");
        press(pin, DialogInterface.BUTTON_POSITIVE);
        assertFalse(pin.isShowing());
        assertEquals(a.getString(R.string.pin_pinchanged), ShadowToast.getTextOfLatestToast());
        // The stored PINHASH is the lowercase hex SHA-256 of the new PIN, computed here the same
        // way.
        assertEquals(sha256("222222"), field(a, "user1", "PINHASH"));
    }

    @Test
    public void changePinNeedsSixCharsAndConfirmationAndCountsWrongOldPin() throws Exception {
        AmiVpnClient a = options("user1.reg", "user1");
        AlertDialog pin = option(a, "user_changepin");
        String before = field(a, "user1", "PINHASH");
        // user1 starts with 3 attempts (see the information test). Only the two wrong old PINs
        // cost one each, 3 to 2 to 1; the short PIN and the mismatched confirmation cost nothing.
        Object[][] cases = {  // old, new, confirm -> what the person is told
                {"111111", "12345", "12345", a.getString(R.string.pin_pinwronglen)},
                {"111111", "123456", "123457", a.getString(R.string.pin_pinwrongconfirm)},
                {"999999", "123456", "123456", errText(a, 40)},
                {"999999", "123456", "123456", errText(a, 41)},
        };
        for (Object[] c : cases) {
            fill(pin, (String) c[0], (String) c[1], (String) c[2]);
            press(pin, DialogInterface.BUTTON_POSITIVE);
            // Each rejection shows a message dialog while the PIN dialog stays open for another
            // try.
            assertEquals(c[3], message(dialog()));
            assertTrue(pin.isShowing());
        }
        assertEquals(before, field(a, "user1", "PINHASH"));
        assertEquals("1", field(a, "user1", "ATTEMPTS"));
        // The last attempt: the profile is deleted.
        fill(pin, "999999", "123456", "123456");
        press(pin, DialogInterface.BUTTON_POSITIVE);
        // With one attempt left, a third wrong old PIN deletes the profile file and closes the PIN
        // dialog.
        assertEquals(errText(a, 42), message(dialog()));
        assertFalse(pin.isShowing());
        assertFalse(new File(a.getFilesDir(), "reginfo/user1.reg").exists());
    }

    @Test
    public void renameThenDelete() throws Exception {
        AmiVpnClient a = options("user1.reg", "user1");
        AlertDialog rename = option(a, "user_rename");
        views(rename, EditText.class).get(0).setText("Carol");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        // The rename changes the stored profile name and the toolbar title.
        assertEquals(List.of("Carol"), stored(a));
        assertEquals("Carol", ((Toolbar) a.findViewById(R.id.main_toolbar)).getTitle().toString());
        assertEquals(a.getString(R.string.user_reginforenamed), ShadowToast.getTextOfLatestToast());

        AlertDialog delete = option(a, "user_delete");
        // Deleting first asks for confirmation; only the positive button deletes.
        assertEquals(a.getString(R.string.user_reginfoshoulddelete), message(delete));
        press(delete, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), stored(a));
        assertEquals(a.getString(R.string.user_reginfodeleted), ShadowToast.getTextOfLatestToast());
        // With the profile gone, the app navigates back to the main screen.
        assertEquals(R.id.mainFragment, destination(a));
    }

    @Test
    public void configurationSavesAddressesAndHostsWordOpensHostsEditor() throws Exception {
        AmiVpnClient a = options("user1.reg", "user1");
        AlertDialog cfg = option(a, "user_config");
        // Four fields, read in view order: the initial values come from user1.reg.
        assertEquals(List.of("127.0.0.1", "", "0.0.0.0", ""), texts(cfg));
        fill(cfg, "10.1.2.3", "fpsu.example", "10.1.2.4", "alt.example");
        press(cfg, DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.cfg_cfgsaved), ShadowToast.getTextOfLatestToast());
        cfg = option(a, "user_config");
        assertEquals(List.of("10.1.2.3", "fpsu.example", "10.1.2.4", "alt.example"), texts(cfg));

        // "hosts" typed as the DNS name opens the hosts editor instead of saving.
        AlertDialog hosts = hostsEditor(a);
        // The hosts list starts empty for this profile.
        assertEquals(List.of(), checkBoxes(hosts));
        EditText input = views(hosts, EditText.class).get(0);
        // Three entries are added through the editor's own Add button while the dialog stays open.
        for (String h : new String[] {"10.0.0.7", "10.0.0.8", "10.0.0.9"}) {
            input.setText(h);
            button(hosts, "Add new").performClick();
        }
        // Checking the second of the three entries and deleting it leaves the first and third.
        views(hosts, CheckBox.class).get(1).setChecked(true);
        button(hosts, "Delete checked").performClick();
        assertEquals(List.of("10.0.0.7", "10.0.0.9"), checkBoxes(hosts));
        // The positive button saves the list, and the reopened editor shows it.
        press(hosts, DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.cfg_cfgsaved), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("10.0.0.7", "10.0.0.9"), checkBoxes(hostsEditor(a)));
        // The configuration itself was not touched by the word "hosts".
        assertEquals(List.of("10.1.2.3", "fpsu.example", "10.1.2.4", "alt.example"), texts(option(a, "user_config")));
    }

    @Test
    public void changeKeysByQrPartsThenKeyPinAndPin() throws Exception {
        AmiVpnClient a = options("user1.reg", "user1");
        AlertDialog start = option(a, "user_changekeys");
        assertEquals(a.getString(R.string.chk_changekeysqrcodemsg), message(start));
        press(start, DialogInterface.BUTTON_POSITIVE);
        // Each part is read from a file: the chooser's "From file" reaches processScanData(AR_ADDKEY, text),
        // the function a scanned QR code's text reaches (ML Kit can't decode under Robolectric).
        partFromFile(a, keyPart(1, 2, "1", "AABB"));
        // After the first of two parts, the app asks for the next one.
        assertEquals(a.getString(R.string.chk_addkeysqrcodemsg), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        partFromFile(a, keyPart(1, 2, "1", "AABB"));                    // the same part again: 48
        assertEquals(errText(a, 48), ShadowToast.getTextOfLatestToast());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        partFromFile(a, keyPart(2, 2, "2", "CCDD"));                    // part of another serie: 47
        assertEquals(errText(a, 47), ShadowToast.getTextOfLatestToast());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        partFromFile(a, keyPart(2, 2, "1", "CCDD"));                    // all parts in: 49 -> PIN dialog
        // The dialog has two fields, PIN then key PIN; the key PIN is checked against PINCHECK,
        // the SHA-256 of "keypin" in every part.
        AlertDialog pins = dialog();
        assertEquals(a.getString(R.string.pin_inputpin), shadowOf(pins).getTitle().toString());
        fill(pins, "111111", "wrongkeypin");
        press(pins, DialogInterface.BUTTON_POSITIVE);
        // A wrong key PIN shows error 51 and leaves the PIN dialog open.
        assertEquals(errText(a, 51), message(dialog()));
        assertTrue(pins.isShowing());
        fill(pins, "111111", "keypin");
        press(pins, DialogInterface.BUTTON_POSITIVE);
        assertFalse(pins.isShowing());
        assertEquals(a.getString(R.string.chk_keyschanged), ShadowToast.getTextOfLatestToast());
        // The DATA of the parts is joined in part order, AABB then CCDD, whatever order the parts
        // arrived in.
        assertEquals("AABBCCDD", field(a, "user1", "KEYS"));
        assertEquals("MAGMA", field(a, "user1", "KEYTYPE"));
        assertEquals("2032-01-31", field(a, "user1", "KEYOFFTIME"));
    }

    @Test
    public void changeKeysFromRklServer() throws Exception {
        // startServer does nothing if the rkl server is already running, so tests may call it
        // again.
        Host.startServer("rkl");
        // The client sends the profile name as login and its PIN as password; the RKL stand-in hands keys
        // to identity 100 1 4 only for crmkuser / 444444.
        AmiVpnClient a = options("crmk/crmkuser.reg", "crmkuser");
        // The expected keys are read before the change, from the same rkl.conf the server uses.
        String newKeys = rklKeys("100 1 4 1");
        AlertDialog pin = rklPinPrompt(a);
        views(pin, EditText.class).get(0).setText("999999");
        // pressAndWait is used because the PIN check goes through the server, not just the main
        // thread.
        AlertDialog box = pressAndWait(pin, DialogInterface.BUTTON_POSITIVE);
        assertEquals(errText(a, 40), message(box));
        // One wrong PIN leaves crmkuser 2 attempts; the later successful change sets it back to 3.
        assertEquals("2", field(a, "crmkuser", "ATTEMPTS"));

        pin = rklPinPrompt(a);
        views(pin, EditText.class).get(0).setText("444444");
        pressAndWait(pin, DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.chk_keyschanged), ShadowToast.getTextOfLatestToast());
        assertEquals(newKeys, field(a, "crmkuser", "KEYS"));
        assertEquals("MAGMA", field(a, "crmkuser", "KEYTYPE"));
        assertEquals("2031-12-31", field(a, "crmkuser", "KEYOFFTIME"));
        assertEquals("3", field(a, "crmkuser", "ATTEMPTS"));
    }

    @Test
    public void rklKeyChangeOfAnotherProfileAsksItsPinWhileBaseIsCurrent() throws Exception {
        Host.startServer("rkl");
        // Launched directly because two profiles are needed; the first added becomes current.
        AmiVpnClient a = Host.launch().get();
        addProfile(a, "base.reg");
        addProfile(a, "user1.reg");
        assertEquals("base", a.getCurUser());
        openOptions(a, "user1");
        // RKL: after address and port, user1's PIN is asked for.
        AlertDialog form = option(a, "user_changekeys_rkl");
        fill(form, "127.0.0.1", String.valueOf(Host.RKL_PORT));
        // The wait below stops either when the form closes or when its title turns into the PIN
        // prompt, so a form closed by a failure ends the wait early and the assertion then fails
        // with its message.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog next = dialog();
        Host.waitFor(() -> !next.isShowing() || title(next).equals(a.getString(R.string.pin_inputpin)), 10000);
        assertEquals("RKL key change asks for the PIN", a.getString(R.string.pin_inputpin), title(next));
        // No PIN has been entered yet, so user1 still has all 3 attempts.
        assertEquals("3", field(a, "user1", "ATTEMPTS"));
    }

    @Test
    public void informationTableShowsTheProfile() throws Exception {
        AmiVpnClient a = options("user1.reg", "user1");
        AlertDialog info = option(a, "user_info");
        // Each row's TextViews are collected in view order: label, value and, for some rows, a
        // name.
        TableLayout table = views(info, TableLayout.class).get(0);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            List<String> cells = new ArrayList<>();
            for (TextView t : views(table.getChildAt(i), TextView.class)) cells.add(t.getText().toString());
            rows.add(cells);
        }
        assertEquals(List.of(
                List.of(a.getString(R.string.SYSTEM), "100", "Stub system"),
                List.of(a.getString(R.string.GROUP), "1"),
                List.of(a.getString(R.string.CLIENT), "1", "User One"),
                List.of(a.getString(R.string.SERIE), "1"),
                List.of(a.getString(R.string.KEYTYPE), "GOST89"),
                List.of(a.getString(R.string.KEYOFFTIME), "2030-12-31"),
                List.of(a.getString(R.string.PINATTEMPTS), "3")), rows);
    }

    // ---- helpers ----

    /** Launches with the profile of file and opens its options from the profile list. */
    private static AmiVpnClient options(String file, String name) throws Exception {
        AmiVpnClient a = Host.launch().get();
        addProfile(a, file);
        openOptions(a, name);
        return a;
    }

    /** Profile list (main screen's users button), the row's popup menu, "options". */
    private static void openOptions(AmiVpnClient a, String name) {
        a.findViewById(R.id.usersButton).performClick();
        Host.idle();
        RecyclerView rv = a.findViewById(R.id.userRecyclerView);
        View row = null;
        // Matches rows by the radio button's text; if no row matches, the assertion fails with the
        // profile name.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (((TextView) rv.getChildAt(i).findViewById(R.id.userRadioButton)).getText().toString().equals(name))
                row = rv.getChildAt(i);
        assertNotNull(name, row);
        row.findViewById(R.id.userMenuButton).performClick();
        Host.idle();
        // The row menu is shown as a PopupWindow; the one opened last is taken.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = views(popup.getContentView(), ListView.class).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == R.id.user_options) list.performItemClick(null, i, 0);
        Host.idle();
        // Options must have navigated to the profile preferences screen.
        assertEquals(R.id.userPreferencesFragment, destination(a));
    }

    /** Taps a preference of the profile options screen; returns the dialog it opens. */
    private static AlertDialog option(AmiVpnClient a, String key) {
        // The cast fails unless the preferences screen is the fragment shown.
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) shown(a);
        f.findPreference(key).performClick();
        Host.idle();
        return dialog();
    }

    private static AlertDialog hostsEditor(AmiVpnClient a) {
        AlertDialog cfg = option(a, "user_config");
        // The second field is the DNS name; the word "hosts" there opens the hosts editor.
        views(cfg, EditText.class).get(1).setText("hosts");
        press(cfg, DialogInterface.BUTTON_POSITIVE);
        AlertDialog hosts = dialog();
        // The editor must be a new dialog, not the configuration dialog still in front.
        assertNotSame(cfg, hosts);
        return hosts;
    }

    /** RKL form (address, port) filled and confirmed; returns the PIN prompt. */
    private static AlertDialog rklPinPrompt(AmiVpnClient a) {
        AlertDialog form = option(a, "user_changekeys_rkl");
        fill(form, "127.0.0.1", String.valueOf(Host.RKL_PORT));
        press(form, DialogInterface.BUTTON_POSITIVE);
        // The RKL form must be followed by the PIN prompt, checked by its title.
        assertEquals(a.getString(R.string.pin_inputpin), title(dialog()));
        return dialog();
    }

    /** Answers the key-part source chooser with "From file" and a file holding the part. */
    private static void partFromFile(AmiVpnClient a, String text) throws Exception {
        // The chooser's button labelled qrcode_from_binary is the "From file" choice.
        button(dialog(), a.getString(R.string.qrcode_from_binary)).performClick();
        Host.idle();
        pickFile(a, "part", text);
    }

    /** A key part in the format of stubs/README.md; key PIN "keypin". */
    private static String keyPart(int i, int n, String serie, String data) throws Exception {
        // keyPart(1, 2, "1", "AABB") gives PART=1/2, SERIE=1 and DATA=AABB; ID, PINCHECK, KEYTYPE
        // and KEYOFFTIME are the same for every part.
        return "IPCLIENT-KEYPART 1\nID=keys-7\nSERIE=" + serie + "\nPART=" + i + "/" + n + "\nPINCHECK=" + sha256("keypin")
                + "\nKEYTYPE=MAGMA\nKEYOFFTIME=2032-01-31\nDATA=" + data + "\n";
    }

    /** The keys the RKL stand-in hands out for "system group client serie" (rkl.conf). */
    private static String rklKeys(String identity) throws Exception {
        // The space after the identity stops "100 1 4 1" from matching a line for serie 10; the
        // keys are the last word of the line.
        for (String l : Files.readAllLines(Host.dataDir().resolve("rkl.conf")))
            if (l.startsWith("keys " + identity + " ")) { String[] w = l.trim().split("\\s+"); return w[w.length - 1]; }
        throw new AssertionError(identity);
    }

    private static String sha256(String s) throws Exception {
        // HexFormat.of() gives lowercase hex.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    /** A key of the stored profile record (stand-in store, filesDir/reginfo/<name>.reg). */
    private static String field(Activity a, String name, String key) throws Exception {
        // The "=" after the key keeps KEYS from matching KEYTYPE or KEYOFFTIME lines; the first
        // match wins, and null means the key is absent.
        for (String l : Files.readAllLines(new File(a.getFilesDir(), "reginfo/" + name + ".reg").toPath()))
            if (l.startsWith(key + "=")) return l.substring(key.length() + 1);
        return null;
    }

    private static void fill(AlertDialog d, String... values) {
        List<EditText> f = views(d, EditText.class);
        // Fills the first values.length fields in view order and leaves the rest unchanged; more
        // values than fields throws.
        for (int i = 0; i < values.length; i++) f.get(i).setText(values[i]);
    }

    private static List<String> texts(AlertDialog d) {
        List<String> l = new ArrayList<>();
        for (EditText e : views(d, EditText.class)) l.add(e.getText().toString());
        return l;
    }

    private static List<String> checkBoxes(AlertDialog d) {
        List<String> l = new ArrayList<>();
        // Each checkbox label is one host entry, in list order.
        for (CheckBox c : views(d, CheckBox.class)) l.add(c.getText().toString());
        return l;
    }
}
