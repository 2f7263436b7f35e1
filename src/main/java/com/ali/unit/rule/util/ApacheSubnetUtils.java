package com.ali.unit.rule.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.util.SubnetUtils;

/**
 * Turns one IP rule entry into the prefixes, each ending in '.', that cover it in whole octets: a
 * CIDR block such as 10.0.0.0/15 gives "10.0." and "10.1."; a plain prefix such as 10.1 stands for
 * itself.
 */
public class ApacheSubnetUtils {
    private final List<String> prefixes = new ArrayList<String>();

    public ApacheSubnetUtils(String desc) {
        desc = desc.trim();
        int slash = desc.indexOf('/');
        if (slash < 0) {
            prefixes.add(desc.endsWith(".") ? desc : desc + ".");
            return;
        }
        SubnetUtils.SubnetInfo info = new SubnetUtils(desc).getInfo();
        int bits = Integer.parseInt(desc.substring(slash + 1).trim());
        int octets = (bits + 7) / 8;
        int network = info.asInteger(info.getNetworkAddress());
        for (long i = 0; i < 1L << (octets * 8 - bits); i++) {
            int address = network + (int) (i << (32 - octets * 8));
            StringBuilder prefix = new StringBuilder();
            for (int octet = 0; octet < octets; octet++) {
                prefix.append((address >>> (24 - 8 * octet)) & 0xff).append('.');
            }
            prefixes.add(prefix.toString());
        }
    }

    public List<String> getIPPrefixs() {
        return prefixes;
    }
}
