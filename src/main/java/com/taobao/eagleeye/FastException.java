/*
 * Unchecked exception whose fillInStackTrace returns null, so construction captures no stack
 * trace.
 */
package com.taobao.eagleeye;

class FastException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FastException() {
    }

    public FastException(String e) {
        super(e);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return null; // not a full stacktrace
    }
}
