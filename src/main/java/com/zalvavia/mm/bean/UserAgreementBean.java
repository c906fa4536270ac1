/*
 * Wraps a Data payload that holds only a shared PublicBean, plus a nullable Integer dev value.
 * Both an empty constructor and one taking data and dev are provided. The object can therefore be
 * built in one step, or created empty and filled later through the setters.
 */
package com.zalvavia.mm.bean;

/**
 * Describe:用户协议
 */
public class UserAgreementBean {

    public UserAgreementBean() {
    }

    private Data data;
    private Integer dev;

    public UserAgreementBean(Data data, Integer dev) {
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

        private PublicBean common;

        public Data(PublicBean common) {
            this.common = common;
        }


        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }
    }


}
