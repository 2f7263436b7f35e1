package com.taobao.eagleeye;

/**
 * Where log lines go.
 */
public abstract class EagleEyeAppender {

    public abstract void append(String log);
}
