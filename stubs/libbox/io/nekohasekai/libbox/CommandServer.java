// Stand-in for the libbox VPN core's API, written for this app.
package io.nekohasekai.libbox;

import org.json.*;

/**
 * Runs no proxy: startOrReloadService just has the platform open a tunnel for the first tun
 * inbound.
 */
public class CommandServer {
    final PlatformInterface platform;
    boolean started, closed;
    String config;
    int tunFd = -1;
    CommandServer(PlatformInterface p) { platform = p; }
    public void start() {
        if (closed) throw new IllegalStateException("closed");
        started = true;
    }
    public void startOrReloadService(String configJson, OverrideOptions options) throws Exception {
        if (closed) throw new IllegalStateException("closed");
        JSONArray in = new JSONObject(configJson).optJSONArray("inbounds");
        TunOptions tun = null;
        for (int i = 0; in != null && i < in.length() && tun == null; i++) {
            JSONObject o = in.optJSONObject(i);
            if (o != null && "tun".equals(o.optString("type"))) tun = new TunOptions(o.optInt("mtu", 0));
        }
        closeService();
        if (tun != null) tunFd = platform.openTun(tun);
        config = configJson;
    }
    public void closeService() { tunFd = -1; config = null; }
    public void close() { closeService(); closed = true; }
    public String getConfig() { return config; }
    public int getTunFd() { return tunFd; }
}
