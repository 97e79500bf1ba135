// Stand-in for the libbox VPN core's API, written for this app.
package io.nekohasekai.libbox;

public class WIFIState {
    final String ssid, bssid;
    WIFIState(String s, String b) { ssid = s; bssid = b; }
}
