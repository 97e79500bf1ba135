// Stand-in for the libbox VPN core's API, written for this app.
package io.nekohasekai.libbox;

public class Notification {
    String body;
    public String getBody() { return body; }
}
