/*
 * Gives the app under Robolectric the host pieces it needs: a temporary copy of the server data,
 * external server processes started from the native directory, a reset of app state before each
 * test, a launch that also finishes the random-generator screen, and helpers that run the main
 * looper. The nested shadows route AmiVpnService start and bind calls to one ServiceController
 * kept in serviceController. They turn createPendingResult intents into direct onActivityResult
 * calls. They make VpnService.Builder.establish return a descriptor whose getFd is one end of a
 * Unix socket pair, with tunnelPeer holding the other end. install must run first so that the
 * static state these shadows share starts empty.
 */
package com.daltatro.android.ipclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The host's part of Android that Robolectric lacks for this app, shared by the start (AppStart) and the tests:
 * the installed package and its native library directory, the stand-in servers, the VPN service started and bound
 * for real, activity results of pending intents, the VPN tunnel, and the first-start random-generator screen.
 * The shadows are registered in robolectric.properties.
 */
public final class Host {
    /**
     * A system property overrides each directory; the defaults are relative to the working
     * directory.
     */
    public static final File NATIVE_DIR = new File(System.getProperty("ipclient.native.dir", "target/native"));
    public static final File STUBS_DIR = new File(System.getProperty("ipclient.stubs.dir", "stubs"));
    /**
     * The port comes from the environment, and the other two roles use the next two ports, so
     * three ports in a row must be free: the default gives crmk FPSU_PORT + 1 and rkl FPSU_PORT +
     * 2.
     */
    public static final int FPSU_PORT = Integer.parseInt(System.getenv().getOrDefault("IPCLIENT_FPSU_PORT", "4811"));
    public static final int CRMK_PORT = FPSU_PORT + 1, RKL_PORT = FPSU_PORT + 2;

    /**
     * Holds at most one process per role; startServer checks and fills it, and stopServer removes
     * from it.
     */
    private static final Map<String, Process> servers = new HashMap<>();
    /**
     * Set once per JVM and never reset, so a change one test makes to the data copy is still there
     * for later tests in the same JVM.
     */
    private static Path dataDir;

    /**
     * Created by the startService shadow on the first start and set back to null by install.
     */
    static ServiceController<AmiVpnService> serviceController;
    /** Our end of the last tunnel the service established (a stream: write one packet, then wait for it to be
     *  counted, as a TUN device reads one packet at a time), and the apps the service left out of it. */
    public static java.nio.channels.SocketChannel tunnelPeer;
    /**
     * Filled by the VpnService.Builder shadow and emptied by install.
     */
    public static final List<String> disallowedApps = new ArrayList<>();

    private Host() {}

    /** A copy of stubs/data that the servers read (tests may change it). */
    public static synchronized Path dataDir() throws IOException {
        // Only the first call creates and fills the directory; every later call returns the same
        // path.
        if (dataDir == null) {
            dataDir = Files.createTempDirectory("ipclient-data");
            copy(STUBS_DIR.toPath().resolve("data"), dataDir);
        }
        return dataDir;
    }

    /**
     * Files.walk lists a directory before its contents, so createDirectories always runs before
     * any file is copied into it. The root maps to an empty relative path, which resolves to `to`
     * itself, and createDirectories accepts a directory that already exists.
     */
    private static void copy(Path from, Path to) throws IOException {
        try (var files = Files.walk(from)) {
            // The cast turns the stream into an Iterable so a plain for-each loop can close the
            // stream through the enclosing try.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t);
            }
        }
    }

    /** Starts a stand-in server role (fpsu, crmk, rkl) on 127.0.0.1 once, and waits until it listens. */
    public static synchronized void startServer(String role) throws IOException {
        // A live process for the role is kept as it is; a process that has exited is replaced.
        Process running = servers.get(role);
        if (running != null && running.isAlive()) return;
        // Any role other than fpsu or crmk gets RKL_PORT.
        int port = role.equals("fpsu") ? FPSU_PORT : role.equals("crmk") ? CRMK_PORT : RKL_PORT;
        // Calling dataDir here makes sure the data copy exists before the server reads it; the
        // server's stderr is thrown away.
        Process p = new ProcessBuilder(new File(NATIVE_DIR, "ipservers").getPath(), role,
                "--port", String.valueOf(port), "--data", dataDir().toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the server writes its first stdout line. If the process exits without
        // output, readLine returns null and startup is reported as failed.
        String line = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening")) throw new IOException(role + " did not start: " + line);
        servers.put(role, p);
        // Ends the server when the JVM exits, even if no test stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    }

    public static synchronized void stopServer(String role) throws InterruptedException {
        Process p = servers.remove(role);
        // Waiting for exit keeps a following startServer of the same role from overlapping the old
        // process.
        if (p != null) { p.destroy(); p.waitFor(); }
    }

    /** A fresh app process on a device: no service or activity of an earlier test runs, the package's native library
     *  directory is the built stand-in's (as the installer sets it) and VPN consent is given. */
    public static void install() {
        // Each test starts on a device where nothing of the app runs yet.
        if (serviceController != null) try {
            // Ends the service left by the previous test; a RuntimeException here is ignored so a
            // broken earlier service does not stop the next test from setting up.
            serviceController.get().endVpnService();
            serviceController.destroy();
        } catch (RuntimeException ignored) { }
        try { // nor its activities (AppCompat would recreate them on a theme change)
            // AppCompatDelegate keeps a static collection of live activity delegates; clearing it
            // through reflection drops the previous test's activities, and a reflection failure
            // stops the test.
            var delegates = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((java.util.Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        serviceController = null;
        tunnelPeer = null;
        disallowedApps.clear();
        // Pending results of earlier activities must not reach the new ones.
        ShadowHostActivity.results.clear();
        Context app = RuntimeEnvironment.getApplication();
        // The app loads its native code from nativeLibraryDir, so it is pointed at the absolute
        // NATIVE_DIR.
        app.getApplicationInfo().nativeLibraryDir = NATIVE_DIR.getAbsolutePath();
        // A null prepare result means no consent intent is returned and no consent screen is
        // launched.
        ShadowVpnService.setPrepareResult(null); // VPN consent given
        // Android's runtime names the x86-64 CPU "x86_64" where a desktop JVM says "amd64".
        if ("amd64".equals(System.getProperty("os.arch"))) System.setProperty("os.arch", "x86_64");
    }

    /** Starts the launcher activity; on a first start the random-generator screen is fed finger moves until done. */
    public static ActivityController<AmiVpnClient> launch() {
        // Resets the device before every launch, so launch alone is enough at the start of a test.
        install();
        ActivityController<AmiVpnClient> c = Robolectric.buildActivity(AmiVpnClient.class).setup();
        // Returns quietly when this start did not open the random-generator screen.
        completeBioRnd(c.get());
        // Runs work the result delivery posted to the main looper.
        idle();
        return c;
    }

    /** Drives AmiBioRnd if the activity started it, and hands its result back. Returns the screen, or null. */
    public static AmiBioRnd completeBioRnd(Activity client) {
        // peek checks for a started-for-result intent without consuming it; it is only taken when
        // one exists.
        Intent started = shadowOf(client).peekNextStartedActivityForResult() == null ? null
                : shadowOf(client).getNextStartedActivityForResult().intent;
        // Nothing else is driven: the method returns null unless the intent targets AmiBioRnd.
        if (started == null || !AmiBioRnd.class.getName().equals(started.getComponent().getClassName())) return null;
        // Builds the screen with the exact intent the client started, so it sees the same extras.
        AmiBioRnd bio = Robolectric.buildActivity(AmiBioRnd.class, started).setup().get();
        long t = SystemClock.uptimeMillis();
        // Sends at most 20000 moves and stops as soon as the screen starts finishing.
        for (int i = 0; i < 20000 && !bio.isFinishing(); i++) {
            // The coprime steps spread the points across x 20..619 and y 20..919; i=1 gives (57,
            // 73) and i=20 gives (160, 180).
            float x = 20 + (i * 37) % 600, y = 20 + (i * 53) % 900;
            // Every event shares down time t, and its event time advances 7 ms per move.
            MotionEvent ev = MotionEvent.obtain(t, t + i * 7L, MotionEvent.ACTION_MOVE, x, y, 0);
            bio.dispatchTouchEvent(ev);
            ev.recycle();
        }
        // Hands the screen's result code and data to the client as the result for the intent it
        // started.
        shadowOf(client).receiveResult(started, shadowOf(bio).getResultCode(), shadowOf(bio).getResultIntent());
        return bio;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds (work of background threads is posted to it), at most ms. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        // The deadline uses wall-clock time. Even with ms of 0, the looper is idled and cond is
        // checked once.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return true;
            // cond is checked before the deadline, so a condition that turns true at the last pass
            // still counts.
            if (System.currentTimeMillis() > end) return false;
            // An interrupt during the pause ends the wait with false.
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /**
     * Null when no startService of AmiVpnService has run since the last install.
     */
    public static AmiVpnService service() {
        return serviceController == null ? null : serviceController.get();
    }

    /** startService and bindService of AmiVpnService create, start and bind the real service. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowHostContextImpl extends ShadowContextImpl {
        /**
         * bound belongs to each context; vpnConnections is shared across contexts and holds its
         * connections weakly, so they vanish once they are garbage.
         */
        private final java.util.Set<ServiceConnection> bound = new java.util.HashSet<>();
        private static final java.util.Set<ServiceConnection> vpnConnections =
                java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

        /**
         * Only explicit intents whose component names AmiVpnService are handled here; all others
         * keep the default behaviour.
         */
        private static boolean isVpnService(Intent intent) {
            return intent != null && intent.getComponent() != null
                    && AmiVpnService.class.getName().equals(intent.getComponent().getClassName());
        }

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            if (!isVpnService(service)) return super.startService(service);
            // Only the first start creates the service. Every start, including later ones,
            // delivers the intent through startCommand with flags 0 and start id 1.
            if (serviceController == null) serviceController = Robolectric.buildService(AmiVpnService.class, service).create();
            serviceController.withIntent(service).startCommand(0, 1);
            // Returns the component, as the platform does for a service that started.
            return service.getComponent();
        }

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
            if (!isVpnService(service)) return super.bindService(service, conn, flags);
            // Recorded even when the service isn't running, so unbinding such a connection later
            // raises an error instead of reaching the default.
            vpnConnections.add(conn);
            // Without BIND_AUTO_CREATE the connection comes only while the service runs.
            if (serviceController == null) return true;
            bound.add(conn);
            AmiVpnService s = serviceController.get();
            // The connection callback is posted, as on Android, so it arrives only on the next
            // idle of the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                // If unbindService removed the connection before the post ran, the callback is
                // dropped.
                if (bound.contains(conn)) conn.onServiceConnected(service.getComponent(), s.onBind(service));
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection conn) {
            // Unbinding a bound connection only forgets it; no disconnect callback is sent.
            if (bound.remove(conn)) return;
            // As on Android: unbinding a connection that isn't bound is refused.
            if (vpnConnections.contains(conn)) throw new IllegalArgumentException("Service not registered: " + conn);
            // Connections never bound to AmiVpnService go to the default handling.
            super.unbindService(conn);
        }
    }

    /** Activity.createPendingResult: a PendingIntent whose send() delivers onActivityResult, as Android does. */
    @Implements(Activity.class)
    public static class ShadowHostActivity extends ShadowActivity {
        /**
         * Maps each created PendingIntent to its activity and request code; install clears it.
         */
        static final Map<PendingIntent, Object[]> results = new HashMap<>();

        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            // The action holds the request code and the activity's identity hash, so each activity
            // and request gets its own PendingIntent; request code 3 gives "ipclient.result.3."
            // followed by the hash.
            PendingIntent pi = PendingIntent.getBroadcast(realActivity, requestCode,
                    new Intent("ipclient.result." + requestCode + "." + System.identityHashCode(realActivity)),
                    PendingIntent.FLAG_MUTABLE);
            results.put(pi, new Object[] {realActivity, requestCode});
            return pi;
        }
    }

    @Implements(PendingIntent.class)
    public static class ShadowHostPendingIntent extends ShadowPendingIntent {
        @org.robolectric.annotation.RealObject private PendingIntent real;

        @Implementation
        @Override
        protected void send(Context context, int code, Intent intent) throws PendingIntent.CanceledException {
            // PendingIntents not made by createPendingResult keep the default send.
            Object[] target = ShadowHostActivity.results.get(real);
            if (target == null) { super.send(context, code, intent); return; }
            Activity a = (Activity) target[0];
            // Delivery is posted to the main looper and skipped if the activity was destroyed by
            // then.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (a.isDestroyed()) return;
                try {
                    // onActivityResult is protected, so it is called through reflection; `code`
                    // becomes the result code and `intent` the data.
                    var m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(a, (int) target[1], code, intent);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /** The platform protects sockets and establishes the tunnel: here the tunnel is one end of a socket pair. */
    @Implements(VpnService.class)
    public static class ShadowHostVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(int socket) {
            // Only reports success for a non-negative descriptor; no socket is changed.
            return socket >= 0;
        }
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowHostVpnBuilder {
        @org.robolectric.annotation.RealObject private VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            // Records the package for tests to check and returns the builder so calls can chain.
            disallowedApps.add(packageName);
            return real;
        }

        /** The tunnel is one end of a connected Unix socket pair; tunnelPeer is the other (the "network" side). */
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // Each call uses a new temporary directory, so socket paths of repeated establish
            // calls never clash.
            Path path = Files.createTempDirectory("ipclient-tun").resolve("tun");
            // The server only exists to accept this one connection and is closed when the block
            // ends.
            try (var server = java.nio.channels.ServerSocketChannel.open(java.net.StandardProtocolFamily.UNIX)) {
                server.bind(java.net.UnixDomainSocketAddress.of(path));
                // The client connects before accept is called; the Unix listen backlog lets the
                // connection finish, so the accept on the next line returns without a second
                // thread.
                tunnelPeer = java.nio.channels.SocketChannel.open(java.net.UnixDomainSocketAddress.of(path));
                java.nio.channels.SocketChannel tun = server.accept();
                // Removing the socket file after connecting leaves both connected channels
                // working.
                Files.delete(path);
                // The placeholder file only provides a real ParcelFileDescriptor object; its own
                // descriptor is never handed out for the tunnel.
                File placeholder = path.resolveSibling("fd").toFile();
                placeholder.createNewFile();
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(placeholder, ParcelFileDescriptor.MODE_READ_WRITE);
                // Reads the channel's numeric descriptor through the implementation's getFDVal
                // method.
                var getFDVal = tun.getClass().getMethod("getFDVal");
                getFDVal.setAccessible(true);
                // Keeps the channel reachable together with its descriptor number, which getFd
                // returns.
                ShadowHostParcelFileDescriptor.tunnels.put(pfd, new Object[] {tun, getFDVal.invoke(tun)});
                return pfd;
            } catch (ReflectiveOperationException e) {
                // Reflection failures are reported as an IOException, which establish declares.
                throw new IOException(e);
            }
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class ShadowHostParcelFileDescriptor extends org.robolectric.shadows.ShadowParcelFileDescriptor {
        static final Map<ParcelFileDescriptor, Object[]> tunnels = new HashMap<>();
        @org.robolectric.annotation.RealObject private ParcelFileDescriptor real;

        @Implementation
        @Override
        protected int getFd() {
            Object[] tun = tunnels.get(real);
            // Descriptors made by establish report the socket's number; all others keep the
            // default.
            return tun != null ? (int) tun[1] : super.getFd();
        }
    }
}
