/*
 * Drives the app's start-up paths under Robolectric. It covers the first start handing off to
 * AmiBioRnd in init mode and what that screen's result does, and the quit when a native library or
 * the package hashes wrong. It also checks the about box's hash lines, reinit of the random
 * generator from settings, and the fallback text for error codes. Each test begins from
 * Host.install() or Host.launch(), and Host.idle() runs the main looper after each action so
 * posted work and dialogs settle before asserting. AmiBioRnd's result reaches the client only
 * through receiveResult or Host.completeBioRnd, so the client's reaction is checked after that
 * hand-back.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static com.daltatro.android.ipclient.Steps.destination;
import static com.daltatro.android.ipclient.Steps.openSettingsItem;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Job 1: the first start runs AmiBioRnd (init mode, finger moves write the seed), then the main screen shows. */
    @Test
    public void firstStartRunsRandomGeneratorThenShowsMainScreen() {
        Host.install();
        AmiVpnClient client = Robolectric.buildActivity(AmiVpnClient.class).setup().get();
        // peekNextStartedActivityForResult leaves the request on the shadow's queue, unlike the
        // getNext call used in the cancel test.
        Intent started = shadowOf(client).peekNextStartedActivityForResult().intent;
        assertEquals(AmiBioRnd.class.getName(), started.getComponent().getClassName());
        assertEquals("init", started.getStringExtra(client.getPackageName() + ".INITTYPE"));
        // The seed file is absent before the generator screen finishes, so its presence after
        // RESULT_OK shows that screen wrote it.
        assertFalse(new File(client.getFilesDir(), "rnd.seed").exists());

        AmiBioRnd bio = Host.completeBioRnd(client);
        Host.idle();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(bio).getResultCode());
        assertTrue(new File(client.getFilesDir(), "rnd.seed").exists());
        assertFalse(client.isFinishing());
        assertNotNull(client.findViewById(R.id.main_toolbar));
        assertEquals(R.id.mainFragment, destination(client));
    }

    /** Job 1: backing out of the random-generator screen on the first start quits the app. */
    @Test
    public void cancellingRandomGeneratorOnFirstStartQuitsApp() {
        Host.install();
        AmiVpnClient client = Robolectric.buildActivity(AmiVpnClient.class).setup().get();
        // getNext removes the request from the queue; the same intent object is passed back to
        // receiveResult so the client can match the result to its request.
        Intent started = shadowOf(client).getNextStartedActivityForResult().intent;
        AmiBioRnd bio = Robolectric.buildActivity(AmiBioRnd.class, started).setup().get();
        // Back finishes the generator screen with whatever result code it set; the test forwards
        // that code as it is rather than assuming RESULT_CANCELED.
        bio.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(bio.isFinishing());
        shadowOf(client).receiveResult(started, shadowOf(bio).getResultCode(), shadowOf(bio).getResultIntent());
        Host.idle();
        assertTrue(client.isFinishing());
        assertFalse(new File(client.getFilesDir(), "rnd.seed").exists());
    }

    /** Job 1: a native library or a package whose hash is not on the bundled list gives error 52 and quits. */
    @Test
    public void integrityMismatchShowsError52AndQuits() throws Exception {
        // The expected toast text comes from resources, so the test does not depend on the wording
        // or the language.
        String wrongHash = RuntimeEnvironment.getApplication().getString(R.string.NERROR_HASHWRONGHASH);

        Host.install();
        File libDir = Files.createTempDirectory("ipclient-native").toFile();
        byte[] lib = Files.readAllBytes(new File(Host.NATIVE_DIR, "libipclient.so").toPath());
        // Flips the lowest bit of the middle byte (a 1000-byte file changes byte 500), so the size
        // stays the same and only the content, and with it the hash, differs.
        lib[lib.length / 2] ^= 1;
        Files.write(new File(libDir, "libipclient.so").toPath(), lib);
        // Pointing nativeLibraryDir at the altered copy makes the app hash that file instead of
        // the installed one.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libDir.getAbsolutePath();
        assertQuitsWith52(wrongHash);

        Host.install(); // the library is right again, the package is not
        // mPackageInfo is the base context's package record; its mAppDir field is what
        // getPackageCodePath returns, which the assert after the rewrite confirms.
        Object loadedApk = ReflectionHelpers.getField(RuntimeEnvironment.getApplication().getBaseContext(), "mPackageInfo");
        String apk = RuntimeEnvironment.getApplication().getPackageCodePath();
        File badApk = File.createTempFile("ipclient", ".apk");
        // Rewrites the package entry by entry into a new zip under the same names, with one bit of
        // classes.dex flipped and every other entry copied byte for byte.
        try (ZipFile in = new ZipFile(apk); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(badApk))) {
            for (ZipEntry e : java.util.Collections.list(in.entries())) {
                byte[] data;
                try (InputStream s = in.getInputStream(e)) { data = s.readAllBytes(); }
                if (e.getName().equals("classes.dex")) data[data.length / 2] ^= 1;
                // A fresh ZipEntry carrying only the name lets ZipOutputStream compute size, CRC
                // and compression for the data written; the old entry's recorded sizes need not
                // fit the rewritten bytes.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
        ReflectionHelpers.setField(loadedApk, "mAppDir", badApk.getAbsolutePath());
        // Confirms the reflection took hold before the assertion that relies on it.
        assertEquals(badApk.getAbsolutePath(), RuntimeEnvironment.getApplication().getPackageCodePath());
        assertQuitsWith52(wrongHash);
    }

    /**
     * Builds the activity only through create(): the hash check must already finish it there,
     * toast the wrong-hash text and start no AmiBioRnd. ShadowToast.reset drops toasts from the
     * earlier run, so the latest toast belongs to this start.
     */
    private static void assertQuitsWith52(String wrongHash) {
        ShadowToast.reset();
        AmiVpnClient client = Robolectric.buildActivity(AmiVpnClient.class).create().get();
        assertTrue(client.isFinishing());
        assertEquals(wrongHash, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(client).peekNextStartedActivityForResult()); // no random-generator screen
    }

    /** Job 16: the about box (settings, "about") shows the version and the hashes of classes.dex and libipclient.so. */
    @Test
    public void aboutBoxShowsVersionAndHashes() throws Exception {
        AmiVpnClient client = Host.launch().get();
        openSettingsItem(client, "about");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(about);
        String text = ((TextView) about.findViewById(android.R.id.message)).getText().toString();

        String dex;
        // The expected hashes are computed separately, from the installed package's classes.dex
        // and the native directory's library, as lowercase hex SHA-256.
        try (ZipFile apk = new ZipFile(client.getPackageCodePath()); InputStream s = apk.getInputStream(apk.getEntry("classes.dex"))) {
            dex = sha256(s.readAllBytes());
        }
        String lib = sha256(Files.readAllBytes(new File(Host.NATIVE_DIR, "libipclient.so").toPath()));
        assertTrue(text, text.contains("Version 7.3.1 Beta"));
        assertTrue(text, text.contains("App hash: " + dex));
        // The library line names the CPU string, so the expected text is built with the same
        // AmiVpnUtils.amiCpuInfo call.
        assertTrue(text, text.contains("Lib hash (" + AmiVpnUtils.amiCpuInfo() + "): " + lib));
    }

    /** Job 15: settings, "reinit random generator" runs AmiBioRnd in reinit mode; Up cancels (seed kept, app stays), moves make a new seed. */
    @Test
    public void reinitRandomGeneratorFromSettings() throws Exception {
        AmiVpnClient client = Host.launch().get();
        File seed = new File(client.getFilesDir(), "rnd.seed");
        // The seed before reinit: after Up it must be unchanged, after a completed run it must
        // differ.
        String firstSeed = Files.readString(seed.toPath());

        openSettingsItem(client, "reinit_biornd");
        Intent started = shadowOf(client).getNextStartedActivityForResult().intent;
        assertEquals(AmiBioRnd.class.getName(), started.getComponent().getClassName());
        assertEquals("reinit", started.getStringExtra(client.getPackageName() + ".INITTYPE"));
        AmiBioRnd bio = Robolectric.buildActivity(AmiBioRnd.class, started).setup().get();
        assertEquals(client.getString(R.string.bio_msgupd), ((TextView) bio.findViewById(R.id.bio_msg)).getText().toString());
        // Forty moves are dispatched before Up, so the cancel is checked with moves already made,
        // not on an untouched screen.
        for (int i = 0; i < 40; i++) move(bio, i); // some moves, then Up
        // android.R.id.home is the action bar's Up item.
        shadowOf(bio).clickMenuItem(android.R.id.home);
        assertTrue(bio.isFinishing());
        shadowOf(client).receiveResult(started, shadowOf(bio).getResultCode(), shadowOf(bio).getResultIntent());
        Host.idle();
        assertFalse(client.isFinishing());
        assertEquals(firstSeed, Files.readString(seed.toPath()));

        openSettingsItem(client, "reinit_biornd");
        // A second request is started, and completeBioRnd runs the generator to its end this time.
        bio = Host.completeBioRnd(client);
        Host.idle();
        assertNotNull(bio);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(bio).getResultCode());
        assertFalse(client.isFinishing());
        assertNotEquals(firstSeed, Files.readString(seed.toPath()));
    }

    /** Rule: codes missing from the error table (87, 115..332, negative) read "Unknown error"; listed ones their own text. */
    @Test
    public void errorCodeTextFallsBackToUnknown() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        String unknown = c.getString(R.string.NERROR_UNKNOWN);
        // The message names the failing code, so one gap in the table is not mistaken for another.
        for (int code : new int[] {87, 115, 332, -1}) assertEquals("code " + code, unknown, AmiVpnUtils.amiGetErrorCodeText(c, code));
        assertEquals(c.getString(R.string.NERROR_HASHWRONGHASH), AmiVpnUtils.amiGetErrorCodeText(c, 52));
        assertEquals(c.getString(R.string.NERROR_SYNERR_WRONGRKLROLE), AmiVpnUtils.amiGetErrorCodeText(c, 114));
        assertEquals(c.getString(R.string.NERROR_NATIVEEXCEPTION), AmiVpnUtils.amiGetErrorCodeText(c, 333));
    }

    /**
     * Sends one ACTION_MOVE whose position is spread by the modulo terms. For i = 20, x = 20 + 740
     * % 600 = 160 and y = 20 + 1060 % 900 = 180, so x stays in 20..619 and y in 20..919. The event
     * time grows by 7 ms per index, and the event is recycled after dispatch.
     */
    private static void move(AmiBioRnd bio, int i) {
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t + i * 7L, MotionEvent.ACTION_MOVE, 20 + (i * 37) % 600, 20 + (i * 53) % 900, 0);
        bio.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /**
     * Lowercase hex, two characters per byte, 64 characters in all, matching the form compared
     * against the about text.
     */
    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
