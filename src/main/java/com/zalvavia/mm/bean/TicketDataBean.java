/*
 * Maps the WeChat QR login parameters, an app id, a redirect URI and a state, read from data; it
 * has a code but no message.
 */
package com.zalvavia.mm.bean;

/**
 * 微信扫码登录参数（/apiC2/wxLogin/ticketData，明文返回）
 * data : {"appid":"","redirect_uri":"","state":""}
 */
public class TicketDataBean {

    private int code;
    /**
     * Check code before reading data, which stays null when absent.
     */
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String appid;
        private String redirect_uri;
        private String state;

        public String getAppid() {
            return appid;
        }

        public String getRedirect_uri() {
            return redirect_uri;
        }

        public String getState() {
            return state;
        }
    }
}
