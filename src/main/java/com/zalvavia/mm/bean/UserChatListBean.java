/*
 * Maps the user's conversation list as a top-level data array, one entry per service contact with
 * the latest message, its time and type, and an unread count.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 用户会话列表（/apiC2/user/getUserChatList）
 * data : [{"customer_ser_id":1,"name":"","last_message":"","last_message_at":"yyyy-MM-dd HH:mm:ss","last_message_type":1,"unread":0}]
 */
public class UserChatListBean {

    private int code;
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private int customer_ser_id;
        private String name;
        private String last_message;
        /**
         * A string in yyyy-MM-dd HH:mm:ss form, as in the sample.
         */
        private String last_message_at;
        /**
         * Boxed, so an absent type is null; compare with equals and not with == against an int.
         */
        private Integer last_message_type;
        /**
         * Reads 0 when absent, the same as having no unread messages.
         */
        private int unread;

        public int getCustomer_ser_id() {
            return customer_ser_id;
        }

        public String getName() {
            return name;
        }

        public String getLast_message() {
            return last_message;
        }

        public String getLast_message_at() {
            return last_message_at;
        }

        public Integer getLast_message_type() {
            return last_message_type;
        }

        public int getUnread() {
            return unread;
        }
    }
}
