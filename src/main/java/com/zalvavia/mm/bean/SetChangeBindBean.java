/*
 * Builds the request that sends a merchant's WeChat binding for a user: merchant id, user id, app
 * id, openid and common parameters, all fixed at construction.
 */
package com.zalvavia.mm.bean;

/**
 * 同步商户的微信绑定信息（/apiC2/user/setWxChangeBinding），只发送 Data 部分
 * {"m_id":0,"user_id":0,"wx_appid":"","openid":"","common":{...}}
 */
public class SetChangeBindBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int m_id;
        private int user_id;
        private String wx_appid;
        private String openid;
        private PublicBean common;

        /**
         * Data has no setters or getters, so a changed binding needs a new Data.
         */
        public Data(int m_id, int user_id, String wx_appid, String openid, PublicBean common) {
            this.m_id = m_id;
            this.user_id = user_id;
            this.wx_appid = wx_appid;
            this.openid = openid;
            this.common = common;
        }
    }
}
