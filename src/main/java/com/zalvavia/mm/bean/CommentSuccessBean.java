/*
 * Read-only generic reply whose data stays raw text. Callers compare or display the string
 * themselves rather than getting a parsed boolean.
 */
package com.zalvavia.mm.bean;

/**
 * 通用应答，data 是字符串（如 "true" / "false" 或提示文字）
 */
public class CommentSuccessBean {

    private int code;
    private String message;
    private String data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
