/*
 * Context holding a trace id and rpc id, plus an optional local id, a parent local context and a
 * volatile end flag.
 */
package com.taobao.eagleeye;

class LocalContext_inner extends AbstractContext {
    LocalContext_inner localParent;
    /**
     * volatile, so a write from one thread is seen by reads in other threads.
     */
    volatile boolean isEnd;

    LocalContext_inner(String _traceId, String _rpcId) {
        super(_traceId, _rpcId);
    }

    LocalContext_inner(String _traceId, String _rpcId, String _localId) {
        super(_traceId, _rpcId);
        localId = _localId;
    }
}
