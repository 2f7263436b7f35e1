package com.taobao.eagleeye;

/**
 * The ids that place a context in a trace: the trace id, its rpc id and, for local calls, a local id.
 */
abstract class AbstractContext {
    final String traceId;
    final String rpcId;
    String localId;

    AbstractContext(String traceId, String rpcId) {
        this.traceId = traceId;
        this.rpcId = rpcId;
    }
}
