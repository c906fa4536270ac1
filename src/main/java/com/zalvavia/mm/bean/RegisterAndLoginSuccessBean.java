/*
 * Pairs a dev value with Data, which holds a phone, a numeric vcode, a source, a user id, the
 * shared PublicBean block and a repeat_confirm string. Data offers a short constructor and a full
 * one, and the outer class offers an empty constructor and a full one.
 */
package com.zalvavia.mm.bean;

/**
 * 注册及重置用户验证码
 */
public class RegisterAndLoginSuccessBean {

    public RegisterAndLoginSuccessBean() {}

    /**
     * data : {"phone":"0","vcode":0,"source":"1","user_id":1,"common":{"longitude":"2","from_client":"6","latitude":"3"},"repeat_confirm":"5"}
     * dev : 0
     */

    private Data data;
    private Integer dev;

    public RegisterAndLoginSuccessBean(Data data, Integer dev) {
        this.data = data;
        this.dev = dev;
    }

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
        /**
         * phone : 0
         * vcode : 0
         * source : 1
         * user_id : 1
         * common : {"longitude":"2","from_client":"6","latitude":"3"}
         * repeat_confirm : 5
         */

        private String phone;
        /**
         * vcode is an Integer, so a code with leading zeros such as 0123 is held as 123, and the
         * digits must be padded again if the original text is needed.
         */
        private Integer vcode;
        private String source;
        /**
         * user_id is a primitive int, so it is 0, not null, whenever the short constructor is
         * used, and a reader cannot tell an unset id from a real 0.
         */
        private int user_id;
        private PublicBean common;
        private String repeat_confirm;

        /**
         * This four-argument constructor leaves user_id at 0 and repeat_confirm at null; for
         * example, new Data("x", 1234, "s", common) gives getUser_id() == 0 and
         * getRepeat_confirm() == null.
         */
        public Data(String phone, Integer vcode, String source, PublicBean common) {
            this.phone = phone;
            this.vcode = vcode;
            this.source = source;
            this.common = common;
        }

        public Data(String phone, Integer vcode, String source, int user_id, PublicBean common, String repeat_confirm) {
            this.phone = phone;
            this.vcode = vcode;
            this.source = source;
            this.user_id = user_id;
            this.common = common;
            this.repeat_confirm = repeat_confirm;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public Integer getVcode() {
            return vcode;
        }

        public void setVcode(Integer vcode) {
            this.vcode = vcode;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public int getUser_id() {
            return user_id;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

        public String getRepeat_confirm() {
            return repeat_confirm;
        }

        public void setRepeat_confirm(String repeat_confirm) {
            this.repeat_confirm = repeat_confirm;
        }
    }
}
