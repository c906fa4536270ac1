/*
 * Holds the service contact list response, where data is a JSON array decoded into a
 * java.util.List of contacts, each with a service id, nickname, name and head image address.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 客服联系人（/apiC2/user/getUserServerContacts）的返回，data 是数组
 * data : [{"service_id":1,"nickname":"","name":"","head_img":""}]
 */
public class PersonContactsBean {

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

    public static class Data {
        /**
         * service_id reads as 0 when absent, so a 0 cannot be told apart from a missing contact
         * id.
         */
        private int service_id;
        private String nickname;
        private String name;
        private String head_img;

        public int getService_id() {
            return service_id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getName() {
            return name;
        }

        public String getHead_img() {
            return head_img;
        }
    }
}
