// Stand-in for the libbox VPN core's API, written for this app.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();
    void serviceReload();
    SystemProxyStatus getSystemProxyStatus();
    void setSystemProxyEnabled(boolean isEnabled);
    void writeDebugMessage(String message);
}
