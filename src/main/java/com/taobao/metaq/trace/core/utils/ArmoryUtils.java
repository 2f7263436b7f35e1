/*
 * Looks up host records in a remote device-search HTTP service by IP, node name or node group, and
 * turns the JSON reply into Node objects. Each public query builds a key/value condition list for
 * basicQuery. basicQuery appends the conditions to a fixed search URL, issues a GET, and passes
 * the body to parseArmoryResult for JSON decoding.
 */
package com.taobao.metaq.trace.core.utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ArmoryUtils {
    /**
     * The fixed search URL ends in the query parameter, and basicQuery appends the condition text
     * directly after it; its select list names the same four fields that Node declares.
     */
    private static final String pattern = "http://armory.example/page/api/free/opsfreeInterface/search.htm?_username=user01&enable_alias=false&start=0&return_total=0&select=dns_ip,nodename,nodegroup,product_name&order_by=sn&from=device&q=";

    /**
     * The search can return several records, so only the one whose dns_ip equals ip exactly is
     * returned; the result is null when nothing matches or the list is empty.
     */
    public static Node queryByIp(String ip) throws IOException {
        List<Node> nodes = basicQuery(Arrays.asList("dns_ip", ip));
        for (Node node : nodes) {
            if (node.dns_ip.equals(ip))
                return node;
        }
        return null;
    }

    /**
     * Returns the first record the search yields, in the service's order, or null when there is
     * none.
     */
    public static Node queryByNodeName(String nodeName) throws IOException {
        List<Node> nodes = basicQuery(Arrays.asList("nodename", nodeName));
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public static List<Node> queryByNodeGroup(String nodeGroup, boolean isOnline) throws IOException {
        if (isOnline) {
            // The extra condition state==working_online limits the result to records in that
            // state.
            return basicQuery(Arrays.asList("nodegroup", nodeGroup, "state", "working_online"));
        } else {
            return basicQuery(Arrays.asList("nodegroup", nodeGroup));
        }
    }

    /**
     * condition must hold an even number of entries because each loop pass consumes two; an odd
     * count makes the second next() throw NoSuchElementException. For [nodegroup, g, state,
     * working_online] the query text becomes nodegroup==g&state==working_online.
     */
    private static List<Node> basicQuery(List<String> condition) throws IOException {
        StringBuilder sb = new StringBuilder();
        String split = "";
        // condition holds alternating key/value entries
        for (Iterator<String> iter = condition.iterator(); iter.hasNext(); ) {
            sb.append(split);
            sb.append(iter.next()).append("==").append(iter.next());
            split = "&";
        }

        String url = pattern + sb.toString();
        HttpUtils.HttpResult httpResult = HttpUtils.httpGet(url, null, null, "GBK", 3000L);
        // Any status other than 200 becomes an IOException carrying the code and the full URL.
        if (httpResult.code != 200) {
            throw new IOException("[get-nodegroup-error] armoryRespCode=" + httpResult.code + ", url=" + pattern + sb.toString());
        }

        return parseArmoryResult(httpResult.content);
    }

    private static List<Node> parseArmoryResult(String content) {
        ArmoryResult armResult = MixUtils.fromJson(content, ArmoryResult.class);
        // A zero count yields an immutable empty list; otherwise the decoded result list is
        // returned as is.
        if (armResult.num == 0)
            return Collections.emptyList();

        return armResult.result;
    }


    /**
     * Shape of the JSON reply: num is the record count and result holds the decoded records.
     */
    static class ArmoryResult {
        private int num;
        private List<Node> result;

        public int getNum() {
            return num;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public List<Node> getResult() {
            return result;
        }

        public void setResult(List<Node> result) {
            this.result = result;
        }
    }

    /**
     * One host record, with public fields plus JavaBean accessors so the JSON mapper can fill it.
     */
    public static class Node {
        public String dns_ip;
        public String nodename;
        public String nodegroup;
        public String product_name;

        public String getDns_ip() {
            return dns_ip;
        }

        public void setDns_ip(String dns_ip) {
            this.dns_ip = dns_ip;
        }

        public String getNodename() {
            return nodename;
        }

        public void setNodename(String nodename) {
            this.nodename = nodename;
        }

        public String getNodegroup() {
            return nodegroup;
        }

        public void setNodegroup(String nodegroup) {
            this.nodegroup = nodegroup;
        }

        public String getProduct_name() {
            return product_name;
        }

        public void setProduct_name(String product_name) {
            this.product_name = product_name;
        }
    }

    /**
     * Runs one online node-group query and discards its result, so only a failure, thrown as an
     * IOException, is visible.
     */
    public static void main(String[] args) throws IOException {
        queryByNodeGroup("metaqcaipiaohost", true);
    }
}
