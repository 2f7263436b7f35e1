/*
 * Unchecked exception offered as a single shared instance, built once in the static initializer
 * and returned by getInstance. Its fillInStackTrace returns null, so the instance carries no
 * throw-site trace.
 */
package com.taobao.eagleeye;

public class IllegalContextException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private static IllegalContextException instance;

    public static IllegalContextException getInstance() {
        return instance;
    }

    private IllegalContextException(String message) {
        super(message);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return null; // shared instance, no stack trace
    }

    static {
        instance = new IllegalContextException("Illegal EagleEye Context");
    }
}
