// Stand-in for the libbox VPN core's API, written for this app.
package io.nekohasekai.libbox;

/**
 * Setters only store; Libbox.setup rejects a null or empty basePath.
 */
public class SetupOptions {
    String basePath, workingPath, tempPath, secret;
    boolean fixStack, debug;
    int port, logLines;
    public void setBasePath(String v) { basePath = v; }
    public void setWorkingPath(String v) { workingPath = v; }
    public void setTempPath(String v) { tempPath = v; }
    public void setFixAndroidStack(boolean v) { fixStack = v; }
    public void setCommandServerListenPort(int v) { port = v; }
    public void setCommandServerSecret(String v) { secret = v; }
    public void setLogMaxLines(int v) { logLines = v; }
    public void setDebug(boolean v) { debug = v; }
}
