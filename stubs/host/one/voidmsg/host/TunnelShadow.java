/*
 * Stand-in for the device's VPN tunnel: Robolectric has none, so establish() hands out /dev/null as
 * the tunnel's descriptor, which detachFd() hands on as it is (the JDK's FileDescriptor has no owner
 * for Android's to check), and remembers the MTU and descriptor; the addresses, which Android's own
 * InetAddress parses, are taken as given. robolectric.properties registers it.
 */
package one.voidmsg.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class TunnelShadow {
    public static volatile int mtu, fd;
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        mtu = ReflectionHelpers.getField(ReflectionHelpers.getField(builder, "mConfig"), "mtu");
        ParcelFileDescriptor tunnel = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        fd = tunnel.getFd();
        return new ParcelFileDescriptor(tunnel) {
            @Override
            public int detachFd() {
                return getFd();
            }
        };
    }
}
