// Stand-in for the libbox VPN core's API, written for this app.
package io.nekohasekai.libbox;

public class NetworkInterface {}
