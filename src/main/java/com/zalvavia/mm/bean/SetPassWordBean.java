/*
 * Wraps a Data payload with a nullable Integer dev value. Data holds a user id, phone, source,
 * numeric vcode, password and a shared PublicBean. Two constructors cover two shapes of the same
 * payload: one with only phone, source and vcode, and a full one that adds user_id and password.
 * The outer object is then filled through setData.
 */
package com.zalvavia.mm.bean;

/**
 * Describe:设置密码
 */
public class SetPassWordBean {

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
        private  String phone;
        private  String source;
        /**
         * vcode is an Integer, so a code with leading zeros is not kept as typed: text "0123"
         * parsed to an Integer is stored as 123.
         */
        private  Integer vcode;
        private  String password;

        private PublicBean common;

        /**
         * Short form that takes only phone, source and vcode, leaving user_id and password null.
         */
        public Data(String phone, String source, Integer vcode, PublicBean common) {
            this.phone = phone;
            this.source = source;
            this.vcode = vcode;
            this.common = common;
        }


        public Data(Integer user_id, String phone, String source, Integer vcode, String password, PublicBean common) {
            this.user_id = user_id;
            this.phone = phone;
            this.source = source;
            this.vcode = vcode;
            this.password = password;
            this.common = common;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public void setUser_id(Integer user_id) {
            this.user_id = user_id;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public Integer getVcode() {
            return vcode;
        }

        public void setVcode(Integer vcode) {
            this.vcode = vcode;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }
}
