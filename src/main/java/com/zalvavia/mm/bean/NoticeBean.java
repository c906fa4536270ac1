/*
 * Holds the notice response, whose Data carries a single content string that is null when the key
 * is absent.
 */
package com.zalvavia.mm.bean;

/**
 * 公告（/apiC2/common/getNotice）的返回
 * data : {"content":""}
 */
public class NoticeBean {

    private int code;
    private String message;
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String content;

        public String getContent() {
            return content;
        }
    }
}
