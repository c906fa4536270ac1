/*
 * Minimal response that is read only for its status code and message.
 */
package com.zalvavia.mm.bean;

/**
 * 只有 code 和 message 的应答（换绑微信、使用激活码等）
 */
public class ChangeWxBean {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
