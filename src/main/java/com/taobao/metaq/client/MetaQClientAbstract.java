/*
 * Base for MetaQ clients that builds one Properties set from the caller's properties and the key
 * file, and copies selected keys into JVM system properties. It then decides whether
 * authentication is on. The constructor runs in a fixed order: it copies the keyFile setting,
 * reads and merges the key file, applies updateContent, and, when auth is enabled, builds and
 * checks SessionCredentials. Subclasses read isAliyun, isAuthEnabled and sessionCredentials after
 * super() returns.
 */
package com.taobao.metaq.client;

import org.apache.rocketmq.common.MixAll;
import com.aliyun.openservices.ons.api.impl.authority.SessionCredentials;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public abstract class MetaQClientAbstract {
    protected Properties properties;
    protected SessionCredentials sessionCredentials = null;
    // set when OnsChannel is ALIYUN
    protected boolean isAliyun = false;
    // from AuthEnabled, defaults to true on ALIYUN
    protected boolean isAuthEnabled = false;

    public MetaQClientAbstract() {
        this(null);
    }

    public MetaQClientAbstract(Properties properties) {
        this.properties = properties;

        if (properties != null) {
            // Copied to the system property before SessionCredentials.KeyFile is read below.
            String prop = properties.getProperty("rocketmq.client.keyFile");
            if (StringUtils.isNotBlank(prop)) {
                System.setProperty("rocketmq.client.keyFile", prop);
            }
        }

        String keyContent = null;
        try {
            keyContent = MixAll.file2String(SessionCredentials.KeyFile);
        }
        catch (IOException e) {
            // an unreadable key file counts as none, so the caller's properties still apply
        }
        // Key-file entries are added with putAll, so they overwrite caller properties that have
        // the same key; with no caller properties the key-file set becomes the only one.
        if (keyContent != null) {
            Properties prop = MixAll.string2Properties(keyContent);
            if (prop != null) {
                if (properties == null) {
                    this.properties = prop;
                }
                else {
                    this.properties.putAll(prop);
                }
            }
        }

        // Works on the merged set, so key-file values also feed the flags and system properties.
        this.updateContent(this.properties);

        // sessionCredentialsCheck throws a RuntimeException, so construction fails when auth is on
        // but a key or the channel is missing.
        if (this.isAuthEnabled) {
            this.sessionCredentials = new SessionCredentials();
            this.sessionCredentialsCheck();
        }
        else {
            this.sessionCredentials = null;
        }
    }

    private void updateContent(Properties properties) {
        // With no properties at all, isAliyun and isAuthEnabled keep their false defaults.
        if (properties == null) {
            return;
        }

        String prop = properties.getProperty("OnsChannel");
        if (StringUtils.isNotBlank(prop)) {
            System.setProperty("OnsChannel", prop);
        }
        this.isAliyun = "ALIYUN".equals(prop);

        prop = properties.getProperty("AuthEnabled");
        if (StringUtils.isNotBlank(prop)) {
            // An explicit AuthEnabled wins over the ALIYUN default; parseBoolean gives false for
            // any value other than "true" in any case, for example "yes".
            this.isAuthEnabled = Boolean.parseBoolean(prop);
        }
        else if (this.isAliyun) {
            this.isAuthEnabled = true;
        }

        prop = properties.getProperty("NameserverDomain");
        if (StringUtils.isNotBlank(prop)) {
            System.setProperty("rocketmq.namesrv.domain", prop);
        }
        else if (this.isAliyun) {
            System.setProperty("rocketmq.namesrv.domain", "onsaddr-internet.aliyun.com");
        }

        prop = properties.getProperty("NameserverSubgroup");
        if (StringUtils.isNotBlank(prop)) {
            System.setProperty("rocketmq.namesrv.domain.subgroup", prop);
        }
        else if (this.isAliyun) {
            System.setProperty("rocketmq.namesrv.domain.subgroup", "nsaddr4client-internet");
        }

        // Nonblank keys are also copied to system properties, apart from the SessionCredentials
        // object.
        prop = properties.getProperty("AccessKey");
        if (StringUtils.isNotBlank(prop)) {
            System.setProperty("AccessKey", prop);
        }

        prop = properties.getProperty("SecretKey");
        if (StringUtils.isNotBlank(prop)) {
            System.setProperty("SecretKey", prop);
        }
    }

    private void sessionCredentialsCheck() {
        this.sessionCredentials.updateContent(this.properties);

        if (null == this.sessionCredentials.getAccessKey() || "".equals(this.sessionCredentials.getAccessKey())) {
            throw new RuntimeException("please set access key");
        }

        if (null == this.sessionCredentials.getSecretKey() || "".equals(this.sessionCredentials.getSecretKey())) {
            throw new RuntimeException("please set secret key");
        }

        // The channel is tested only for null, unlike the keys, which also reject an empty string.
        if (null == this.sessionCredentials.getOnsChannel()) {
            throw new RuntimeException("please set ons channel");
        }
    }
}
