// Stand-in for the libbox VPN core's API, written for this app.
package io.nekohasekai.libbox;

public class OverrideOptions {
    boolean autoRedirect;
    public void setAutoRedirect(boolean v) { autoRedirect = v; }
}
