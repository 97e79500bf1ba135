// Stand-in for the libbox VPN core's API, written for this app.
package io.nekohasekai.libbox;

public class TunOptions {
    final int mtu;
    TunOptions(int mtu) { this.mtu = mtu; }
    public int getMTU() { return mtu; }
}
