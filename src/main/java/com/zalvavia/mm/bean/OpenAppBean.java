/*
 * Request body for the app open statistic, fixed at construction and serialized whole, identifying
 * the platform, the device id and the user.
 */
package com.zalvavia.mm.bean;

/**
 * 打开 app 的统计（/apiC2/stat/un_app）的请求参数，整个对象直接发送
 * {"platform":"Android","android_id":"","user_id":0}
 */
public class OpenAppBean {

    private String platform;
    private String android_id;
    private int user_id;

    public OpenAppBean(String platform, String android_id, int user_id) {
        this.platform = platform;
        this.android_id = android_id;
        this.user_id = user_id;
    }
}
