package one.voidmsg.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;

import io.nekohasekai.libbox.CommandServer;
import one.voidmsg.host.TunnelShadow;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    @After
    public void noConfig() {
        // Clears the server's config so later tests start without one.
        Ui.SERVER.setVpnConfig(null);
    }

    private static void startsTunnelWithMtu(Intent intent, int mtu) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Removing notification 42 first makes the wait below see only the status from this start.
        manager.cancel(42);
        VoidVpnService service = Robolectric.buildService(VoidVpnService.class, intent).create().startCommand(0, 1).get();
        Ui.await(() -> shadowOf(manager).getNotification(42) != null && !status(manager).contains("starting"));
        assertEquals("Void secure route is active", status(manager));
        assertEquals(mtu, TunnelShadow.mtu);
        assertEquals(TunnelShadow.fd, ((CommandServer) ReflectionHelpers.getField(service, "commandServer")).getTunFd());
    }

    private static String status(NotificationManager manager) {
        // String.valueOf turns a missing text into "null" instead of failing.
        return String.valueOf(shadowOf(manager).getNotification(42).extras.get(Notification.EXTRA_TEXT));
    }

    @Test
    public void runsOnTheRemoteThenTheCachedThenTheBundledConfig() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        Ui.SERVER.setVpnConfig(new String(Files.readAllBytes(Paths.get("stubs/server/vpn-config.json")), "UTF-8"));
        MainActivity activity = Ui.launch(Ui.register(Ui.email()).getString("sid")).get();
        Ui.tap(activity, "VPN: выкл");
        // Answers the consent activity the toggle started with RESULT_OK, as if the user allowed
        // the VPN.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may be started first, so started intents are skipped until
        // VoidVpnService's.
        while (!started.getComponent().getClassName().equals(VoidVpnService.class.getName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Ui.waitFor(activity, "VPN: вкл");
        startsTunnelWithMtu(started, 1400);
        SharedPreferences cache = activity.getSharedPreferences("void-vpn", Context.MODE_PRIVATE);
        // The remote config must end up cached along with a non-empty revision.
        Ui.await(() -> cache.getString("sing_box_config", "").contains("1400"));
        assertFalse(cache.getString("revision", "").isEmpty());

        Ui.SERVER.setVpnConfig(null);
        // With no remote config the cached copy still gives 1400; once the cache is cleared, the
        // bundled config gives 9000.
        startsTunnelWithMtu(started, 1400);
        cache.edit().clear().commit();
        startsTunnelWithMtu(started, 9000);

        Ui.tap(activity, "VPN: вкл");
        assertEquals(VoidVpnService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        Ui.waitFor(activity, "VPN: выкл");

        // Stopped while the core starts: the start's late status is removed, and the worker ends.
        VoidVpnService service = Robolectric.buildService(VoidVpnService.class).create().startCommand(0, 1).get();
        service.onDestroy();
        // worker is the service's private executor; waiting for it to terminate means any late
        // status has already been handled before the notification check.
        Ui.await(((ExecutorService) ReflectionHelpers.getField(service, "worker"))::isTerminated);
        assertNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(42));
    }
}
