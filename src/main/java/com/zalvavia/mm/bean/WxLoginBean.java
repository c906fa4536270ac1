/*
 * Wraps a Data payload of a code string and a shared PublicBean, together with a nullable Integer
 * dev value. Data's only constructor takes both values. The outer object has only the implicit
 * constructor, so it receives the payload through setData.
 */
package com.zalvavia.mm.bean;

/**
 * Describe:微信登录
 */
public class WxLoginBean {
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



    public static class Data{
             private String code;
            private PublicBean common;

        public Data(String code, PublicBean common) {
            this.code = code;
            this.common = common;
        }


        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }
}
