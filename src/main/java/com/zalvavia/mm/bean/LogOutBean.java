/*
 * Two-level holder: an outer bean with an Integer dev and a Data payload of user_id, is_confirm
 * and a PublicBean common.
 */
package com.zalvavia.mm.bean;

public class LogOutBean {
    private Data data;
    private Integer dev;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Integer getDev() {
        return dev;
    }

    public void setDev(Integer dev) {
        this.dev = dev;
    }

    public static class Data {
        private Integer user_id;
        /**
         * is_confirm is an Integer, not a boolean, so it can be null as well as any int value.
         */
        private Integer is_confirm;
        private PublicBean common;



        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public Integer getIs_confirm() {
            return is_confirm;
        }

        public void setIs_confirm(Integer is_confirm) {
            this.is_confirm = is_confirm;
        }

        /**
         * Sole constructor, so every Data is created with all three fields given, nulls allowed.
         */
        public Data(Integer user_id, Integer is_confirm, PublicBean common) {
            this.user_id = user_id;
            this.is_confirm = is_confirm;
            this.common = common;
        }
    }
}
