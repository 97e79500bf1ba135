// Stand-in for the libbox VPN core's API, written for this app.
package io.nekohasekai.libbox;

/**
 * App callbacks; the stub core calls only openTun, for a tun inbound.
 */
public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();
    void autoDetectInterfaceControl(int fd);
    int openTun(TunOptions options) throws Exception;
    boolean useProcFS();
    LocalDNSTransport localDNSTransport();
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    NetworkInterfaceIterator getInterfaces();
    void clearDNSCache();
    WIFIState readWIFIState();
    ConnectionOwner findConnectionOwner(int protocol, String source, int sourcePort, String destination, int destinationPort);
    void sendNotification(Notification notification);
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    StringIterator systemCertificates();
    boolean underNetworkExtension();
    boolean includeAllNetworks();
}
