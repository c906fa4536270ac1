/*
 * Builds the update check request; the caller sets a Data that holds the app version and channel,
 * both fixed at construction.
 */
package com.zalvavia.mm.bean;

/**
 * 检查更新请求（/apiC2/common/hotUpdate），只发送 Data 部分
 * {"version":"1.0.0","channel":"test"}
 */
public class TinkerLoadBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String version;
        private String channel;

        public Data(String version, String channel) {
            this.version = version;
            this.channel = channel;
        }
    }
}
