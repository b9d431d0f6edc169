/*
 * Exercises the "Test client" form from settings against Host's FPSU server, once with the server
 * running and once with it stopped. openTestClient opens the form and types the address; pressing
 * OK runs the probe, and message() is polled until the latest showing dialog carries the expected
 * text. tearDown starts the server again so later tests find it up.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static com.daltatro.android.ipclient.Steps.WAIT;
import static com.daltatro.android.ipclient.Steps.findEdit;
import static com.daltatro.android.ipclient.Steps.shown;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import androidx.preference.PreferenceFragmentCompat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: Settings, "Test client": probe an FPSU address. */
@RunWith(RobolectricTestRunner.class)
public class TestClientTest {

    @Test
    public void testingARunningFpsuShowsSuccess() throws Exception {
        Host.startServer("fpsu");
        AmiVpnClient client = Host.launch().get();
        AlertDialog form = openTestClient(client, "127.0.0.1");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The probe's answer arrives asynchronously, so the message is polled for up to WAIT
        // milliseconds.
        assertTrue("success message", Host.waitFor(() -> message().equals(client.getString(R.string.tstclnt_testedOK)), WAIT));
        assertFalse("form closed", form.isShowing());
    }

    @Test
    public void testingWithNothingListeningShowsError23() throws Exception {
        Host.stopServer("fpsu");
        AmiVpnClient client = Host.launch().get();
        AlertDialog form = openTestClient(client, "127.0.0.1");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("error 23 shown",
                Host.waitFor(() -> message().equals(client.getString(R.string.NERROR_FPSUCANTCONNECTSOCKET)), WAIT));
        // On failure the form must still be showing, so the user can correct the address and try
        // again.
        assertTrue("form stays open for another try", form.isShowing());
    }

    @After
    public void tearDown() throws Exception {
        Host.startServer("fpsu");
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" rather than null when there is no dialog, it is hidden or it has no message,
        // so the equals calls in the polls never throw.
        return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    /** Main screen Settings, then "Test client"; types the address into its form. */
    private static AlertDialog openTestClient(AmiVpnClient client, String address) {
        client.findViewById(R.id.settingsButton).performClick();
        Host.idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) shown(client);
        settings.findPreference("test_client").performClick();
        Host.idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The title check proves the latest dialog is the form and not an older one.
        assertEquals(client.getString(R.string.menu_main_testclient), shadowOf(form).getTitle().toString());
        EditText input = findEdit(form.getWindow().getDecorView());
        input.setText(address);
        // Reads the text back to confirm the field accepted every character of the address.
        assertEquals(address, input.getText().toString());
        return form;
    }
}
