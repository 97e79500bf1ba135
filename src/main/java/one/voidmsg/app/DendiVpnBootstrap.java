/*
 * Builds the JSON configuration string for a tunnel. A TUN inbound captures device traffic, and
 * the built-in NODES table gives one VLESS outbound per node. A urltest group named "proxy" picks
 * among those nodes by probing the app's ping endpoint, alongside direct and block outbounds.
 * Routing sends all traffic to proxy except bittorrent, which is blocked. config is static and
 * keeps no state, so each call builds a fresh string from the fixed table.
 */
package one.voidmsg.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class DendiVpnBootstrap {
    private static final String UUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Each tag also becomes a member of the urltest group, so tags must be unique across the
     * table.
     */
    private static final Node[] NODES = new Node[]{
        new Node("dendi-new-2", "203.0.113.10", 443, "tcp", "xtls-rprx-vision", "api-maps.yandex.ru",
            "xwusQ4IEWdYyuPLCc4LOA89P6HyQDNT7xo_75v2YW2I", "27e53bbcab7593d7", "random", ""),
        new Node("dendi-new-3", "203.0.113.10", 443, "tcp", "xtls-rprx-vision", "ads.x5.ru",
            "v6rib0-2FxBd1MnBxdylbIRIhvXywSj56QEtCkaEuBo", "27e53bbcab7593d7", "random", ""),
        new Node("dendi-new-4", "203.0.113.11", 443, "tcp", "xtls-rprx-vision", "www.vk.com",
            "NVlzKF1dHwOKrsrWEcdapx3LVbWl81OjSzkRmD7wGFY", "27e53bbcab7593d7", "firefox", ""),
        new Node("dendi-new-28", "203.0.113.12", 443, "grpc", "", "ads.x5.ru",
            "J3W60M3AtU5k97dW435MfETjHX-DtfFqNrRUNoj2MXE", "a1b2c3d4", "firefox", "grpc")
    };

    private DendiVpnBootstrap() {}

    static String config() throws Exception {
        JSONObject root = new JSONObject();
        root.put("log", new JSONObject().put("level", "warn"));
        // Two DNS servers listed by tag; no rule here chooses between them.
        root.put("dns", new JSONObject().put("servers", new JSONArray()
            .put(new JSONObject().put("tag", "google").put("address", "8.8.8.8"))
            .put(new JSONObject().put("tag", "quad9").put("address", "9.9.9.9"))));
        // The /30 address leaves room for only the interface and one peer; auto_route sends device
        // traffic into the TUN, and sniff_override_destination replaces the destination with the
        // sniffed domain.
        root.put("inbounds", new JSONArray().put(new JSONObject()
            .put("type", "tun")
            .put("tag", "void-tun")
            .put("interface_name", "void0")
            .put("inet4_address", new JSONArray().put("172.19.0.1/30"))
            .put("mtu", 9000)
            .put("auto_route", true)
            .put("strict_route", false)
            .put("sniff", true)
            .put("sniff_override_destination", true)));

        JSONArray outbounds = new JSONArray();
        JSONArray urltestOutbounds = new JSONArray();
        for (Node node : NODES) {
            urltestOutbounds.put(node.tag);
            outbounds.put(node.toSingBoxOutbound());
        }
        // Probes the ping URL through each node every two minutes and switches nodes only when
        // another is more than 80 ms faster.
        outbounds.put(new JSONObject()
            .put("type", "urltest")
            .put("tag", "proxy")
            .put("outbounds", urltestOutbounds)
            .put("url", ApiClient.BASE_URL + "/api/connectivity/ping")
            .put("interval", "2m")
            .put("tolerance", 80));
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
        outbounds.put(new JSONObject().put("type", "block").put("tag", "block"));
        root.put("outbounds", outbounds);

        // final sends any traffic no rule matches to the urltest group; the single rule blocks
        // sniffed bittorrent traffic.
        root.put("route", new JSONObject()
            .put("auto_detect_interface", true)
            .put("final", "proxy")
            .put("rules", new JSONArray()
                .put(new JSONObject().put("protocol", new JSONArray().put("bittorrent")).put("outbound", "block"))));
        return root.toString();
    }

    private static final class Node {
        final String tag;
        final String server;
        final int port;
        final String network;
        final String flow;
        final String serverName;
        final String publicKey;
        final String shortId;
        final String fingerprint;
        final String grpcServiceName;

        Node(String tag, String server, int port, String network, String flow, String serverName, String publicKey,
             String shortId, String fingerprint, String grpcServiceName) {
            this.tag = tag;
            this.server = server;
            this.port = port;
            this.network = network;
            this.flow = flow;
            this.serverName = serverName;
            this.publicKey = publicKey;
            this.shortId = shortId;
            this.fingerprint = fingerprint;
            this.grpcServiceName = grpcServiceName;
        }

        /**
         * TLS is always enabled with a uTLS fingerprint plus a REALITY public key and short id.
         * flow is added only when non-empty, and a gRPC transport only for network "grpc", whose
         * service name defaults to "grpc". Other networks such as "tcp" get no transport block.
         */
        JSONObject toSingBoxOutbound() throws Exception {
            JSONObject tls = new JSONObject()
                .put("enabled", true)
                .put("server_name", serverName)
                .put("utls", new JSONObject().put("enabled", true).put("fingerprint", fingerprint))
                .put("reality", new JSONObject().put("enabled", true).put("public_key", publicKey).put("short_id", shortId));
            JSONObject outbound = new JSONObject()
                .put("type", "vless")
                .put("tag", tag)
                .put("server", server)
                .put("server_port", port)
                .put("uuid", DendiVpnBootstrap.UUID)
                .put("tls", tls);
            if (!flow.isEmpty()) outbound.put("flow", flow);
            if ("grpc".equals(network)) {
                outbound.put("transport", new JSONObject()
                    .put("type", "grpc")
                    .put("service_name", grpcServiceName.isEmpty() ? "grpc" : grpcServiceName));
            }
            return outbound;
        }
    }
}
