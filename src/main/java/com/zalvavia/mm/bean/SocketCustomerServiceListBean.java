/*
 * Maps a batch of customer service messages pushed over the socket; unlike the HTTP responses it
 * carries only a data array, with no code or message.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 客服 socket 推送的消息列表
 * {"data":[{"service_id":1,"content":"","created_at":"yyyy-MM-dd HH:mm:ss","type":1}]}
 */
public class SocketCustomerServiceListBean {

    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private int service_id;
        private String content;
        /**
         * Text in yyyy-MM-dd HH:mm:ss form, so parse it with that pattern to get a time.
         */
        private String created_at;
        /**
         * 1 文本，2 图片，5 引用回复
         */
        private int type;

        public int getService_id() {
            return service_id;
        }

        public String getContent() {
            return content;
        }

        public String getCreated_at() {
            return created_at;
        }

        public int getType() {
            return type;
        }
    }
}
