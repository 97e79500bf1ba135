// Stand-in for the libbox VPN core's API, written for this app.
package io.nekohasekai.libbox;

public class SystemProxyStatus {
    boolean available, enabled;
    public void setAvailable(boolean v) { available = v; }
    public void setEnabled(boolean v) { enabled = v; }
}
