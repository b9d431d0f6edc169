/*
 * Drives the client's connect flows end to end under Robolectric. Each test launches a licensed
 * client through Steps and adds a profile through the add-from-file menu, the picker result and
 * the naming dialog. It then presses Connect and answers the dialogs that come up in turn: PIN,
 * error box, RADIUS login or VPN consent. A new dialog is found by comparing ShadowAlertDialog's
 * latest dialog with the one seen before the action, so every step must take its "before" dialog
 * first. connected() judges success by the service's state and the client's toast together.
 * tearDown ends the service, which Host keeps statically, after every test.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static com.daltatro.android.ipclient.Steps.chooseAddFromFile;
import static com.daltatro.android.ipclient.Steps.WAIT;
import static com.daltatro.android.ipclient.Steps.destination;
import static com.daltatro.android.ipclient.Steps.edits;
import static com.daltatro.android.ipclient.Steps.reg;
import static com.daltatro.android.ipclient.Steps.views;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private static final String CONSENT = "android.net.vpn.CONSENT"; // stands for the platform's consent screen
    /**
     * Set by start() and used by every helper; a test that launches a new activity must reassign
     * both this and client.
     */
    private ActivityController<AmiVpnClient> controller;
    private AmiVpnClient client;

    /** Job 7: the current profile connects after the PIN prompt; foreground notification; disconnect. */
    @Test
    public void connectWithPinShowsNotificationThenDisconnects() throws Exception {
        start();
        addFromFile(reg("user1.reg"));
        // The profile added first becomes current, which the user name label on the main screen
        // shows.
        assertEquals("user1", ((TextView) client.findViewById(R.id.userText)).getText().toString());

        // pressConnect returns the first new dialog after the press; here its title must identify
        // it as the PIN prompt.
        AlertDialog pin = pressConnect();
        assertEquals(client.getString(R.string.pin_inputpin), shadowOf(pin).getTitle().toString());
        enterPin(pin, "111111");
        // connected() needs the service's flag, the matching profile name and the client's
        // connected toast, so this wait ends only once both sides agree.
        assertTrue("connected", Host.waitFor(() -> connected("user1"), WAIT));
        assertEquals(client.getString(R.string.main_disconnect), connectButton().getText().toString());
        // The service's latest foreground notification carries the connection state in its text
        // and the profile name in its sub-text.
        Notification n = shadowOf(Host.service()).getLastForegroundNotification();
        assertEquals(client.getString(R.string.vpn_connected_to_fpsu), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString().contains("user1"));
        assertNotNull("tunnel established", Host.tunnelPeer);

        connectButton().performClick();
        // Disconnect is judged by the service flag and the disconnected toast together, so the
        // earlier connected toast cannot end the wait too early.
        assertTrue("disconnected", Host.waitFor(() -> !Host.service().amiConnected
                && client.getString(R.string.vpn_disconnected_from_fpsu).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertEquals(client.getString(R.string.main_connect), connectButton().getText().toString());
        // After the disconnect the foreground notification is still there, and its text has
        // changed to the disconnected message.
        n = shadowOf(Host.service()).getLastForegroundNotification();
        assertEquals(client.getString(R.string.vpn_disconnected_from_fpsu), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Job 7: main address unreachable: error box (23) whose "Yes" retries; the alternate switch connects. */
    @Test
    public void connectionErrorOffersRetryAndAlternateSwitchConnects() throws Exception {
        start();
        // main address refused (nothing listens on 127.0.0.2), alternate = the FPSU stand-in
        addFromFile(reg("user1.reg", "NAME=user1", "NAME=alt", "FPSU=127.0.0.1", "FPSU=127.0.0.2\nFPSUALT=127.0.0.1"));
        SwitchCompat alt = client.findViewById(R.id.main_connectalternal);
        assertEquals(View.VISIBLE, alt.getVisibility());

        enterPin(pressConnect(), "111111");
        // With null as the "before" dialog, any showing latest dialog counts. This relies on the
        // PIN prompt no longer being the latest showing dialog once the error box appears.
        AlertDialog error = nextDialog(null);
        assertTrue(shadowOf(error).getMessage().toString().contains(client.getString(R.string.NERROR_FPSUCANTCONNECTSOCKET)));
        assertTrue(shadowOf(error).getMessage().toString().contains(client.getString(R.string.vpn_try_again)));
        // Yes on the error box retries the connection to the same main address.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog again = nextDialog(error);
        // The retry may ask for the PIN again or go straight to connecting; both are accepted, and
        // the PIN is entered again when asked.
        if (shadowOf(again).getTitle().toString().equals(client.getString(R.string.pin_inputpin))) {
            enterPin(again, "111111");
            again = nextDialog(again);
        }
        assertTrue("retry tried the same address again",
                shadowOf(again).getMessage().toString().contains(client.getString(R.string.NERROR_FPSUCANTCONNECTSOCKET)));
        // No base profile was added in this test, so No leaves the service disconnected instead of
        // falling back to another profile.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(Host.service().amiConnected);

        alt = client.findViewById(R.id.main_connectalternal);
        // With the switch checked before Connect, the service uses the alternate address, which
        // amiUseAlternalFPSU confirms below.
        alt.setChecked(true);
        enterPin(pressConnect(), "111111");
        assertTrue("connected to the alternate FPSU", Host.waitFor(() -> connected("alt"), WAIT));
        assertTrue(Host.service().amiUseAlternalFPSU);
    }

    /** Job 7: the base profile needs no PIN: once added and current it is connected without a prompt. */
    @Test
    public void baseProfileConnectsWithoutPin() throws Exception {
        start();
        // The base profile connects as soon as it is added and becomes current, so no Connect
        // press is made here.
        AlertDialog naming = addFromFile(reg("base.reg"));
        assertTrue("base connected", Host.waitFor(() -> connected("base"), WAIT));
        Host.idle();
        // The naming dialog still being the latest dialog proves that no PIN prompt or other
        // dialog came up.
        assertSame("no PIN prompt", naming, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(client.getString(R.string.main_connected_base), connectButton().getText().toString());
        assertEquals(View.VISIBLE, connectButton().getVisibility());
        // Pressing the button while the base profile is connected must leave it connected and open
        // no dialog.
        connectButton().performClick();
        Host.idle();
        assertTrue("a press does not disconnect the base profile", connected("base"));
        assertSame(naming, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Job 7: with "save PIN" and "prevent sleep" on, the PIN is asked once and a wake lock is held while connected. */
    @Test
    public void savedPinSkipsPromptAndPreventSleepHoldsWakeLock() throws Exception {
        start();
        addFromFile(reg("user1.reg"));
        // Both switches are on before the first connect, so the PIN entered next is the one that
        // gets saved.
        switchSettings("savePin", "preventSleep");

        enterPin(pressConnect(), "111111");
        assertTrue(Host.waitFor(() -> connected("user1"), WAIT));
        PowerManager.WakeLock serviceLock = ShadowPowerManager.getLatestWakeLock(); // the service's, made after the activity's
        // The service's lock is held only while connected; the idle after the disconnect lets the
        // release run before the check.
        assertTrue("wake lock held while connected", serviceLock.isHeld());

        connectButton().performClick();
        assertTrue(Host.waitFor(() -> !Host.service().amiConnected, WAIT));
        Host.idle();
        assertFalse("released after disconnect", serviceLock.isHeld());

        // The dialog seen before the second press. It is still the latest afterwards only if the
        // saved PIN was used without a prompt.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        connectButton().performClick();
        assertTrue("connected with the saved PIN", Host.waitFor(() -> connected("user1"), WAIT));
        assertSame("no PIN prompt", before, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Rule: the PIN prompt shows how many PIN attempts are left (line 9 of the profile information). */
    @Test
    public void pinPromptShowsAttemptsLeft() throws Exception {
        start();
        addFromFile(reg("user1.reg"));
        AlertDialog pin = pressConnect();
        // texts() collects the prompt's labels and leaves out its input field, so the attempts
        // line is matched as plain text; the test expects 3 for user1.reg.
        assertTrue("PIN prompt shows the attempts left",
                texts(pin).contains(client.getString(R.string.PINATTEMPTS) + ": 3"));
    }

    /** Rule: wrong PINs give 40, 41 (retry offered), then 42: the profile is deleted and the base profile is current. */
    @Test
    public void wrongPinsCountDownThenProfileDeletedAndBaseTakesOver() throws Exception {
        start();
        addFromFile(reg("user1.reg"));
        // second profile through the method the "from file" picker result reaches (no naming dialog)
        assertNotNull(client.addUserBin(Uri.fromFile(reg("base.reg"))));
        // Adding a second profile does not change the current one.
        assertEquals("user1", client.getCurUser());

        AlertDialog pin = pressConnect();
        // Three attempts in all: the first two wrong PINs give these two codes in turn, and Yes
        // after each brings the PIN prompt back. The third wrong PIN, entered after the loop,
        // deletes the profile.
        int[] codes = {R.string.NERROR_REGINFOWRONGPIN, R.string.NERROR_REGINFOWRONGPIN_LASTATTEMPT};
        for (int code : codes) {
            enterPin(pin, "000000");
            AlertDialog error = nextDialog(pin);
            assertTrue(shadowOf(error).getMessage().toString().contains(client.getString(code)));
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            pin = nextDialog(error);
            assertEquals(client.getString(R.string.pin_inputpin), shadowOf(pin).getTitle().toString());
        }
        enterPin(pin, "000000");
        AlertDialog deleted = nextDialog(pin);
        assertEquals(client.getString(R.string.NERROR_REGINFOWRONGPIN_DELETED), shadowOf(deleted).getMessage().toString());
        // After deletion the profile can no longer be found by name, and the remaining base
        // profile is current.
        assertNull(client.findUserByName("user1"));
        assertEquals("base", client.getCurUser());
    }

    /** Rule: RADIUS data asked (57) opens the login prompt; a rejected login (110) asks again; the right one connects. */
    @Test
    public void radiusPromptOn57AskedAgainOn110ThenConnects() throws Exception {
        start();
        addFromFile(reg("radius.reg"));
        enterPin(pressConnect(), "222222");
        // The right PIN for the radius profile leads to the RADIUS prompt. Its title starts with
        // the rad_input text and ends with the field asked for, here login.
        AlertDialog prompt = nextDialog(null);
        assertTrue(shadowOf(prompt).getTitle().toString().startsWith(client.getString(R.string.rad_input)));
        assertTrue(shadowOf(prompt).getTitle().toString().endsWith("login"));
        // The prompt's first input takes the login and the second the password.
        List<EditText> fields = edits(prompt);
        fields.get(0).setText("raduser");
        fields.get(1).setText("wrong");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The rejected login brings up a new prompt, found as the first showing dialog other than
        // the rejected one.
        AlertDialog again = nextDialog(prompt);
        assertTrue("asked again after 110", shadowOf(again).getTitle().toString().startsWith(client.getString(R.string.rad_input)));
        fields = edits(again);
        // The login typed before is filled in again, while the password field starts empty.
        assertEquals("login kept", "raduser", fields.get(0).getText().toString());
        assertEquals("password not kept", "", fields.get(1).getText().toString());
        fields.get(1).setText("radpass");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("connected after RADIUS login", Host.waitFor(() -> connected("radius"), WAIT));
        // The second RADIUS prompt staying the latest dialog proves that no PIN prompt came up
        // before the connection.
        assertSame("PIN not asked again", again, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Rule: "No" in the RADIUS prompt falls back to the base profile. */
    @Test
    public void decliningRadiusPromptFallsBackToBaseProfile() throws Exception {
        start();
        addFromFile(reg("radius.reg"));
        // The base profile is added through the picker-result method so it can take over; the
        // radius profile stays current until No is pressed.
        assertNotNull(client.addUserBin(Uri.fromFile(reg("base.reg"))));
        enterPin(pressConnect(), "222222");
        AlertDialog prompt = nextDialog(null);
        assertTrue(shadowOf(prompt).getTitle().toString().startsWith(client.getString(R.string.rad_input)));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue("base profile connected instead", Host.waitFor(() -> connected("base"), WAIT));
        assertEquals("base", client.getCurUser());
    }

    /** Rule: "No" in the connection-error box falls back to the base profile. */
    @Test
    public void decliningErrorBoxFallsBackToBaseProfile() throws Exception {
        start();
        addFromFile(reg("user1.reg", "FPSU=127.0.0.1", "FPSU=127.0.0.2"));
        assertNotNull(client.addUserBin(Uri.fromFile(reg("base.reg"))));
        enterPin(pressConnect(), "111111");
        AlertDialog error = nextDialog(null);
        assertTrue(shadowOf(error).getMessage().toString().contains(client.getString(R.string.NERROR_FPSUCANTCONNECTSOCKET)));
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue("base profile connected instead", Host.waitFor(() -> connected("base"), WAIT));
        assertEquals("base", client.getCurUser());
    }

    /** Job 7, first use: Connect opens the VPN consent screen; granted, the PIN prompt follows and it connects.
     *  Refused, nothing connects, not even when the app comes back to the front. */
    @Test
    public void vpnConsentGrantedConnectsRefusedDoesNot() throws Exception {
        start();
        addFromFile(reg("user1.reg"));
        // A non-null prepare result makes VpnService.prepare report that consent is needed, so
        // Connect starts the consent activity for a result instead of asking for the PIN.
        ShadowVpnService.setPrepareResult(new Intent(CONSENT));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        connectButton().performClick();
        answerConsent(Activity.RESULT_OK);
        // The PIN prompt appears only after the granted consent has come back.
        enterPin(nextDialog(before), "111111");
        assertTrue("connected", Host.waitFor(() -> connected("user1"), WAIT));

        connectButton().performClick();
        assertTrue(Host.waitFor(() -> !Host.service().amiConnected, WAIT));
        // prepare is made to ask for consent again for the second connect, which will be refused.
        ShadowVpnService.setPrepareResult(new Intent(CONSENT));
        before = ShadowAlertDialog.getLatestAlertDialog();
        connectButton().performClick();
        answerConsent(Activity.RESULT_CANCELED);
        assertSame("no PIN prompt after refused consent", before, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(Host.service().amiConnected);
    }

    /** Jobs 7 and 10: leaving the app disconnects and ends the service, unless "don't disconnect on exit" is on. */
    @Test
    public void leavingTheAppDisconnectsUnlessSetToStay() throws Exception {
        start();
        addFromFile(reg("user1.reg"));
        enterPin(pressConnect(), "111111");
        assertTrue(Host.waitFor(() -> connected("user1"), WAIT));
        // The service is kept in a local so its state can still be read after the activity is
        // gone.
        AmiVpnService s = Host.service();
        leave();
        assertFalse("disconnected on exit", s.amiConnected);
        assertTrue("service ended", shadowOf(s).isStoppedBySelf());

        // A new activity replaces the destroyed one; both controller and client are reassigned
        // because every helper reads them.
        controller = Host.launch();
        client = controller.get();
        switchSettings("preventDisconnectOnExit");
        enterPin(pressConnect(), "111111");
        assertTrue(Host.waitFor(() -> connected("user1"), WAIT));
        leave();
        assertTrue("still connected after exit", Host.service().amiConnected);
    }

    /** Rule: a Yes/No/Cancel error box shows all three buttons; Cancel closes it. */
    @Test
    public void yesNoCancelBoxShowsCancel() throws Exception {
        start();
        // The box is built directly with code 23 and no handlers, without any connect, to check
        // its three buttons.
        AlertDialog box = AmiVpnUtils.amiShowErrorMessageBox_YESNOCANCEL(client, 23, null, null);
        // Cancel sits on the neutral button.
        Button cancel = box.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(client.getString(R.string.button_cancel), cancel.getText().toString());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertFalse(box.isShowing());
    }

    @After
    public void tearDown() throws Exception {
        // End what this test started: the FPSU connection and the service (Host keeps it in a static field).
        Steps.endClientService();
        Host.startServer("fpsu");
    }

    // ---- helpers

    private void start() throws Exception {
        controller = Steps.launchLicensed();
        client = controller.get();
    }

    /** The consent screen the app started covers it (pause) and answers; the app comes back (resume). */
    private void answerConsent(int result) {
        // Takes the recorded start-for-result, so each call sees the next start; the intent must
        // carry the consent action.
        Intent consent = shadowOf(client).getNextStartedActivityForResult().intent;
        assertEquals(CONSENT, consent.getAction());
        // Pausing before the result and resuming after it matches the consent screen covering the
        // client. On RESULT_OK the prepare result is also cleared, so later prepare calls report
        // consent as already given.
        controller.pause();
        if (result == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null);
        shadowOf(client).receiveResult(consent, result, null);
        controller.resume();
        Host.idle();
    }

    /** The user leaves the app (Back): the activity finishes. */
    private void leave() {
        // finish() comes before the lifecycle steps so the activity is already finishing during
        // its pause, stop and destroy, as after Back.
        client.finish();
        controller.pause().stop().destroy();
        Host.idle();
    }

    /** Main screen: add-user menu "from file", file picker result, naming dialog OK. Returns the naming dialog. */
    private AlertDialog addFromFile(File f) {
        chooseAddFromFile(client);
        // The add-from-file choice must open a content picker for a result.
        Intent picker = shadowOf(client).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker's answer carries the profile file as a file URI in the result data.
        shadowOf(client).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Host.idle();
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        // The naming dialog has the add-user title; OK is pressed without typing, so the dialog is
        // accepted as it is.
        assertEquals(client.getString(R.string.menu_main_adduser), shadowOf(naming).getTitle().toString());
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        return naming;
    }

    /** Settings, application settings: turn the given switches on, then leave the screen (that stores them). */
    private void switchSettings(String... keys) {
        Steps.switchSettings(client, keys);
        assertEquals(R.id.mainFragment, destination(client));
    }

    private Button connectButton() {
        return client.findViewById(R.id.main_connect);
    }

    /** Presses Connect and returns the dialog that comes up (the PIN prompt). */
    private AlertDialog pressConnect() {
        // Taken before the press so the new prompt can be told apart from any dialog left over
        // from earlier steps.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        connectButton().performClick();
        return nextDialog(before);
    }

    private static AlertDialog nextDialog(AlertDialog before) {
        // A dialog counts only if it is new and still showing, so a dialog dismissed by the last
        // click is never returned.
        assertTrue("a dialog comes up", Host.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing();
        }, WAIT));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void enterPin(AlertDialog pin, String text) {
        // The prompt's first input field takes the text; the idle after OK lets the work it
        // started run.
        edits(pin).get(0).setText(text);
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** The service is connected with that profile and the client has shown it ("Connected to the FPSU"). */
    private boolean connected(String profile) {
        AmiVpnService s = Host.service();
        // A null service means nothing was started yet; the toast check makes sure the client has
        // shown the connection too, not only the service.
        return s != null && s.amiConnected && profile.equals(s.amiRegInfo)
                && client.getString(R.string.vpn_connected_to_fpsu).equals(ShadowToast.getTextOfLatestToast());
    }

    private static List<String> texts(AlertDialog d) {
        List<String> out = new ArrayList<>();
        // EditText is a TextView as well, so input fields are dropped and only the shown labels
        // and messages are kept.
        for (TextView v : views(d, TextView.class)) if (!(v instanceof EditText)) out.add(v.getText().toString());
        return out;
    }
}
