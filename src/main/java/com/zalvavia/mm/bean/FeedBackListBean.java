/*
 * Read-only model of the user's feedback list. data is a flat list of entries, not a wrapper with
 * a list inside, so getData() returns the items directly.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 我的反馈列表
 */
public class FeedBackListBean {

    private int code;
    private String message;
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<Data> getData() {
        return data;
    }

    /**
     * status 为 2 表示已回复
     */
    public static class Data {

        private String content;
        /**
         * Compare against 2 only; this class gives no meaning to any other value.
         */
        private int status;
        private String reply_content;
        /**
         * All times here are Strings, unlike the integer seconds in the comment models, so they
         * are displayed or parsed as text.
         */
        private String created_at;
        private String reply_name;
        private String reply_at;
        private String reply_headimgurl;

        public String getContent() {
            return content;
        }

        public int getStatus() {
            return status;
        }

        public String getReply_content() {
            return reply_content;
        }

        public String getCreated_at() {
            return created_at;
        }

        public String getReply_name() {
            return reply_name;
        }

        public String getReply_at() {
            return reply_at;
        }

        public String getReply_headimgurl() {
            return reply_headimgurl;
        }
    }
}
