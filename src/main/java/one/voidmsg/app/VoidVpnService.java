/*
 * Runs a libbox command server as a foreground VpnService. onStartCommand enters the foreground,
 * queues startCore on a single worker thread and schedules a health check on the main thread;
 * every use of commandServer runs on that worker, so start, reload and close are applied in order.
 * startCore sets libbox up once per process, creates the server if needed and loads a config
 * fetched from the backend, falling back to a saved copy. AndroidPlatform answers the core's
 * platform calls, mainly building the tunnel, and status changes are shown by replacing one
 * ongoing notification.
 */
package one.voidmsg.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class VoidVpnService extends VpnService {
    private static final String TAG = "VoidVpnService";
    private static final String CHANNEL_ID = "void_vpn";
    /**
     * Shared by startForeground and updateNotification, so each status replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 42;
    private static final String VPN_CONFIG_URL = ApiClient.BASE_URL + "/api/connectivity/vpn-config";
    /**
     * Static, so libbox setup happens once per process even if the service is recreated.
     */
    private static final AtomicBoolean LIBBOX_READY = new AtomicBoolean(false);
    /**
     * A single thread keeps startCore, reloads and close from running at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running;
    private CommandServer commandServer;
    // Periodically checks reachability and reloads the route when it fails.
    private final Runnable healthCheck = new Runnable() {
        @Override
        public void run() {
            // Stops the loop once onDestroy has cleared running.
            if (!running) return;
            worker.execute(() -> {
                // A reachable backend needs nothing; otherwise the route is reloaded, or fully
                // started if no server exists yet.
                if (pingVoid()) return;
                updateNotification("Void is reconnecting secure route");
                try {
                    if (commandServer != null) {
                        commandServer.startOrReloadService(vpnConfig(), overrideOptions());
                    } else {
                        startCore();
                    }
                } catch (Exception error) {
                    updateNotification("Void connection was interrupted");
                    Log.w(TAG, "VPN reload failed", error);
                }
            });
            // Rescheduled every 30 s whatever the outcome, while the check itself runs on the
            // worker.
            main.postDelayed(this, 30000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createChannel();
        try {
            // If the service cannot enter the foreground it stops at once and asks not to be
            // restarted.
            startForeground(NOTIFICATION_ID, appNotification("Void is starting secure route"));
        } catch (Throwable foregroundError) {
            Log.e(TAG, "VPN foreground start failed", foregroundError);
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        worker.execute(this::startCore);
        // Removing first keeps a repeated start command from running two health-check loops; the
        // first check runs after 12 s.
        main.removeCallbacks(healthCheck);
        main.postDelayed(healthCheck, 12000);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        main.removeCallbacks(healthCheck);
        // Queued behind any pending start on the worker, so close sees the server that start
        // created, and removes any status that start or reload posted after stopForeground.
        worker.execute(() -> {
            try {
                if (commandServer != null) {
                    commandServer.closeService();
                    commandServer.close();
                    commandServer = null;
                }
            } catch (Exception error) {
                Log.w(TAG, "VPN close failed", error);
            }
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(NOTIFICATION_ID);
        });
        // The close task still runs; then the worker thread ends.
        worker.shutdown();
        // Drops the foreground state at once; the queued close task cancels anything posted later.
        stopForeground(true);
        super.onDestroy();
    }

    private void startCore() {
        try {
            setupLibbox();
            if (commandServer == null) {
                // Created once; later calls only reload the config into the existing server.
                commandServer = Libbox.newCommandServer(new HandlerBridge(), new AndroidPlatform());
                commandServer.start();
            }
            commandServer.startOrReloadService(vpnConfig(), overrideOptions());
            updateNotification("Void secure route is active");
        } catch (Throwable error) {
            updateNotification("Void could not start secure route");
            Log.e(TAG, "VPN start failed", error);
        }
    }

    private OverrideOptions overrideOptions() {
        OverrideOptions options = new OverrideOptions();
        options.setAutoRedirect(true);
        return options;
    }

    // Fetches the remote config, falling back to the cached copy and then the bundled one.
    private String vpnConfig() throws Exception {
        SharedPreferences prefs = getSharedPreferences("void-vpn", MODE_PRIVATE);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(VPN_CONFIG_URL).openConnection();
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(3500);
            connection.setRequestProperty("Accept", "application/json");
            int state = connection.getResponseCode();
            // Error responses are read from the error stream, and a null stream yields an empty
            // string.
            String payload = readAll(state >= 400 ? connection.getErrorStream() : connection.getInputStream());
            connection.disconnect();
            // Only a 2xx or 3xx reply with a config object is used; it is saved with its revision
            // for later fallback.
            if (state >= 200 && state < 400) {
                JSONObject body = new JSONObject(payload);
                JSONObject config = body.optJSONObject("config");
                if (config != null) {
                    String fresh = config.toString();
                    prefs.edit()
                            .putString("sing_box_config", fresh)
                            .putString("revision", body.optString("revision", ""))
                            .apply();
                    return fresh;
                }
            }
        } catch (Throwable error) {
            // Any failure, including a body that is not JSON, drops through to the saved copy.
            if (connection != null) connection.disconnect();
            Log.w(TAG, "Remote VPN config unavailable", error);
        }
        String cached = prefs.getString("sing_box_config", "");
        // With nothing saved, the config comes from DendiVpnBootstrap.config().
        return cached == null || cached.isEmpty() ? DendiVpnBootstrap.config() : cached;
    }

    private String readAll(InputStream stream) throws Exception {
        // An empty result makes JSON parsing in vpnConfig fail, which leads to the fallback.
        if (stream == null) return "";
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int read;
        while ((read = stream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        stream.close();
        // Decoding after all reads keeps multi-byte UTF-8 characters that span two reads intact.
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private void setupLibbox() throws Exception {
        // Checked again under the lock so concurrent callers set up once; the flag is set only
        // after Libbox.setup succeeds, so a failed setup is retried on the next start.
        if (LIBBOX_READY.get()) return;
        synchronized (LIBBOX_READY) {
            if (LIBBOX_READY.get()) return;
            // Base and working paths live in app files storage and the temp path in the cache;
            // mkdirs leaves existing folders untouched.
            File root = new File(getFilesDir(), "libbox-base");
            File working = new File(getFilesDir(), "libbox-work");
            File temp = new File(getCacheDir(), "libbox-temp");
            root.mkdirs();
            working.mkdirs();
            temp.mkdirs();
            SetupOptions options = new SetupOptions();
            options.setBasePath(root.getAbsolutePath());
            options.setWorkingPath(working.getAbsolutePath());
            options.setTempPath(temp.getAbsolutePath());
            options.setFixAndroidStack(true);
            options.setCommandServerListenPort(0);
            options.setCommandServerSecret("");
            options.setLogMaxLines(300);
            options.setDebug(false);
            Libbox.setup(options);
            LIBBOX_READY.set(true);
        }
    }

    private boolean pingVoid() {
        HttpURLConnection connection = null;
        try {
            // The timestamp makes each ping URL distinct.
            URL url = new URL(ApiClient.BASE_URL + "/api/connectivity/ping?vpn=" + System.currentTimeMillis());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(4500);
            connection.setRequestMethod("GET");
            // Any 2xx or 3xx reply counts as reachable; any exception, including a timeout, counts
            // as unreachable.
            return connection.getResponseCode() >= 200 && connection.getResponseCode() < 400;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void createChannel() {
        // Channels exist only from Android O; before that appNotification builds without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Void VPN", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
    }

    private void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_ID, appNotification(text));
    }

    private Notification appNotification(String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(R.drawable.ic_notification_void)
                .setContentTitle("Void VPN")
                .setContentText(text)
                .setOngoing(true)
                .build();
    }

    private final class HandlerBridge implements CommandServerHandler {
        @Override
        public void serviceStop() {
            // A stop from the core ends the service, and onDestroy then closes the server on the
            // worker.
            stopSelf();
        }

        @Override
        public void serviceReload() {
            // Reload requests take the same worker path as start, so a fresh config is fetched
            // first.
            worker.execute(VoidVpnService.this::startCore);
        }

        @Override
        public SystemProxyStatus getSystemProxyStatus() {
            SystemProxyStatus status = new SystemProxyStatus();
            // Reports no system proxy; the matching setter ignores requests.
            status.setAvailable(false);
            status.setEnabled(false);
            return status;
        }

        @Override
        public void setSystemProxyEnabled(boolean isEnabled) {}

        @Override
        public void writeDebugMessage(String message) {
            Log.d(TAG, message);
        }
    }

    private final class AndroidPlatform implements PlatformInterface {
        @Override public boolean usePlatformAutoDetectInterfaceControl() { return true; }
        /**
         * protect keeps the core's own sockets outside the tunnel so its traffic does not loop
         * back into it.
         */
        @Override public void autoDetectInterfaceControl(int fd) { protect(fd); }
        @Override public int openTun(TunOptions options) throws Exception {
            // Uses the core's MTU or 9000 when it gives none, one /30 address, two DNS servers and
            // a default route that sends all IPv4 traffic into the tunnel.
            Builder builder = new Builder()
                    .setSession("Void VPN")
                    .setMtu(options.getMTU() > 0 ? options.getMTU() : 9000)
                    .addAddress("172.19.0.1", 30)
                    .addDnsServer("8.8.8.8")
                    .addDnsServer("9.9.9.9")
                    .addRoute("0.0.0.0", 0);
            ParcelFileDescriptor tun = builder.establish();
            // establish returns null when the app is not prepared for VPN or permission was
            // revoked.
            if (tun == null) throw new IllegalStateException("VPN interface was not established");
            // detachFd hands ownership of the descriptor to the core, so the ParcelFileDescriptor
            // no longer closes it.
            return tun.detachFd();
        }
        @Override public boolean useProcFS() { return false; }
        @Override public LocalDNSTransport localDNSTransport() { return null; }
        @Override public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {}
        /**
         * The core is told there are no interfaces, no Wi-Fi details and no system certificates.
         */
        @Override public NetworkInterfaceIterator getInterfaces() { return new EmptyNetworkInterfaces(); }
        @Override public void clearDNSCache() {}
        @Override public WIFIState readWIFIState() { return Libbox.newWIFIState("", ""); }
        @Override public ConnectionOwner findConnectionOwner(int protocol, String source, int sourcePort, String destination, int destinationPort) { return null; }
        @Override public void sendNotification(io.nekohasekai.libbox.Notification notification) {
            // Core notifications become the text of the service's single status notification.
            if (notification != null) updateNotification(notification.getBody());
        }
        @Override public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {}
        @Override public StringIterator systemCertificates() { return new EmptyStrings(); }
        @Override public boolean underNetworkExtension() { return false; }
        @Override public boolean includeAllNetworks() { return false; }
    }

    private static final class EmptyStrings implements StringIterator {
        /**
         * Reports no elements, so next is not expected to be called.
         */
        @Override public boolean hasNext() { return false; }
        @Override public String next() { return ""; }
        @Override public int len() { return 0; }
    }

    private static final class EmptyNetworkInterfaces implements NetworkInterfaceIterator {
        @Override public boolean hasNext() { return false; }
        @Override public NetworkInterface next() { return null; }
    }
}
