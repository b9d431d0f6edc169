/*
 * Checks AmiFileProvider through the share action and a ContentResolver. With logging on, logs are
 * written, the share chooser's stream URIs are read back, and each URI's type, name, size and
 * bytes are compared with its file. The second test covers refusals: files outside the shared set,
 * unknown or stale hashes, a changed name segment, writes, and provider declarations other than
 * not exported with URI grants.
 */
package com.daltatro.android.ipclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {
    /**
     * Job 11: the share action hands out content URIs by hash for log.log and its rotated copy log.log.1; through a
     * ContentResolver they give type, name and size, and the files' bytes. Without a log nothing is shared.
     */
    @Test
    public void sharedLogsResolveByHash() throws Exception {
        AmiVpnClient client = Host.launch().get();
        File pub = new File(AmiVpnUtils.amiGetPublicFilesDir(client));
        // Drains the activities started earlier, so the next read sees only what the share call
        // starts.
        while (shadowOf(client).getNextStartedActivity() != null) { /* earlier starts */ }
        AmiVpnUtils.amiShareLogFile(client);
        // Logging is still off, so no log file exists and sharing starts no activity.
        assertNull("nothing to share", shadowOf(client).getNextStartedActivity());

        client.amiiniSetIniFWRITELOG(1); // logging on (the switch itself: ThemeAndSettingsTest)
        String line = "x".repeat(1000);
        // 300 lines of 1000 characters is over 300,000 characters, enough for one rotation to
        // log.log.1, after which writing continues in a new log.log.
        for (int i = 0; i < 300; i++) client.amiWriteToLog(line); // past LOGMAXSIZE: the log rotates once
        File log = new File(pub, "log.log"), rotated = new File(pub, "log.log.1");
        assertTrue(log.exists() && rotated.exists());

        // The URIs come in the order log.log, then log.log.1, matching the files array below.
        List<Uri> uris = shared(client);
        assertEquals(2, uris.size());
        ContentResolver resolver = client.getContentResolver();
        File[] files = {log, rotated};
        for (int i = 0; i < 2; i++) {
            Uri uri = uris.get(i);
            // 32 lowercase hex digits is the length of an MD5 hex digest; the last segment is the
            // file name.
            assertTrue(uri.toString(), uri.toString().matches("content://" + AmiFileProvider.providerAuthority + "/[0-9a-f]{32}/" + files[i].getName()));
            assertEquals("text/plain", resolver.getType(uri));
            try (Cursor c = resolver.query(uri, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(files[i].getName(), c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
                assertEquals(files[i].length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
            }
            try (InputStream in = resolver.openInputStream(uri)) {
                assertArrayEquals(Files.readAllBytes(files[i].toPath()), in.readAllBytes());
            }
        }
    }

    /**
     * Job 11, refusals: no URI for another file; an unknown hash, or the hash of another day, is refused for type,
     * query and open; the name part never picks the file; no insert, update or delete; no attaching when the
     * provider is declared otherwise than not exported with URI grants.
     */
    @Test
    public void everythingElseRefused() throws Exception {
        AmiVpnClient client = Host.launch().get();
        File pub = new File(AmiVpnUtils.amiGetPublicFilesDir(client));
        client.amiiniSetIniFWRITELOG(1);
        client.amiWriteToLog("a line");
        File log = new File(pub, "log.log");
        ContentResolver resolver = client.getContentResolver();

        // Only log.log and log.log.1 are shared: the settings file and a further rotated copy get
        // no URI.
        assertThrows(IllegalArgumentException.class, () -> AmiFileProvider.getUriForFile(client, new File(client.getFilesDir(), "ipclient.ini")));
        assertThrows(IllegalArgumentException.class, () -> AmiFileProvider.getUriForFile(client, new File(pub, "log.log.2")));

        // MD5 of the log's canonical path, the type, the application id and the previous day's
        // date. Such a hash must be refused, so a shared URI stops opening once the day changes.
        String yesterday = AmiFileProvider.md5Hash(log.getCanonicalPath() + "text/plain" + BuildConfig.APPLICATION_ID + LocalDate.now().minusDays(1));
        // An unknown hash and yesterday's hash are each tried for type, query and open.
        for (String hash : new String[] {"0123456789abcdef0123456789abcdef", yesterday}) {
            Uri uri = Uri.parse("content://" + AmiFileProvider.providerAuthority + "/" + hash + "/log.log");
            assertRefused(() -> resolver.getType(uri));
            assertRefused(() -> resolver.query(uri, null, null, null, null));
            assertRefused(() -> resolver.openInputStream(uri).close());
        }

        Uri logUri = AmiFileProvider.getUriForFile(client, log);
        // The name segment is replaced by an encoded path leading to the settings file. The open
        // still returns the log's bytes, so only the hash picks the file.
        Uri renamed = Uri.parse(logUri.toString().replace("/log.log", "/..%2Fipclient.ini"));
        try (InputStream in = resolver.openInputStream(renamed)) {
            assertArrayEquals(Files.readAllBytes(log.toPath()), in.readAllBytes());
        }

        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(logUri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(logUri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(logUri, null, null));
        // The refused delete left the log in place.
        assertTrue(log.exists());

        // the provider refuses to run under another authority, exported, or without URI grants
        for (int i = 0; i < 3; i++) {
            android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
            info.authority = i == 0 ? "other.provider" : AmiFileProvider.providerAuthority;
            info.exported = i == 1;
            info.grantUriPermissions = i != 2;
            assertThrows(SecurityException.class, () -> new AmiFileProvider().attachInfo(client, info));
        }
    }

    private static void assertRefused(ThrowingRunnable call) {
        // Every refusal checked here is an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, call);
    }

    /** What the share action puts into its chooser. */
    private static List<Uri> shared(AmiVpnClient client) {
        AmiVpnUtils.amiShareLogFile(client);
        Intent chooser = shadowOf(client).getNextStartedActivity();
        // The chooser wraps the send intent, whose stream extra lists the shared URIs.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        return streams;
    }
}
