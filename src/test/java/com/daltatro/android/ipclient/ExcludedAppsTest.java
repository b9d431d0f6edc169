/*
 * Tests the excluded apps screen and how its list reaches the tunnel. Apps are installed into
 * Robolectric's package manager and the screen is reached through Steps. Rows are read by laying
 * out the RecyclerView by hand. Results are checked in the blacklist file and in
 * Host.disallowedApps, where the tests read the names given to the tunnel. Connections use the
 * base profile, which needs no PIN, and endConnection ends the service after each test.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static com.daltatro.android.ipclient.Steps.destination;
import static com.daltatro.android.ipclient.Steps.leave;
import static com.daltatro.android.ipclient.Steps.openSettingsItem;
import static com.daltatro.android.ipclient.Steps.shown;
import static com.daltatro.android.ipclient.Steps.writeSerial;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExcludedAppsTest {
    /**
     * Package name and label of the app these tests install: rows show the label, and the
     * blacklist file holds the package name.
     */
    private static final String FAKE = "org.example.fakeapp", FAKE_LABEL = "Fake App";

    @After
    public void endConnection() {
        // The service is null when a test never connected.
        AmiVpnService s = Host.service();
        if (s != null) s.endVpnService();
    }

    /** Job 9: switch, add from the installed apps list, remove; stored in the file blacklist and in the switch state. */
    @Test
    public void excludedAppsSwitchAddAndRemove() throws Exception {
        installFakeApp();
        AmiVpnClient client = Host.launch().get();
        // The file holds one package name per line, as read back by readAllLines below.
        File stored = new File(client.getFilesDir(), "blacklist");

        openExcludedApps(client);
        CompoundButton sw = client.findViewById(R.id.blacklistSwitch);
        assertFalse(sw.isChecked());
        // A fresh start has the switch off and an empty list.
        assertTrue(rowTexts(client, R.id.blacklistRecyclerView, R.id.blacklistItemName).isEmpty());
        sw.performClick();
        Host.idle();

        addFromAppList(client, FAKE_LABEL);
        assertEquals(List.of(FAKE_LABEL), rowTexts(client, R.id.blacklistRecyclerView, R.id.blacklistItemName));
        assertEquals(List.of(FAKE), Files.readAllLines(stored.toPath()));

        // Reopening builds the screen anew, so the switch state and list shown come from what was
        // stored.
        leave(client); // and back: the switch and the list are as left
        openExcludedApps(client);
        assertTrue(((CompoundButton) client.findViewById(R.id.blacklistSwitch)).isChecked());
        assertEquals(List.of(FAKE_LABEL), rowTexts(client, R.id.blacklistRecyclerView, R.id.blacklistItemName));
        // Deleting row 0 removes the only app; the file must be empty once the screen has been
        // left.
        row(client, R.id.blacklistRecyclerView, 0).findViewById(R.id.blacklistDeleteButton).performClick();
        Host.idle();
        assertTrue(rowTexts(client, R.id.blacklistRecyclerView, R.id.blacklistItemName).isEmpty());
        leave(client);
        assertEquals(List.of(), Files.readAllLines(stored.toPath()));
    }

    /**
     * Job 9: a change of the excluded apps while connected offers to reconnect; Yes reconnects with the new list
     * given to the tunnel. First the apps list route (add, switch on), then a change of the switch alone (off).
     */
    @Test
    public void changeWhileConnectedOffersReconnect() throws Exception {
        installFakeApp();
        AmiVpnClient client = Host.launch().get();
        // Connected first, so that leaving the screen after a change offers to reconnect.
        connectBaseProfile(client);

        openExcludedApps(client);
        addFromAppList(client, FAKE_LABEL);
        // The switch is turned on after adding, so both the list and the switch have changed
        // before leaving.
        client.findViewById(R.id.blacklistSwitch).performClick();
        Host.idle();
        // Cleared so that after the reconnect it holds only what the new tunnel was given, not
        // names from the first connect.
        Host.disallowedApps.clear();
        leave(client);
        acceptReconnect(client);
        assertEquals(List.of(FAKE), Host.disallowedApps);

        openExcludedApps(client);
        // Second round: only the switch changes, now to off, so the reconnect must give the tunnel
        // no excluded apps.
        client.findViewById(R.id.blacklistSwitch).performClick();
        Host.idle();
        Host.disallowedApps.clear();
        leave(client);
        acceptReconnect(client);
        assertEquals("switch off: nothing excluded", List.of(), Host.disallowedApps);
    }

    /** Rule: a second tap on a row's delete while it is being removed removes nothing more. */
    @Test
    public void deleteTappedTwiceRemovesOneApp() throws Exception {
        installFakeApp();
        installApp("org.example.other", "Other");
        AmiVpnClient client = Host.launch().get();
        // Written directly so the screen opens with two rows: FAKE first, the other app second.
        Files.writeString(new File(client.getFilesDir(), "blacklist").toPath(), FAKE + "\norg.example.other\n");
        openExcludedApps(client);
        // The same button view is clicked twice before the looper runs, so the second tap comes
        // while the first removal is pending; only FAKE may go.
        View delete = row(client, R.id.blacklistRecyclerView, 0).findViewById(R.id.blacklistDeleteButton);
        delete.performClick();
        delete.performClick();
        Host.idle();
        assertEquals(List.of("Other"), rowTexts(client, R.id.blacklistRecyclerView, R.id.blacklistItemName));
    }

    /**
     * Rules of the tunnel's list (AmiVpnService.loadBlacklist, amivpnCreateVpnInterface): names are read up to the
     * first empty line, and names of packages that are not installed are skipped.
     */
    @Test
    public void tunnelTakesInstalledNamesUpToFirstEmptyLine() throws Exception {
        installFakeApp();
        installApp("org.example.other", "Other");
        AmiVpnClient client = Host.launch().get();
        // Turns the excluded apps switch on by writing its preference directly, without opening
        // the screen.
        client.getPreferences(android.content.Context.MODE_PRIVATE).edit().putBoolean("blacklistStatus", true).commit(); // the switch's record
        // Traced: notinstalled is skipped because it is not installed, other is kept, and the
        // empty line ends reading. FAKE after it is ignored even though it is installed, so the
        // expected list is just other.
        Files.writeString(new File(client.getFilesDir(), "blacklist").toPath(), "org.example.notinstalled\norg.example.other\n\n" + FAKE + "\n");
        Host.disallowedApps.clear();
        connectBaseProfile(client);
        assertEquals(List.of("org.example.other"), Host.disallowedApps);
    }

    private static void installFakeApp() {
        installApp(FAKE, FAKE_LABEL);
    }

    private static void installApp(String name, String label) {
        // The label and FLAG_INSTALLED make the app appear in the installed apps list under that
        // label and count as installed.
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = name;
        ai.nonLocalizedLabel = label;
        ai.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        pi.applicationInfo = ai;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** Licence record (stubs/README.md), the base profile (no PIN) from its registration file, FPSU stand-in, connect. */
    private static void connectBaseProfile(AmiVpnClient client) throws Exception {
        writeSerial(client, "TEST-1", "T", "M", "7", LocalDate.now().plusYears(1).toString());
        Host.startServer("fpsu");
        // The base profile's registration text is read from Host's data folder and added directly,
        // with no picker or naming dialog.
        assertNotNull(client.amiAddUser(Files.readString(Host.dataDir().resolve("base.reg"))));
        client.amiUpdateActivity(true);
        client.findViewById(R.id.main_connect).performClick();
        // Waits up to 10000 ms for the client to report the FPSU connection.
        assertTrue("connected", Host.waitFor(client::amiIsConnectedToFPSU, 10000));
    }

    private static void acceptReconnect(AmiVpnClient client) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The offer must be the latest dialog, still showing, with the apply message; Yes must
        // close it and lead to a new connection.
        assertTrue("no offer to reconnect after the change", ask != null && ask.isShowing()
                && client.getString(R.string.blacklist_apply_message).equals(shadowOf(ask).getMessage().toString()));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(ask.isShowing());
        assertTrue("reconnected", Host.waitFor(client::amiIsConnectedToFPSU, 10000));
    }

    private static void openExcludedApps(AmiVpnClient client) {
        openSettingsItem(client, "excluded_apps");
        assertEquals(R.id.blacklistFragment, destination(client));
    }

    /** The add button, a tick at the app of that label in the installed apps list, then back. */
    private static void addFromAppList(AmiVpnClient client, String label) {
        client.findViewById(R.id.addBlacklistButton).performClick();
        Host.idle();
        assertEquals(R.id.appListFragment, destination(client));
        // On the app list the row's text is its check box label, so indexOf finds the row of the
        // wanted app.
        List<String> labels = rowTexts(client, R.id.appRecyclerView, R.id.appCheckBox);
        int i = labels.indexOf(label);
        assertTrue(labels.toString(), i >= 0);
        // Ticking the box selects the app; leaving the list returns to the excluded apps screen,
        // where the app must then be listed.
        row(client, R.id.appRecyclerView, i).findViewById(R.id.appCheckBox).performClick();
        leave(client);
        assertEquals(R.id.blacklistFragment, destination(client));
    }

    private static View row(AmiVpnClient client, int list, int position) {
        // shown() gives the fragment on screen, so the list is looked up in the current screen's
        // view.
        RecyclerView rv = shown(client).requireView().findViewById(list);
        // Robolectric does no real layout, so the list is measured and laid out at 1080 by 4000
        // pixels by hand. Without this no view holder is bound and the lookup below returns null.
        // Rows beyond 4000 pixels would still be missing.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rowTexts(AmiVpnClient client, int list, int textId) {
        RecyclerView rv = shown(client).requireView().findViewById(list);
        List<String> texts = new ArrayList<>();
        // Each row is fetched through row(), which lays the list out again every time; the count
        // comes from the adapter, not from the rows bound.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            texts.add(((TextView) row(client, list, i).findViewById(textId)).getText().toString());
        return texts;
    }
}
