package com.aliyun.openservices.ons.api.impl.authority;

import java.io.File;
import java.util.Properties;

/**
 * Stand-in for the cloud SDK's credentials (the SDK cannot be had), over rocketmq-acl's: the access
 * and secret keys plus the channel, read from properties such as those of the key file.
 */
public class SessionCredentials extends org.apache.rocketmq.acl.common.SessionCredentials {
    public static final String ONS_CHANNEL = "OnsChannel";
    /**
     * The key file: the system property rocketmq.client.keyFile, default ~/key.
     */
    public static final String KeyFile = System.getProperty("rocketmq.client.keyFile",
            System.getProperty("user.home") + File.separator + "key");

    private String onsChannel;

    @Override
    public void updateContent(Properties properties) {
        super.updateContent(properties);
        String value = properties.getProperty(ONS_CHANNEL);
        if (value != null) {
            this.onsChannel = value.trim();
        }
    }

    public String getOnsChannel() {
        return onsChannel;
    }
}
