/*
 * Holds a red-envelope claim response. No code or message is kept, only the nested Data, whose
 * merchant id, app id and package string are handed on together.
 */
package com.zalvavia.mm.bean;

/**
 * 领取红包，data 交给微信商家转账
 */
public class ClaimRedEnvelopeResultBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private int wx_pay_m_id;
        private String app_id;
        private String package_info;

        public int getWx_pay_m_id() {
            return wx_pay_m_id;
        }

        public String getApp_id() {
            return app_id;
        }

        public String getPackage_info() {
            return package_info;
        }
    }
}
