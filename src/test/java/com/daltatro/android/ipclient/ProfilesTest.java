/*
 * Drives the profile screens of AmiVpnClient under Robolectric. It adds a registration profile
 * from a picked file, from decoded QR text or from a CRMK server form, then names or cancels it,
 * and it chooses, configures and removes profiles in the list. Each test launches the activity
 * through Host and acts through the Steps helpers and the private helpers below. It checks the
 * stored names with stored(a) and the name shown on the main screen. Clicks and presses are
 * followed by Host.idle() before the next lookup, and dialog() is called right after the action
 * meant to open one, so the order of calls matters.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static com.daltatro.android.ipclient.Steps.addProfile;
import static com.daltatro.android.ipclient.Steps.destination;
import static com.daltatro.android.ipclient.Steps.dialog;
import static com.daltatro.android.ipclient.Steps.errText;
import static com.daltatro.android.ipclient.Steps.message;
import static com.daltatro.android.ipclient.Steps.pickFile;
import static com.daltatro.android.ipclient.Steps.press;
import static com.daltatro.android.ipclient.Steps.pressAndWait;
import static com.daltatro.android.ipclient.Steps.shown;
import static com.daltatro.android.ipclient.Steps.stored;
import static com.daltatro.android.ipclient.Steps.views;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    @Test
    public void addFromFileOnMainScreenCancelDeletesOkRenames() throws Exception {
        AmiVpnClient a = Host.launch().get();
        // Cancel in the naming dialog deletes the profile just added.
        contextItem(a.findViewById(R.id.main_adduser), R.id.adduserbin);
        // pickFile supplies the text of user1.reg as the chosen file, which brings up the naming
        // dialog closed here with Cancel.
        pickFile(a, read("user1.reg"));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // With nothing stored, the main screen keeps offering its add button.
        assertEquals(List.of(), stored(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_adduser).getVisibility());

        contextItem(a.findViewById(R.id.main_adduser), R.id.adduserbin);
        pickFile(a, read("user1.reg"));
        AlertDialog naming = dialog();
        assertEquals(a.getString(R.string.user_reginforename), message(naming));
        EditText name = views(naming, EditText.class).get(0);
        // The naming field comes prefilled with user1, and whatever is in it when OK is pressed
        // becomes the stored name.
        assertEquals("user1", name.getText().toString());
        name.setText("Alice");
        press(naming, DialogInterface.BUTTON_POSITIVE);
        assertFalse(naming.isShowing());
        // Only the new name is stored, so naming replaces the profile's name instead of adding a
        // second entry.
        assertEquals(List.of("Alice"), stored(a));
        assertEquals("Alice", shownProfile(a));
        // Once a profile exists, the profile list button shows and the toast confirms the
        // addition.
        assertEquals(View.VISIBLE, a.findViewById(R.id.usersButton).getVisibility());
        assertEquals(a.getString(R.string.user_reginfoadded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addFromFileInProfileListCancelDeletesOkRenames() throws Exception {
        AmiVpnClient a = Host.launch().get();
        // user1 is stored first, so the list already has a row before the profile added from
        // inside it.
        addProfile(a, "user1.reg");
        a.findViewById(R.id.usersButton).performClick();
        Host.idle();
        assertEquals(R.id.usersFragment, destination(a));

        // Cancel in the naming dialog deletes the profile just added.
        contextItem(a.findViewById(R.id.add_user_button), R.id.adduserbin);
        pickFile(a, read("radius.reg"));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancel removes only the profile just added; the earlier user1 stays.
        assertEquals(List.of("user1"), stored(a));

        contextItem(a.findViewById(R.id.add_user_button), R.id.adduserbin);
        pickFile(a, read("radius.reg"));
        AlertDialog naming = dialog();
        views(naming, EditText.class).get(0).setText("zed");
        press(naming, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("user1", "zed"), stored(a));
        // The person picks the row showing "user1": it must become the current profile.
        row(a, "user1").performClick();
        Host.idle();
        // Navigating up returns to the main screen, the only place shownProfile can read the
        // current profile from.
        a.onSupportNavigateUp();
        Host.idle();
        assertEquals("the row showing user1 chooses user1", "user1", shownProfile(a));
    }

    @Test
    public void qrTextTakesTheAddPathWithItsErrors() throws Exception {
        AmiVpnClient a = Host.launch().get();
        MainFragment main = (MainFragment) shown(a);
        // A scanned QR code (camera or image) reaches mainAct.amiAddUser(rawValue) and then renameNewUser;
        // ML Kit can't decode under Robolectric, so the decoded text goes in there.
        String text = read("user1.reg");
        main.renameNewUser(a.amiAddUser(text), false);
        Host.idle();
        AlertDialog naming = dialog();
        // The QR path prefills the naming dialog just as the file path does.
        assertEquals("user1", views(naming, EditText.class).get(0).getText().toString());
        press(naming, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("user1"), stored(a));
        assertEquals("user1", shownProfile(a));

        // The same text again: the name exists (38); a QR code that isn't a registration file (28). No naming dialog.
        assertNull(a.amiAddUser(text));
        Host.idle();
        assertEquals(errText(a, 38), message(dialog()));
        assertNull(a.amiAddUser("https://example.org/some/other/qr"));
        Host.idle();
        assertEquals(errText(a, 28), message(dialog()));
        // Neither failed add touches the store.
        assertEquals(List.of("user1"), stored(a));
    }

    @Test
    public void addFromCrmkServerThenRename() throws Exception {
        Host.startServer("crmk");
        AmiVpnClient a = Host.launch().get();
        contextItem(a.findViewById(R.id.main_adduser), R.id.addusercrmk);
        AlertDialog form = dialog();
        String[] user = crmkUser("crmkuser");
        // The form's fields in order are host, port, login, id and PIN, the same order the
        // QR-filled form below checks.
        List<EditText> f = views(form, EditText.class);
        f.get(0).setText("127.0.0.1");
        f.get(1).setText(String.valueOf(Host.CRMK_PORT));
        f.get(2).setText(user[0]);
        f.get(3).setText(user[1]);
        f.get(4).setText(user[2]);
        AlertDialog naming = pressAndWait(form, DialogInterface.BUTTON_POSITIVE);
        assertFalse(form.isShowing());
        // The profile is stored under its login before naming, and pressing OK in the naming
        // dialog then replaces that name with Bob.
        assertEquals(List.of("crmkuser"), stored(a));
        assertEquals(a.getString(R.string.user_reginforename), message(naming));
        views(naming, EditText.class).get(0).setText("Bob");
        press(naming, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Bob"), stored(a));
        assertEquals("Bob", shownProfile(a));
    }

    @Test
    public void crmkFormFilledFromQrShowsServerErrorsByCode() throws Exception {
        Host.startServer("crmk");
        AmiVpnClient a = Host.launch().get();
        String[] ok = crmkUser("crmkuser"), blocked = crmkUser("blocked");
        int closed;
        // Binding port 0 gets a free port, and the try block closes it again, so the last case
        // aims at a port with no listener.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        // Each case holds port, login, id, PIN and the expected error string: a wrong PIN (ok's
        // PIN with "wrong" in front), a blocked user, an unknown login and the port with no
        // listener.
        Object[][] cases = {
                {Host.CRMK_PORT, ok[0], ok[1], "wrong" + ok[2], R.string.crmk_MDCSVR_ERR_USERWRONGPASSW},   // 8
                {Host.CRMK_PORT, blocked[0], blocked[1], blocked[2], R.string.crmk_MDCSVR_ERR_USERBLOCKED}, // 4
                {Host.CRMK_PORT, "nobody", "1", "x", R.string.crmk_MDCSVR_ERR_USERNOTFOUND},              // 3
                {closed, ok[0], ok[1], ok[2], R.string.crmk_CRMK_ERR_HOSTUNREACHEABLE},                   // 102
        };
        for (Object[] c : cases) {
            // "Fill from QR code" hands the scanned text to processScanData(AR_CRMKFILLREQUEST, text), which
            // reopens the form filled from it; the camera scanner can't run here, so the text goes in there.
            a.processScanData(AmiVpnClient.AR_CRMKFILLREQUEST, "IPCLIENT-CRMK 1\nHOST=127.0.0.1\nPORT=" + c[0]
                    + "\nLOGIN=" + c[1] + "\nID=" + c[2] + "\nPIN=" + c[3] + "\n");
            Host.idle();
            AlertDialog form = dialog();
            List<String> fields = new ArrayList<>();
            for (EditText e : views(form, EditText.class)) fields.add(e.getText().toString());
            assertEquals(List.of("127.0.0.1", String.valueOf(c[0]), c[1], c[2], c[3]), fields);
            AlertDialog box = pressAndWait(form, DialogInterface.BUTTON_POSITIVE);
            // Server errors are shown as the string for the code with "CRMK: " in front.
            assertEquals("CRMK: " + a.getString((int) c[4]), message(box));
            // After an error the form stays open for correction, and it is dismissed so each round
            // starts with no form left open.
            assertTrue(form.isShowing());
            form.dismiss();
        }
        // No failing case stored a profile.
        assertEquals(List.of(), stored(a));
    }

    @Test
    public void profileListChoosesCurrentPopupOpensOptionsAndRemoves() throws Exception {
        AmiVpnClient a = Host.launch().get();
        addProfile(a, "user1.reg");
        addProfile(a, "radius.reg");
        // Adding radius second does not change the current profile; the first added, user1, stays
        // current.
        assertEquals("user1", shownProfile(a));
        a.findViewById(R.id.usersButton).performClick();
        Host.idle();
        // Rows list radius first although it was added second, and the radio button of the current
        // profile, user1, is the checked one.
        assertEquals(List.of("radius", "user1"), rows(a));
        assertEquals(List.of(false, true), checked(a));

        row(a, "radius").performClick();
        Host.idle();
        // Tapping a row moves the single check to it.
        assertEquals(List.of(true, false), checked(a));

        popupItem(a, "user1", R.id.user_options);
        assertEquals(R.id.userPreferencesFragment, destination(a));
        // Options opens the preference screen of that profile, titled with its name.
        assertEquals("user1", ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.main_toolbar)).getTitle().toString());
        a.onSupportNavigateUp();
        Host.idle();
        assertEquals(R.id.usersFragment, destination(a));

        popupItem(a, "user1", R.id.user_remove);
        AlertDialog confirm = dialog();
        assertEquals(a.getString(R.string.user_reginfoshoulddelete), message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Confirming removal drops user1 from both the store and the visible rows.
        assertEquals(List.of("radius"), stored(a));
        assertEquals(List.of("radius"), rows(a));
        assertEquals(a.getString(R.string.user_reginfodeleted), ShadowToast.getTextOfLatestToast());

        a.onSupportNavigateUp();
        Host.idle();
        // radius, chosen before the removal, is what the main screen shows.
        assertEquals("radius", shownProfile(a));
    }

    @Test
    public void profileListRowBelowARemovedOneStillChoosesItsProfile() throws Exception {
        AmiVpnClient a = Host.launch().get();
        addProfile(a, "user1.reg");
        addProfile(a, "radius.reg");
        addProfile(a, "crmk/crmkuser.reg");
        a.findViewById(R.id.usersButton).performClick();
        Host.idle();
        // The view is kept so it can still be tapped after its row is removed.
        View removed = row(a, "crmkuser");
        popupItem(a, "crmkuser", R.id.user_remove);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        removed.performClick(); // a tap on the row going away chooses nothing
        Host.idle();
        assertEquals(List.of("radius", "user1"), rows(a));
        // radius sat below the removed row, so its position moved up by one; the tap there must
        // still choose radius and not a neighbour.
        row(a, "radius").performClick();
        Host.idle();
        assertEquals("only the tapped row is checked", List.of(true, false), checked(a));
        a.onSupportNavigateUp();
        Host.idle();
        assertEquals("radius", shownProfile(a));
    }

    // ---- helpers ----

    private static String read(String name) throws Exception {
        // Test input files are read as text from Host.dataDir().
        return Files.readString(Host.dataDir().resolve(name));
    }

    private static String shownProfile(AmiVpnClient a) {
        // Only valid while the main fragment is showing, because it reads the main screen's
        // userText view.
        return ((TextView) a.findViewById(R.id.userText)).getText().toString();
    }

    /**
     * Reads the checked state of each attached row's radio button in on-screen order, so rows
     * scrolled out of view are not counted.
     */
    private static List<Boolean> checked(AmiVpnClient a) {
        RecyclerView rv = a.findViewById(R.id.userRecyclerView);
        List<Boolean> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            l.add(((android.widget.RadioButton) rv.getChildAt(i).findViewById(R.id.userRadioButton)).isChecked());
        return l;
    }

    private static List<String> rows(AmiVpnClient a) {
        RecyclerView rv = a.findViewById(R.id.userRecyclerView);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            l.add(((TextView) rv.getChildAt(i).findViewById(R.id.userRadioButton)).getText().toString());
        return l;
    }

    /** The radio button of the profile-list row showing name. */
    private static View row(AmiVpnClient a, String name) {
        RecyclerView rv = a.findViewById(R.id.userRecyclerView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.userRadioButton);
            // Matching is by exact text, and the radio button itself is returned so a click on it
            // chooses that row.
            if (t.getText().toString().equals(name)) return t;
        }
        throw new AssertionError("no row " + name + " in " + rows(a));
    }

    /** Opens the row's popup menu and picks the item. */
    private static void popupItem(AmiVpnClient a, String name, int itemId) {
        ((View) row(a, name).getParent()).findViewById(R.id.userMenuButton).performClick();
        Host.idle();
        // The popup is taken as the latest PopupWindow Robolectric recorded for the application,
        // so it must be looked up right after the click.
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = views(popup.getContentView(), ListView.class).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // Items are matched by MenuItem id, not by position, so reordering the menu does
                // not break the helper; the id is also passed as the row id.
                list.performItemClick(null, i, itemId);
                Host.idle();
                return;
            }
        }
        fail("no popup item " + itemId);
    }

    /** login, id, password of a CRMK stand-in user (crmk.conf). */
    private static String[] crmkUser(String login) throws Exception {
        for (String l : Files.readAllLines(Host.dataDir().resolve("crmk.conf"))) {
            // A line counts only with exactly five whitespace-separated words, "user" first and
            // the login second; "user crmkuser A B C" yields {crmkuser, A, B}, and the fifth word
            // is ignored.
            String[] w = l.trim().split("\\s+");
            if (w.length == 5 && w[0].equals("user") && w[1].equals(login)) return new String[] {w[1], w[2], w[3]};
        }
        throw new AssertionError("no CRMK user " + login);
    }

    /** Taps a button that opens the add-user context menu and picks the item. */
    private static void contextItem(View button, int itemId) {
        button.performClick();
        Host.idle();
        // The add-user menu appears as a dialog whose list rows are MenuItems, so the same id
        // search as in popupItem picks the entry.
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, itemId);
                Host.idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }
}
