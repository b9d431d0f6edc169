/*
 * Checks the statistics screen on a live connection. Each test connects a licensed client with a
 * registration text and opens Statistics from settings. It then lets the main looper advance in
 * one-second steps until the table shows the expected numbers. Packets are written into
 * Host.tunnelPeer, and the counters are read back through cell, which finds a table row by its
 * host name. The @After hook ends the service Host keeps static, so the next test starts without a
 * connection.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static com.daltatro.android.ipclient.Steps.chooseAddFromFile;
import static com.daltatro.android.ipclient.Steps.WAIT;
import static com.daltatro.android.ipclient.Steps.destination;
import static com.daltatro.android.ipclient.Steps.findEdit;
import static com.daltatro.android.ipclient.Steps.launchLicensed;
import static com.daltatro.android.ipclient.Steps.shown;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.preference.PreferenceFragmentCompat;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: the statistics screen while connected. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private AmiVpnClient client;

    @Test
    public void countersRefreshEachSecondAndClear() throws Exception {
        connect(Files.readString(Host.dataDir().resolve("user1.reg")));
        openStatistics();
        assertEquals(client.getString(R.string.stat_firewall) + " stateful", text(R.id.stat_firewall));
        assertEquals(client.getString(R.string.stat_cryptoprot) + " " + client.getString(R.string.stat_cryptoprotGOST89),
                text(R.id.stat_cryptoprot));
        // Each cell holds two numbers on two lines; "0\n0" means both are zero before any packet
        // is sent.
        assertTrue("hosts from the FPSU listed", refreshUntil(() -> "0\n0".equals(cell("10.10.0.5", 1))));

        // one packet at a time: Host's tunnel is a stream socket, so back-to-back packets would be read as one
        Host.tunnelPeer.write(ByteBuffer.wrap(ipv4Packet(28, "10.10.0.5")));
        assertTrue("packet sent and echoed", refreshUntil(() -> "1\n1".equals(cell("10.10.0.5", 1))
                && "28\n28".equals(cell("10.10.0.5", 2))));
        Host.tunnelPeer.write(ByteBuffer.wrap(new byte[10])); // too short for an IPv4 header: counted under "other"
        assertTrue("short packet under other", refreshUntil(() -> "10\n10".equals(cell(client.getString(R.string.stat_other), 2))));

        client.findViewById(R.id.stat_clear).performClick();
        assertTrue("cleared", refreshUntil(() -> "0\n0".equals(cell("10.10.0.5", 1)) && "0\n0".equals(cell("10.10.0.5", 2))));
    }

    /** Rule: the crypto protocol shown is the one the FPSU admitted (identity 100 1 5 admits only MGM: GOST89 refused with 58). */
    @Test
    public void cryptoProtocolShowsWhatTheFpsuAdmitted() throws Exception {
        connect(Files.readString(Host.dataDir().resolve("user1.reg")).replace("NAME=user1", "NAME=mgm").replace("CLIENT=1", "CLIENT=5"));
        openStatistics();
        assertTrue(refreshUntil(() -> (client.getString(R.string.stat_cryptoprot) + " " + client.getString(R.string.stat_cryptoprotMGM))
                .equals(text(R.id.stat_cryptoprot))));
    }

    @After
    public void tearDown() throws Exception {
        // End what this test started: the FPSU connection and the service (Host keeps it in a static field).
        Steps.endClientService();
    }

    // ---- helpers

    /** Licensed client, profile added from file (add-user menu, picker, naming dialog OK), connected with its PIN. */
    private void connect(String regText) throws Exception {
        client = launchLicensed().get();
        // The registration text goes into a temp file because the app reads it through the Uri the
        // file picker returns.
        File f = Files.createTempFile("reg", ".reg").toFile();
        Files.writeString(f.toPath(), regText);
        chooseAddFromFile(client);
        Intent picker = shadowOf(client).getNextStartedActivityForResult().intent;
        shadowOf(client).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Host.idle();
        // The positive button of the naming dialog accepts the proposed profile name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Keeping the current dialog lets waitFor notice, by identity, when the PIN prompt
        // replaces it rather than matching the old one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        client.findViewById(R.id.main_connect).performClick();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, WAIT));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The PIN goes into the first text field found in the prompt's view tree.
        findEdit(prompt.getWindow().getDecorView()).setText("111111");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The connection completes off the main thread, so the service flag is polled for up to
        // WAIT milliseconds.
        assertTrue("connected", Host.waitFor(() -> Host.service() != null && Host.service().amiConnected, WAIT));
        Host.idle();
    }

    /** Main screen Settings, then "Statistics" (shown only while connected). */
    private void openStatistics() {
        client.findViewById(R.id.settingsButton).performClick();
        Host.idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) shown(client);
        // The item must be visible here, since it is shown only while connected.
        assertTrue(settings.findPreference("statistics").isVisible());
        settings.findPreference("statistics").performClick();
        Host.idle();
        assertEquals(R.id.statisticsFragment, destination(client));
    }

    /** Lets the screen's one-second timer run until cond holds. */
    private static boolean refreshUntil(BooleanSupplier cond) throws InterruptedException {
        // Up to 30 rounds of 1000 ms of looper time, each followed by 100 ms of real sleep so
        // background threads can deliver. A condition still unmet after that returns false, so the
        // assert fails instead of hanging.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            if (cond.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    private String text(int id) {
        return ((TextView) client.findViewById(id)).getText().toString();
    }

    /** Text of column col in the statistics row of host, or null. */
    private String cell(String host, int col) {
        TableLayout table = client.findViewById(R.id.stat_table);
        // Starts at child 1, so the first row of the table is never matched as a host; names are
        // trimmed before comparing.
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().trim().equals(host))
                return ((TextView) row.getChildAt(col)).getText().toString();
        }
        return null;
    }

    private static byte[] ipv4Packet(int len, String dst) throws Exception {
        byte[] p = new byte[len];
        p[0] = 0x45;
        p[2] = (byte) (len >> 8);
        p[3] = (byte) len;
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(java.net.InetAddress.getByName("10.10.0.11").getAddress(), 0, p, 12, 4);
        System.arraycopy(java.net.InetAddress.getByName(dst).getAddress(), 0, p, 16, 4);
        return p;
    }
}
