/*
 * Appender that discards every log line passed to it.
 */
package com.taobao.eagleeye;

class NoOpAppender extends EagleEyeAppender {
    @Override
    public void append(String log) {
        // no op
    }

    @Override
    public String toString() {
        return "NoOpAppender";
    }
}
