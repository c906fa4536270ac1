/*
 * Carries a phone number, a source string and a PublicBean block inside Data, paired with a dev
 * value at the outer level.
 */
package com.zalvavia.mm.bean;

/**
 * 注册及重置用户验证码
 */
public class RegisterAndLoginBean {


    /**
     * The no-argument constructor leaves data and dev null until the setters are called.
     */
    public RegisterAndLoginBean() {}

    /**
     * data : {"phone":"0","source":"1","common":{"longitude":0,"from_client":"5","latitude":0}}
     * dev : 0
     */

    private Data data;
    private Integer dev;

    public RegisterAndLoginBean(Data data, Integer dev) {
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
         * source : 1
         * common : {"longitude":0,"from_client":"5","latitude":0}
         */


        private String phone;
        private String source;
        private PublicBean common;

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

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

        /**
         * Data has no no-argument constructor, so each Data instance is created with all three
         * values; phone and source are both String, so passing them in swapped order compiles
         * without warning.
         */
        public Data(String phone, String source, PublicBean common) {
            this.phone = phone;
            this.source = source;
            this.common = common;
        }
    }
}
