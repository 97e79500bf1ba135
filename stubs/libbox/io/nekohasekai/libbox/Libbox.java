// Stand-in for the libbox VPN core's API, written for this app.
package io.nekohasekai.libbox;

public final class Libbox {
    static SetupOptions setup;
    public static void setup(SetupOptions o) throws Exception {
        if (o == null || o.basePath == null || o.basePath.isEmpty()) throw new Exception("no base path");
        setup = o;
    }
    public static CommandServer newCommandServer(CommandServerHandler h, PlatformInterface p) { return new CommandServer(p); }
    public static WIFIState newWIFIState(String ssid, String bssid) { return new WIFIState(ssid, bssid); }
}
