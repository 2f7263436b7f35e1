package noderegistry;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the node registries that GrayEnvPlugin (vipserver) and ArmoryUtils (armory) call at
 * fixed hosts, which cannot be had: one small HTTP server on loopback answering both from a node
 * file. Clients reach it through the JVM's proxy settings,
 * {@code -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT}.
 *
 * <p>The node file, read on every request, is a JSON array of nodes such as
 * {@code {"dns_ip": "10.0.0.1", "nodename": "n1", "nodegroup": "g", "product_name": "app",
 * "state": "working_online", "tags": [{"name": "metaq.vipserver-tag", "value": "metaq-mab3"}]}}.
 * {@code .../armoryNode?action=view&ip=IP} answers {@code {"msg": {"tags": [...]}}} for the node of
 * that ip ({@code {"msg": {}}} for none); {@code .../search.htm?...&q=k==v&k2==v2} answers
 * {@code {"num": n, "result": [...]}} with the nodes matching every condition.
 */
public class NodeRegistry {
    private static final String[] SELECTED = {"dns_ip", "nodename", "nodegroup", "product_name"};

    public static HttpServer start(int port, File nodeFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            JSONArray nodes = JSON.parseArray(new String(Files.readAllBytes(nodeFile.toPath()), StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject();
            if (path.endsWith("/armoryNode")) {
                String ip = query.replaceAll(".*(^|&)ip=([^&]*).*", "$2");
                JSONObject msg = new JSONObject();
                for (int i = 0; i < nodes.size(); i++) {
                    if (ip.equals(nodes.getJSONObject(i).getString("dns_ip"))) {
                        msg.put("tags", nodes.getJSONObject(i).getJSONArray("tags"));
                    }
                }
                answer.put("msg", msg);
            } else if (path.endsWith("/search.htm") && query.contains("q=")) {
                String[] conditions = query.substring(query.indexOf("q=") + 2).split("&");
                JSONArray result = new JSONArray();
                for (int i = 0; i < nodes.size(); i++) {
                    JSONObject node = nodes.getJSONObject(i);
                    boolean matches = true;
                    for (String condition : conditions) {
                        String[] keyValue = condition.split("==", 2);
                        matches &= keyValue.length == 2 && keyValue[1].equals(node.getString(keyValue[0]));
                    }
                    if (matches) {
                        JSONObject selected = new JSONObject();
                        for (String field : SELECTED) {
                            selected.put(field, node.get(field));
                        }
                        result.add(selected);
                    }
                }
                answer.put("num", result.size());
                answer.put("result", result);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Arguments: the port and the node file. */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
