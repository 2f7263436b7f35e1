package com.aliyun.openservices.ons.api.impl.rocketmq;

import org.apache.rocketmq.acl.common.AclClientRPCHook;

import com.aliyun.openservices.ons.api.impl.authority.SessionCredentials;

/**
 * Stand-in for the cloud SDK's request signer (the SDK cannot be had): rocketmq-acl's, signing every
 * request with the given credentials.
 */
public class ClientRPCHook extends AclClientRPCHook {

    public ClientRPCHook(SessionCredentials sessionCredentials) {
        super(sessionCredentials);
    }
}
